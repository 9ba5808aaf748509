/*
 * Base for response packets: create reads an op code byte and a response code byte, then picks the
 * subclass by op code and lets its constructor read the remaining fields from the same decoder.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

/**
 * HCP RESPONSE
 */
public abstract class HCPR_Packet extends HCP_Packet {

    public final int mResponseCode;

    public HCPR_Packet(int typeCode, int responseCode) {
        super(typeCode);
        mResponseCode = responseCode;
    }

    /**
     * Only a response code of exactly 1 counts as success; 0, 2 or any other value returns false.
     */
    public boolean success() {
        return mResponseCode == 1;
    }

    public static HCPR_Packet create(Decoder decoder) {
        final int opCode = decoder.uint8();
        final int responseCode = decoder.uint8();

        switch (opCode) {
            // Op codes outside 1 to 6 and 240 go to Logger.assert_ and then return null.
            default:
                Logger.assert_("create invalid op code" + opCode);
                return null;
            case 240:
                return new HCPR_ResetConfigPacket(responseCode, decoder);
            case 1:
                return new HCPR_GetFanSpeedPacket(responseCode, decoder);
            case 2:
                return new HCPR_SetFanSpeedPacket(responseCode, decoder);
            case 3:
                return new HCPR_GetModePacket(responseCode, decoder);
            case 4:
                return new HCPR_SetModePacket(responseCode, decoder);
            case 5:
                return new HCPR_GetConfigPacket(responseCode, decoder);
            case 6:
                return new HCPR_SetConfigPacket(responseCode, decoder);
        }
    }
}
