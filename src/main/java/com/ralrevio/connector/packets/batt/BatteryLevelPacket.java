/*
 * Holds one battery percentage, either given directly or decoded from a single byte. Decoding
 * turns any value outside 0 to 100 into -1, so -1 marks an unusable level and in-range values pass
 * through unchanged.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class BatteryLevelPacket extends Packet {

    public final int mBatteryLevelPercent;

    public BatteryLevelPacket(Decoder decoder) {
        this(readBatteryLevel(decoder));
    }

    public BatteryLevelPacket(int batteryLevelPercent) {
        super(1);
        mBatteryLevelPercent = batteryLevelPercent;
    }

    /**
     * Consumes exactly one byte from the decoder; e.g. a read of 150 returns -1 and a read of 87
     * returns 87.
     */
    public static int readBatteryLevel(Decoder decoder) {
        final int batteryLevelPercent = decoder.uint8();
        if (batteryLevelPercent < 0 || batteryLevelPercent > 100) {
            return -1;
        }
        return batteryLevelPercent;
    }

    public int getBatteryLevel() {
        return mBatteryLevelPercent;
    }

    @Override
    public String toString() {
        return "BatteryLevelPacket" + " [batteryLevelPercent=" + mBatteryLevelPercent + "]";
    }
}
