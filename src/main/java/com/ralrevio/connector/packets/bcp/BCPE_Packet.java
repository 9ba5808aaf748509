package com.ralrevio.connector.packets.bcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

/**
 * BCP ASynchronous Event packet format
 * <p>
 * |	TypeCode	|	 EventCode	|	EventCode Specific Data |
 * |	0xFD		|	uint8		|   N Bytes 				|
 */
public abstract class BCPE_Packet extends BCP_Packet {

    public final int mEventCode;

    public BCPE_Packet(int packetType, int eventCode) {
        super(packetType);

        mEventCode = eventCode;
    }

    public static BCPE_Packet create(Decoder decoder) {
        // The decoder must already be past the 0xFD type code.
        final int eventCode = decoder.uint8();

        // Only event code 2 is known. Any other code is logged and yields null, so callers must
        // handle null.
        switch (eventCode) {
            case 2: // health data
                return new BCPE_HealthDataPacket(eventCode, decoder);
            default:
                Log.e("BCPE_Packet", "create invalid eventCode", eventCode);
                return null;
        }
    }
}
