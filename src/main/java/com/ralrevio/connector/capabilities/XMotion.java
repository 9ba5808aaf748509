package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * Capability whose readings reach listeners through onXMotionData.
 */
public interface XMotion extends Capability {

    public interface Data extends Capability.Data {

    }

    /**
     * Orientation the device reports in an X_COUNTING packet, coded like CycleMotion.RiderPosition:
     * CORRECT and INCORRECT match the correct and incorrect position times of the same packet.
     */
    public enum DeviceOrientation {
        NOT_AVAILABLE(0),
        UNKNOWN(1),
        CORRECT(2),
        INCORRECT(3),
        INVALID(0xFF);

        private static final SparseArray<DeviceOrientation> CODE_LOOKUP = new SparseArray<>();

        static {
            for (final DeviceOrientation orientation : values()) {
                CODE_LOOKUP.put(orientation.code, orientation);
            }
        }

        private final int code;

        DeviceOrientation(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code that has no orientation.
         */
        public static DeviceOrientation fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public interface Listener {

        public void onXMotionData(Data data);

    }

}
