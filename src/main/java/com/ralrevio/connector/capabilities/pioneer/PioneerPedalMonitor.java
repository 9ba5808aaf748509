/*
 * Declares a pedal power monitor capability: a Listener through which readings and status changes
 * are delivered, and helpers that turn integer mode and status codes into names for logging. Most
 * callbacks carry the ANTSensorType that produced the value.
 */
package com.ralrevio.connector.capabilities.pioneer;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

public interface PioneerPedalMonitor extends Capability {


    interface Data extends Capability.Data {

    }

    interface ManualZeroCalibrationResult {

    }

    class SensorMode {

        /**
         * Codes 0–8 and 255 have fixed names. Any other code gives "UNKNOWN_" plus the number (9
         * gives "UNKNOWN_9"), so an unexpected code still shows up instead of throwing.
         */
        public static String toString(int mode) {
            switch (mode) {
                case 0:	return "ANT_PLUS_RIGHT";
                case 1:	return "ANT_PLUS_LEFT";
                case 2:	return "ANT_PLUS_DUAL_MAIN";
                case 3:	return "ANT_PLUS_DUAL_SUB";
                case 4:	return "PEDALLING_SENSOR_RIGHT";
                case 5:	return "PEDALLING_SENSOR_LEFT";
                case 6:	return "ANT_PLUS_DUAL_MAIN_NO_SUB";
                case 7:	return "PEDALLING_SENSOR_RIGHT_HIGH";
                case 8:	return "PEDALLING_SENSOR_LEFT_HIGH";
                case 255: return "UNKNOWN";
                default:
                    return "UNKNOWN_" + mode;
            }
        }

    }

    class MagnetStatus {

        public static String toString(int status) {
            switch (status) {
                case 0:	return "NOT_PRESENT";
                case 1:	return "PRESENT";
                case 2:	return "UNKNOWN";
                default:
                    // This is the only one of the three mappers that passes unlisted codes to
                    // Log.assert_. Here 255 is not special, so it lands in this branch.
                    Log.assert_(status);
                    return "UNKNOWN_" + status;
            }
        }

    }

    class MagnetCalibMode {

        /**
         * Codes 0–5 name the calibration steps and 255 is "UNKNOWN". Any other value falls back to
         * "UNKNOWN_" plus the number without asserting.
         */
        public static String toString(int mode) {
            switch (mode) {
                case 0:	return "READY";
                case 1:	return "ENTERING";
                case 2:	return "CALIBRATING";
                case 3:	return "CALIBRATED";
                case 4:	return "SAVING";
                case 5:	return "EXITING";
                case 255: return "UNKNOWN";
                default:
                    return "UNKNOWN_" + mode;
            }
        }

    }

    interface Listener {

        void onPioneerPedalMonitorData(ANTSensorType sensorType, PioneerPedalMonitor.Data data);

        void onConnectionStateChanged(boolean isConnected);

        void onPowerValues(ANTSensorType sensorType, long timestamp, long eventCount, double accumTorque, double leftPercent, double rightPercent, int cadence);

        /**
         * The mode is a raw code that SensorMode.toString can render.
         */
        void onSensorMode(ANTSensorType sensorType, int mode);

        void onAutoZeroMode(boolean isSupported, boolean isEnabled);

        /**
         * The status is a raw code that MagnetStatus.toString can render.
         */
        void onMagnetStatus(ANTSensorType sensorType, int status);

        /**
         * The mode is a raw code that MagnetCalibMode.toString can render.
         */
        void onMagnetCalibrationMode(ANTSensorType sensorType, int mode);

        void onManualZeroCalibrationResult(ANTSensorType sensorType, ManualZeroCalibrationResult result);

        void onCrankLength(ANTSensorType sensorType, double crankLength);

    }

}
