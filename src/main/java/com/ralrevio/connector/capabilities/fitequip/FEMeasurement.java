package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Measurements of a fitness equipment. Each value is present only when the equipment sent it.
 */
public interface FEMeasurement extends Capability {

    /**
     * Value types and the classes of their values.
     */
    public enum FEMeasurementDataType {
        /** TimePeriod */
        ELAPSED_WORKOUT_TIME,
        /** TimePeriod */
        REMAINING_WORKOUT_TIME,
        /** Integer */
        HEARTRATE_BPM,
        /** Integer */
        LEVEL_INTENSITY,
        /** Double */
        RESISTANCE,
        /** Speed */
        SPEED,
        /** Rate */
        CADENCE,
        /** Integer */
        MOVEMENTS,
        /** Distance */
        HORIZONTAL_DISTANCE,
        /** Distance */
        VERTICAL_DISTANCE,
        /** Distance */
        VERTICAL_DISTANCE_NEGATIVE,
        /** Energy */
        ENERGY,
        /** Rate */
        ENERGY_RATE,
        /** Double */
        METS,
        /** Power */
        POWER,
        /** Torque */
        TORQUE,
        /** Integer */
        GEAR,
        /** Angle */
        GRADE,
        /** Angle */
        ANGLE,
        /** Rate */
        FLOOR_RATE,
        /** Double */
        FLOORS,
    }

    public interface Data extends Capability.Data {

        /**
         * @return the value, or null if the equipment has not sent it.
         */
        Object getValue(FEMeasurementDataType type);

    }

}
