/*
 * Declares running calibration. Listeners follow a calibration from start through progress to a
 * stop result, and hear about reading, sending and resetting calibration data.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;

public interface RunCalibration extends Capability {

    public enum Result {

        BUSY,

        CONNECTION_ERROR,

        DEVICE_ERROR,

        SUCCESS,

        TIMEOUT,

        USER_CANCELLED,

    }

    public interface Listener {

        public void onCalibrationStarted();

        /**
         * Progress comes as a percentage with the required, current and average speeds.
         */
        public void onCalibrationProgress(int percent, Speed requiredSpeed, Speed currentSpeed, Speed averageSpeed);

        public void onCalibrationStopped(Result result);

        public void onGetCalibration(boolean success, ActivityControl.CalibrationData data);

        public void onCalibrationSent(ActivityControl.CalibrationData data);

        public void onResetCalibration(boolean success);

    }

}
