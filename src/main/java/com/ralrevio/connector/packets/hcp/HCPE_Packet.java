/*
 * Base for event packets; create reads an event code byte and hands the rest of the decoder to the
 * matching subclass constructor.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

/**
 * HCP EVENT.
 */
public abstract class HCPE_Packet extends HCP_Packet {
    static protected final String TAG = "HCPE_Packet";

    public final int mEventCode;

    public HCPE_Packet(int typeCode, int eventCode) {
        super(typeCode);
        mEventCode = eventCode;
    }

    public static HCPE_Packet create(Decoder decoder) {
        final int eventCode = decoder.uint8();

        switch (eventCode) {
            case 1:
                return new HCPE_SettingsPacket(eventCode, decoder);
            // Every event code other than 1 is logged and gives null, so callers must null-check
            // the result.
            default:
                Log.e(TAG, "create invalid event code", eventCode);
                return null;
        }
    }
}
