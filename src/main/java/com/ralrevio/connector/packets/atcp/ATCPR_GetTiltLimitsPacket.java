/*
 * Pairs the GET_TILT_LIMITS request byte 0x69, returned by encode, with its response. The response
 * carries two signed 16-bit values, read minimum and then maximum, and stored unscaled as doubles.
 * The packet id is 261.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPR_GetTiltLimitsPacket extends ATCPR_Packet {

    public final double mMinimumTilt;
    public final double mMaximumTilt;

    /**
     * The two reads consume the decoder in wire order, so swapping them would swap the limits.
     */
    public ATCPR_GetTiltLimitsPacket(int rspCode, Decoder decoder) {
        super(261, rspCode);
        mMinimumTilt = decoder.sint16();
        mMaximumTilt = decoder.sint16();
    }

    public double getMinimumTilt() {
        return mMinimumTilt;
    }

    public double getMaximumTilt() {
        return mMaximumTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTiltLimitsPacket [" + mMinimumTilt + ","  + mMaximumTilt + "]";
    }

    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TILT_LIMITS.getCode();
    }

}
