/*
 * Declares callbacks for reading and writing a device's activity type and its per-activity
 * calibration, each reporting a success flag with the values involved.
 */
package com.ralrevio.connector.capabilities;

public interface ActivityControl extends Capability {

    public interface CalibrationData {

		/**
		 * Returns calibration bytes for the given version number.
		 */
		byte[] getData(int version);

    }

    public interface Listener {
		void onGetActivityType(boolean success, ActivityType activityType);

		/**
		 * Carries both the requested type and the one actually set, so a listener can compare
		 * them.
		 */
		void onSetActivityType(boolean success, ActivityType requested, ActivityType actual);

		void onResetActivityCalibration(boolean success, ActivityType activityType);

		void onGetActivityCalibration(boolean success, ActivityType activityType, CalibrationData calibrationData);

		void onSetActivityCalibration(boolean success, ActivityType activityType);
    }

}
