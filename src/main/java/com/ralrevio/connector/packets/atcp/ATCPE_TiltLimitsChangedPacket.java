/*
 * Decodes the tilt-limits-changed event from two signed 16-bit values, read minimum first and then
 * maximum. Each is widened to double with no scaling, so raw -300 and 900 become -300.0 and 900.0.
 * The packet id is 267.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;

public class ATCPE_TiltLimitsChangedPacket extends ATCPE_Packet {

    public final double mMinimumTilt;
    public final double mMaximumTilt;

    public ATCPE_TiltLimitsChangedPacket(Decoder decoder, ATCP_EventCode eventCode) {
        super(267, eventCode);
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
        return "ATCPE_TiltLimitsChangedPacket [" + mMinimumTilt + ","  + mMaximumTilt + "]";
    }
}
