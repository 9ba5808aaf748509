package com.ralrevio.connector.conn.devices.ant;

import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * Accumulates the crank torque of a crank torque frequency (CTF) power meter: each calculated
 * torque counts once for every crank event since the previous one, and the running total is
 * reported through onAccumTorqueNm.
 */
public abstract class ANTDevicePowerTorqueAccumulator {

    private Long mLastEventCount;

    private long mPendingEvents;

    private double mAccumTorqueNm;

    public abstract void onAccumTorqueNm(double accumCalculatedTorqueNm, BikeTorque.TorqueSource torqueSource);

    /**
     * @param eventCount the accumulated crank event count of the raw CTF data
     */
    public synchronized void addRawCtfData(long estTimestamp, long eventCount) {
        if (mLastEventCount != null && eventCount > mLastEventCount) {
            mPendingEvents += eventCount - mLastEventCount;
        }
        mLastEventCount = eventCount;
    }

    /**
     * @param torqueNm the torque calculated for the latest crank events
     */
    public void addTorqueNm(long estTimestamp, double torqueNm) {
        final double accumTorqueNm;
        synchronized (this) {
            mAccumTorqueNm += torqueNm * mPendingEvents;
            mPendingEvents = 0;
            accumTorqueNm = mAccumTorqueNm;
        }
        // Reported outside the lock: the callback takes the device's own lock.
        onAccumTorqueNm(accumTorqueNm, BikeTorque.TorqueSource.CRANK);
    }

}
