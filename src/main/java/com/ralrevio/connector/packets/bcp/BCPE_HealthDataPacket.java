/*
 * Decodes a health-data event into three shifter variant codes, one per port, read as consecutive
 * bytes after the event code.
 */
package com.ralrevio.connector.packets.bcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrBike;
import com.ralrevio.connector.capabilities.KickrBike.HealthData;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeShifterVariant;

/**
 * Example HEALTH DATA asynchronous event:
 *
 *  FD 02 01 02 FF
 */
public class BCPE_HealthDataPacket extends BCPE_Packet implements KickrBike.HealthData {

    public final int mPort1Variant;
    public final int mPort2Variant;
    public final int mPort3Variant;

    /**
     * The decoder must already be past the type and event-code bytes, as BCPE_Packet.create leaves
     * it; in the example above 01, 02 and FF become ports 1, 2 and 3 in that order.
     */
    public BCPE_HealthDataPacket(int eventCode, Decoder decoder) {
        super(312, eventCode);

        mPort1Variant = decoder.uint8();
        mPort2Variant = decoder.uint8();
        mPort3Variant = decoder.uint8();
    }

    @Override
    public String toString() {
        return "BCPE_HealthDataPacket [" +
                "1: " + CruxKickrBikeShifterVariant.toString(mPort1Variant) + " " +
                "2: " + CruxKickrBikeShifterVariant.toString(mPort2Variant) + " " +
                "3: " + CruxKickrBikeShifterVariant.toString(mPort3Variant) + "]";
    }
}
