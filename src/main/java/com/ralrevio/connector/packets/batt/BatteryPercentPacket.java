/*
 * Carries a caller-supplied battery percentage under the fixed packet type 207, with no decoding
 * or range check.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.connector.packets.Packet;

public class BatteryPercentPacket extends Packet {

    public final int mBatteryPercent;

    public BatteryPercentPacket(int batteryPercent) {
        super(207);
        mBatteryPercent = batteryPercent;
    }

    public int getBatteryPercent() {
        return mBatteryPercent;
    }

    @Override
    public String toString() {
        return "BatteryPercentPacket [batteryPercent=" + mBatteryPercent + "]";
    }
}
