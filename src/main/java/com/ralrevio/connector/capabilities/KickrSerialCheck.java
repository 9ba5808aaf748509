/*
 * Declares the serial check flow. Listener callbacks ask for a serial number, an advanced spindown
 * or a brake strength. The flow then completes or fails with a KickrSerialCheckErrorCode.
 */
package com.ralrevio.connector.capabilities;

public interface KickrSerialCheck {

    public enum KickrSerialCheckErrorCode {
        ABORTED,
        TIMEOUT,
        BLUETOOTH_ERROR,
        PARSE_ERROR,
        INVALID_SERIAL_INPUT,
        ERROR_SETTING_SERIAL,
        SPINDOWN_UNSUCCESSFUL,
        ERROR_SETTING_BRAKE_STRENGTH,
        SPINDOWN_UNAVAILABLE,
        ERROR_REBOOTING_DEVICE,
    }

    public interface Listener {

        public void onRequireInputSerial();

        public void onRequireAdvSpindown();

        public void onRequireInputBrakeStrength();

        public void onComplete();

        public void onFailed(KickrSerialCheckErrorCode errorCode);
    }

}
