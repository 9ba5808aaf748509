/*
 * Keeps the latest long samples in a fixed array, overwriting the oldest once it has filled, and
 * reports their mean and population variance; reset empties it logically without clearing the
 * array.
 */
package com.altaza.ghostracer.shared;

/**
 * Fixed-size ring buffer of long values that can report the average and variance
 * of the values it currently holds.
 */

public class LongBuffer {
    private final long[] buffer;
    private boolean isFull;
    private int index;

    public LongBuffer(int size) {
        if (size < 1)
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        buffer = new long[size];
        reset();
    }

    public boolean hasEntries() {
        // True once two samples are stored, or any number after the buffer first filled.
        return index >= 2 || isFull;
    }

    public void reset() {
        index = 0;
        isFull = false;
    }

    public boolean isFull() {
        return isFull;
    }

    public double getAverage() {
        int total = isFull ? buffer.length : index;
        if (total == 0)
            return 0;
        double sum = 0;
        for (int i = 0; i < total; i++) {
            sum +=buffer[i];
        }
        return sum/total;
    }

    public double[] getAverageAndVariance() {
        int total = isFull ? buffer.length : index;
        if (total == 0)
            return new double[] { 0, 0 };
        double sum = 0;
        double sumsq = 0;
        for (int i = 0; i < total; i++) {
            sum += buffer[i];
            sumsq += Math.pow(buffer[i],2);
        }
        double avg = sum/total;
        // Variance is mean of squares minus squared mean: samples 2 and 4 give 10 minus 9, so 1.
        return new double[] { avg, (sumsq/total) - Math.pow(avg,2) };
    }


    public void setNext(long data) {
        // With size 3, the fourth write wraps to slot 0; isFull stays true, so statistics still
        // use all three slots.
        if (index == buffer.length) {
            index = 0;
        }
        buffer[index++] = data;
        if (index == buffer.length) {
            isFull = true;
        }
    }
}
