/*
 * Samples a rate generator at each time passed to next and adds the events since the previous
 * sample to a running total. Rate.getEventsOverPeriod computes those events from both rates and
 * the elapsed milliseconds.
 */
package com.ralrevio.common.test.valuegenerators;

import com.ralrevio.common.datatypes.Rate;

/**
 * Converts a <b>rate</b> generator into an accumulated total.
 */
public class RateAccumGenerator {

	public final IValueGenerator rateGenerator;

	public double lastTimeMs;

	public double deltaEvents = 0;

	public double totalEvents = 0;

	/**
	 * -Float.MAX_VALUE marks that no sample has been taken yet. The first next call only records
	 * the rate and time and adds nothing, and getRateEps reports 0 until then.
	 */
	public double rateEps = -Float.MAX_VALUE;

	public RateAccumGenerator(IValueGenerator rateGenerator) {
		this.rateGenerator = rateGenerator;
	}

	public double getRateEps() {
		return rateEps == -Float.MAX_VALUE ? 0 : rateEps;
	}

	public double getTotalEvents() {
		return totalEvents;
	}

	public void next(double timeMs) {
		final double rateEps = rateGenerator.get(timeMs);

		if (this.rateEps != -Float.MAX_VALUE) {
			deltaEvents = Rate.getEventsOverPeriod(rateEps, this.rateEps, timeMs - this.lastTimeMs);
		}

		totalEvents += deltaEvents;

		this.rateEps = rateEps;
		this.lastTimeMs = timeMs;
	}

}
