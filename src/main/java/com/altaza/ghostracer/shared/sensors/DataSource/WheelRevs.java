/*
 * Holds wheel-based bike speed readings under the bike speed type, accepting at most one per
 * second and keeping the latest value, the maximum and a truncated integer mean; getValue reports
 * 0 once the latest accepted reading is over five seconds old.
 */
package com.altaza.ghostracer.shared.sensors.DataSource;

import com.altaza.ghostracer.shared.sensors.Sensor;

public class WheelRevs extends DataSource {
    double lastReceivedValue;
    int avgValue;
    double maxValue;
    double wheelSize;
    private long lastUpdateTime = -1;

    public WheelRevs(long deviceId) {
        this.deviceId = deviceId;
        this.type = Sensor.BIKE_SPEED;
    }

    public void addValue(double value) {
        // Readings within a second of the last accepted one are discarded, not queued.
        if(System.currentTimeMillis() > lastUpdateTime + 1000) {
            lastReceivedValue = value;
            if( value > maxValue ) maxValue = value;
            // Readings of 24.9 and 25.8 average 25.35 and store 25.
            avgValue = (int) addToAverage(value);
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    public void reset() {
        lastUpdateTime = -1;

        lastReceivedValue = 0;
        avgValue = 0;
        maxValue = 0;
        resetAverage();
    }

    @Override
    public boolean hasValues() {
        return (lastUpdateTime != -1);
    }

    public float getValue() {
        if(System.currentTimeMillis() < lastUpdateTime + 5000) {
            return (float)lastReceivedValue;
        } else {
            return 0;
        }
    }

    public int getAverageValue() {
        return avgValue;
    }
}
