/*
 * Handles notification events that arrive split into blob parts. decodeReqPart reads each raw part
 * through BlobUtils, with the second flag set to true. It wraps the part in a ReqPart that
 * forwards every blob accessor. decodeReq takes a whole IBlob, reads the event type from its data
 * and takes the event id from the blob id, producing a Req. Failures at either stage are logged
 * and give null.
 */
package com.ralrevio.connector.packets.bolt.notif;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

@SuppressWarnings("WeakerAccess")
public abstract class BNotifEventCodec {

    private static String TAG = "BNotifEventCodec";

    public static class Req extends BNotifPacket {
        public final int notifEventId, notifEventType;

        public Req(int notifEventId, int notifEventType) {
            // Uses packet id 163, the same id as BNotifReqCodec.Rsp.
            super(163);
            this.notifEventId = notifEventId;
            this.notifEventType = notifEventType;
        }

        public int getNotifEventType() {
            return notifEventType;
        }

        @Override
        public String toString() {
            return TAG + ".Req [" +
                    "notifEventId=" + notifEventId +
                    " notifEventType=" + notifEventType +
                    "]";
        }
    }

    public static class ReqPart extends BNotifPacket implements IBlobPacket {
        public final IBlobPacket blobPacket;

        public ReqPart(IBlobPacket blobPacket) {
            super(314);
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        public byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPacket.isLast();
        }

        @Override
        public String toString() {
            // Unlike Req, the string shows nothing of the wrapped part.
            return TAG + ".ReqPart []";
        }
    }

    public static Req decodeReq(IBlob blob) {
        try {
            // Only the first byte of the blob data is read; anything after it is ignored.
            Decoder decoder = new Decoder(blob.getData());
            final int notifEventType = decoder.uint8();
            // The event id is not in the payload; it comes from the blob id, which can be null.
            final Integer notifEventId = blob.getBlobId();

            if (notifEventId == null) {
                Log.e(TAG, "decodeReq no blobId");
                return null;
            }

            // Only event type 1 is accepted. Any other value, such as 2, falls through to the log
            // and null.
            switch (notifEventType) {
                case 1:
                    return new Req(notifEventId, notifEventType);
            }

            Log.e(TAG, "decodeReq unknown notifEventType", notifEventType);
            return null;

        } catch (Exception e) {
            Log.e(TAG, "decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }

    }

    public static ReqPart decodeReqPart(Decoder decoder, boolean isLast) {
        final IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            Log.e(TAG, "decodeRspPart decodePacketFromRaw FAILED");
            return null;
        } else {
            return new ReqPart(blobPacket);
        }
    }
}
