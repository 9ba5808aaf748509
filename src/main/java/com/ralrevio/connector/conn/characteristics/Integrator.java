/*
 * Integrates a stream of timestamped rate samples into a running event count and an average rate.
 * The constructor sets the first sample and the start time. Each registerRate adds the events
 * between the previous and the new sample, treating the rate as changing linearly between them.
 * getAvgRate divides the total events by the span from the first to the last timestamp and
 * converts back to the chosen unit.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;

/**
 * Receive rate samples with associated timestamps and integrate (accumulateEvents) over first to last timestamp and calculate average rate.
 */
public class Integrator {

    public enum RateType { PER_MINUTE, PER_SECOND }

    public final RateType rateType;

    public double lastEventsPerMs;

    public double deltaEvents;

    public double accumulatedEvents;

    public long samples;

    public long deltaMs;

    public long lastTimeMs;

    public long firstTimeMs;

    public double lastRate;

    /**
     * Counts the first sample but accumulates no events; events start only with the second sample.
     */
    public Integrator(RateType rateType, double rate, long timestampMs) {
        this.rateType = rateType;
        this.lastRate = rate;
        this.lastEventsPerMs = getEventsPerMs(rateType, rate);
        this.lastTimeMs = timestampMs;
        this.firstTimeMs = lastTimeMs;
        this.samples++;
    }

    /**
     * Accumulate events given rate samples and relative durations,
     * interpolating linearly between the previous and the new rate.
     */
    public void registerRate(double rate, long timestampMs) {

        // Trapezoid step: the events are the old per-ms rate times the interval plus half the rate
        // change times the interval. For PER_MINUTE, 60 at 0 ms then 120 at 1000 ms gives 0.001 *
        // 1000 + 0.001 * 1000 * 0.5 = 1.5 events.
        deltaMs = timestampMs - lastTimeMs;

        final double nowEventsPerMs = getEventsPerMs(rateType, rate);
        final double deltaAvgRate = (nowEventsPerMs - lastEventsPerMs) * deltaMs * 0.5;
        deltaEvents = (lastEventsPerMs * deltaMs) + deltaAvgRate;

        accumulatedEvents += deltaEvents;
        lastEventsPerMs = nowEventsPerMs;
        samples++;

        lastRate = rate;
        lastTimeMs = timestampMs;
    }

    public double getAvgRate() {
        // With no events yet, as after only the first sample, the last rate is returned. Otherwise
        // the example above gives 1.5 / 1000 ms * 60000 = 90 per minute.
        if (accumulatedEvents == 0) {
            return lastRate;
        }
        final double avgEventsPerMs = accumulatedEvents / (lastTimeMs - firstTimeMs);
        switch (rateType) {
            case PER_MINUTE:
                return avgEventsPerMs * 1000 * 60;
            case PER_SECOND:
                return avgEventsPerMs * 1000;
        }
        Logger.assert_("Unexpected enum constant " + rateType);
        return 0.0;
    }

    public double getLastRate() {
        return lastRate;
    }

    public double getAccumulatedEvents() {
        return accumulatedEvents;
    }

    public long getAccumulationTimeMs() {
        return lastTimeMs - firstTimeMs;
    }

    @Override
    public String toString() {
        return "Integrator [" + rateType + " lastEventsPerMs=" + lastEventsPerMs + " accumEvents=" + accumulatedEvents + " samples=" + samples + " lastTimeMs=" + lastTimeMs + " firstTimeMs=" + firstTimeMs + " lastRate=" + lastRate + " avgRate=" + getAvgRate() + "]";
    }

    /**
     * Converts a per-minute or per-second rate to events per millisecond: 60 per minute becomes 60
     * / 60000 = 0.001.
     */
    public static double getEventsPerMs(RateType rateType, double rate) {
        double msPerDesiredUnit;
        switch (rateType) {
            case PER_MINUTE:
                msPerDesiredUnit = 60 * 1000;
                break;
            case PER_SECOND:
                msPerDesiredUnit = 1000;
                break;
            default:
                Logger.assert_("Unexpected enum constant " + rateType);
                return 0.0;
        }
        return rate / msPerDesiredUnit;
    }
}
