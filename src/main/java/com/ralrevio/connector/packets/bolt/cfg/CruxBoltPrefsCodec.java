/*
 * Decodes the packets used to send preferences to Bolt as a blob: BlobPart wraps one raw chunk and
 * BlobRsp holds the per-chunk acknowledgement, and both use packet code 167. Unlike the other blob
 * codecs, the response is read as three plain bytes rather than through StdBlobReceiver.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;

/**
 * Codec for sending the CruxBoltPrefs to Bolt.
 */
public abstract class CruxBoltPrefsCodec {

    public static final Logger L = new Logger("CruxBoltPrefsCodec");

    /**
     * Forwards each IBlobPacket accessor to the wrapped chunk, adding only packet code 167.
     */
    public static class BlobPart extends BCfgPacket implements IBlobPacket {

        public final IBlobPacket blobPacket;

        public BlobPart(IBlobPacket blobPacket) {
            super(167);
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
            // Shows only the sequence number, not the chunk data or blob id.
            return "CruxBoltPrefsCodec.BlobPart [" + blobPacket.getSequence() + "]";
        }

    }

    public static BlobPart decodeSendCruxBoltPrefsPacketReq(Decoder decoder, boolean isLast) {
        // A null chunk is logged and returned as null; decoder exceptions are not caught here.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            L.e("decodeSendCruxBoltPrefsPacketReq decodePacketFromRaw FAILED");
            return null;
        }
        return new BlobPart(blobPacket);
    }

    /**
     * Shares code 167 with BlobPart, so the two can't be told apart by packet code alone; sequence
     * has no getter and is reached through the field or toString.
     */
    public static class BlobRsp extends BCfgPacket {

        public final int requestId;
        public final int blobResultCode;
        public final int sequence;

        /**
         * Parameter order is requestId, sequence, blobResultCode, which matches the read order in
         * decodeSendCfgSetPacketRsp but not the field order, so swapping arguments would silently
         * mix up the values.
         */
        public BlobRsp(int requestId, int sequence, int blobResultCode) {
            super(167);
            this.requestId = requestId;
            this.blobResultCode = blobResultCode;
            this.sequence = sequence;
        }

        public int getRequestId() {
            return requestId;
        }

        public int getBlobResultCode() {
            return blobResultCode;
        }

        @Override
        public String toString() {
            return "CruxBoltPrefsCodec.BlobRsp [reqId=" + requestId + " " + StdBlobResultCode.toString(blobResultCode) + " seq=" + sequence + "]";
        }
    }

    public static BlobRsp decodeSendCfgSetPacketRsp(Decoder decoder) {
        try {

            // Three uint8 reads in fixed order; for example, bytes 05 02 00 give requestId 5,
            // sequence 2 and result code 0.
            int requestId = decoder.uint8();
            int sequence = decoder.uint8();
            int blobResultCode = decoder.uint8();

            return new BlobRsp(requestId, sequence, blobResultCode);

        } catch (Exception e) {
            // Only the exception message is logged, with the stack printed separately, and the
            // method then returns null.
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

}
