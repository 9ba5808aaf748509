package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * An instant in time, measured in milliseconds since a reference time.
 * </p>
 * 
 * <p>
 * <b>Note:</b> time instants are allocated frequently so create sparingly - where possible 
 * prefer {@link #asMs()} or {@link #asSecondsSinceRef()} alternatives.
 * </p>
 */
public class TimeInstant implements Comparable<TimeInstant> {

    /**
     * SimpleDateFormat is not thread-safe, so toString locks on this shared instance. Any other
     * caller formatting with it should lock on it as well.
     */
    public static final SimpleDateFormat TO_STRING_FMT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    /**
     * Zero means no reference is set, and nowMs then uses the wall clock. Otherwise nowMs returns
     * this value plus upTimeMs(), so to make "now" equal T, store T minus the current upTimeMs().
     */
    public static final AtomicLong sTimeNowRefTimeMs = new AtomicLong(0);

    public static final LogCounter sAllocCounter = new LogCounter(TimeInstant.class.getSimpleName(), 100);

    public static final TimeInstant ZERO = new TimeInstant(0);

    /**
     * Converts seconds from the 1989 epoch to milliseconds from 1970. For example, 0 becomes
     * 631065600000 and 1 becomes 631065601000.
     */
    public static long sec1989_to_ms1970(long seconds_since_1989) {
        return (ANDROID_EPOCH_TO_WFAPI_EPOCH + seconds_since_1989) * 1000;
    }

    /** Seconds between the 1970 epoch and the 1989 epoch. */
    private static final long ANDROID_EPOCH_TO_WFAPI_EPOCH = 631065600;

    public TimeInstant(long ms) {
        sAllocCounter.increment();
        mMillisecondsSinceRef = ms;
    }

    public static TimeInstant fromDate(Date date) {
        return fromMs(date.getTime());
    }

    public static TimeInstant fromMs(long ms) {
        return new TimeInstant(ms);
    }

    public static TimeInstant fromSecondsSinceRef(long sec) {
        // sec * 1000 wraps silently once |sec| exceeds about 9.2e15.
        return new TimeInstant(sec * 1000L);
    }

    /**
     * The caller owns sdf and it is not locked here, so one instance must not be shared across
     * threads. Any exception from parsing, not just bad text, yields null.
     */
    public static TimeInstant fromString(SimpleDateFormat sdf, String s) {
        TimeInstant instant = null;
        try {
            instant = fromDate(sdf.parse(s));
        } catch (Exception e) {
            // unparseable input yields null
        }
        return instant;
    }

    public static TimeInstant fromString(String fmt, String s, TimeZone tz) {
        // Locale.US keeps month and day names the same whatever the device locale. format(String,
        // TimeZone) uses the device locale instead, so text names may not round-trip between the
        // two.
        SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
        sdf.setTimeZone(tz);
        return fromString(sdf, s);
    }

    /**
     * The current time.
     * 
     * @return The current time
     * @see #nowMs()
     */
    public static TimeInstant now() {
        return new TimeInstant(nowMs());
    }

    /**
     * The current time in milliseconds.
     * 
     * <p>
     * If no reference time is set this is {@link System#currentTimeMillis()}, otherwise the 
     * reference time plus {@link TimePeriod#upTimeMs()}.
     * </p>
     * 
     * @return The current time in milliseconds.
     * @see #now()
     */
    public static long nowMs() {
        long now_ms = sTimeNowRefTimeMs.get();
        // Only one read of the reference is made, so a concurrent change cannot mix two references
        // into one result.
        return (now_ms == 0) ? System.currentTimeMillis() : now_ms + TimePeriod.upTimeMs();
    }

    public double asSecondsSinceRef() {
        return mMillisecondsSinceRef / 1000.;
    }

    public long asMs() {
        return mMillisecondsSinceRef;
    }

    @Override
    public int compareTo(TimeInstant another) {
        return Long.compare(mMillisecondsSinceRef, another.mMillisecondsSinceRef);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so a subclass instance never equals a plain TimeInstant even with the
        // same milliseconds.
        if (getClass() != obj.getClass()) return false;
        TimeInstant other = (TimeInstant) obj;
        if (mMillisecondsSinceRef != other.mMillisecondsSinceRef) return false;
        return true;
    }

    public String format(SimpleDateFormat sdf) {
        return sdf.format(new Date(mMillisecondsSinceRef));
    }

    public String format(String fmt, TimeZone tz) {
        DateFormat sdf = new SimpleDateFormat(fmt, Locale.getDefault());
        sdf.setTimeZone(tz);
        return sdf.format(new Date(mMillisecondsSinceRef));
    }

    public int getOffsetFromUtcSecs() {
        // The offset comes from the default zone at this instant, so daylight saving is included.
        // For example, UTC+5:30 gives 19800.
        return TimeZone.getDefault().getOffset(mMillisecondsSinceRef) / 1000;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This is the standard long fold, matching equals, which compares only
        // mMillisecondsSinceRef.
        result = prime * result + (int) (mMillisecondsSinceRef ^ (mMillisecondsSinceRef >>> 32));
        return result;
    }

    @Override
    public String toString() {
        synchronized (TO_STRING_FMT) {
            return format(TO_STRING_FMT) + " (" + mMillisecondsSinceRef + ")";
        }
    }

    public final long mMillisecondsSinceRef;

}
