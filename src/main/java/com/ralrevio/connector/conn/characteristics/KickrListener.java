package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.Kickr.BikeTrainerMode;

/**
 * Listener of a trainer's responses to the mode and simulation requests.
 */
public interface KickrListener {

    void onSetBikeTrainerModeResponse(boolean success, BikeTrainerMode mode);

    void onSetGradeResponse(boolean success);

    void onSetRollingResistanceResponse(boolean success);

    void onSetWheelCircumferenceResponse(boolean success);

    void onSetWindResistanceResponse(boolean success);

    void onSetWindSpeedResponse(boolean success);

    /**
     * mode is null when success is false.
     */
    void onReadModeResponse(boolean success, BikeTrainerMode mode);

}
