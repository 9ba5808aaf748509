package com.ralrevio.common.test.valuegenerators;

/**
 * A value y for a given x, e.g. a simulated sensor reading for a time.
 */
public interface IValueGenerator {

    double get(double x);
}
