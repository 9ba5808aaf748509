/*
 * Stores energy in joules as an immutable value. Both factories end in the constructor, which
 * increments the shared allocation counter. Equality and hashing use the exact bit pattern of the
 * joules, so NaN equals NaN while 0.0 and -0.0 differ.
 */
package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of energy given as joules.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.<br>
 */
public class Energy {
	
	public final static LogCounter sAllocCounter = new LogCounter("Energy", 100);
	
	/**
	 * Declared after the counter, because the constructor needs the counter to be initialized
	 * already.
	 */
	public final static Energy ZERO = new Energy(0.0);
	
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double joules;
	
	public Energy(double joules) {
		sAllocCounter.increment();
		this.joules = joules;
	}
	
	/**
	 * @return the joules
	 */
	public double asJoules() {
		return joules;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		Energy other = (Energy) o;
		return Double.doubleToLongBits(joules) == Double.doubleToLongBits(other.joules);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(joules);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
    public String toString() {
        // Locking the shared formatter keeps concurrent toString calls from interfering with its
        // internal state.
        synchronized (DF2) {
            return DF2.format(joules) + " joules";
        }
    }
    
    public static Energy fromJoules(double joules) {
		return new Energy(joules);
	}
    
    public static Energy fromKilojoules(double kilojoules) {
		// Kilojoules are scaled by 1000, so 2.5 kJ is stored as 2500 J.
		return new Energy(kilojoules*1000);
	}
}
