/*
 * Converts integer alignment codes to lowercase text names and back. Unknown codes or names are
 * passed to Logger.assert_ and fall back to an empty name or to the private invalid code 0xff.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

public abstract class DisplayAlignment {

	public static final int ALIGN_LEFT = 0x00;
	public static final int ALIGN_CENTER = 0x01;
	public static final int ALIGN_RIGHT = 0x02;
	public static final int ALIGN_VLEFT = 0x03;
	public static final int ALIGN_VCENTER = 0x04;
	public static final int ALIGN_VRIGHT = 0x05;

	private static final int ALIGN_INVALID = 0xff;

	public static String getString(int align) {
		switch (align) {
		case ALIGN_LEFT:
			return "left";
		case ALIGN_CENTER:
			return "center";
		case ALIGN_RIGHT:
			return "right";
		case ALIGN_VLEFT:
			return "vleft";
		case ALIGN_VCENTER:
			return "vcenter";
		case ALIGN_VRIGHT:
			return "vright";
		// The invalid code maps to an empty name without reaching Logger.assert_, so a value that
		// fromString returned for bad input can still be turned back into text.
		case ALIGN_INVALID:
			return "";
		default:
			Logger.assert_(align);
			return "";
		}
	}

	public static int fromString(String str) {
		if (str != null) {
			// Lower-casing makes matching case-insensitive, so "VCenter" yields ALIGN_VCENTER (4).
			String lower = str.toLowerCase();
			switch (lower) {
			case "left":
				return ALIGN_LEFT;
			case "center":
				return ALIGN_CENTER;
			case "right":
				return ALIGN_RIGHT;
			case "vleft":
				return ALIGN_VLEFT;
			case "vcenter":
				return ALIGN_VCENTER;
			case "vright":
				return ALIGN_VRIGHT;
			default:
				Logger.assert_(lower);
				return ALIGN_INVALID;
			}
		} else {
			return ALIGN_INVALID;
		}
	}
}
