/*
 * Lists the responses a bike trainer reports back, each paired with a success flag. They cover
 * device capabilities as a raw integer, an optical test result, temperature as an integer, and
 * calibration, accelerometer and device info objects. Unlike most capabilities here, it does not
 * extend Capability.
 */
package com.ralrevio.connector.capabilities;

/**
 * These are the required responses for the BikeTrainer capability.
 */
public interface BikeTrainer {

    public interface Listener {

        /**
         * Device capabilities arrive as one unparsed integer.
         */
        public void onGetDeviceCapabilitiesResponse(boolean success, int deviceCapabilities);

        public void onTestOpticalResponse(boolean success);

        public void onGetTemperatureResponse(boolean success, int temperatureData);

        public void onGetCalibrationInfoResponse(boolean success, CalibrationInfo calibrationInfo);

        public void onGetAccelerometerInfoResponse(boolean success, AccelerometerInfo accelerometerInfo);

        public void onGetDeviceInfoResponse(boolean success, DeviceInfo deviceInfo);

    }

    public interface DeviceInfo {

        /**
         * Returns the trainer's ANT identifier as an int.
         */
        int getAntId();

    }

    public interface CalibrationInfo {

    }

    public interface AccelerometerInfo {

    }

}
