/*
 * Decodes the workout status get and set responses and encodes the get request. decodeGetRsp reads
 * a uint16 latest workout number, a uint8 state code and an optional uint16 lap index, and wraps
 * them in a BWorkoutStatusImplem inside a GetRsp. decodeSetRsp maps a single result byte to
 * success or fail. Both decoders catch any Exception from short or bad input and return null
 * instead.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;

/**
 * Codec for the workout status get and set responses.
 */
@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
public abstract class BWorkoutStatusCodec {

    private static final String TAG = "BWorkoutStatusCodec";

    //---------------------------------------------------------------------------------------------

    public static class BWorkoutStatusImplem implements BoltWorkout.BWorkoutStatus {

        public final int latestWorkoutNum;
        public final Integer currentLapIndex;  // null when 0xFFFF was received

        public final BoltWorkout.BWorkoutState workoutState;

        public BWorkoutStatusImplem(int latestWorkoutNum,
                                    BoltWorkout.BWorkoutState workoutState,
                                    Integer currentLapIndex) {
            this.latestWorkoutNum = latestWorkoutNum;
            this.workoutState = workoutState;
            this.currentLapIndex = currentLapIndex;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusImplem [" +
                    "latestWorkoutNum=" + latestWorkoutNum +
                    " " + workoutState +
                    " lap=" + currentLapIndex +
                    "]";
        }
    }

    //---------------------------------------------------------------------------------------------

    public static class GetRsp extends BWorkoutPacket implements BoltWorkout.BWorkoutStatus {

        public final BoltWorkout.BWorkoutStatus workoutStatus;

        public GetRsp(BoltWorkout.BWorkoutStatus workoutStatus) {
            super(157);
            this.workoutStatus = workoutStatus;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusCodec" +
                    ".GetRsp [" + workoutStatus +
                    "]";
        }
    }

    /**
     * Returns null if bad data.
     */
    public static GetRsp decodeGetRsp(Decoder decoder_) {
        try {
            int latestWorkoutNum = decoder_.uint16();
            int workoutStateCode = decoder_.uint8();

            BoltWorkout.BWorkoutState workoutState = BoltWorkout.BWorkoutState.fromCode(workoutStateCode);
            // An unrecognised state code rejects the response before the lap index is read.
            if (workoutState == null) {
                Log.e(TAG, "decodeRsp unrecognized stateCode", workoutStateCode);
                return null;
            }

            Integer currentLapIndex = null;

            // The lap index is optional. It stays null when the bytes end here and also when it is
            // sent as 0xFFFF, so callers cannot tell those two cases apart.
            if (decoder_.remaining() > 0) {
                currentLapIndex = decoder_.uint16();

                // Comparing an Integer with an int literal unboxes it, so this is a value
                // comparison and not a reference comparison.
                if (currentLapIndex == 0xffff) {
                    currentLapIndex = null;
                }
            }

            BWorkoutStatusImplem workoutStatus = new BWorkoutStatusImplem(latestWorkoutNum, workoutState, currentLapIndex);

            return new GetRsp(workoutStatus);
        } catch (Exception e) {
            Log.e(TAG, "decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------

    public static byte[] encodeGetReq() {
        // The get request body is a single zero byte.
        Encoder encoder = new Encoder();
        encoder.uint8(0);
        return encoder.toByteArray();
    }

    //---------------------------------------------------------------------------------------------

    public static class SetRsp extends BWorkoutPacket {

        public final BoltWorkout.BSetWorkoutStatusResult rspCode;

        private SetRsp(BoltWorkout.BSetWorkoutStatusResult rspCode) {
            super(158);
            this.rspCode = rspCode;
        }

        public BoltWorkout.BSetWorkoutStatusResult getResult() {
            return rspCode;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusCodec" +
                    ".SetRsp [" + rspCode +
                    "]";
        }
    }

    /**
     * Returns null if bad data.
     */
    public static SetRsp decodeSetRsp(Decoder decoder_) {
        try {
            int setRspCode = decoder_.uint8();

            BoltWorkout.BSetWorkoutStatusResult setRspStatusResult = null;
            // Only codes 0 and 1 are accepted; any other byte leaves the result null, and the
            // check below rejects it.
            switch (setRspCode) {
                case 0:
                    setRspStatusResult = BoltWorkout.BSetWorkoutStatusResult.SUCCESS;
                    break;
                case 1:
                    setRspStatusResult = BoltWorkout.BSetWorkoutStatusResult.FAIL;
                    break;
            }

            if (setRspStatusResult == null) {
                Log.e(TAG, "decodeSetRsp invalid resultCode", setRspCode);
                return null;
            }

            return new SetRsp(setRspStatusResult);
        } catch (Exception e) {
            // Unlike the other decoders here, this passes the exception object itself to the log
            // and prints no stack trace.
            Log.e(TAG, "decodeSetRsp Exception", e);
            return null;
        }

    }
}
