/*
 * Holds a battery power state as four two-bit fields, each mapped to its own enum with codes 0 to
 * 3. The fields are set once, either all UNKNOWN, from four given enum values, or unpacked from a
 * single state byte, and cannot change afterwards.
 */
package com.ralrevio.connector.data;

public class BTLEBatteryPowerState {
	
	public final Present mPresent;
	
	public final Discharging mDischarging;
	
	public final Charging mCharging;
	
	public final Critical mCritical;
	
	public enum Present {
		
		UNKNOWN(0),
		NOT_SUPPORTED(1),
		NOT_PRESENT(2),
		PRESENT(3),
		;
		/**
		 * Caches values() once so fromCode does not build a new array on every lookup; the other
		 * three enums do the same.
		 */
		private final static Present[] VALUES = values();
		
		private final int mCode;
		
		private Present(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
		
		/**
		 * Scans the constants in order; a code outside 0 to 3 falls back to UNKNOWN, the same
		 * result as code 0.
		 */
		public static Present fromCode(int code) {
			for (Present v : VALUES) {
				if (v.getCode() == code) {
					return v;
				}
			}
			
			return UNKNOWN;
		}
		
	}
	
	public enum Discharging {
		
		UNKNOWN(0),
		NOT_SUPPORTED(1),
		NOT_DISCHARGING(2),
		DISCHARGING(3),
		;
		private final static Discharging[] VALUES = values();
		
		private final int mCode;
		
		private Discharging(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
		
		public static Discharging fromCode(int code) {
			for (Discharging v : VALUES) {
				if (v.getCode() == code) {
					return v;
				}
			}
			
			return UNKNOWN;
		}
		
	}
	
	public enum Charging {
		
		UNKNOWN(0),
		NOT_CHARGEABLE(1),
		NOT_CHARGING(2),
		CHARGING(3),
		;
		private final static Charging[] VALUES = values();
		
		private final int mCode;
		
		private Charging(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
		
		public static Charging fromCode(int code) {
			for (Charging v : VALUES) {
				if (v.getCode() == code) {
					return v;
				}
			}
			
			return UNKNOWN;
		}
		
	}
	
	public enum Critical {
		
		UNKNOWN(0),
		NOT_SUPPORTED(1),
		GOOD_LEVEL(2),
		CRITICALLY_LOW_LEVEL(3),
		;
		private final static Critical[] VALUES = values();
		
		private final int mCode;
		
		private Critical(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
		
		public static Critical fromCode(int code) {
			for (Critical v : VALUES) {
				if (v.getCode() == code) {
					return v;
				}
			}
			
			return UNKNOWN;
		}
		
	}
	
	public BTLEBatteryPowerState() {
		this(Present.UNKNOWN, Discharging.UNKNOWN, Charging.UNKNOWN, Critical.UNKNOWN);
	}
	
	public BTLEBatteryPowerState(Present present, Discharging discharging, Charging charging, Critical critical) {
		mPresent = present;
		mDischarging = discharging;
		mCharging = charging;
		mCritical = critical;
	}
	
	public BTLEBatteryPowerState(byte state) {
		// Bits 0-1 give present, 2-3 discharging, 4-5 charging and 6-7 critical. Each mask keeps
		// two bits before the shift, so a negative byte, which is sign-extended to int, still
		// yields 0 to 3. For example 0xE7 (1110 0111) gives PRESENT (3), NOT_SUPPORTED (1),
		// NOT_CHARGING (2) and CRITICALLY_LOW_LEVEL (3).
		mPresent = Present.fromCode((state & 0b0011) >> 0);
		mDischarging = Discharging.fromCode((state & 0b0011_00) >> 2);
		mCharging = Charging.fromCode((state & 0b0011_0000) >> 4);
		mCritical = Critical.fromCode((state & 0b0011_000000) >> 6);
	}

	@Override
	public String toString() {
		return "BTLEBatteryPowerState [present=" + mPresent + ", charging=" + mCharging + ", discharging=" + mDischarging + ", critical=" + mCritical + "]";
	}

}
