/*
 * Immutable wheel-revolution sample holding a device revolution count, wheel speed, an accumulated
 * revolution count and the period over which it accumulated. copy produces a restamped sample,
 * optionally zeroing speed and extending the accumulation period.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.WheelRevs;

/**
 * Implementation of {@link WheelRevs.Data}.
 * 
 */
public class WheelRevsData extends CapabilityData implements WheelRevs.Data {

    public final long mWheelRevs;
    public final AngularSpeed mWheelSpeed;
    public final long mAccumWheelRevs;
    public final long mAccumWheelRevsPeriodMs;

    public WheelRevsData(long timeMs, long wheelRevs, AngularSpeed wheelSpeed, long accumWheelRevs, long accumWheelRevsPeriodMs) {
        super(timeMs);
        mWheelRevs = wheelRevs;
        mWheelSpeed = wheelSpeed;
        mAccumWheelRevs = accumWheelRevs;
        mAccumWheelRevsPeriodMs = accumWheelRevsPeriodMs;
    }

    /**
     * Revolution counts are carried over unchanged; only the timestamp, speed and period can
     * differ.
     */
    public WheelRevsData copy(long timeMs, boolean updateAccumulationPeriod, boolean stopped) {
        // When stopped, speed is forced to AngularSpeed.ZERO regardless of the last reported
        // speed.
        AngularSpeed speed = stopped ? AngularSpeed.ZERO : getWheelSpeed();
        long accumPeriodMs = mAccumWheelRevsPeriodMs;
        if (updateAccumulationPeriod) {
            // The elapsed time since this sample is added to the period, e.g. sample at 4000 ms
            // with period 2000 ms, copied at 5000 ms gives period 3000 ms; an earlier timeMs would
            // shrink it.
            long timeElapsed = timeMs - getTimeMs();
            accumPeriodMs+=timeElapsed;
        }
        return new WheelRevsData(timeMs, mWheelRevs, speed, mAccumWheelRevs, accumPeriodMs);
    }

    @Override
    public long getAccumulatedWheelRevs() {
        return mAccumWheelRevs;
    }

    public long getAccumulationPeriodMs() { return mAccumWheelRevsPeriodMs; }

    @Override
    public AngularSpeed getWheelSpeed() {
        return mWheelSpeed;
    }

    @Override
    public String toString() {
        return "WheelRevs.Data [revs=" + mAccumWheelRevs + " accumPeriodMs=" + mAccumWheelRevsPeriodMs + " devRevs=" + mWheelRevs +
                " wheelSpd=" + mWheelSpeed + " " + getTimeMs() + "]";
    }

}
