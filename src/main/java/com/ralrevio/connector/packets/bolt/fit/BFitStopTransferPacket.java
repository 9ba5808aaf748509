/*
 * Builds the stop-transfer request for a workout and decodes the device's reply into an Rsp
 * carrying the workout id and a BoltFit stop result. The request starts with the STOP_TRANSFER
 * opcode, the same byte that BFitPacket.create consumes before it calls decodeRsp.
 */
package com.ralrevio.connector.packets.bolt.fit;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFit;

public abstract class BFitStopTransferPacket extends BFitPacket {
    public final static Logger L = new Logger("BFitStopTransferPacket");


    private BFitStopTransferPacket() {
        super(215);
    }

    public static byte[] encodeReq(int workoutId) {
        Encoder encoder = new Encoder();
        // The opcode leads so the receiver can route the message, and the workout id follows as a
        // 16-bit value.
        encoder.uint8(OpCode.STOP_TRANSFER.getCode());
        encoder.uint16(workoutId);
        return encoder.toByteArray();
    }

    public static class Rsp extends BFitStopTransferPacket {

        public final int workoutId;

        public final BoltFit.BStopFitTransferResult result;

        private Rsp(int workoutId, BoltFit.BStopFitTransferResult result) {
            this.workoutId = workoutId;
            this.result = result;
        }

        public BoltFit.BStopFitTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BFitStopTransferPacket.Rsp [" +
                    "workoutId=" + workoutId +
                    ", result=" + result +
                    "]";
        }
    }

    public static Rsp decodeRsp(Decoder decoder) {
        try {

            // The opcode was already read by the caller, so the body starts with workoutId and
            // then the result code.
            final int workoutId = decoder.uint16();

            final int resultCode = decoder.uint8();
            // An unknown result code gives null rather than an Rsp with a null result, so
            // getResult on a returned Rsp is never null.
            BoltFit.BStopFitTransferResult result = BoltFit.BStopFitTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(workoutId, result);

        } catch (Exception e) {
            // Any exception while reading is logged and becomes null, matching the bad-result
            // path.
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


}
