/*
 * Response packet that reads a fixed layout after the op and response codes: four unsigned bytes
 * into the mHrCeiling fields, then two uint16 values into mFanSpeedMin and mFanSpeedMax.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * HCPR_GETCONFIG
 */
public class HCPR_GetConfigPacket extends HCPR_Packet {

    public final int mHrCeiling1;
    public final int mHrCeiling2;
    public final int mHrCeiling3;
    public final int mHrCeiling4;
    public final int mFanSpeedMin;
    public final int mFanSpeedMax;

    public HCPR_GetConfigPacket(int responseCode, Decoder decoder) {
        super(277, responseCode);
        mHrCeiling1 = decoder.uint8();
        mHrCeiling2 = decoder.uint8();
        mHrCeiling3 = decoder.uint8();
        mHrCeiling4 = decoder.uint8();
        // Read order must stay ceilings first, then minimum, then maximum, because each decoder
        // call takes the next field.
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
        return "HCPR_GetConfigPacket [hr=[" + mHrCeiling1 + " " + mHrCeiling2 + " " + mHrCeiling3 + " " + mHrCeiling4
                + "] min=" + mFanSpeedMin + " max=" + mFanSpeedMax + "]";
    }

    /**
     * Returns only the op code byte 5, the value HCPR_Packet.create maps to this class when a
     * response arrives.
     */
    public static byte encode() {
        final byte rmp_code = 5;
        return rmp_code;
    }
}
