package com.altaza.ghostracer.shared.sensors.DataSource;

public abstract class DataSource {
    protected long deviceId;
    protected int type;
    /**
     * -1 marks a source that has received nothing since creation or reset.
     */
    protected long lastUpdateTime = -1;
    private double valueSum;
    private int valueCount;

    public long getDeviceId() {
        return deviceId;
    }

    public int getType() {
        return type;
    }

    public abstract boolean hasValues();

    public abstract void reset();

    /** Adds a reading to the average since the last reset and returns that average. */
    protected double addToAverage(double value) {
        valueSum += value;
        valueCount++;
        return valueSum / valueCount;
    }

    protected void resetAverage() {
        valueSum = 0;
        valueCount = 0;
    }
}
