package com.ralrevio.connector.capabilities;

/**
 * Allows to communicate information about a sensors' manual zero calibration state
 *
 */
public interface ManualZeroCalibration extends Capability {

    /**
     * The result carries only a whole-degree temperature and no outcome flag. The listener's
     * success argument is therefore the only signal of whether calibration worked.
     */
    public static interface ManualZeroCalibrationResult {

        /**
         * @return Returns the sensor temperature in deg C
         */
        public int getTemperatureDegC();

    }
    /**
     * A true return from sendStartManualZeroCalibration means only that the request was sent. The
     * outcome arrives later through this callback.
     */
    public interface Listener {

        /**
         * Called when the manual zero calibration procedure is completed successfully or not.
         *
         * @param success : if the procedure was completed successfully or not
         * @param data the calibration result
         */
        void onManualZeroCalibrationResult(boolean success, ManualZeroCalibrationResult data);
    }


    /**
     * Initiate Manual Zero calibration.
     *
     * @return true if the request was sent
     */
    public boolean sendStartManualZeroCalibration();

    /**
     * Get latest {@link ManualZeroCalibrationResult}
     *
     * @return latest manual calibration result, null if no result has been received.
     */
    public ManualZeroCalibrationResult getManualZeroCalibrationResult();

}
