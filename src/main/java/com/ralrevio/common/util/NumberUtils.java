package com.ralrevio.common.util;

public abstract class NumberUtils {
	
	/**
	 * Returns a number so that it is *between* minimum and maximum.
	 * 
	 * @return val clamped to the range [min, max]
	 */
	public static int between(int val, int min, int max) {
		// max is applied before min, so when min > max the result is min.
		if (val > max)
			val = max;

		if (val < min)
			val = min;

		return val;
	}

}
