/*
 * Holds temperature readings at most once per second, keeping the latest value, the maximum and a
 * float mean over readings since reset; getValue gives 0 once the last accepted reading is over
 * five seconds old.
 */
package com.altaza.ghostracer.shared.sensors.DataSource;

import com.altaza.ghostracer.shared.sensors.Sensor;

public class Temperature extends DataSource {
    float lastReceivedValue;
    float avgValue;
    float maxValue;

    public Temperature(long deviceId) {
        this.deviceId = deviceId;
        this.type = Sensor.TEMPERATURE;
    }

    public void addValue(float value) {
        if(System.currentTimeMillis() > lastUpdateTime + 1000) {
            lastReceivedValue = value;
            if( value > maxValue ) maxValue = value;
            // The mean keeps its fraction, so 20.5 and 21.0 give 20.75.
            avgValue = (float) addToAverage(value);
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
            return lastReceivedValue;
        } else {
            return 0;
        }
    }

    public float getAverageValue() {
        return avgValue;
    }
}
