package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Control of a fitness equipment: the values it can be set to and its workout commands.
 */
public interface FEControl extends Capability {

    /**
     * Values an indoor bike can be set to: wind speed, grade, rolling resistance (CRR) and wind
     * resistance (CW).
     */
    public enum FEControlValueType {
        WIND_SPEED,
        GRADE,
        CRR,
        CW
    }

    public enum FEWorkoutControlType {
        START,
        STOP,
        PAUSE,
        RESUME
    }

}
