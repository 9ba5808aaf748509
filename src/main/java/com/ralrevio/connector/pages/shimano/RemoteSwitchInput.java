package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

/**
 * This class models the states of the remote switches, packed into one byte.
 * <p>
 * Each switch is represented by two bits:
 * 
 * <pre>
 * bits 0-1   Right Switch #1
 * bits 2-3   Left Switch #1
 * bits 4-5   Right Switch #2
 * bits 6-7   Left Switch #2
 * </pre>
 */
public class RemoteSwitchInput {
	
	/** Represents the states of the various switches on the remotes. */
	public static enum SwitchState {
		/** 00 */
		PRESS(0x0),
		
		/** 01 */
		RELEASE(0x1),
		
		/** 10 */
		CONTINUE(0x2),
		
		/** 11, also used for unknown codes. */
		NO_SWITCH(0x3);
		
		private static final SwitchState[] VALUES = SwitchState.values();
		
		private final int mCode;
		
		private SwitchState(int code) {
			mCode = code;
		}
		
		public final boolean equals(int code) {
			return code == mCode;
		}
		
		/**
		 * Only codes 0 to 2 yield a real state. Both 3 and any value outside 0 to 3 yield
		 * NO_SWITCH.
		 */
		public static SwitchState fromCode(int code) {
			SwitchState result = NO_SWITCH;
			for(SwitchState state : VALUES)
				if(state.equals(code)) {
					result = state;
					break;
				}
			return result;
		}
	}
	
	/**
	 * Decodes the states of the four switches from a byte.<br>
	 * A <code>SwitchState</code> is implemented with two bits from the byte.
	 */
	public RemoteSwitchInput(final int stateBits) {
		// Each switch is decoded independently from the same byte, so the order of these four
		// calls does not matter.
		mRightSwitch1State = readSwitchState(ShimanoRemoteSwitch.RIGHT_ONE, stateBits);
		mLeftSwitch1State = readSwitchState(ShimanoRemoteSwitch.LEFT_ONE, stateBits);
		mRightSwitch2State = readSwitchState(ShimanoRemoteSwitch.RIGHT_TWO, stateBits);
		mLeftSwitch2State = readSwitchState(ShimanoRemoteSwitch.LEFT_TWO, stateBits);
	}
	
	/**
	 * Masks out this switch's two bits and shifts them down to a code from 0 to 3. Example:
	 * stateBits 0x9C gives RIGHT_ONE PRESS (00), LEFT_ONE NO_SWITCH (11), RIGHT_TWO RELEASE (01)
	 * and LEFT_TWO CONTINUE (10).
	 */
	public static SwitchState readSwitchState(ShimanoRemoteSwitch shimanoRemoteSwitch, int stateBits) {
		// A constant without a case keeps mask 0, so its code reads as 0 and decodes as PRESS.
		int mask = 0x0;
		int shift = 0;
		switch(shimanoRemoteSwitch) {
			case LEFT_ONE:
				mask = 0x00 + 0x08 + 0x04;
				shift = 2;
				break;
			case LEFT_TWO:
				mask = 0x80 + 0x40;
				shift = 6;
				break;
			case RIGHT_ONE:
				mask = 0x0 + 0x2 + 0x1;
				shift = 0;
				break;
			case RIGHT_TWO:
				mask = 0x20 + 0x10;
				shift = 4;
				break;
		}
		int value = MessageUtils.numberFromBits(stateBits, mask, shift);
		return SwitchState.fromCode(value);
	}
	
	public SwitchState mRightSwitch1State;
	public SwitchState mLeftSwitch1State;
	public SwitchState mRightSwitch2State;
	public SwitchState mLeftSwitch2State;
	
	@Override
	public final boolean equals(Object obj) {
		if(obj == null || !(obj instanceof RemoteSwitchInput))
			return false;
		RemoteSwitchInput otherRSI = (RemoteSwitchInput) obj;
		// Enum states compare by identity, consistent with hashCode below.
		if(mRightSwitch1State != otherRSI.mRightSwitch1State)
			return false;
		if(mLeftSwitch1State != otherRSI.mLeftSwitch1State)
			return false;
		if(mRightSwitch2State != otherRSI.mRightSwitch2State)
			return false;
		if(mLeftSwitch2State != otherRSI.mLeftSwitch2State)
			return false;
		return true;
	}
	
	@Override
	public final int hashCode() {
		int hash = 7;
		int prime = 31;
		hash = prime * hash + mRightSwitch1State.hashCode();
		hash = prime * hash + mLeftSwitch1State.hashCode();
		hash = prime * hash + mRightSwitch2State.hashCode();
		hash = prime * hash + mLeftSwitch2State.hashCode();
		return hash;
	}
	
	@Override
	public String toString() {
		final StringBuilder strbld = new StringBuilder();
		strbld.append("RemoteSwitchInput [L1=");
		strbld.append(mLeftSwitch1State);
		strbld.append(" R1=");
		strbld.append(mRightSwitch1State);
		strbld.append(" L2=");
		strbld.append(mLeftSwitch2State);
		strbld.append(" R2=");
		strbld.append(mRightSwitch2State);
		strbld.append(']');
		return strbld.toString();
	}
}
