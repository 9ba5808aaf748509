package com.ralrevio.connector.util;

/**
 * Quadratic curves y = a*x^2 + b*x + c, as used for the run speed calibration.
 */
public abstract class QuadraticCurveFitter {

    /**
     * The coefficients of a curve and the error of the fit that gave it (0 when not fitted).
     */
    public static class CurveParams {

        public final double a;
        public final double b;
        public final double c;
        public final double error;

        public CurveParams(double a, double b, double c, double error) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.error = error;
        }

        public double getA() {
            return a;
        }

        public double getB() {
            return b;
        }

        public double getC() {
            return c;
        }

        /**
         * @return the curve's value at x
         */
        public double getY(double x) {
            return a * x * x + b * x + c;
        }

        @Override
        public String toString() {
            return "CurveParams [a=" + a + " b=" + b + " c=" + c + " error=" + error + "]";
        }
    }

}
