package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of an events per second given as Hertz.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.<br>
 * <br>
 */
public class Rate {
	
	/**
	 * Must stay above ZERO, which increments it during class initialisation.
	 */
	public final static LogCounter sAllocCounter = new LogCounter("Rate", 100);
	
	public final static Rate ZERO = new Rate(0.0);
	
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double eventsPerSecond;
	
	public Rate(double hertz) {
		sAllocCounter.increment();
		this.eventsPerSecond = hertz;
	}
	
	/**
	 * @return the events per minute
	 */
	public double asEventsPerMinute() {
		return eventsPerSecond*60;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!getClass().equals(o.getClass()))
			return false;
		Rate other = (Rate) o;
		return Double.doubleToLongBits(eventsPerSecond) == Double.doubleToLongBits(other.eventsPerSecond);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(eventsPerSecond);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
    public String toString() {
        synchronized (DF2) {
        	return DF2.format(eventsPerSecond) + "/sec" + ", " + DF2.format(asEventsPerMinute()) + "/min";
        }
    }
    
    /**
     * 7200 per hour gives 2 Hz.
     */
    public static Rate fromEventsPerHour(double count) {
    	return new Rate(count/3600);
    }
    
    public static Rate fromEventsPerMinute(double count) {
    	return new Rate(count/60);
    }
    
    /**
     * 
     * @param endRate - The rate measured at the end of the interval
     * @param startRate - The rate measured at the start of the interval
     * @param msOverInterval The milliseconds elapsed during interval
     * @return the number of events. Will return 0 events when endRate == startRate == 0
     */
    public static double getEventsOverPeriod(double endRate, double startRate, double msOverInterval) {
    	// Trapezoid rule for a rate in events per second that changes linearly over the interval.
    	// The result equals (startRate + endRate) / 2 * seconds. Start 1 and end 3 over 2000 ms
    	// give 2 + 2 = 4 events. A negative interval gives a negative count.
    	double sOverInterval = msOverInterval / 1000d;
    	double eventsOverFirstHalfPeriod = startRate * sOverInterval;
		double changeAcrossSecondHalfPeriod = (endRate - startRate) * sOverInterval;
		double eventsOverSecondHalfPeriod = changeAcrossSecondHalfPeriod / 2d;
    	return  eventsOverFirstHalfPeriod + eventsOverSecondHalfPeriod;
    }
}
