package com.ralrevio.common.util;

@SuppressWarnings("unused")
public abstract class Convert {

	/**
	 * Converts the specified byte to a Hex String.
	 * 
	 * @return Hex String representation of specified byte.
	 */
	public static String byteToHexString(byte b) {
		// For a byte argument, %X prints the unsigned value, so (byte) -1 gives "FF" and 10 gives
		// "0A".
		return String.format("%02X", b);
	}

	public static String bytesToHexString(byte[] bytes) {
		// Every byte gets a trailing comma, so {1, 0xAB} gives "01,AB,".
		return bytesToHexString(bytes, "", ",");
	}

	/**
	 * Converts the specified array of bytes to a Hex String.
	 * 
	 * @param prefix
	 *            prepended to each byte's hex String
	 * @param suffix
	 *            appended to each byte's hex String
	 * @return String with prefix byte Hex Strings suffix order.
	 */
	public static String bytesToHexString(byte[] bytes, String prefix, String suffix) {
		if (bytes != null) {
			StringBuilder sb = new StringBuilder();

			// The enhanced for widens each byte to int. The cast back to byte restores the
			// original value before formatting.
			for (int b : bytes) {
				sb.append(prefix);
				sb.append(byteToHexString((byte) b));
				sb.append(suffix);
			}

			return sb.toString();
		} else {
			return "null";
		}
	}

	public static Double toDouble(String str) {
		try {
			// A comma is accepted as the decimal separator, so "1,5" parses as 1.5.
			return Double.parseDouble(str.replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int toInt(String str, int defaultValue) {
		try {
			// parseInt(null) throws NumberFormatException, so null input returns defaultValue.
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Integer toInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Number toNumber(String str) {
		return toDouble(str);
	}

	/**
	 * @param str
	 *            such as 2.0.0 or 1.2.35
	 * @return Integer representation of version
	 */
	public static Integer versionStrToInt(String str) {
		if (str == null)
			return null;

		String[] parts = str.split("\\.");

		int rv = 0;

		for (int ii = parts.length - 1; ii >= 0; ii--) {
			String part = parts[ii];

			try {
				// Each part is weighted by 1000 to the power of its distance from the right.
				// "1.2.35" gives 1*1000000 + 2*1000 + 35 = 1002035. Any non-numeric or empty part
				// returns null.
				double multiplier = Math.pow(1000, parts.length - ii - 1);
				int intValue = Integer.parseInt(part);
				rv = (int) (rv + (intValue * multiplier));
			} catch (Exception e) {
				return null;
			}
		}

		return rv;
	}
}
