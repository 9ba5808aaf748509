/*
 * Carries a force in newtons as an immutable value whose constructor increments the shared
 * allocation counter. equals and hashCode both derive from the bit pattern of the newtons, so
 * equal instances always hash alike and can serve as hash keys.
 */
package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of a force given as newtons.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.<br>
 */
public class Force {
	
	public final static LogCounter sAllocCounter = new LogCounter("Force", 100);
	
	public final static Force ZERO = new Force(0.0);
	
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double newtons;
	
	public Force(double newtons) {
		sAllocCounter.increment();
		this.newtons = newtons;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		Force other = (Force) o;
		return Double.doubleToLongBits(newtons) == Double.doubleToLongBits(other.newtons);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(newtons);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
    public String toString() {
        // The formatter is shared across instances and is not thread-safe, hence the lock; 0.25 N
        // prints as ".25 N".
        synchronized (DF2) {
            return DF2.format(newtons) + " N";
        }
    }
    
    public static Force fromNewtons(double newtons) {
		return new Force(newtons);
	}
}
