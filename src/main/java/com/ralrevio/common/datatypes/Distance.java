/*
 * Holds a length in meters as an immutable, ordered value. Every factory converts its unit to
 * meters before calling the constructor, which increments the shared allocation counter. Ordering
 * and equality both work on the raw double, so sorted collections and hash lookups agree. toString
 * formats the meters with a shared formatter under a lock.
 */
package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of a distance given as meters.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.
 */
public class Distance implements Comparable<Distance> {
	
	public final static LogCounter sAllocCounter = new LogCounter("Distance", 100);
	
	/**
	 * Built through fromMeters, so the counter above must be initialized first; if these static
	 * fields were swapped, the constructor would call increment on a null counter.
	 */
	public final static Distance ZERO = Distance.fromMeters(0.0);
	
    public static final DecimalFormat DF1		= new DecimalFormat("##.#");
    public static final DecimalFormat DF2		= new DecimalFormat("##.##");
    public static final DecimalFormat DF2a		= new DecimalFormat("#.00");
    public static final DecimalFormat DF3		= new DecimalFormat("##.###");

	public final double meters;
	
	public Distance(double meters) {
		sAllocCounter.increment();
		this.meters = meters;
	}
	
	/**
	 * @return the meters
	 */
	public double asM() {
		return meters;
	}
	
	/**
	 * @return the meters
	 */
	public double asMeters() {
		return meters;
	}

	@Override
	public int compareTo(Distance another) {
		// Double.compare orders -0.0 below 0.0 and NaN above everything, which matches the
		// bit-level test in equals.
		return Double.compare(meters, another.meters);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		Distance other = (Distance) o;
		return Double.doubleToLongBits(meters) == Double.doubleToLongBits(other.meters);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(meters);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
    public String toString() {
        // DecimalFormat is not thread-safe, so callers share the instance under its own lock;
        // "#.00" renders 0.5 as ".50".
        synchronized (DF2a) {
            return DF2a.format(meters) + " meters";
        }
    }
    
    public static Distance fromCentimeters(double centimeters) {
    	// Example: 250 cm becomes 2.5 m.
    	return new Distance(cm_to_m(centimeters));
    }
    
    public static Distance fromM(double meters) {
		return new Distance(meters);
	}
    
    public static Distance fromMeters(double meters) {
		return new Distance(meters);
	}
    
    public static Distance fromMillimeters(double mm) {
    	// Example: 1500 mm becomes 1.5 m.
    	return new Distance(mm_to_m(mm));
    }
    
    public static Distance fromMm(double mm) {
    	return new Distance(mm_to_m(mm));
    }
    
    public static double cm_to_m(double cm) {
    	return cm/100;
    }
    
    public static double mm_to_m(double mm) {
    	return mm/1000;
    }
}
