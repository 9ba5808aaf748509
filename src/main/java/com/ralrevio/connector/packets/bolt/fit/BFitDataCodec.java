/*
 * Turns a raw FIT data chunk into a BFitDataPacket by decoding a blob part through BlobUtils and
 * wrapping it. Each blob accessor on the wrapper forwards to the wrapped part, so the packet can
 * go to blob-handling code while still being a BFitPacket.
 */
package com.ralrevio.connector.packets.bolt.fit;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public abstract class BFitDataCodec {

    public static BFitDataPacket decodeFitDataPacket(Decoder decoder, boolean isLast) {
        // The second flag is false here, while notification event parts pass true; a null part
        // becomes a null packet rather than a wrapper around null.
        IBlobPacket blobPart = BlobUtils.decodePacketFromRaw(decoder, false, isLast);
        return blobPart != null ? new BFitDataPacket(blobPart) : null;
    }

    public static class BFitDataPacket extends BFitPacket implements IBlobPacket {

        public final IBlobPacket blobPart;

        public BFitDataPacket(IBlobPacket blobPart) {
            super(210);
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
            return "BFitDataCodec.RspPart [" + blobPart + "]";
        }
    }
}
