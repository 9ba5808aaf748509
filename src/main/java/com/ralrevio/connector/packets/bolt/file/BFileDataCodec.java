/*
 * Turns file-data bytes into packet objects. decodeFileDataPacket wraps one raw blob part as a
 * BFileDataPacket, and decodeRsp wraps a standard blob response as a BFileDataRsp.
 * BFilePacket.create reaches both after it has read the op code. Both return null when the
 * lower-level blob decoder gives null.
 */
package com.ralrevio.connector.packets.bolt.file;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

public abstract class BFileDataCodec {

    /**
     * Decodes one file data part. isLast is false for op code 10 and true for op code 11 in
     * BFilePacket.create. Returns null when the part cannot be decoded, so callers must check for
     * null.
     */
    public static BFileDataPacket decodeFileDataPacket(Decoder decoder, boolean isLast) {
        IBlobPacket dataPart = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (dataPart != null) {
            return new BFileDataPacket(dataPart);
        } else {
            return null;
        }
    }

    /**
     * Decodes the response reached through op code 12 in BFilePacket.create. It returns null when
     * StdBlobReceiver cannot decode a standard blob response, so callers must check for null.
     */
    public static BFilePacket decodeRsp(Decoder decoder) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        if (stdBlobRsp != null) {
            return new BFileDataRsp(stdBlobRsp);
        } else {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static class BFileDataRsp extends BFilePacket {

        public final StdBlobRsp mStdBlobRsp;

        public BFileDataRsp(StdBlobRsp stdBlobRsp) {
            // The number passed up to BPacket is the packet code, and it is the same for every
            // BFileDataRsp.
            super(306);
            mStdBlobRsp = stdBlobRsp;
        }

        public StdBlobRsp getStdBlobRsp() {
            return mStdBlobRsp;
        }

        @Override
        public String toString() {
            return "BFileDataRsp [" + mStdBlobRsp + "]";
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static class BFileDataPacket extends BFilePacket implements IBlobPacket {

        /**
         * Every IBlobPacket method of BFileDataPacket delegates to this part, so blob id, data,
         * sequence and last flag are exactly what the raw decoder produced.
         */
        public final IBlobPacket blobPart;

        public BFileDataPacket(IBlobPacket blobPart) {
            super(227);
            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @Override
        public byte[] getData() {
            return blobPart.getData();
        }

        @Override
        public int getSequence() {
            return blobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPart.isLast();
        }

        @Override
        public String toString() {
            return "BFileDataPacket [" + blobPart + "]";
        }
    }
}
