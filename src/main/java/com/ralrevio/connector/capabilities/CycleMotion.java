/*
 * Describes whether a rider is sitting or standing, with codes that map back to constants through
 * a lookup table built when the enum loads.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface CycleMotion extends Capability {

    public enum RiderPosition {
        NOT_AVAILABLE(0),
        UNKNOWN(1),
        SITTING(2),
        STANDING(3),
        /**
         * Stored as a byte; getCode reads it back unsigned, so INVALID is keyed as 0xFF.
         */
        INVALID(0xFF);

        private static final SparseArray<RiderPosition> CODE_LOOKUP = new SparseArray<>();

        static {
            // The codes are keyed by getCode's unsigned value. fromCode(255) therefore finds
            // INVALID, while fromCode(-1) finds nothing and returns null.
            for (final RiderPosition position : values()) {
                CODE_LOOKUP.put(position.getCode(), position);
            }
        }

        private final byte code;

        RiderPosition(int code) {
            this.code = (byte) code;
        }

        private int getCode() {
            return code & 0xFF;
        }

        public static RiderPosition fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

}
