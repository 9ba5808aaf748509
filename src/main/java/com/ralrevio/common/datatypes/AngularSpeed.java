package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of an angular speed given as revolutions per minute (rpm).<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.<br>
 */
public class AngularSpeed {
	
	/**
	 * Must stay above ZERO, because ZERO's constructor increments this counter during class
	 * initialisation.
	 */
	public final static LogCounter sAllocCounter = new LogCounter("AngularSpeed", 100);
	
	public final static AngularSpeed ZERO = AngularSpeed.fromRevolutionsPerMinute(0.0);
	
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double mRpm;
	
	public AngularSpeed(double rpm) {
		sAllocCounter.increment();
		mRpm = rpm;
	}
	
	/**
	 * @return the radians per second
	 */
	public double asRadPerSec() {
		return rpm_to_radPerSec(mRpm);
	}

	/**
	 * @return the radians per second
	 */
	public double asRadiansPerSecond() {
		return rpm_to_radPerSec(mRpm);
	}

	/**
	 * @return the revolutions per minute
	 */
	public double asRevolutionsPerMinute() {
		return mRpm;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		AngularSpeed other = (AngularSpeed) o;
		if (Double.doubleToLongBits(mRpm) != Double.doubleToLongBits(other.mRpm))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mRpm);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * False for zero, negative values and NaN.
	 */
	public boolean isPositive() {
		return mRpm > 0;
	}
	
    public String toString() {
        // The "#.00" pattern drops the leading zero, so 0.5 rpm prints ".50 rpm".
        synchronized (DF2) {
            return DF2.format(mRpm) + " rpm";
        }
    }
    
    public static AngularSpeed fromRevolutionsPerMinute(double rpm) {
		return new AngularSpeed(rpm);
	}
    
    public static AngularSpeed fromRpm(double rpm) {
		return new AngularSpeed(rpm);
	}
    
    /**
     * One revolution is 2*PI radians; multiplying by 60 and dividing by 30 doubles r_per_s * PI,
     * so 1 rps gives about 6.283 rad/s.
     */
    public static double rps_to_radPerSec(double r_per_s) {
		return r_per_s * 60 * Math.PI / 30;
    }
    
    /**
     * 60 rpm is 1 rps, so 60 * PI / 30 = 2*PI, about 6.283 rad/s.
     */
    public static double rpm_to_radPerSec(double r_per_m) {
		return r_per_m * Math.PI / 30;
	}
    
    public static double rpm_to_rps(double r_per_m) {
		final double sPerM = 60.0;
		return r_per_m/sPerM;
	}
}
