package com.ralrevio.crux.track;

/**
 * The value of a CruxDefn with its state and the device uptime it was taken at. A value without
 * data has state STATE_NO_VALUE.
 */
public class CruxDefnValue {

    public static final int STATE_VALID = 0;

    public static final int STATE_NO_VALUE = 4;

    public final CruxDefn defn;

    public final int state;

    public final long timeMs;

    public final long upTimeMs;

    public final Double value;

    /**
     * A definition without a value.
     */
    public CruxDefnValue(CruxDefn defn, int state) {
        this(defn, state, 0, 0, null);
    }

    /**
     * A value in the given state.
     */
    public CruxDefnValue(CruxDefn defn, int state, long upTimeMs, double value) {
        this(defn, state, 0, upTimeMs, value);
    }

    /**
     * A valid value taken at the given times.
     */
    public CruxDefnValue(CruxDefn defn, long timeMs, long upTimeMs, double value) {
        this(defn, STATE_VALID, timeMs, upTimeMs, value);
    }

    private CruxDefnValue(CruxDefn defn, int state, long timeMs, long upTimeMs, Double value) {
        this.defn = defn;
        this.state = state;
        this.timeMs = timeMs;
        this.upTimeMs = upTimeMs;
        this.value = value;
    }

    public int getState() {
        return state;
    }

    public long getUpTimeMs() {
        return upTimeMs;
    }

    public double getValue(double defaultValue) {
        return value != null ? value : defaultValue;
    }

    @Override
    public String toString() {
        return "CruxDefnValue [" + defn + " state=" + state + " value=" + value + "]";
    }

}
