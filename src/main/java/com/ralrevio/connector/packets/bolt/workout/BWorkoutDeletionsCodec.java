/*
 * Handles the workout deletion exchange carried over the blob protocol. Incoming parts are wrapped
 * in BWorkoutDeletionsReqPart, which also acts as an IBlobPacket by passing every call to the
 * wrapped packet. Once the parts are joined, decodeReq parses the full payload into a request id
 * and a list of workout ids. decodeRsp reads the standard blob response and takes the deleted
 * count from its custom bytes.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.util.Arrays;

public abstract class BWorkoutDeletionsCodec {

    public static final Logger L = new Logger("BWorkoutDeletionsCodec");

    /**
     * Plain value holder, not a packet, built from a reassembled payload by decodeReq.
     */
    static public class BWorkoutDeletionsReq {
        public final int requestId;
        public final int[] deletedWorkoutIds;

        public BWorkoutDeletionsReq(int requestId, int[] deletedWorkoutIds) {
            this.requestId = requestId;
            this.deletedWorkoutIds = deletedWorkoutIds;
        }

        @Override
        public String toString() {
            return "BWorkoutDeletionsReq" +
                    " [requestId=" +
                    requestId +
                    ", deletedWorkoutIds=" +
                    Arrays.toString(deletedWorkoutIds) +
                    "]";
        }
    }

    /**
     * BLOB_PKT
     */
    static public class BWorkoutDeletionsReqPart extends BWorkoutPacket implements IBlobPacket {

        /**
         * Every IBlobPacket method below returns this packet's value, so the part can be passed
         * wherever an IBlobPacket is expected.
         */
        public final IBlobPacket blobPacket;

        public BWorkoutDeletionsReqPart(IBlobPacket blobPacket) {
            super(216);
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
            return "BWorkoutDeletionsReqPart [" + blobPacket + "]";
        }
    }

    static public class BWorkoutDeletionsRsp extends BWorkoutPacket {
        public final StdBlobRsp stdBlobRsp;
        /**
         * First 16-bit value of the response's custom bytes.
         */
        public final int deletedWorkoutCount;

        public BWorkoutDeletionsRsp(StdBlobRsp stdBlobRsp, int deletedWorkoutCount) {
            super(217);
            this.stdBlobRsp = stdBlobRsp;
            this.deletedWorkoutCount = deletedWorkoutCount;
        }

        @Override
        public String toString() {
            return "BWorkoutDeletionsRsp []";
        }
    }

    /**
     * Decodes BWORKOUT_DELETIONS_REQ_PART
     */
    static public BWorkoutDeletionsReqPart decodeReqPart(Decoder decoder, boolean last) {
        // true: a blobId field is present
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, last);
        // A null from BlobUtils is logged and passed on as null.
        if (blobPacket == null) {
            L.e("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        } else {
            return new BWorkoutDeletionsReqPart(blobPacket);
        }
    }

    static public BWorkoutDeletionsReq decodeReq(byte[] data) {
        try {
            Decoder decoder = new Decoder(data);
            decoder.format(0);
            // The layout is a 16-bit request id, a 16-bit count, then that many 16-bit ids. A
            // count of 2 therefore needs eight bytes in all.
            int requestId = decoder.uint16();
            int deletedWorkoutCount = decoder.uint16();
            // The array size comes straight from the count field, which ranges from 0 to 65535; a
            // count of 0 gives an empty array.
            int[] deletedWorkoutIds = new int[deletedWorkoutCount];
            for (int ii = 0; ii < deletedWorkoutCount; ii++) {
                deletedWorkoutIds[ii] = decoder.uint16();
            }
            return new BWorkoutDeletionsReq(requestId, deletedWorkoutIds);
        } catch (Exception ex) {
            L.e("decodeDeletionsReq Exception", ex);
            ex.printStackTrace();
        }
        return null;
    }

    static public BWorkoutDeletionsRsp decodeRsp(Decoder decoder) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        // When StdBlobReceiver fails, the failure is logged and null is returned without reading
        // any custom bytes.
        if (stdBlobRsp != null) {
            byte[] customBytes = stdBlobRsp.getCustomBytes();
            // This path has no try block, so an exception from the sub-decoder reaches the caller
            // instead of becoming null.
            Decoder subDecoder = new Decoder(customBytes);
            int deletedWorkoutCount = subDecoder.uint16();
            return new BWorkoutDeletionsRsp(stdBlobRsp, deletedWorkoutCount);
        } else {
            L.e("decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }
}
