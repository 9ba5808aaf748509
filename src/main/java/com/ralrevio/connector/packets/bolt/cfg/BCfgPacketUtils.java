package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Decoders for the time, time zone and locale values of component config packets.
 */
public abstract class BCfgPacketUtils {

    /**
     * @return the time, or null if the string is not yyyyMMddHHmmss.
     */
    public static TimeInstant decodeTime_yyyyMMddHHmmss(String s) {
        return TimeInstant.fromString("yyyyMMddHHmmss", s, TimeZone.getDefault());
    }

    /**
     * @return the day, or null if the string is not yyyyMMdd.
     */
    public static TimeInstant decodeTime_yyyyMMdd(String s) {
        return TimeInstant.fromString("yyyyMMdd", s, TimeZone.getDefault());
    }

    /**
     * The time zone is sent as its signed 16-bit offset from UTC in minutes.
     */
    public static TimeZone getTimeZone(int offsetMinutes) {
        int minutes = (short) offsetMinutes;
        String id = String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        return new SimpleTimeZone(minutes * 60000, id);
    }

    /**
     * @param s a locale such as "en_US" or "en-US"
     */
    public static Locale decodeLocale(String s) {
        String[] parts = s.split("[_-]");
        if (parts.length >= 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0]);
    }

    /**
     * Reads the time (32-bit seconds), the time zone (as getTimeZone) and its current offset in
     * seconds (signed 32-bit).
     */
    public static BoltCfg.BBoltTimeInfo decodeBBoltTimeInfo(Decoder decoder) {
        TimeInstant time = decoder.timeInstantSec32();
        TimeZone timeZone = getTimeZone(decoder.uint16());
        int timeZoneOffsetSec = decoder.sint32();
        return new BBoltTimeInfoImplem(time, timeZone, timeZoneOffsetSec);
    }

}
