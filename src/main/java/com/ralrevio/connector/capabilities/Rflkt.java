/*
 * Declares how a client drives an RFLKT display: loading a DisplayConfiguration, setting
 * backlight, page, sounds and field values, and reading the current configuration. Listener
 * callbacks cover load progress, completion or failure, button presses and settings received from
 * the display.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

/**
 * Represents a capability that can communicate with an RFLKT.
 */
public interface Rflkt extends Capability {

    enum ButtonPressType {DOUBLE, LONG, SINGLE}

    enum LoadConfigResult {
        BUSY,
        CONFIG_ERROR,
        CONNECTION_ERROR,
        DEVICE_ERROR,
        LOAD_ALREADY_IN_PROGRESS,
        SUCCESS,
        TIMEOUT,
        ;

        /**
         * Only SUCCESS yields true; every other constant, BUSY and TIMEOUT included, counts as a
         * failure.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    public interface Listener {

        void onLoadProgressChanged(int percent);

        void onBacklightPercentReceived(int backlightPercent);

        void onColorInvertedReceived(boolean inverted);

        void onNotificationDisplayReceived(boolean enabled);

        void onPageIndexReceived(int pageIndex);

        void onAutoPageScrollRecieved();

        void onConfigVersionsReceived(int[] pageVersions);

        /**
         * Carries the page index along with whether the press was single, double or long.
         */
        void onButtonPressed(int pageIndex, ButtonPressType buttonPressType);

        void onLoadComplete();

        void onLoadFailed(LoadConfigResult loadConfigResult);

        /**
         * Delivers the four date and time display settings together in one callback.
         */
        void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
                                      DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
                                      DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek,
                                      DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle);
    }

    public void addListener(Listener displayListener);

    public void removeListener(Listener displayListener);

    public DisplayConfiguration getDisplayConfiguration();

    /**
     * Reports the outcome as a LoadConfigResult; call success() on it to test the result.
     */
    public LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration);

    public boolean isLoading();

    public int getBacklightPercent();

    public boolean sendSetBacklightPercent(int backlightPercent);

    public boolean sendSetPageIndex(int pageIndex);

    public boolean sendPlaySound(String sound);

    public boolean setValue(String fieldNameParameter, String valueParameter);

}
