/*
 * Response packet with the same field layout as the get-config response: four unsigned bytes into
 * the mHrCeiling fields, then two uint16 values into mFanSpeedMin and mFanSpeedMax, read in that
 * order.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * HCPR_SETCONFIG
 */
public class HCPR_SetConfigPacket extends HCPR_Packet {
    public final int mHrCeiling1;
    public final int mHrCeiling2;
    public final int mHrCeiling3;
    public final int mHrCeiling4;
    public final int mFanSpeedMin;
    public final int mFanSpeedMax;

    /**
     * HCPR_Packet.create builds this for op code 6 and has already consumed both header bytes, so
     * the decoder starts at the first ceiling.
     */
    public HCPR_SetConfigPacket(int responseCode, Decoder decoder) {
        super(278, responseCode);
        mHrCeiling1 = decoder.uint8();
        mHrCeiling2 = decoder.uint8();
        mHrCeiling3 = decoder.uint8();
        mHrCeiling4 = decoder.uint8();
        mFanSpeedMin = decoder.uint16();
        mFanSpeedMax = decoder.uint16();
    }

    public int getFanSpeedMax() {
        return mFanSpeedMax;
    }

    public int getFanSpeedMin() {
        return mFanSpeedMin;
    }

    public int getHrCeiling1() {
        return mHrCeiling1;
    }

    public int getHrCeiling2() {
        return mHrCeiling2;
    }

    public int getHrCeiling3() {
        return mHrCeiling3;
    }

    public int getHrCeiling4() {
        return mHrCeiling4;
    }

    @Override
    public String toString() {
        return "HCPR_SetConfigPacket [hr=[" + mHrCeiling1 + " " + mHrCeiling2 + " " + mHrCeiling3 + " " + mHrCeiling4
                + "] min=" + mFanSpeedMin + " max=" + mFanSpeedMax + "]";
    }
}
