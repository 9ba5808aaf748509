/*
 * Routes an incoming notification packet on its first byte. Code 0 is a reply to a notification
 * request. Codes 5 and 6 are event parts, with 6 marking the last part. Codes 1 to 4, or any other
 * value, are logged and give null.
 */
package com.ralrevio.connector.packets.bolt.notif;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BNotifPacket extends BPacket {

    public BNotifPacket(int id) {
        super(id);
    }

    public static BNotifPacket create(Decoder decoder) {
        int opCode = decoder.uint8();

        switch (opCode) {
            case 0:
                return BNotifReqCodec.decodeRsp(decoder);
            case 1:
            case 2:
            case 3:
            case 4:
                Log.e(TAG, "create unexpected opcode", opCode);
                return null;
            case 5:
                return BNotifEventCodec.decodeReqPart(decoder, false);
            case 6:
                return BNotifEventCodec.decodeReqPart(decoder, true);
        }

        Log.e(TAG, "create unrecognized opcode", opCode);
        return null;
    }

    private final static String TAG = "BNotifPacket";
}
