/*
 * Declares firmware upgrade. Listeners follow download and flash progress as percentages, each
 * tagged with whether the upgrade is mandatory. They also receive a result code when an upgrade
 * fails. FirmwareUpgradeResult enumerates outcomes from device, download and file errors to user
 * cancellation, and success() is true only for SUCCESS.
 */
package com.ralrevio.connector.capabilities;

public interface FirmwareUpgrade extends Capability {

    public enum FirmwareUpgradeResult {

        BUSY("BUSY"),
        DEVICE_CONNECTION_ERROR("DEVICE_CONNECTION_ERROR"),
        DEVICE_CRC_ERROR("DEVICE_CRC_ERROR"),
        DEVICE_ERROR("DEVICE_ERROR"),
        DEVICE_NO_DFU_MODE("DEVICE_NO_DFU_MODE"),
        DEVICE_TIMEOUT("DEVICE_TIMEOUT"),
        DOWNLOAD_CONNECTION_ERROR("DOWNLOAD_CONNECTION_ERROR"),
        DOWNLOAD_SERVER_ERROR("DOWNLOAD_SERVER_ERROR"),
        ENCRYPTED_NOT_SUPPORTED("ENCRYPTED_NOT_SUPPORTED"),
        FIRMWARE_MISSING_ERROR("FIRMWARE_MISSING_ERROR"),
        FIRMWARE_PARSE_ERROR("FIRMWARE_PARSE_ERROR"),
        FIRMWARE_UPGRADE_NOT_SUPPORTED("FIRMWARE_UPGRADE_NOT_SUPPORTED"),
        INVALID_TARGET_LOCATION_AB("INVALID_TARGET_LOCATION_AB"),
        NOT_READY("NOT_READY"),
        SUCCESS("SUCCESS"),
        UNRECOGNIZED_DEVICE("UNRECOGNIZED_DEVICE"),
        UPGRADE_ALREADY_IN_PROGRESS("UPGRADE_ALREADY_IN_PROGRESS"),
        USER_CANCELLED("USER_CANCELLED"),
        FILE_ERROR("FILE_ERROR"),
        INSUFFICIENT_BATTERY("INSUFFICIENT_BATTERY"),

        ;

		/**
		 * Every value other than SUCCESS, including USER_CANCELLED and BUSY, reports false.
		 */
		public boolean success() {
			return this == SUCCESS;
		}

        FirmwareUpgradeResult(String message) {
        }
    }

    public interface Listener {

        /**
         * Percent tracks writing to the device. The flag tells whether this upgrade is mandatory.
         */
        public void onFirmwareFlashProgressChanged(int percent, boolean mandatory);

        public void onFirmwareDownloadProgressChanged(int percent, boolean mandatory);

        /**
         * This is the only callback that carries a result code.
         */
        public void onFirmwareUpgradeFailed(FirmwareUpgradeResult result);

    }

}
