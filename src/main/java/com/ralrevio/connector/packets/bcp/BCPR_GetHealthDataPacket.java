/*
 * Decodes the response to the health-data request into three per-port shifter variant codes, using
 * 65535 for any port without a value.
 */
package com.ralrevio.connector.packets.bcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrBike;
import com.ralrevio.connector.capabilities.KickrBike.HealthData;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeShifterVariant;

public class BCPR_GetHealthDataPacket extends BCPR_Packet implements KickrBike.HealthData {

    public final int mPort1Variant;
    public final int mPort2Variant;
    public final int mPort3Variant;

    public BCPR_GetHealthDataPacket(int responseCode, Decoder decoder) {
        super(311, responseCode);

        // Only response code 1, the same code success() checks, carries the three port bytes; any
        // other code reads nothing. A byte read cannot exceed 255, so the 65535 fill never matches
        // a decoded variant.
        if (responseCode == 1) {
            mPort1Variant = decoder.uint8();
            mPort2Variant = decoder.uint8();
            mPort3Variant = decoder.uint8();
        } else {
            mPort1Variant = 65535;
            mPort2Variant = 65535;
            mPort3Variant = 65535;
        }
    }

    /**
     * Ports are numbered 1 to 3; any other port, including 0, returns 65535.
     */
    public int getShifterVariant(int port) {
        switch (port) {
            case 1:
                return mPort1Variant;
            case 2:
                return mPort2Variant;
            case 3:
                return mPort3Variant;
            default:
                return 65535;
        }
    }

    @Override
    public String toString() {
    return "BCPR_GetHealthDataPacket [" +
            "1: " + CruxKickrBikeShifterVariant.toString(mPort1Variant) + " " +
            "2: " + CruxKickrBikeShifterVariant.toString(mPort2Variant) + " " +
            "3: " + CruxKickrBikeShifterVariant.toString(mPort3Variant) + "]";
    }

//// HELPERS ////

    public static byte encode() {
        // 3 equals the opcode that BCPR_Packet.create routes to this class.
        return 3;
    }
}
