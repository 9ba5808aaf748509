/*
 * Immutable crank revolution sample: a revolution count from the device, a crank speed, and a
 * running revolution total with the period it covers. copy re-stamps a sample at a new time,
 * optionally extending the period and zeroing the speed.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;

public class CrankRevsData extends CapabilityData implements CrankRevs.Data {

    public final int mCrankRevs;
    public final AngularSpeed mCrankSpeed;

    public final long mAccumCrankRevs;
    public final long mAccumCrankRevsPeriodMs;

    public CrankRevsData(long iTimeMs, int iRevs, AngularSpeed iSpd, long iAccumCrankRevs,
            long iAccumCrankRevsPeriodMs) {
        super(iTimeMs);

        mCrankRevs = iRevs;
        mCrankSpeed = iSpd;

        mAccumCrankRevs = iAccumCrankRevs;
        mAccumCrankRevsPeriodMs = iAccumCrankRevsPeriodMs;
    }

    public CrankRevsData copy(long iTimeMs, boolean iAccumulateTimePeriod, boolean iZeroSpd) {
        AngularSpeed spd = iZeroSpd ? AngularSpeed.ZERO : getCrankSpeed();

        // With accumulation, the gap since this sample's time is added to the period. Example:
        // time 1000 and period 4000, copied at 3000, gives a period of 6000. Both revolution
        // counts are copied unchanged either way.
        long cadP = iAccumulateTimePeriod ? iTimeMs - getTimeMs() + mAccumCrankRevsPeriodMs
                : mAccumCrankRevsPeriodMs;

        return new CrankRevsData(iTimeMs, mCrankRevs, spd, mAccumCrankRevs, cadP);
    }

    @Override
    public long getAccumulatedCrankRevs() {
        return mAccumCrankRevs;
    }

    public long getAccumulationPeriodMs() {
        return mAccumCrankRevsPeriodMs;
    }

    @Override
    public AngularSpeed getCrankSpeed() {
        return mCrankSpeed;
    }

    @Override
    public String toString() {
        // revs prints the accumulated total, while devRevs prints mCrankRevs.
        return "CrankRevsData [revs=" + mAccumCrankRevs + " period=" + mAccumCrankRevsPeriodMs
                + " devRevs=" + mCrankRevs + " spd=" + mCrankSpeed + " " + getTimeMs() + "]";
    }


}
