package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput.ButtonAction;

/**
 * This class presents the most recent switch actions from the remote switches.
 * <p>
 * The state of each switch is read from the following data bytes:
 * <ul>
 * <li><strong>Data Byte 1</strong> - Right Switch Action</li>
 * <li><strong>Data Byte 2</strong> - Left Switch Action</li>
 * <li><strong>Data Byte 3</strong> - Right Switch #2 Action</li>
 * <li><strong>Data Byte 4</strong> - Left Switch #2 Action</li>
 * </ul>
 * For each switch action, bits 0-3 hold a sequence number and bits 4-7 hold the command code.
 */
public class ANTDataPageShimSwitchStatus extends ANTDataPageShim {

	/**
	 * Command codes occupy the high nibble only. The low nibble is the sequence number and is
	 * masked off before lookup.
	 */
	public enum SwitchCommand {
		/** 0x0? */
		RELEASE(0x00),
		
		/** 0x1? */
		SINGLE_CLICK(0x10),
		
		/** 0x2? */
		LONG_PRESS(0x20),
		
		/** 0x3? - second and subsequent detections of the <code>LONG_PRESS</code>. */
		LONG_PRESS_CONTINUE(0x30),
		
		/** 0x4? */
		DOUBLE_CLICK(0x40),
		
		/**
		 * Indicates that there is no switch action. Also used for unknown raw values.
		 */
		NO_SWITCH(0xf0);
		
		private static final SwitchCommand[] VALUES = SwitchCommand.values();
		
		private final int mRawCommand;
		
		private SwitchCommand(int rawCommand) {
			mRawCommand = rawCommand;
		}
		
		/**
		 * This compares against the raw code. It is an overload and does not replace
		 * Object.equals.
		 */
		public final boolean equals(int rawValue) {
			return (rawValue == mRawCommand);
		}
		
		/**
		 * The argument must already be masked to the high nibble: 0x23 with no mask matches
		 * nothing. Unlisted codes such as 0x50 decode as NO_SWITCH.
		 */
		public static SwitchCommand fromRaw(final int rawValue) {
			SwitchCommand result = NO_SWITCH;
			for(SwitchCommand sw : VALUES)
				if(sw.equals(rawValue)) {
					result = sw;
					break;
				}
			return result;
		}
		
		/**
		 * NO_SWITCH maps to null, so callers must handle a null action.
		 */
		public ButtonAction asButtonInputAction() {
			switch(this) {
				case DOUBLE_CLICK:
					return ButtonAction.DOUBLE_PRESS;
				case LONG_PRESS:
					return ButtonAction.LONG_PRESS;
				case LONG_PRESS_CONTINUE:
					return ButtonAction.LONG_PRESS_CONTINUE;
				case NO_SWITCH:
					return null;
				case RELEASE:
					return ButtonAction.UP;
				case SINGLE_CLICK:
					return ButtonAction.PRESS;
			}
			// Reached only if a constant is added without a case above.
			Logger.assert_(name());
			return null;
		}
	}
	
	/**
	 * An inner, non-static class, so each instance keeps a reference to its enclosing page.
	 */
	public class SwitchStatus {
		public final int mSequenceNumber;
		public final SwitchCommand mCommand;
		
		/**
		 * Example: raw 0x23 gives sequence 3 and LONG_PRESS. Raw 0xF7 gives sequence 7 and
		 * NO_SWITCH.
		 */
		public SwitchStatus(final int rawData) {
			mSequenceNumber = rawData & 0x0f;
			mCommand = SwitchCommand.fromRaw(rawData & 0xf0);
		}
		
		public int getSequenceNumber() {
			return mSequenceNumber;
		}
		
		public SwitchCommand getCommand() {
			return mCommand;
		}
		
		@Override
		public final boolean equals(Object obj) {
			if(obj == null || !(obj instanceof SwitchStatus))
				return false;
			SwitchStatus otherSS = (SwitchStatus) obj;
			if(mSequenceNumber != otherSS.mSequenceNumber)
				return false;
			if(!mCommand.equals(otherSS.mCommand))
				return false;
			return true;
		}
		
		@Override
		public final int hashCode() {
			int hash = 7;
			int prime = 31;
			hash = prime * hash + mSequenceNumber;
			hash = prime * hash + mCommand.hashCode();
			return hash;
		}
		
		@Override
		public String toString() {
			return "SwitchStatus [seq=" + mSequenceNumber + " cmd=" + mCommand + ']';
		}
	}
	
	public final SwitchStatus mRightSwitch1Status;
	public final SwitchStatus mLeftSwitch1Status;
	public final SwitchStatus mRightSwitch2Status;
	public final SwitchStatus mLeftSwitch2Status;
	
	/**
	 * Data bytes 1 to 4 are read and byte 0 is not, so the payload needs at least five bytes.
	 */
	public ANTDataPageShimSwitchStatus(byte[] mPayload) {
		mRightSwitch1Status = new SwitchStatus((int) MessageUtils.numberFromBytes(mPayload, 1, 1));
		mLeftSwitch1Status = new SwitchStatus((int) MessageUtils.numberFromBytes(mPayload, 2, 1));
		mRightSwitch2Status = new SwitchStatus((int) MessageUtils.numberFromBytes(mPayload, 3, 1));
		mLeftSwitch2Status = new SwitchStatus((int) MessageUtils.numberFromBytes(mPayload, 4, 1));
	}
	
	public SwitchStatus getSwitchStatus(ShimanoRemoteSwitch shimanoRemoteSwitch) {
		SwitchStatus result;
		switch(shimanoRemoteSwitch) {
			case LEFT_ONE:
				result = mLeftSwitch1Status;
				break;
			case LEFT_TWO:
				result = mLeftSwitch2Status;
				break;
			case RIGHT_ONE:
				result = mRightSwitch1Status;
				break;
			case RIGHT_TWO:
				result = mRightSwitch2Status;
				break;
			default:
				// Reached only if a constant is added to ShimanoRemoteSwitch without a case here.
				throw new AssertionError(shimanoRemoteSwitch.name());
		}
		return result;
	}
	
	@Override
	public String toString() {
		final StringBuilder strbld = new StringBuilder();
		strbld.append("ANTDataPageShimSwitchStatus [L1=");
		strbld.append(mLeftSwitch1Status);
		strbld.append(" R1=");
		strbld.append(mRightSwitch1Status);
		strbld.append(" L2=");
		strbld.append(mLeftSwitch2Status);
		strbld.append(" R2=");
		strbld.append(mRightSwitch2Status);
		strbld.append(']');
		return strbld.toString();
	}
	
	@Override
	public ANTDataPageShimType getANTDataPageShimType() {
		return ANTDataPageShimType.SWITCH_STATUS;
	}
}
