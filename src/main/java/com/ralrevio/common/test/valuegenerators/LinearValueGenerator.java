/*
 * Maps x onto the straight line from (x0, y0) to (x1, y1), holding y0 below the range and y1 above
 * it. For (0, 10) to (10, 20), get(5) is 15 and get(-3) is 10.
 */
package com.ralrevio.common.test.valuegenerators;

public class LinearValueGenerator implements IValueGenerator {

    public final double x0, x1, y0, y1, dydx;

    public LinearValueGenerator(double x0, double y0, double x1, double y1) {
        this.x0 = x0;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;

        dydx = (y1 - y0) / (x1 - x0);
    }

    @Override
    public double get(double x) {
        if (x <= x0)
            return y0;

        if (x >= x1)
            return y1;

        return y0 + dydx * (x - x0);
    }
}
