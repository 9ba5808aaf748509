package com.ralrevio.connector.util;

import java.util.Arrays;
import java.util.Collection;

public class CodedValueAccumulator {
	@SuppressWarnings("unchecked")
	public static final Collection PERMITTED_ROLLOVERS = Arrays.asList( 255L, 65535L, 16777215L, 4294967295L );
	
	public final long rollover;
	
	public long accumValue;
	public long lastValue;
	public long lastDelta;
	public long lastChangeTimeMs;
	public long initTimeMs;
	public long lastTimeMs;
	
	/**
	 * Constructor.
	 * @param initValue - Initialization value, so that the accumulated value is equal to the final coded value minus the initValue.
	 * @param initTimeMs - Initialization time.
	 * @param rollover - The coded value rollover, e.g. use 65,535 for coded UINT16 values, 4,294,967,295 for UINT32 values, etc.
	 */
	public CodedValueAccumulator(final long initValue, final long initTimeMs, final long rollover) {
		// An initValue of -1 means start counting from 0. Any other negative value is rejected.
		final long PANT_INIT_VALUE = -1;
		
		final long lastValue;
		if (initValue == PANT_INIT_VALUE) {
			lastValue = 0;
		} else if (initValue < 0) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
		} else {
			lastValue = initValue;
		}
		
		// Every permitted rollover is 2^n - 1, so masking with it in registerValue acts as modulo
		// 2^n.
		if (PERMITTED_ROLLOVERS.contains(rollover) == false) {
			throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
		}
		
		// initValue must fit within the coded range.
		if (rollover != -1 && lastValue > rollover) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + lastValue + " " + rollover);
		}
		
		this.accumValue = 0;
		this.lastValue  = lastValue;
		this.initTimeMs = initTimeMs;
		this.lastTimeMs       = initTimeMs;
		this.lastChangeTimeMs = initTimeMs;
		
		this.rollover = rollover;
	}
	
	/**
	 * @return The accumulated coded value, excluding the initialization value.
	 */
	public long getAccumulatedValue() {
		return this.accumValue;
	}
	
	/**
	 * @return The elapsed accumulation period in ms.
	 */
	public long getAccumulationPeriodMs() {
		// The span runs from construction to the last registerValue or adjust call.
		return this.lastTimeMs - this.initTimeMs;
	}

	/**
	 * @return The last coded value registered.
	 */
	public long getLastValue() {
		return this.lastValue;
	}
	
	/**
	 * @return The time of the last change in the registered value.
	 */
	public long getLastChangeTimeMs() {
		return lastChangeTimeMs;
	}
	
	/**
	 * @param value - Add a new coded value to the accumulation, taking care of rollover.
	 * @param timeMs - The time value of the coded value.
	 * @return True if the value increased since the last value.
	 */
	public boolean registerValue(long value, final long timeMs) {
		// Rollover-safe delta. With rollover 255, last 250 and value 4, (4 - 250) & 255 = 10.
		this.lastDelta = (value - this.lastValue) & this.rollover;

		this.accumValue += this.lastDelta;
		this.lastValue = value;
		
		this.lastTimeMs = timeMs;
		
		// After the mask lastDelta is never negative, so this test matches the return value.
		if (this.lastDelta > 0) {
			this.lastChangeTimeMs = timeMs;
		}
		
		return this.lastDelta != 0;
	}
	
	/**
	 * @return The change in value between the last two registered values. 
	 */
	public long getLastDelta() {
		return this.lastDelta;
	}
	
	/**
	 * @param value - "Adjust" the current value to new value.
	 * This is like ignoring accumulated values between the last value and the current one, which may be appropriate so that 
	 * after adjusting it is as if those accumulated values were never registered.
	 */
	public void adjust(final long value, final long timeMs) {
		// Neither accumValue nor lastChangeTimeMs changes here. The next registerValue measures
		// its delta from this value.
		this.lastValue = value;
		this.lastTimeMs = timeMs;
	}

}
