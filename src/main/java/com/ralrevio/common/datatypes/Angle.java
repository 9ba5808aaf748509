package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of a angle.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.
 */
public class Angle {
	
	/**
	 * Declared before ZERO on purpose: creating ZERO during class initialisation calls
	 * sAllocCounter.increment(). If the two were swapped, the counter would still be null at that
	 * point.
	 */
	public final static LogCounter sAllocCounter = new LogCounter("Angle", 100);
	
	public final static Angle ZERO = Angle.fromDegrees(0.0);
	
	/**
	 * The number of 32-bit signed int semi-circles per degree.
	 */
	public static final double DEGREES_TO_FIT_SEMICIRCLES = Math.pow(2, 31) / 180.0;
	
    /**
     * DecimalFormat is not thread-safe, so every use of this shared public instance must
     * synchronize on it, as toString does.
     */
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double degrees;
	
	public Angle(double degrees) {
		sAllocCounter.increment();
		this.degrees = degrees;
	}

	/**
	 * Compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ. hashCode hashes the same
	 * bits, which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		Angle other = (Angle) o;
		if (Double.doubleToLongBits(degrees) != Double.doubleToLongBits(other.degrees))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(degrees);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
    public String toString() {
        synchronized (DF2) {
            return DF2.format(degrees) + " deg";
        }
    }
    
    // ******************************************************************************************************
    
    /**
     * Calculates the elevation angle from a slope 
     * @param rawPct  The slope/gradient in percent. 
     * @return slope/gradient as angle in degrees.
     */
    public static double convertPercentToDegrees(double rawPct) {
        // slope/gradient angle is the arctan of the percentage.  So get radians from arctan and then convert to degrees
        return convertRadiansToDegrees(Math.atan(rawPct/100.));
    }
	
    public static Angle fromDegrees(double degrees) {
    	return new Angle(degrees);
    }

    /**
     * pct is a gradient in percent: 100 gives 45 degrees, 10 gives about 5.71 degrees.
     */
    public static Angle fromPercent(double pct) {
		return new Angle(convertPercentToDegrees(pct));
	}
    
    /**
     * Converts an angle given in semi-circles into degrees
     * @param semicircles - The 32 bit signed int in semi-circles.
     * @return the angle in degrees  
     */
    public static double semi_to_deg(double semicircles) {
		// 2^31 semicircles equal 180 degrees, so 2^30 gives 90.0 and -2^31 gives -180.0.
		return semicircles/DEGREES_TO_FIT_SEMICIRCLES;
	}
    
    public static double convertRadiansToDegrees(double radians) {
        // Same as radians * 180 / PI; PI/4 gives 45.0.
        return (radians*360)/(2*Math.PI);
    }
}
