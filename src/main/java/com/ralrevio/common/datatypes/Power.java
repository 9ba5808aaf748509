/*
 * Holds power in watts as an immutable value, with equality and hashing on the exact bits and each
 * construction counted. The torque helpers return watts as a plain double rather than a Power. The
 * revolutions-per-second variant first converts to radians per second through AngularSpeed.
 */
package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of a power given as watts.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.
 */
public class Power {
	
	public final static LogCounter sAllocCounter = new LogCounter("Power", 100);
	
	public final static Power ZERO = new Power(0.0);
	
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double watts;
	
	public Power(double watts) {
		sAllocCounter.increment();
		this.watts = watts;
	}
	
	/**
	 * @return the watts
	 */
	public double asWatts() {
		return watts;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		Power other = (Power) o;
		return Double.doubleToLongBits(watts) == Double.doubleToLongBits(other.watts);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(watts);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
    public String toString() {
        synchronized (DF2) {
            return DF2.format(watts) + " watts";
        }
    }
    
    public static Power fromWatts(double watts) {
		return new Power(watts);
	}
    
    public static double fromTorqueNm_rps(double torqueNm, double revolutionsPerSec) {
		// Example: 10 N·m at 2 rev/s gives 2·60·π/30 = 4π ≈ 12.566 rad/s, which yields about
		// 125.66 W.
		return fromTorqueNm_RadPerSec(torqueNm, AngularSpeed.rps_to_radPerSec(revolutionsPerSec));
    }
    
    /**
     * Power is torque times angular velocity, so the result is in watts only when the inputs are
     * newton-meters and radians per second.
     */
    public static double fromTorqueNm_RadPerSec(double torqueNm, double radiansPerSec) {
		return torqueNm * radiansPerSec;
    }
}
