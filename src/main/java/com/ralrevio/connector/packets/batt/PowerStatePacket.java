/*
 * Wraps the decoder's first() value as a battery power state under packet type 44; no other field
 * is decoded or kept.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

public class PowerStatePacket extends Packet {

    public final BTLEBatteryPowerState batteryPowerState;

    public PowerStatePacket(Decoder decoder) {
        super(44);

        batteryPowerState = new BTLEBatteryPowerState(decoder.first());
    }

    @Override
    public String toString() {
        return "PowerStatePacket" + " [" + "batteryPowerState=" + batteryPowerState + "]";
    }
}
