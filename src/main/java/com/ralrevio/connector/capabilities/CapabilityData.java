/*
 * Abstract base that holds the timestamp fixed at construction and serves it as the Data
 * timestamp.
 */
package com.ralrevio.connector.capabilities;

import java.text.DecimalFormat;

public abstract class CapabilityData implements Capability.Data {

    /**
     * Prints two fraction digits, e.g. 0.5 as ".50".
     */
    public final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    public final long timeMs;

    /**
     * @param timeMs timestamp in milliseconds
     */
    public CapabilityData(long timeMs) {
        this.timeMs = timeMs;
    }

    @Override
    public long getTimeMs() {
        return timeMs;
    }

}
