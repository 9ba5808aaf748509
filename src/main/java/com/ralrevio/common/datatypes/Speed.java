package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of a speed given as meters per second.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.<br>
 */
public class Speed implements Comparable<Speed> {
	
	/**
	 * Must stay above ZERO, which increments it during class initialisation.
	 */
	public final static LogCounter sAllocCounter = new LogCounter("Speed", 100);
	
	public final static Speed ZERO = Speed.fromMetersPerSecond(0.0);
	
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double metersPerSecond;
	
	public Speed(double metersPerSecond) {
		sAllocCounter.increment();
		this.metersPerSecond = metersPerSecond;
	}
	
	public double asKilometersPerHour() {
		return mps_to_kph(metersPerSecond);
	}

	/**
	 * @return the metersPerSecond
	 */
	public double asMetersPerSecond() {
		return metersPerSecond;
	}
	
	/**
	 * @return the metersPerSecond
	 */
	public double asMps() {
		return metersPerSecond;
	}

	/**
	 * Double.compare puts -0.0 below 0.0 and NaN last, matching equals. A null argument throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(Speed another) {
		return Double.compare(metersPerSecond, another.metersPerSecond);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		Speed other = (Speed) o;
		return Double.doubleToLongBits(metersPerSecond) == Double.doubleToLongBits(other.metersPerSecond);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(metersPerSecond);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
    /**
     * DF2 is shared and not thread-safe, so access to it is serialised.
     */
    public String toString() {
        synchronized (DF2) {
        	return DF2.format(metersPerSecond) + " mps";
        }
    }
    
    // ******************************************************************************************************
    
    /**
     * Factory method to create a Speed using the speed and circumference of the wheel to avoid conversion outside this class. 
     * @param wheelRevolutionsPerMinute
     * @param wheelCircumferenceM
     * @return Speed in meters per second
     */
    public static Speed fromAngularSpeed(double wheelRevolutionsPerMinute, double wheelCircumferenceM) {
		// Meters per revolution times revolutions per minute gives meters per minute. 2.096 m at
		// 90 rpm gives 188.64 m/min, about 3.144 m/s.
		return Speed.fromMetersPerMinute(wheelCircumferenceM * wheelRevolutionsPerMinute);
	}
    
    public static Speed fromAngularSpeed(AngularSpeed angularSpeed, Circle wheel) {
    	// Goes through getCircumference, so the circumference is rounded to 0.1 mm before it is
    	// used.
    	double circumferenceM = wheel.getCircumference().asM();
    	return Speed.fromAngularSpeed(angularSpeed.asRevolutionsPerMinute(), circumferenceM);
	}
    
    public static Speed fromKilometersPerHour(double kph) {
		return new Speed(kph_to_mps(kph));
	}
    
    public static Speed fromKph(double kph) {
		return new Speed(kph_to_mps(kph));
	}
    
    public static Speed fromMetersPerMinute(double mpm) {
		return new Speed(mpm/60);
	}
    
    public static Speed fromMetersPerSecond(double mps) {
		return new Speed(mps);
	}
    
    public static Speed fromMps(double mps) {
		return new Speed(mps);
	}
    
    /**
     * 3.6 is 3600 s per hour divided by 1000 m per km, so 36 kph gives 10 m/s.
     */
    public static double kph_to_mps(double kph) {
    	return kph/3.6;
    }
    
	public static double mps_to_kph(double mps) {
		return mps*3.6; // 3.6 comes from 60*60/1000
	}
	
	/**
	 * 1 m/s is about 2.237 mph, so 10 m/s gives about 22.37 mph.
	 */
	public static double mps_to_mph(double mps) {
		return mps*2.23693629;
	}
}
