/*
 * Decodes a response payload made of one unsigned feature byte followed by a boolean flag, and
 * stores both with a response code under packet code 196. The feature byte is mapped through
 * KickrFeature.fromCode; a code with no match aborts construction with PacketDecodingError, so a
 * constructed packet never holds a null feature.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrCfg.KickrFeature;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_SetTrainerFeatureEnabledPacket extends CPMCPWR_Packet {

    public final KickrFeature kickrFeature;

    public final boolean isEnabled;

    public CPMCPWR_SetTrainerFeatureEnabledPacket(CPMCPWR_RspCode rspCode, Decoder decoder) throws Packet.PacketDecodingError {
        super(196, rspCode);

        // The feature byte is read before the flag, so the decoder's read order must match the
        // payload layout; swapping these two reads would misparse both values.
        final int kickrFeatureCode = decoder.uint8();
        isEnabled = decoder.bool();

        // The lookup happens after both reads, so the flag byte is consumed even when the feature
        // code is rejected below.
        final KickrFeature kickrFeature = KickrFeature.fromCode(kickrFeatureCode);
        if (kickrFeature != null) {
            this.kickrFeature = kickrFeature;
        } else {
            throw new Packet.PacketDecodingError("Invalid kickrFeatureCode " + kickrFeatureCode);
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public KickrFeature getKickrFeature() {
        return kickrFeature;
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetTrainerFeatureEnabledPacket [kickrFeature=" + kickrFeature + ", isEnabled=" + isEnabled
                + "]";
    }
}
