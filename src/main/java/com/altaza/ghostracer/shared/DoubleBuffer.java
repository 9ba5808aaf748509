package com.altaza.ghostracer.shared;

/**
 * Fixed-size ring buffer of double values that reports the average of the values it currently
 * holds. The double counterpart of LongBuffer.
 */
public class DoubleBuffer {
    private final double[] buffer;
    private boolean isFull;
    private int index;

    public DoubleBuffer(int size) {
        if (size < 1)
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        buffer = new double[size];
        reset();
    }

    public boolean hasEntries() {
        return index >= 2 || isFull;
    }

    public void reset() {
        index = 0;
        isFull = false;
    }

    public double getAverage() {
        int total = isFull ? buffer.length : index;
        if (total == 0)
            return 0;
        double sum = 0;
        for (int i = 0; i < total; i++) {
            sum += buffer[i];
        }
        return sum / total;
    }

    public void setNext(double data) {
        if (index == buffer.length) {
            index = 0;
        }
        buffer[index++] = data;
        if (index == buffer.length) {
            isFull = true;
        }
    }
}
