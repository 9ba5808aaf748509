/*
 * Declares calibration status reporting. CalibrationType names the calibration kinds. Unlike the
 * capabilities around it, neither this interface nor its Data extends Capability.
 */
package com.ralrevio.connector.capabilities;

public interface CalibrationStatus {

    enum CalibrationType {

        WHEEL_CIRCUMFERENCE,
        SYSTEM_DRAG_SPINDOWN,
        BRAKE_STRENGTH_SPINDOWN,
        MANUAL_ZERO,
        FACTORY_CALIBRATION,
        SLOPE,
        TEMPERATURE_SLOPE,

        ;

    }

    public interface Data {

    }

    public interface Listener {

        public void onCalibrationStatus(Data calibrationStatusData);

    }

}
