/*
 * Holds one bike power reading: instantaneous watts, accumulated work, and the accumulated period
 * it covers, with a timestamp from CapabilityData.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.connector.capabilities.GenericPower.Data;

/**
 * Implements both BikePower.Data and GenericPower.Data, so one object can be handed to consumers
 * of either capability. All fields are final and set only in the constructor, and toString prints
 * the period without a unit, followed by the timestamp.
 */
public class BikePowerData extends CapabilityData implements BikePower.Data, GenericPower.Data {

    public final double powerWatts;

    public final double accumWorkJoules;

    public final long accumPeriodMs;

    public BikePowerData(long ms, double powerWatts, double accumWorkJoules, long accumPeriodMs) {
        super(ms);
        this.powerWatts = powerWatts;
        this.accumWorkJoules = accumWorkJoules;
        this.accumPeriodMs = accumPeriodMs;
    }

    @Override
    public double getPowerWatts() {
        return powerWatts;
    }

    @Override
    public String toString() {
        return "BikePowerData [" + powerWatts + "W " + accumWorkJoules + "J " + accumPeriodMs + " " + getTimeMs() + "]";
    }
}
