// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * Signal strength of a received message.
 */
public class Rssi {

    public enum RssiMeasurementType {
        DBM
    }

    private final int rssiValue;

    public Rssi(int rssiValue) {
        this.rssiValue = rssiValue;
    }

    public RssiMeasurementType getMeasurementType() {
        return RssiMeasurementType.DBM;
    }

    public int getRssiValue() {
        return rssiValue;
    }

    @Override
    public String toString() {
        return rssiValue + " dBm";
    }
}
