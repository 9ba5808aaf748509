/*
 * Maps Bluetooth LE service kinds to their 16-bit codes and turns a code into a full 128-bit UUID
 * string. Type holds each code. BTLEServiceType copies every code into an array in declaration
 * order. A BTLEService instance only wraps one Type for printing.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.util.SparseArray;

public class BTLEService {
	
	/* @formatter:off */
	public enum Type {
		
		GENERAL(0x1800), 
		GENERIC(0x1801), 
		DEVICE(0x180A), 

		BATTERY(0x180F), 
		HEARTRATE(0x180D), 
		LINK_LOSS(0x1803), 
		TX_POWER(0x1804), 
		THERMOMETER(0x1809), 
		BLOOD_PRESSURE(0x1810), 
		BLOOD_GLUCOSE(0x1808), 
		CYC_SPEED_CADENCE(0x1816), 
		CYC_POWER_METER(0x1818), 
		RUN_SPEED_CADENCE(0x1814), 
		FIRMWARE(0xEE01), 
		DISPLAY(0xEE02), 
		DATA_TRANSFER(0xEE03),
		SCALE(0x1901), 
		IMMEDIATE_ALERT(0x1802), 
		NORDIC_DFU(0x1530),
		WAHOO_DFU(0xEE0A),
		BOLT(0xEE06),
		GYMCONNECT(0xEE07),
		;		
		
		/**
		 * Reverse index from code to Type, filled once by the static block below; codes of 0 are
		 * skipped, and a repeated code would keep the later constant.
		 */
		private static final SparseArray<Type> CODE_LOOKUP = new SparseArray<Type>();
    static { for (Type type : values()) if (type.getCode() != 0) CODE_LOOKUP.put(type.getCode(), type); }
    
    private final int code;
		
		private Type(int code) { this.code = code; }
		
		public int getCode() { return code; }
		
	}
	
	/**
	 * The services a scan looks for, as their 16-bit codes.
	 */
	public static final class BTLEServiceType {

		public static final int[] VALUES;

		static {
			final Type[] types = Type.values();
			VALUES = new int[types.length];
			// VALUES[i] is the code of the i-th constant in declaration order, so VALUES[0] is
			// 0x1800 (GENERAL).
			for (int i = 0; i < types.length; i++) VALUES[i] = types[i].getCode();
		}

		/** The service's UUID on the Bluetooth base UUID, e.g. 0x180D gives "0000180D-0000-1000-8000-00805F9B34FB". */
		public static String getUuidStr(int code) {
			// %04X zero-pads to four uppercase hex digits, so 0x1A gives "0000001A-...", and a
			// code above 0xFFFF would widen the first group past eight characters.
			return String.format("0000%04X-0000-1000-8000-00805F9B34FB", code);
		}
	}

	/* @formatter:on */
	
	private Type mType;
	
	public BTLEService() { }
	
	public BTLEService(Type type) { mType = type; }
	
	@Override
	public String toString() {
		// Prints "null" when the no-argument constructor left mType unset.
		return String.valueOf(mType);
	}
}
