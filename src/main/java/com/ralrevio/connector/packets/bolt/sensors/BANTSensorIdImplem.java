/*
 * Value that identifies an ANT sensor by its sensor type and device number. equals and hashCode
 * both use the two fields, so instances can serve as map keys or be compared in lists.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.connector.conn.connections.params.ANTSensorType;

public class BANTSensorIdImplem {

    public final ANTSensorType mANTSensorType;

    public final int mDeviceNumber;

    public BANTSensorIdImplem(ANTSensorType antSensorType, int deviceNumber) {
        this.mANTSensorType = antSensorType;
        this.mDeviceNumber = deviceNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BANTSensorIdImplem that = (BANTSensorIdImplem) o;

        if (mDeviceNumber != that.mDeviceNumber) return false;
        return mANTSensorType == that.mANTSensorType;
    }

    /**
     * mANTSensorType must be non-null here, because its hashCode is called directly, while equals
     * compares it with ==.
     */
    @Override
    public int hashCode() {
        int result = mANTSensorType.hashCode();
        result = 31 * result + mDeviceNumber;
        return result;
    }

    @Override
    public String toString() {
        return "BANTSensorIdImplem [" + mANTSensorType + ":" + mDeviceNumber + "]";
    }
}
