/*
 * Decodes the response to a start-transfer request into a Rsp. The fields are read in a fixed
 * order: a uint16 workout id, a uint32 relative time, a uint8 sampling period, a uint8 result code
 * and then an optional uint8 data format. The sampling period and isCompressed match the
 * samplingSec and isCompressed inputs of decodeSampleGroup in the sample codec. Any decoding
 * exception or unknown result code yields null.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;

/**
 * Codec for the "Start Transfer" command.
 */
@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
public abstract class BWorkoutStartTransferPacket extends BWorkoutPacket {

    public static final Logger L = new Logger("BWorkoutStartTransferPacket");

    private BWorkoutStartTransferPacket() {
        super(160);
    }

    public static class Rsp extends BWorkoutStartTransferPacket {

        public final int workoutId;
        public final long relTimeMs;
        public final int samplingPeriodSec;
        public final BoltWorkout.BStartTransferResult result;
        public final int format;

        private Rsp(int workoutId, long relTimeMs, int samplingPeriodSec, int format, BoltWorkout.BStartTransferResult result) {
            this.workoutId = workoutId;
            this.relTimeMs = relTimeMs;
            this.samplingPeriodSec = samplingPeriodSec;
            this.format = format;
            this.result = result;
        }

        public long getRelTimeMs() {
            return relTimeMs;
        }

        public BoltWorkout.BStartTransferResult getResult() {
            return result;
        }

        public int getSamplingPeriodSec() {
            return samplingPeriodSec;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        public boolean isCompressed() {
            // Formats 3 and above mark the sample blobs as gzip'd; a response without the format
            // byte decodes as format 2 and so counts as uncompressed.
            return format >= 3;
        }

        @Override
        public String toString() {
            return "BWorkoutStartTransferPacket." +
                    "Rsp [workoutId=" + workoutId +
                    ", relTimeMs=" + relTimeMs +
                    " format=" + format +
                    ", result=" + result +
                    "]";
        }
    }

    /**
     * Returns null if bad data.
     */
    public static Rsp decodeRsp(Decoder decoder_) {
        try {
            int workoutId = decoder_.uint16();
            long relTimeMs = decoder_.uint32();
            int samplingPeriodSec = decoder_.uint8();
            int resultCode = decoder_.uint8();

            BoltWorkout.BStartTransferResult result = BoltWorkout.BStartTransferResult.fromCode(resultCode);
            // An unknown result code rejects the whole response, even though the other fields were
            // read successfully.
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            // The format byte is optional; a response may end right after the result code, in
            // which case format 2 is assumed.
            int dataFormat = (decoder_.remaining() > 0) ? decoder_.uint8() : 2;
            return new Rsp(workoutId, relTimeMs, samplingPeriodSec, dataFormat, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
