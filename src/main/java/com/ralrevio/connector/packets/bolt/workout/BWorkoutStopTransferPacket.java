/*
 * Encodes the stop-transfer request and decodes its response. encodeReq writes a leading byte 4
 * followed by the uint16 workout id. decodeRsp reads a uint16 workout id and a uint8 result code
 * and returns a Rsp. It returns null when the result code is unknown or the data is too short to
 * read.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;

/**
 * Codec for the "Stop Transfer" command.
 */
@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
public abstract class BWorkoutStopTransferPacket extends BWorkoutPacket {

    public static final Logger L = new Logger("BWorkoutStopTransferPacket");

    //---------------------------------------------------------------------------------------------

    public static class Rsp extends BWorkoutStopTransferPacket {

        public final int workoutId;
        public final BoltWorkout.BStopTransferResult result;

        /**
         * The constructor is private, so Rsp instances are created only by decodeRsp.
         */
        private Rsp(int workoutId, BoltWorkout.BStopTransferResult result) {
            this.workoutId = workoutId;
            this.result = result;
        }

        public BoltWorkout.BStopTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "BWorkoutStopTransferPacket." +
                    "Rsp [" +
                    "workoutId=" + workoutId +
                    ", result=" + result + "]";
        }
    }

    /**
     * Returns null if bad data.
     */
    public static Rsp decodeRsp(Decoder decoder_) {
        try {
            // The read order must match the response layout: the id first, then the result byte.
            int workoutId = decoder_.uint16();
            int resultCode = decoder_.uint8();

            BoltWorkout.BStopTransferResult result = BoltWorkout.BStopTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(workoutId, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------

    private BWorkoutStopTransferPacket() {
        super(161);
    }

    public static byte[] encodeReq(int workoutId_) {
        Encoder encoder = new Encoder();
        encoder.uint8(4);
        // The id is written as a uint16, the same width that decodeRsp reads back.
        encoder.uint16(workoutId_);
        return encoder.toByteArray();
    }
}
