package com.ralrevio.connector.util.ant;

import com.ralrevio.common.datatypes.TimeInstant;

import java.util.concurrent.TimeUnit;

public abstract class ANTTime {
	
	/**
	 * Converts from epoch time to ANT+ Time.
	 * @param epochTimeMs epoch time in milliseconds
	 * @return ANT+ time = (epochTimeMs - 631065600000) / 1000
	 */
	public static long toAntPlusTime(long epochTimeMs) {
		// The division below gives whole seconds, so 631065601500 becomes 1.
		long antEpochTimeMs =  epochTimeMs - 631065600000L;
		return antEpochTimeMs / 1000;
	}
	
	
	/**
	 * @param timeInstant
	 * @return Local time offset (including DST) from UTC in number of quarter hours
	 */
	public static int toAntPlusTimezoneOffset(TimeInstant timeInstant) {
		final int offsetSecs = timeInstant.getOffsetFromUtcSecs();
		// Truncates toward zero, so any leftover seconds are dropped before dividing into quarter
		// hours.
		final int durationMinutes = (int) TimeUnit.SECONDS.toMinutes(offsetSecs);
		return toAntPlusTimezoneOffset(durationMinutes);
	}
	
	/**
	 * @param durationMinutes 
	 * @return number of whole 15 minute units in durationMinutes
	 */
	public static int toAntPlusTimezoneOffset(int durationMinutes) {
		// Integer division truncates toward zero: +345 minutes gives 23, and -10 minutes gives 0.
		return (durationMinutes / Constants.ANTPLUS_TIMEZONE_OFFSET_UNIT_MINUTES);
	}
	
	
	private static class Constants {
		/**
		 * ANT+ expresses the timezone offset as a signed number of quarter hours.
		 */
		public static final Integer ANTPLUS_TIMEZONE_OFFSET_UNIT_MINUTES = 15;//quarter hour
	}

}
