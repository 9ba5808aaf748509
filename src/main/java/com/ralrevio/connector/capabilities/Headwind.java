/*
 * Listener for headwind fan responses: mode, fan speed percent and a configuration set, each with
 * an integer response code and boxed values. A further callback reports whether a configuration
 * reset succeeded.
 */
package com.ralrevio.connector.capabilities;

public interface Headwind {

    interface Listener {

        public void onMode(int responseCode, Integer mode);

        public void onFanSpeedPercent(int responseCode, Double speedPercent);

        public void onConfiguration(int responseCode, Integer emaConstant, Integer velocityHigh,
                Integer velocityLow, Integer percentHigh, Integer percentLow, Integer rampRate);

        public void onConfigurationReset(boolean success);
    }

}
