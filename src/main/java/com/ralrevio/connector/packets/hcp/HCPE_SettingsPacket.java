/*
 * Event packet whose constructor reads two unsigned bytes in order, first into mFanSpeedPercent
 * and then into mMode, after HCPE_Packet.create has consumed the event code.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * HCP EVENT SETTINGS
 */
public class HCPE_SettingsPacket extends HCPE_Packet {
    public final double mFanSpeedPercent;

    public final int mMode;

    public HCPE_SettingsPacket(int eventCode, Decoder decoder) {
        super(302, eventCode);
        mFanSpeedPercent = decoder.uint8();
        mMode = decoder.uint8();
    }

    public double getFanSpeedPercent() {
        return mFanSpeedPercent;
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "HCPE_SettingsPacket [" + mFanSpeedPercent + " " + mMode + "]";
    }

}
