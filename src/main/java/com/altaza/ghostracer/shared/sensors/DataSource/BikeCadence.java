/*
 * Keeps the latest bike cadence reading with a running maximum and whole-number mean, accepting at
 * most one reading per second. getValue reports 0 once the last accepted reading is over five
 * seconds old, and reset returns everything, including the shared average, to the no-data state.
 */
package com.altaza.ghostracer.shared.sensors.DataSource;

import com.altaza.ghostracer.shared.sensors.Sensor;

public class BikeCadence extends DataSource {
    int lastReceivedValue;
    int avgValue;
    int maxValue;

    public BikeCadence(long deviceId) {
        this.deviceId = deviceId;
        this.type = Sensor.BIKE_CADENCE;
    }

    public void addValue(int value) {
        // Readings within a second of the last accepted one are dropped; after reset the -1 time
        // lets the next one through.
        if(System.currentTimeMillis() > lastUpdateTime + 1000) {
            lastReceivedValue = value;
            if( value > maxValue ) maxValue = value;
            // The mean is truncated, so 80 then 91 gives 85.5 and stores 85.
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

    public int getValue() {
        if(System.currentTimeMillis() < lastUpdateTime + 5000) {
            return lastReceivedValue;
        } else {
            return 0;
        }
    }

    public int getAverageValue() {
        return avgValue;
    }
}
