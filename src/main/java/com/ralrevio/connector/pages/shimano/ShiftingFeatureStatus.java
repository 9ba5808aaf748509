package com.ralrevio.connector.pages.shimano;

/**
 * The state of the gear shifting feature, derived from the raw "number of speeds" value.
 */
public enum ShiftingFeatureStatus {
	
	/** The number of speeds is reported as unavailable. */
	UNAVAILABLE,
	
	/** The feature is valid and the reported values should be consumed. */
	VALID,
	
	/** The feature is in the unsupported state */
	NO_FEATURE;
	
	/**
	 * Only these two raw values are special.
	 */
	private static final int RAW_NUMBER_OF_SPEEDS_UNAVAILABLE = 0;
	private static final int RAW_NO_GEAR_SHIFTING_FEATURE = 255;
	
	/**
	 * Converts a raw value of the "number of speeds" value from the ANT+ messages into a compatible enum
	 * value.
	 * 
	 * @param rawNumberOfSpeeds
	 *            The number of speeds sent in the message from the Shimano device.
	 * @return The corresponding enum value representing the state.
	 */
	public static ShiftingFeatureStatus fromRawValue(final int rawNumberOfSpeeds) {
		// 0 gives UNAVAILABLE and 255 gives NO_FEATURE. Every other value, including 11, negatives
		// and values above 255, gives VALID.
		ShiftingFeatureStatus result;
		if(RAW_NUMBER_OF_SPEEDS_UNAVAILABLE == rawNumberOfSpeeds)
			result = UNAVAILABLE;
		else if(RAW_NO_GEAR_SHIFTING_FEATURE == rawNumberOfSpeeds)
			result = NO_FEATURE;
		else
			result = VALID;
		return result;
	}
}
