/*
 * Turns a 3-axis reading and a running speed into a smoothness score, and maps scores to display
 * colors. calculateSmoothness compares the magnitude from computeVectorMag with an ideal that
 * depends on speed, then scales the result to the range 50..150, or returns -1 when the speed is
 * out of range. colorForSmoothness passes a score to interpolatedColorForValue, which blends
 * linearly between neighbouring entries of the three-stop smoothness spectrum. All members are
 * static and no mutable state is kept.
 */
package com.ralrevio.connector.conn.characteristics;

import android.graphics.Color;

import com.ralrevio.common.log.Logger;

@SuppressWarnings("WeakerAccess")
public abstract class RunSmoothnessCalculator {

    public static final Logger L = new Logger("RunningSmoothnessCalculator");

    /**
     * Stops as fractions of the value range, paired by index with SMOOTHNESS_COLOR_SPECTRUM; the
     * lookup loop needs them in ascending order.
     */
    public static final double[] SMOOTHNESS_COLOR_POSITIONS  = new double[] {0.0, .50, 1.0};
    public static final RGB[] SMOOTHNESS_COLOR_SPECTRUM = new RGB[] {
            new RGB(255, 0, 0),
            new RGB(0, 191, 243),
            new RGB(0, 140, 42) };

    /**
     * Returns the magnitude of the vector (x, y, z): the square root of x*x + y*y + z*z.
     */
    public static double computeVectorMag(double x, double y, double z) {
        double mag = x * x + y * y + z * z;
        return Math.sqrt(mag);
    }

    public static class RGB {

        public final int r;
        public final int g;
        public final int b;

        public RGB(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }

        public int getR() {
            return r;
        }

        public int getG() {
            return g;
        }

        public int getB() {
            return b;
        }

        /**
         * Packs the three channels into an Android ARGB int with full opacity.
         */
        public int getColorCode() {
            return Color.rgb(r, g, b);
        }

    }

    /**
     * @param value         [low, high]
     * @param low           lower bound of the value range
     * @param high          upper bound of the value range
     * @param rgbSpectrum   the color spectrum
     * @param rgbSpectrumPositions positions of each color in the specturm - MUST be ascending order
     * @return color for value
     */
    public static RGB interpolatedColorForValue(double value, double low, double high,
                                        RGB[] rgbSpectrum, double[] rgbSpectrumPositions)
    {
        // Maps value to a fraction of [low, high] clamped to 0..1, finds the first stop at or
        // above it, then blends from the previous stop's color toward that stop's color; e.g. with
        // the smoothness stops, 75 in 60..120 gives 0.25, which lies halfway through the 0..0.5
        // segment, so red (255,0,0) blended toward (0,191,243) yields (127,95,121) after
        // truncation.
        double valRange = (high - low);
        double valuePosition = value - low;
        double percentage = valuePosition / valRange;
        double clampedPercentage = Math.min(Math.max(percentage, 0.0), 1.0);

        double currentPosition = 0.0;
        double nextPosition = 1.0;
        RGB firstRGB = null;
        RGB lastRGB = null;

        for (int x = 0; x < rgbSpectrumPositions.length; x++)
        {
            nextPosition = rgbSpectrumPositions[x];

            if (clampedPercentage <= nextPosition)
            {
                // A fraction at or below the first stop takes the first color without blending.
                if (x == 0)
                {
                    return rgbSpectrum[0];
                }

                firstRGB = rgbSpectrum[x];
                lastRGB = rgbSpectrum[x - 1];
                currentPosition = rgbSpectrumPositions[x - 1];
                break;
            }
        }

        // No stop was reached, so the fraction lies beyond the last stop and the last color is
        // used.
        if (firstRGB == null)
        {
            return rgbSpectrum[rgbSpectrum.length - 1];
        }

        double range = nextPosition - currentPosition;
        double positionWithinRange = clampedPercentage - currentPosition;
        double percentageWithinRange = positionWithinRange / range;

        int fr = firstRGB.getR();
        int fg = firstRGB.getG();
        int fb = firstRGB.getB();

        int lr = lastRGB.getR();
        int lg = lastRGB.getG();
        int lb = lastRGB.getB();

        int r = (int) (lr + (fr - lr) * percentageWithinRange);
        int g = (int) (lg + (fg - lg) * percentageWithinRange);
        int b = (int) (lb + (fb - lb) * percentageWithinRange);

        return new RGB(r, g, b);
    }

    public static double calculateSmoothness(double x , double y, double z, double spd)
    {
        L.i("calculateSmoothness x=", x, "y=", y, "z=", z, "spd=", spd);

        if (spd < 1.5 || spd > 9) {
            L.w("calculateSmoothness invalid speed", spd, "expect", 1.5, "to", 9.0);
            return -1;
        }

        double mag = computeVectorMag(x, y, z);
        // The fraction is 1 when mag is at least 20 below the ideal and 0 when it is at least 20
        // above; e.g. spd 3 gives an ideal of 46.9, a mag of 46.9 gives 1 - 20/40 = 0.5, and the
        // final smoothness is 100.
        double magIdeal = (7.5*spd + 24.4);
        double magMin = -20;
        double magMax = 40;
        double smooth = 1 - ((mag - magIdeal - magMin)/magMax);

        smooth = Math.max(smooth, 0.0);
        smooth = Math.min(smooth, 1.0);

        // This formula has been modified to keep the user's minimum smoothness value at 50%
        double smoothness = 100 * smooth + 50;

        L.i("calculateSmoothness smoothnessFraction=", smooth, "smoothness=", smoothness);

        return smoothness;
    }

    public static int colorForSmoothness(double smoothness)
    {
        // Scores at or below 60, including the -1 error value, show red, 90 shows the middle color
        // and 120 or more shows green; the upper part of the 50..150 range is clamped here.
        return interpolatedColorForValue(smoothness, 60.0, 120.0,
                SMOOTHNESS_COLOR_SPECTRUM, SMOOTHNESS_COLOR_POSITIONS).getColorCode();
    }

}
