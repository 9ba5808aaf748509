package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

/**
 * <p>
 * A period in time measured in milliseconds.
 * </p>
 */
public class TimePeriod {

    public static final LogCounter sAllocCounter = new LogCounter(TimePeriod.class.getSimpleName(), 100);

    public static final TimePeriod ZERO = fromMs(0);

    /** One day. */
    public static final TimePeriod DAY = fromDays(1);

    /** One hour. */
    public static final TimePeriod HOUR = fromHours(1);
    
    /** Ten hours. */
    public static final TimePeriod _10HOUR = fromHours(10);

    /** The maximum possible period. */
    public static final TimePeriod MAX = fromMs(Long.MAX_VALUE);

    /** One minute. */
    public static final TimePeriod MINUTE = fromMinutes(1);

    /** One second. */
    public static final TimePeriod SECOND = fromSeconds(1);

    /**
     * Argument order does not matter: (1000, 400) and (400, 1000) both give 600 ms.
     */
    public static TimePeriod betweenMilliseconds(long t1_ms, long t2_ms) {
        long byMs = Math.abs(t1_ms - t2_ms);
        return fromMs(byMs);
    }

    public static TimePeriod fromMilliseconds(long ms) {
        return new TimePeriod(ms);
    }

    public static TimePeriod fromMs(long ms) {
        return new TimePeriod(ms);
    }

    public static TimePeriod fromSeconds(double seconds) {
        // The cast truncates toward zero, so 1.9999 s gives 1999 ms. The same applies to the
        // minute, hour and day factories.
        return new TimePeriod((long) (seconds * 1000));
    }

    public static TimePeriod fromMinutes(double minutes) {
        return new TimePeriod((long) (minutes * 60000.0));
    }

    public static TimePeriod fromHours(double hours) {
        return new TimePeriod((long) (hours * 3600000.0));
    }

    public static TimePeriod fromDays(double days) {
        return new TimePeriod((long) (days * 86400000.0));
    }

    public TimePeriod(long ms) {
        sAllocCounter.increment();
        // Negative input is stored as its magnitude, so fromMs(-5) equals fromMs(5).
        mMilliseconds = Math.abs(ms);
    }

    public long asMilliseconds() {
        return mMilliseconds;
    }

    public long asMs() {
        return mMilliseconds;
    }

    public double asSeconds() {
        return (mMilliseconds / 1000.);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so subclass instances are never equal to a TimePeriod.
        if (!getClass().equals(obj.getClass())) return false;
        TimePeriod other = (TimePeriod) obj;
        if (mMilliseconds != other.mMilliseconds) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mMilliseconds ^ (mMilliseconds >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return formatMs(mMilliseconds);
    }

    /**
     * Elapsed uptime since previousTimeInstant_ms.
     * 
     * <p>
     * {@link #upTimeMs()} is used internally for all elapsed up time calculations.
     * </p>
     * 
     * @param previousTimeInstant_ms
     *        Previous uptime returned from an earlier call to {@link #upTimeMs()} 
     * @return Time in milliseconds between something in the past and the current uptime.
     * @see #upTimeHasElapsed(long, long)
     * @see #upTimeMs()
     */
    public static long upTimeElapsedMs(long previousTimeInstant_ms) {
        final long now_ms = upTimeMs();
        // A value later than the current uptime cannot have come from an earlier upTimeMs() call,
        // for example a wall-clock time, so it is rejected instead of returning a negative elapsed
        // time.
        if (previousTimeInstant_ms > now_ms) {
            throw new IllegalArgumentException("upTimeMs=" + now_ms + " previousUpTimeMs=" + previousTimeInstant_ms);
        } else {
            return now_ms - previousTimeInstant_ms;
        }
    }

    /**
     * Has period milliseconds elapsed since previousTimeInstant_ms.
     * 
     * @param previousTimeInstant_ms
     *        Previous uptime returned from an earlier call to {@link #upTimeMs()} 
     * @param period_ms
     *        Period in milliseconds
     * @return true if period_ms milliseconds have elapsed since previousTimeInstant_ms
     * @see #upTimeElapsedMs(long)
     * @see #upTimeMs()
     */
    public static boolean upTimeHasElapsed(long previousTimeInstant_ms, long period_ms) {
        final long elapsed_ms = upTimeElapsedMs(previousTimeInstant_ms);
        // The check is inclusive: elapsed exactly equal to period_ms counts as elapsed.
        return elapsed_ms >= period_ms;
    }

    /**
     * Current up time.
     * 
     * @return a monotonic time in milliseconds from an arbitrary origin
     * @see #upTimeHasElapsed(long, long)
     * @see #upTimeElapsedMs(long)
     */
    public static long upTimeMs() {
        // nanoTime is monotonic and unaffected by wall-clock changes. Its origin is arbitrary, so
        // results are only comparable with other upTimeMs() values from the same process.
        long t_nanos = System.nanoTime();
        long upTime_ms = t_nanos / 1000000;
        return upTime_ms;
    }

    /**
     * Hours are the largest unit and carry no days, and zero units are skipped. For example,
     * 3723004 gives "1h2m3s4ms", 3600005 gives "1h5ms" and 0 gives "0ms".
     */
    public static String formatMs(long ms_in) {

        // The sign is dropped, so -1500 formats as "1s500ms".
        long ms = Math.abs(ms_in);

        StringBuilder sb = new StringBuilder();

        if (ms >= 60 * 60 * 1000) {
            long h = ms / (60 * 60 * 1000);
            ms = ms % (60 * 60 * 1000);
            sb.append(h).append("h");
        }

        if (ms >= 60 * 1000) {
            long m = ms / (60 * 1000);
            ms = ms % (60 * 1000);
            sb.append(m).append("m");
        }

        if (ms >= 1000) {
            long s = ms / 1000;
            ms = ms % 1000;
            sb.append(s).append("s");
        }

        // The milliseconds part is shown when non-zero, or when nothing else was appended, so the
        // result is never empty.
        if (ms > 0 || sb.length() == 0) {
            sb.append(ms).append("ms");
        }

        return sb.toString().trim();
    }

    public final long mMilliseconds;

}
