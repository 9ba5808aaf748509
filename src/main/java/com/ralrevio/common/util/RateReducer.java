package com.ralrevio.common.util;

import com.ralrevio.common.datatypes.TimePeriod;

public class RateReducer {

	public long mLastUpTimeMs;
	public final long mMinPeriodMs;

	/**
	 * @param minPeriodMs
	 *            indicates the minimum amount of time between two messages
	 */
	public RateReducer(long minPeriodMs) {
		mLastUpTimeMs = 0;
		mMinPeriodMs = minPeriodMs;
	}

	/**
	 * Checks the current uptime against the minimum period.
	 * 
	 * @return true if the minimum period has not yet passed since the last accepted call
	 */
	public boolean tooSoon() {
		return tooSoon(TimePeriod.upTimeMs());
	}

	public boolean tooSoon(long upTimeMs) {
		// A stored time of 0 means nothing has been accepted yet, so the first call always passes.
		// Only accepted calls move the timestamp. With a 1000 ms period and an accept at 5000, a
		// call at 5800 is rejected and a call at 6000 is accepted.
		if ((mLastUpTimeMs != 0) && (upTimeMs - mLastUpTimeMs) < mMinPeriodMs) {
			return true;
		} else {
			mLastUpTimeMs = upTimeMs;
			return false;
		}
	}
}
