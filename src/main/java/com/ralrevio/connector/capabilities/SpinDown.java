package com.ralrevio.connector.capabilities;

/**
 * Capability of a trainer that runs a spin down calibration. Listeners get the result or the
 * reason it failed.
 */
public interface SpinDown extends Capability {

    public enum ErrorCode {
        /** The trainer refused the request or the connection failed */
        CONNECTION_ERROR,
        /** Speed kept increasing during spindown */
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        /** The rider did not reach the target speed in time */
        WAIT_TARGET_SPEED_TIMEOUT,
        SPIN_UP_TIMEOUT,
        SPIN_DOWN_TIMEOUT,
    }

    /**
     * Listeners receive it as an opaque result.
     */
    public static interface SpinDownResult {

    }

}
