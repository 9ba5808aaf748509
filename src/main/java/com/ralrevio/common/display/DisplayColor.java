/*
 * Maps integer display color codes to ARGB color values and to display names, and parses names
 * back to codes through a lookup table built from those same names.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class DisplayColor {
	
	public static final int BLACK = 0x00;
	public static final int DARK_GRAY = 0x01;
	public static final int LIGHT_GRAY = 0x02;
	public static final int WHITE = 0x03;
	public static final int NONE = 0x04;
	
	private static final int INVALID = 0xff;
	
	public static int getAndroidColorCode(int color) {
		switch (color) {
		case BLACK:
			return 0xFF000000; // android.graphics.Color.BLACK;
		case DARK_GRAY:
			return 0xFF444444; // android.graphics.Color.DKGRAY;
		case LIGHT_GRAY:
			return 0xFFCCCCCC; // android.graphics.Color.LTGRAY;
		case WHITE:
			return 0xFFFFFFFF; // android.graphics.Color.WHITE;
		case NONE:
			return 0x00000000; // android.graphics.Color.TRANSPARENT;
		// NONE, INVALID and any unknown code all give fully transparent black; only unknown codes
		// also reach Logger.assert_.
		case INVALID:
			return 0x00000000; // android.graphics.Color.TRANSPARENT;
		default:
			Logger.assert_(color);
			return 0x00000000; // android.graphics.Color.TRANSPARENT;
		}
	}

	public static String getString(int color) {
		switch (color) {
		case BLACK:
			return "Black";
		case DARK_GRAY:
			return "DarkGray";
		case LIGHT_GRAY:
			return "LightGray";
		case WHITE:
			return "White";
		case NONE:
			return "None";
		case INVALID:
			return "Invalid";
		default:
			Logger.assert_(color);
			return "Invalid";
		}
	}
	
	public static Integer fromString(String colorString, Integer defaultValue) {
		
		// Upper-casing with Locale.US matches the keys, which are stored the same way, so
		// "darkgray" finds "DARKGRAY" and yields 1; null or unmatched text returns defaultValue.
		Integer result = colorString != null ? STRINGS.get(colorString.toUpperCase(Locale.US)) : null;
		
		return result != null ? result : defaultValue;
	}

	public static int[] VALUES = { BLACK, DARK_GRAY, LIGHT_GRAY, WHITE, NONE, INVALID };

	public final static Map<String, Integer> STRINGS = new HashMap<>();

	static {
		// Runs after VALUES and STRINGS are initialised because both appear earlier in the text;
		// VALUES includes INVALID, so "invalid" parses to 0xff.
		for (int color : VALUES) {
			STRINGS.put(getString(color).toUpperCase(Locale.US), color);
		}
	}

}
