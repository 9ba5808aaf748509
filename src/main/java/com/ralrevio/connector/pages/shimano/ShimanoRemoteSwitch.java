package com.ralrevio.connector.pages.shimano;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput.ButtonPosition;

/**
 * The remote switches on the handlebar, in pairs on the right and left sides.<br>
 * On the right, there are two switches, labeled {@link #RIGHT_ONE} and {@link #RIGHT_TWO}; to the left are
 * two switches, labeled {@link #LEFT_ONE} and {@link #LEFT_TWO}.
 * 
 * @see RemoteSwitchInput
 */
public enum ShimanoRemoteSwitch {
	RIGHT_ONE,
	
	LEFT_ONE,
	
	RIGHT_TWO,
	
	LEFT_TWO;
	
	/**
	 * values() returns a new array on every call. This one is shared, so callers must not write
	 * into it.
	 */
	public static final ShimanoRemoteSwitch[] VALUES = ShimanoRemoteSwitch.values();
	
	public ButtonPosition asButtonInputPosition() {
		switch(this) {
			case LEFT_ONE:
				return ButtonPosition.LEFT_1;
			case LEFT_TWO:
				return ButtonPosition.LEFT_2;
			case RIGHT_ONE:
				return ButtonPosition.RIGHT_1;
			case RIGHT_TWO:
				return ButtonPosition.RIGHT_2;
		}
		// Reached only if a constant is added without a case above. Falls back to LEFT_1.
		Logger.assert_(name());
		return ButtonPosition.LEFT_1;
	}
}
