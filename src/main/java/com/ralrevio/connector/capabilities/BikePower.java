package com.ralrevio.connector.capabilities;

/**
 * Represents a capability for sensors that can report bike power data.
 */
public interface BikePower extends Capability {

    /**
     * Power is a double, so fractional watt values can be reported.
     */
    public static interface Data extends Capability.Data {

        /**
         * @return the last power value in watts.
         */
        public double getPowerWatts();

    }

    public interface Listener {
        void onBikePowerData(Data powerData);
    }


    /**
     * @return the last power data, or null if not yet received
     */
    public Data getBikePowerData();

    /**
     * Listeners get each new Data pushed. getBikePowerData returns the latest, or null before the
     * first.
     */
    public void addListener(Listener listener);

}
