package com.ralrevio.connector.conn.devices.sim;

import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.common.util.PairNonNull;

/**
 * A utility to generate accumulated REVS and 1024 TIME values given a target RPM.
 */
public class SIMRevsGenerator1024 {

	public final IValueGenerator generatorRpm;

	public long accumRevs;
	public long nextRevTimeMs;
	public double time1024;

	public PairNonNull<Long, Long> lastResult;

	public SIMRevsGenerator1024(double minRpm, double maxRpm, double rate) {
		this.generatorRpm = new SineWaveGenerator(minRpm, maxRpm, rate);

		this.accumRevs = 0;
		this.nextRevTimeMs = -1;
		this.time1024 = 0;
	}

	/**
	 * @param nowMs Current time in ms.
	 * @return When a rev should occur then the [ CrankRevCount, CrankRevTime1024 ] otherwise null.
	 */
	public PairNonNull<Long, Long> next(long nowMs) {
		// -1 means not started. The first call makes a rev due immediately, so the first result is
		// [0, 0].
		if (nextRevTimeMs == -1) {
			nextRevTimeMs = nowMs;
		}

		final PairNonNull<Long, Long> result;

		// Only one rev is emitted per call. If several periods have passed, the schedule catches
		// up over later calls.
		if (nowMs >= nextRevTimeMs) {
			final double rpm = generatorRpm.get(nowMs);
			// At 60 rpm the period is 1000 ms and time1024 advances 1024. At 70 rpm it is about
			// 857.1 ms and 877.7.
			final double revPeriodMs = 1f / rpm * 60f * 1000f;

			// The result reports the count and time before this rev is added.
			result = new PairNonNull<Long, Long>(accumRevs, Math.round(time1024));

			accumRevs++;
			// Compound assignment casts back to long, so each period's fractional ms is dropped
			// here. time1024 keeps full precision.
			nextRevTimeMs += revPeriodMs;
			time1024 = time1024 + 1024 * revPeriodMs / 1000;
		} else {
			result = null;
		}

		lastResult = result;

		return result;
	}
	
}
