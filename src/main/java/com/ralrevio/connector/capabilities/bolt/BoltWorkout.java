package com.ralrevio.connector.capabilities.bolt;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Workouts recorded by a Bolt computer: their status, samples and transfers.
 */
public interface BoltWorkout extends Capability {

    /**
     * Status of the computer's latest workout.
     */
    public interface BWorkoutStatus {

    }

    /**
     * One sample of a transferred workout.
     */
    public interface BWorkoutSample {

    }

    public enum BWorkoutState {
        READY(0),
        ACTIVE(1),
        PAUSED(2),
        STOPPED(3);

        private final int code;

        BWorkoutState(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BWorkoutState fromCode(int code) {
            for (BWorkoutState state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            return null;
        }
    }

    public enum BSetWorkoutStatusResult {
        SUCCESS,
        FAIL
    }

    public enum BStartTransferResult {
        OK(0),
        FAILED(1);

        private final int code;

        BStartTransferResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BStartTransferResult fromCode(int code) {
            for (BStartTransferResult result : values()) {
                if (result.code == code) {
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * The codes match the standard blob results, as the samples arrive as blobs.
     */
    public enum BStopTransferResult {
        OK(0),
        OUT_OF_SEQUENCE(2),
        DECODING_ERROR(3);

        private final int code;

        BStopTransferResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BStopTransferResult fromCode(int code) {
            for (BStopTransferResult result : values()) {
                if (result.code == code) {
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * Value types of a workout sample. Samples carry no field lengths, so the top two bits of each
     * code give the width of its value (1, 2, 4 or 8 bytes) and a reader can skip a type it does
     * not know.
     */
    public enum BWorkoutDataType {
        ACTIVE(0x00),
        BATTERY_LOCAL(0x01),
        CADENCE(0x02),
        GPS_HEADING(0x03),
        GRADE(0x04),
        HEARTRATE(0x05),
        INTERVAL_INDEX(0x06),
        LAP_INDEX(0x07),
        ROUTE_HEADING(0x08),
        TEMPERATURE(0x09),
        ELEVATION(0x40),
        HEMOGLOBIN_CONCENTRATION(0x41),
        POWER_BIKE(0x42),
        POWER_BIKE_LR_BALANCE(0x43),
        SATURATED_HEMOGLOBIN(0x44),
        SPEED(0x45),
        DISTANCE(0x80),
        GPS_LAT(0x81),
        GPS_LON(0x82),
        HEART_BEATS(0x83),
        ROUTE_LAT(0x84),
        ROUTE_LON(0x85),
        WORK(0x86);

        private final int code;

        BWorkoutDataType(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BWorkoutDataType fromCode(int code) {
            for (BWorkoutDataType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }

        /**
         * @return the width in bytes of a value with the given type code, known or not.
         */
        public static int getNumBytes(int code) {
            return 1 << ((code >> 6) & 0x03);
        }
    }

    /**
     * Workout commands the rider gives on the computer, sent as remote workout command events.
     */
    public static abstract class BRemoteWorkoutCmdEventType {

        public static final int START = 0;
        public static final int PAUSE = 1;
        public static final int RESUME = 2;
        public static final int STOP = 3;
        public static final int LAP = 4;

        public static String toString(int eventType) {
            switch (eventType) {
                case START:
                    return "START";
                case PAUSE:
                    return "PAUSE";
                case RESUME:
                    return "RESUME";
                case STOP:
                    return "STOP";
                case LAP:
                    return "LAP";
                default:
                    return "UNKNOWN_" + eventType;
            }
        }
    }

}
