package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

/**
 * State of a fitness equipment's workout.
 */
public interface FEState extends Capability {

    public interface Data extends Capability.Data {

    }

    /**
     * The workout state seen from the app: running, paused or stopped.
     */
    public enum FEStateCodeSimple {
        ACTIVE,
        PAUSED,
        STOPPED,
        UNKNOWN
    }

    /**
     * Change of the simple state.
     */
    public enum FEStateEvent {
        START,
        PAUSE,
        STOP
    }

    /**
     * State as the equipment reports it.
     */
    public enum FEStateCode {
        UNKNOWN(0, FEStateCodeSimple.UNKNOWN),
        IDLE(1, FEStateCodeSimple.STOPPED),
        IN_USE(2, FEStateCodeSimple.ACTIVE),
        PAUSED(3, FEStateCodeSimple.PAUSED),
        FINISHED(4, FEStateCodeSimple.STOPPED);

        private final int code;

        private final FEStateCodeSimple simple;

        FEStateCode(int code, FEStateCodeSimple simple) {
            this.code = code;
            this.simple = simple;
        }

        public FEStateCodeSimple getFEStateCodeSimple() {
            return simple;
        }

        /**
         * Returns UNKNOWN for a code without a state.
         */
        public static FEStateCode fromCode(int code) {
            for (FEStateCode state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

}
