/*
 * Static conversions from ANT enumerations and numeric device types to the connector's battery
 * levels and integer component types. toComponentType(ANTSensorType, int) picks a mapper for each
 * network. The ANT+ mapper then calls the bike power or shifting overload for the device types
 * that take a sub type. Unrecognised input is passed to Log.assert_ and yields 0, the same value
 * several recognised inputs also map to.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.pages.antplus.bikepower.ANTPlusBikePowerComponentType;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingComponentType;

/**
 * Convenience methods for dealing with ANT specific enumeration.
 */
public abstract class ANTDeviceUtils {

	public static Battery.BatteryLevel toBatteryLevel(BatteryStatus batteryStatus) {

		Battery.BatteryLevel batteryLevel = null;

		// NEW and OK fold into GOOD, and any other status leaves the result null, so a caller must
		// handle a null level.
		switch (batteryStatus) {
		case GOOD:
			batteryLevel = Battery.BatteryLevel.GOOD;
			break;

		case LOW:
			batteryLevel = Battery.BatteryLevel.LOW;
			break;

		case CRITICAL:
			batteryLevel = Battery.BatteryLevel.CRITICAL;
			break;

		case NEW:
		case OK:
			batteryLevel = Battery.BatteryLevel.GOOD;
			break;

		default:
			break;
		}

		return batteryLevel;
	}

	// ======================================================================================
	// ComponentType
	// ======================================================================================

	/**
	 * Return a connector componentType for the ANTSensorType and sub type
	 */
	public static int toComponentType(ANTSensorType antSensorType, int subType) {

		ANTNetworkType antNetworkType = antSensorType.getANTNetworkType();
		int deviceType = antSensorType.getDeviceType();

		// Only the ANT+ mapper uses subType; the Pioneer and Shimano mappings depend on the device
		// type alone.
		switch (antNetworkType) {
		case ANT_PLUS:
			return toComponentTypeAntPlus(deviceType, subType);
		case PIONEER:
			return toComponentTypePioneer(deviceType);
		case SHIMANO:
			return toComponentTypeShim(deviceType);
		}
		Log.assert_(antNetworkType);
		return 0;
	}

	public static int toComponentTypeShim(int intValue) {
		// 0x01 maps to 1 and 0xFFFF to 0, while any other value is asserted and also returns 0.
		switch (intValue) {
		case 0x01:
			return 1;
		case 0xFFFF:
			return 0;
		default:
			break;
		}
		Log.assert_(intValue);
		return 0;
	}

	public static int toComponentType(ANTPlusShiftingComponentType antPlusShiftingComponentType) {

		// SYSTEM through RIGHT_EXTENSION_SHIFTER_TWO map to 1 through 11 in the order listed here,
		// and UNKNOWN gives 0.
		switch (antPlusShiftingComponentType) {
		case SYSTEM:
			return 1;
		case FRONT_DERAILLEUR:
			return 2;
		case REAR_DERAILLEUR:
			return 3;
		case LEFT_SHIFTER:
			return 4;
		case RIGHT_SHIFTER:
			return 5;
		case EXTENSION_SHIFTER_ONE:
			return 6;
		case LEFT_EXTENSION_SHIFTER_ONE:
			return 7;
		case RIGHT_EXTENSION_SHIFTER_ONE:
			return 8;
		case EXTENSION_SHIFTER_TWO:
			return 9;
		case LEFT_EXTENSION_SHIFTER_TWO:
			return 10;
		case RIGHT_EXTENSION_SHIFTER_TWO:
			return 11;
		case UNKNOWN:
			return 0;
		}
		Log.assert_(antPlusShiftingComponentType);
		return 0;
	}

	public static int toComponentType(ANTPlusBikePowerComponentType antPlusBikePowerComponentType) {

		// The left pedal maps to 13 and the right pedal to 12.
		switch (antPlusBikePowerComponentType) {
		case LEFT_PEDAL:
			return 13;
		case RIGHT_PEDAL:
			return 12;
		case UNKNOWN:
			return 0;
		}
		Log.assert_(antPlusBikePowerComponentType);
		return 0;

	}

	public static int toComponentTypePioneer(int deviceType) {
		// 64 and 65 both give 1, and 255 gives 0 without an assertion. Anything else is asserted
		// and returns 0.
		switch (deviceType) {
		case 64:
		case 65:
			return 1;
		case 255:
			return 0;
		default:
			break;
		}
		Log.assert_(deviceType);
		return 0;
	}

	public static int toComponentTypeAntPlus(int deviceType, int subType) {
		switch (deviceType) {
		// Types 11 and 34 look up subType, and a code that fromCode doesn't recognise returns 0
		// without an assertion. For example, type 34 with a sub type that decodes to
		// REAR_DERAILLEUR returns 3.
		case 11:

			ANTPlusBikePowerComponentType antPlusBikePowerComponentType = ANTPlusBikePowerComponentType
					.fromCode(subType);
			if (antPlusBikePowerComponentType != null) {
				return toComponentType(antPlusBikePowerComponentType);
			}

			return 0;

		// 17 and 255 return 0 without an assertion, 20 returns 14, and the listed group returns 1.
		// Only device types absent from every case reach the assertion.
		case 17:
			return 0;
		case 20:
			return 14;
		case 31:
		case 40:
		case 48:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
			return 1;
		case 34:

			ANTPlusShiftingComponentType antPlusShiftingComponentType = ANTPlusShiftingComponentType
					.fromCode(subType);
			if (antPlusShiftingComponentType != null) {
				return toComponentType(antPlusShiftingComponentType);
			}

			return 0;
		case 255:
			return 0;
			
		default:
			Log.assert_(deviceType);
			return 0;
		}
	}

}
