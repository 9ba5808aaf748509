/*
 * Decodes a reply to a notification request into an Rsp of three unsigned bytes: request id,
 * sequence and result. They are read in that order after BNotifPacket.create has consumed the
 * opcode. The result stays a raw number and is never mapped to an enum, so no code is rejected.
 * Only an exception while reading gives null.
 */
package com.ralrevio.connector.packets.bolt.notif;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

@SuppressWarnings("WeakerAccess")
public abstract class BNotifReqCodec {

    public static class Rsp extends BNotifPacket {
        public final int notifReqId, sequence, notifReqResult;

        public Rsp(int notifReqId, int sequence, int notifReqResult) {
            // Shares packet id 163 with BNotifEventCodec.Req.
            super(163);
            this.notifReqId = notifReqId;
            this.sequence = sequence;
            this.notifReqResult = notifReqResult;
        }

        public int getNotifReqId() {
            return notifReqId;
        }

        public int getNotifReqResult() {
            return notifReqResult;
        }

        @Override
        public String toString() {
            return "BNotifReqCodec.Rsp [" +
                    "notifReqId=" + notifReqId +
                    " seq=" + sequence +
                    " result=" + notifReqResult +
                    "]";
        }
    }

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            final int notifReqId = decoder.uint8();
            final int sequence = decoder.uint8();
            final int notifReqResult = decoder.uint8();

            return new Rsp(notifReqId, sequence, notifReqResult);
        } catch (Exception e) {
            Log.e("BNotifReqCodec", "decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
