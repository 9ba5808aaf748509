package com.altaza.ghostracer.shared.sensors.DataSource;

public abstract class DataSource {
    protected long deviceId;
    protected int type;
    /**
     * -1 marks a source that has received nothing since creation or reset.
     */
    protected long lastUpdateTime = -1;

    public long getDeviceId() {
        return deviceId;
    }

    public int getType() {
        return type;
    }

    public abstract boolean hasValues();

    public abstract void reset();
}
