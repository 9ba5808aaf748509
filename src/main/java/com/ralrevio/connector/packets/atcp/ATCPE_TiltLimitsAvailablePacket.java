/*
 * Decodes the tilt-limits-available event from two signed 16-bit values, read minimum first and
 * then maximum. Each is widened to double with no scaling, so raw -500 and 1500 become -500.0 and
 * 1500.0. The packet id is 268.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPE_TiltLimitsAvailablePacket extends ATCPE_Packet {

    public final double mMinimumTilt;
    public final double mMaximumTilt;

    public ATCPE_TiltLimitsAvailablePacket(Decoder decoder, ATCP_EventCode eventCode) {
        super(268, eventCode);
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
        return "ATCPE_TiltLimitsAvailablePacket [" + mMinimumTilt + ","  + mMaximumTilt + "]";
    }
}
