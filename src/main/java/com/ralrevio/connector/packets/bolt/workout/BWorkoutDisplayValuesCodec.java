/*
 * Decodes the response to a display values request. The bytes go to StdBlobReceiver, and the
 * resulting standard blob response is wrapped in Rsp unchanged. A failed decode is logged and
 * returns null, so Rsp is only ever built around a non-null response.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

/**
 * Handles all Display Values request responses.
 */
public abstract class BWorkoutDisplayValuesCodec {

    static public class Rsp extends BWorkoutPacket {

        /**
         * Exposed both directly and through getStdBlobRsp, and included in toString.
         */
        public final StdBlobRsp stdBlobRsp;

        public Rsp(StdBlobRsp stdBlobRsp) {
            super(231);
            this.stdBlobRsp = stdBlobRsp;
        }

        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "BWorkoutDisplayValuesCodec.Rsp" +
                    " [" +
                    stdBlobRsp +
                    "]";
        }
    }

    static public Rsp decodeRsp(Decoder decoder) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        if (stdBlobRsp != null) {
            return new Rsp(stdBlobRsp);
        } else {
            Log.e("BWorkoutDisplayValuesCodec", "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }
}
