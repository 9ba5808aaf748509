/*
 * Dispatches bike control packets by reading one type code byte: 254 goes to the response parser,
 * 253 to the event parser, and any other code is logged and returns null. Either parser can also
 * return null, so callers must check the result.
 */
package com.ralrevio.connector.packets.bcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class Bike Control Packet
 */
public abstract class BCP_Packet extends Packet {

    public BCP_Packet(int packetType) {
        super(packetType);
    }

    public static BCP_Packet create(Decoder decoder) {
        // BCPE or BCPR?
        final int typeCode = decoder.uint8();

        switch (typeCode) {
            case 254:
                return BCPR_Packet.create(decoder);
            case 253:
                return BCPE_Packet.create(decoder);
            default:
                Log.e("BCP_Packet", "Unexpected type code " + typeCode);
                return null;
        }
    }
}
