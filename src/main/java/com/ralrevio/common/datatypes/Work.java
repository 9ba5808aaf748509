/*
 * Wraps an amount of work in joules, created only through fromJoules, and prints it with two
 * decimals and the unit.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Provides util functions for work
 */
public class Work {

    /**
     * The pattern "#.00" prints no leading zero below one, so 0.5 gives ".50 joules".
     */
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final double joules;

    private Work(double joules) {
        this.joules = joules;
    }

    public static Work fromJoules(double joules) {
        return new Work(joules);
    }

    @Override
    public String toString() {
        return sDecimalFormat.format(joules) + " joules";
    }
    
}
