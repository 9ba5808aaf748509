/*
 * Packet holding one integer in mHeartrateBpm, built from raw bytes, from a given value, or from a
 * value plus a timestamp and elapsed time passed to the base.
 */
package com.ralrevio.connector.packets.hrm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Raw heartrate packet.
 */
public class HRM_Packet extends Packet {
    public final int mHeartrateBpm;

    public HRM_Packet(byte[] bytes) {
        super(39);

        // Bit 0 of byte 0 picks the width: when set, bytes 1 and 2 are read as a 16-bit value;
        // when clear, only byte 1 is read, so {0x00, 0x48} gives 72.
        final boolean b16Bit = (bytes[0] & 0x01) > 0;
        if (b16Bit) {
            mHeartrateBpm = Decode.uint16(bytes[1], bytes[2]);
        } else {
            mHeartrateBpm = Decode.uint8(bytes[1]);
        }
    }

    public HRM_Packet(long timestamp, long elapsedMs, int heartrateBpm) {
        super(39, timestamp, elapsedMs);
        mHeartrateBpm = heartrateBpm;
    }

    public HRM_Packet(int heartrateBpm) {
        super(39);
        mHeartrateBpm = heartrateBpm;
    }

    /**
     * @return bpm
     */
    public int getHeartrate() {
        return mHeartrateBpm;
    }

    @Override
    public String toString() {
        return "HRM_Packet [" + mHeartrateBpm + "]";
    }
}
