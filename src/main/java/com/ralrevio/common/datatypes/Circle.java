/*
 * Wraps a radius in meters as an immutable value, and each construction increments the shared
 * allocation counter. The circumference is derived from the radius on demand and rounded, while
 * the two factories go the other way by dividing a circumference by 2π. Equality and hashing
 * compare the exact bit pattern of the radius.
 */
package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of a circle given as a radius.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.<br>
 * 
 */
public class Circle {
	
	public final static LogCounter sAllocCounter = new LogCounter("Circle", 100);
	
	/**
	 * Declared after the counter, so the counter already exists when this instance's constructor
	 * increments it.
	 */
	public final static Circle ZERO = new Circle(0.0);
	
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double radiusMeters;
	
	public Circle(double radius) {
		sAllocCounter.increment();
		radiusMeters = radius;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		Circle other = (Circle) o;
		// The bit-level test makes NaN equal to NaN and 0.0 unequal to -0.0.
		if (Double.doubleToLongBits(radiusMeters) != Double.doubleToLongBits(other.radiusMeters))
			return false;
		return true;
	}
	
	/**
	 * Example: a radius of 0.3 m gives 1.8849555… m, which times 10000 rounds to 18850, so 1.885 m
	 * is returned.
	 */
	public Distance getCircumference() {
		// Rounded to a tenth of a millimetre
		return Distance.fromMeters(Math.round(radiusMeters * 2 * Math.PI * 10000) / 10000.0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(radiusMeters);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
    public String toString() {
        synchronized (DF2) {
            return DF2.format(radiusMeters) + " meters (radius)";
        }
    }
    
    public static Circle fromCircumferenceM(double circumferenceMeters) {
		return new Circle(circumferenceMeters/(2*Math.PI));
	}
    
    public static Circle fromCircumference(Distance circumference) {
		return Circle.fromCircumferenceM(circumference.asM());
	}
}
