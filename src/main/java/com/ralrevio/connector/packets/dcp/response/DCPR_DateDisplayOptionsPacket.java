/*
 * Turns the four date and time option codes of a successful response into enums, reading one byte
 * per option in a fixed order.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response with how the display shows the date and time: date format, time format, first day of
 * the week and watch face style, one uint8 code each.
 */
public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

	public static final int OPCODE = 6;

	public enum DisplayDateFormat {
		DAY_MONTH, MONTH_DAY;

		/**
		 * Each fromCode maps a code to the constant at that ordinal, so 1 gives MONTH_DAY here and
		 * MONDAY for the day of week. Reordering or inserting constants therefore changes the wire
		 * meaning. A code out of range gives null.
		 */
		public static DisplayDateFormat fromCode(int code) {
			return code >= 0 && code < values().length ? values()[code] : null;
		}
	}

	public enum DisplayTimeFormat {
		HOURS_24, HOURS_12;

		public static DisplayTimeFormat fromCode(int code) {
			return code >= 0 && code < values().length ? values()[code] : null;
		}
	}

	public enum DisplayDayOfWeek {
		SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

		public static DisplayDayOfWeek fromCode(int code) {
			return code >= 0 && code < values().length ? values()[code] : null;
		}
	}

	public enum DisplayWatchFaceStyle {
		DIGITAL, ANALOG;

		public static DisplayWatchFaceStyle fromCode(int code) {
			return code >= 0 && code < values().length ? values()[code] : null;
		}
	}

	public final DisplayDateFormat dateFormat;
	public final DisplayTimeFormat timeFormat;
	public final DisplayDayOfWeek startDayOfWeek;
	public final DisplayWatchFaceStyle watchfaceStyle;

	/**
	 * The four fields must be read in this order, because each uint8 call consumes the next byte.
	 * On failure nothing is read and all four stay null, and an unknown code also leaves its field
	 * null, so every getter below can return null.
	 */
	public DCPR_DateDisplayOptionsPacket(boolean success, Decoder decoder) {
		super(76, success);
		dateFormat = success ? DisplayDateFormat.fromCode(decoder.uint8()) : null;
		timeFormat = success ? DisplayTimeFormat.fromCode(decoder.uint8()) : null;
		startDayOfWeek = success ? DisplayDayOfWeek.fromCode(decoder.uint8()) : null;
		watchfaceStyle = success ? DisplayWatchFaceStyle.fromCode(decoder.uint8()) : null;
	}

	public DisplayDateFormat getDateFormat() {
		return dateFormat;
	}

	public DisplayTimeFormat getTimeFormat() {
		return timeFormat;
	}

	public DisplayDayOfWeek getStartDayOfWeek() {
		return startDayOfWeek;
	}

	public DisplayWatchFaceStyle getWatchfaceStyle() {
		return watchfaceStyle;
	}
}
