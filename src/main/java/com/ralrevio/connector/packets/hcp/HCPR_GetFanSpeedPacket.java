/*
 * Response packet that reads one unsigned byte after the op and response codes and keeps it as a
 * double in mFanSpeedPercent, so a byte of 75 gives 75.0.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * HCPR_GETFANSPEED
 */
public class HCPR_GetFanSpeedPacket extends HCPR_Packet {
    public final double mFanSpeedPercent;

    public HCPR_GetFanSpeedPacket(int responseCode, Decoder decoder) {
        super(275, responseCode);
        mFanSpeedPercent = decoder.uint8();
    }

    public double getFanSpeedPercent() {
        return mFanSpeedPercent;
    }

    @Override
    public String toString() {
        return "HCPR_GetFanSpeedPacket [" + mFanSpeedPercent + "]";
    }
}
