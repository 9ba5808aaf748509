/*
 * Wraps the blob transfer used for version 2 workout data. Incoming blob parts are decoded by
 * BlobUtils into an IBlobPacket and wrapped in BWorkoutDataV2Part. The standard blob response is
 * decoded by StdBlobReceiver and wrapped in BWorkoutDataV2Rsp. Neither decoder here reads the blob
 * contents; reassembly and parsing are not done in this code.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

public abstract class BWorkoutDataV2Codec {

    /**
     * BLOB_PKT
     */
    static public class BWorkoutDataV2Part extends BWorkoutPacket {

        /**
         * The decoded part, holding the blob id, sequence, data and last flag that IBlobPacket
         * exposes.
         */
        public final IBlobPacket mBlobPacket;

        public BWorkoutDataV2Part(IBlobPacket blobPacket) {
            super(319);
            this.mBlobPacket = blobPacket;
        }

        public IBlobPacket getBlobPacket() {
            return mBlobPacket;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV2Part";
        }
    }

    /**
     * STD_BLOB_RSP
     */
    static public class BWorkoutDataV2Rsp extends BWorkoutPacket {

        /**
         * Response as decoded by StdBlobReceiver; it is never null when built by decodeRsp.
         */
        public final StdBlobRsp mStdBlobRsp;

        public BWorkoutDataV2Rsp(StdBlobRsp stdBlobRsp) {
            super(320);
            this.mStdBlobRsp = stdBlobRsp;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV2Rsp";
        }
    }

    /**
     * last marks the final part of the blob. The part always carries a blobId field. Returns null
     * when the part cannot be decoded.
     */
    static public BWorkoutDataV2Part decodeReqPart(Decoder decoder, boolean last) {
        // true: a blobId field is present
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, last);
        // A null from BlobUtils is logged and passed on, so callers must check for null.
        if (blobPacket == null) {
            Log.e("BWorkoutDataV2Codec", "decodeReqPart decodePacketFromRaw FAILED");
            return null;
        } else {
            return new BWorkoutDataV2Part(blobPacket);
        }
    }

    /**
     * Returns null, after logging, when StdBlobReceiver cannot decode a standard blob response
     * from the bytes.
     */
    static public BWorkoutDataV2Rsp decodeRsp(Decoder decoder) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        if (stdBlobRsp != null) {
            return new BWorkoutDataV2Rsp(stdBlobRsp);
        } else {
            Log.e("BWorkoutDataV2Codec", "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }
}
