/*
 * Decodes a battery percentage byte followed by an optional power-state byte.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

public class LevelStatePacket extends Packet {

    public final BTLEBatteryPowerState batteryPowerState;
    public final int batteryPercent;

    public LevelStatePacket(Decoder decoder) {
        super(41);

        // The percent byte is always read first; the state byte is read only if data remains, so a
        // one-byte payload still decodes and gets a default-constructed power state.
        batteryPercent = decoder.uint8();
        if (decoder.remaining() > 0) {
            batteryPowerState = new BTLEBatteryPowerState((byte) decoder.uint8());
        }
        else {
            batteryPowerState = new BTLEBatteryPowerState();
        }
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    @Override
    public String toString() {
        return "LevelStatePacket [" + batteryPowerState + " " + batteryPercent + "%]";
    }
}
