/*
 * Value that identifies a Bluetooth LE sensor by its MAC address string and its advertising name.
 * equality and hashing use both fields, so the same address under a different name counts as a
 * different id.
 */
package com.ralrevio.connector.packets.bolt.sensors;

public class BBTLESensorIdImplem {

    public final String macAddress;

    public final String advertisingName;

    public BBTLESensorIdImplem(String mac, String advertisingName) {
        this.macAddress = mac;
        this.advertisingName = advertisingName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BBTLESensorIdImplem that = (BBTLESensorIdImplem) o;

        // Both fields must be non-null, because equals and hashCode call their methods directly.
        if (!macAddress.equals(that.macAddress)) return false;
        return advertisingName.equals(that.advertisingName);
    }

    @Override
    public int hashCode() {
        int result = macAddress.hashCode();
        result = 31 * result + advertisingName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BBTLESensorIdImplem [" + macAddress + " " + advertisingName + "]";
    }
}
