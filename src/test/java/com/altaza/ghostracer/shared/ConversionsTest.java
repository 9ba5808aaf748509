/*
 * Checks Conversions' distance, speed, pace and time strings against fixed inputs and their
 * expected text.
 */
package com.altaza.ghostracer.shared;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

/** The arithmetic behind the recording's data fields: distance, speed, pace and time. */
public class ConversionsTest {

    @Before
    public void pointAsDecimalSeparator() {
        // Fixed to US so the formatted numbers use a point as the decimal separator, whatever the
        // machine's default locale is.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void distanceKeepsTwoDecimalsUpToTenUnits() {
        // 12345 m is 12.345 km, shown with one decimal as 12.3; 5000 m is 5.00 km; 5000 m is about
        // 3.107 miles, shown as 3.11 with no unit.
        assertEquals("12.3km", Conversions.MetersToDistance(12345.0, true, true));
        assertEquals("5.00km", Conversions.MetersToDistance(5000L, true, true));
        assertEquals("3.11", Conversions.MetersToDistance(5000.0, false, false));
    }

    @Test
    public void speedAndPaceFollowTheUnits() {
        // 10 m/s times 3.6 is 36.0 km/h, or about 22.37 mph. At 4 m/s a kilometre takes 250 s
        // (4:10) and a mile about 402 s (6:42). At 0.2 m/s a kilometre would take 5000 s, yet the
        // expected text is 0:00/km.
        assertEquals("36.0kph", Conversions.MetersToSpeed(10, true, true));
        assertEquals("22.4mph", Conversions.MetersToSpeed(10, false, true));
        assertEquals("4:10/km", Conversions.MetersToPace(4, true, true));
        assertEquals("6:42/mi", Conversions.MetersToPace(4, false, true));
        assertEquals("0:00/km", Conversions.MetersToPace(0.2, true, true));
    }

    @Test
    public void timePadsOnlyWhatItShows() {
        // 3725 s is 1 h 2 min 5 s. SecondsInToTime pads the hours to two digits, drops them below
        // an hour and keeps a minus sign; SecondsTo6DigitTime leaves the hour unpadded.
        assertEquals("01:02:05", Conversions.SecondsInToTime(3725));
        assertEquals("2:05", Conversions.SecondsInToTime(125));
        assertEquals("-2:05", Conversions.SecondsInToTime(-125));
        assertEquals("1:02:05", Conversions.SecondsTo6DigitTime(3725));
    }
}
