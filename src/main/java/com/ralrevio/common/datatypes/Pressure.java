package com.ralrevio.common.datatypes;

import com.ralrevio.common.log.LogCounter;

import java.text.DecimalFormat;

/**
 * An immutable representation of a pressure given as newton per meter squared.<br>
 * Use of this small helper class greatly reduces programming errors and improves code readability.<br>
 */
public class Pressure {
	
	/**
	 * Must stay above ZERO, which increments it during class initialisation.
	 */
	public final static LogCounter sAllocCounter = new LogCounter("Pressure", 100);
	
	public final static Pressure ZERO = new Pressure(0.0);
	
    public static final DecimalFormat DF2 = new DecimalFormat("#.00");

	public final double newtonPerMeterSquared;
	
	/**
	 * No equals or hashCode, so instances compare by identity.
	 */
	public Pressure(double nPerMsquared) {
		sAllocCounter.increment();
		this.newtonPerMeterSquared = nPerMsquared;
	}
	
	/**
	 * @return the millibar
	 */
	public double asMillibar() {
		return NpM2_to_millibar(newtonPerMeterSquared);
	}
	
    public String toString() {
        synchronized (DF2) {
            return DF2.format(newtonPerMeterSquared) + " N/m2";
        }
    }
    
    public static Pressure fromNpM2(double nPerMsquared) {
		return new Pressure(nPerMsquared);
	}
    
    /**
     * 1 mbar is 100 N/m2, so 101325 gives 1013.25.
     */
    public static double NpM2_to_millibar(double nPerMsquared) {
    	return nPerMsquared/100;
    }
    
    public static double millibar_to_NpM2(double millibar) {
    	return millibar*100;
    }
}
