/*
 * Callback receiving per-device readings and errors, each tagged with a Sensor code.
 */
package com.altaza.ghostracer.shared.sensors;

public interface SensorListener {
    void onSensorError(Device device, int sensor, int errorCode);
    void onSensorChanged(long timestamp, Device device, int sensor, float[] value);
}
