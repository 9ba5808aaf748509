package com.altaza.ghostracer.sensors;

import com.altaza.ghostracer.shared.sensors.SensorItem;

/**
 * Receives what a sensor search finds.
 */
public interface SensorSearchResult {

    void onSensorFound(SensorItem sensorItem);

    /**
     * A capability that a found sensor reported after discovery. protocol is 0 for Bluetooth, type
     * uses the same source codes as SensorItem.type.
     */
    void onNewCapabilityFound(int protocol, String address, int type);
}
