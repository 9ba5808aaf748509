package com.ralrevio.connector.capabilities;

/**
 * State of an optical measurement: valid, or why there is no valid reading.
 */
public enum OpticalMeasurementState {
    VALID,
    INVALID,
    AMBIENT_LIGHT_TOO_HIGH
}
