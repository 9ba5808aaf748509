/*
 * Wraps a decoded blob part as a sensor packet, so it can pass through the sensor-packet decoder
 * and still be handled as an IBlobPacket. decodeReqPart has BlobUtils build the part and wraps the
 * result in ReqPart, which forwards all four blob accessors to the wrapped part.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public abstract class BAngiStatusListPacket {

    public static final Logger L = new Logger("BAngiStatusListPacket");

    /**
     * Re-packages a blob part as a sensor packet
     */
    public static class ReqPart extends BSensorPacket implements IBlobPacket {

        /**
         * Part built by BlobUtils; getBlobId, getData, getSequence and isLast all read from it.
         */
        public final IBlobPacket blobPacket;

        public ReqPart(IBlobPacket blobPacket) {
            super(313);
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
            return "BAngiStatusListPacket.ReqPart []";
        }
    }

    /**
     * Opcodes 7 and 8 both route here, and isLast marks the final part (opcode 8). Returns null,
     * after logging, when the raw part cannot be decoded.
     */
    public static ReqPart decodeReqPart(Decoder decoder, boolean isLast) {
        // The true argument is passed in the same way by BSensorStatusPacket.decodeRspPart; a null
        // result is logged and passed back to create as null.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            L.e("decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }
        return new ReqPart(blobPacket);
    }
}
