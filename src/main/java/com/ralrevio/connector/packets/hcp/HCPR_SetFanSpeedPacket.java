/*
 * Response packet for op code 2; reads one unsigned byte after the header and stores it as a
 * double in mFanSpeedPercent, so 40 becomes 40.0.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * HCPR_SETFANSPEED
 */
public class HCPR_SetFanSpeedPacket extends HCPR_Packet {
    public final double mFanSpeedPercent;

    public HCPR_SetFanSpeedPacket(int responseCode, Decoder decoder) {
        super(276, responseCode);
        mFanSpeedPercent = decoder.uint8();
    }

    public double getFanSpeedPercent() {
        return mFanSpeedPercent;
    }

    @Override
    public String toString() {
        return "HCPR_SetFanSpeedPacket [" + mFanSpeedPercent + "]";
    }
}
