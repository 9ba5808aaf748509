/*
 * Decodes the response to a version 2 workout data request by handing the bytes to StdBlobReceiver
 * and wrapping the result in BWorkoutDataV2ReqRsp. If the standard blob response cannot be
 * decoded, the failure is logged and null is returned. Callers must therefore check for null
 * before using mStdBlobRsp.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

/**
 * Handles all Data V2 request responses.
 */
public abstract class BWorkoutDataV2ReqCodec {

    static public class BWorkoutDataV2ReqRsp extends BWorkoutPacket {

        public final StdBlobRsp mStdBlobRsp;

        public BWorkoutDataV2ReqRsp(StdBlobRsp stdBlobRsp) {
            super(322);
            this.mStdBlobRsp = stdBlobRsp;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV2ReqRsp";
        }
    }

    static public BWorkoutDataV2ReqRsp decodeRsp(Decoder decoder) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        if (stdBlobRsp != null) {
            return new BWorkoutDataV2ReqRsp(stdBlobRsp);
        } else {
            Log.e("BWorkoutDataV2ReqCodec", "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }
}
