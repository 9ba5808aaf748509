package com.ralrevio.common.datatypes;

import android.location.Location;

import com.ralrevio.common.log.LogCounter;

/**
 * An immutable representation of a location given as latitude, longitude and elevation.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.<br>
 * <br>
 */
public class GeoLocation {

	/**
	 * Must stay above ZERO, which increments it during class initialisation.
	 */
	public final static LogCounter sAllocCounter = new LogCounter("GeoLocation", 100);
	
	public final static GeoLocation ZERO = new GeoLocation(0.0, 0.0, 0.0);
	
    /**
     * equals and hashCode are not overridden, so two instances with the same coordinates are equal
     * only if they are the same object.
     */
    public final double mLatDeg;
    public final double mLonDeg;
    public final double mElevM;
    
    /**
     * The only constructor sets this to 0, so no fix time is kept, even from fromAndroidLocation.
     */
    public final long mTimeMs;

    /**
     * @param latitudeDeg  in degrees
     * @param longitudeDeg in degrees
     * @param elevationM   in meters
     */
    public GeoLocation(double latitudeDeg, double longitudeDeg, double elevationM) {
    	sAllocCounter.increment();
    	mLatDeg = latitudeDeg;
    	mLonDeg = longitudeDeg;
    	mElevM = elevationM;
    	mTimeMs = 0;
    }

	@Override
	public String toString() {
		return "GeoLocation [lat=" + mLatDeg + ", lon=" + mLonDeg + ", elevM=" + mElevM + "]";
	}
	
    /**
     * The altitude is taken as Location reports it, which is 0.0 when the fix has none.
     */
    public static GeoLocation fromAndroidLocation(Location location) {
		return new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}
}
