package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * This capability represents an advanced interface to the Spin Down process, providing state changes and errors.
 */
public interface SpinDownAdvanced {

    /**
     * Fields in an interface are implicitly public static final. 180 seconds equals a three-minute
     * warm-up.
     */
    final static TimePeriod WARM_UP_DURATION = TimePeriod.fromSeconds(180.0);

    /**
     * 36 km/h equals 10 m/s.
     */
    final static Speed SPINUP_TARGET_SPEED = Speed.fromKph(36.0);

    /**
     * Each step's failures are separate constants with no shared parent code. Switch statements
     * must list every one that needs handling.
     */
    public enum ErrorCode {
        /** Kickr was not providing speed data */
        KICKR_NOT_PROVIDING_DATA,
        /** The spindown was aborted (failed) */
        ABORTED,
        /** Speed kept increasing during spindown */
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        START_WARMUP_REQUEST_FAILED,
        START_BRAKE_OFF_REQUEST_FAILED,
        START_BRAKE_ON_REQUEST_FAILED,
        SET_BRAKE_STRENGTH_REQUEST_FAILED,
        READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED,
        START_WARMUP_RSP_TIMEOUT,
        START_BRAKE_OFF_RSP_TIMEOUT,
        START_BRAKE_ON_RSP_TIMEOUT,
        SET_BRAKE_STRENGTH_RSP_TIMEOUT,
        START_WARMUP_RSP_FAILED,
        START_BRAKE_OFF_RSP_FAILED,
        START_BRAKE_ON_RSP_FAILED,
        SET_BRAKE_STRENGTH_RSP_FAILED,
        READ_BRAKE_MODEL_STRENGTH_RSP_FAILED,
        BRAKE_OFF_SPINUP_TIMEOUT,
        BRAKE_ON_SPINUP_TIMEOUT,
        BRAKE_OFF_SPINDOWN_TIMEOUT,
        BRAKE_ON_SPINDOWN_TIMEOUT,
    }

    /**
     * onSpinDownStateChanged reports each State as it is entered. READY is the first value
     * declared.
     */
    public enum State {
        READY, WARMING_UP, BRAKE_OFF_SPINUP, BRAKE_OFF_SPINDOWN, BRAKE_ON_SPINUP, BRAKE_ON_SPINDOWN, FINALIZING
    }
    /**
     * This interface declares no members. Listeners receive it as an opaque result.
     */
    public static interface SpinDownResult {

    }

    public interface Listener {

        /**
         * @param error the reason the spindown failed
         */
        void onSpindownFailed(ErrorCode error);

        /**
         * @param state the new state the spindown process just entered
         */
        void onSpinDownStateChanged(State state);

        /**
         * @param spindownResult the result of the brake off spindown
         */
        void onBrakeOffSpindownComplete(SpinDownResult spindownResult);

        /**
         * @param spindownResult the result of the brake on spindown
         */
        void onBrakeOnSpindownComplete(SpinDownResult spindownResult);

        /**
         * @param brakeFactor the calculated brake factor
         */
        void onBrakeFactorCalculated(double brakeFactor);

    }

    /**
     * Register a listener
     * @param listener the listener that wants to know the state of the spin down process
     */
    public void addListener(Listener listener);

}
