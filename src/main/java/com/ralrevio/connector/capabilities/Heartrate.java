package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;

/**
 * Represents a capability that can report hr.
 */
public interface Heartrate extends Capability {

    /**
     * Listeners get each new Data. getHeartrateData returns the latest, or null before any has
     * been received.
     */
    public interface Listener {

        void onHeartrateData(Data hr);

    }

    /**
     * Get an instance of the HR Data.
     *
     * @return the latest instance of the HR Data, else null if no data has been received.
     */
    public Data getHeartrateData();

    public void addListener(Listener listener);

    /**
     * Current and average heart rate arrive in one Data and share a single timestamp.
     */
    public interface Data extends Capability.Data {

        /**
         * Return the most recent Heart Rate value.
         */
        public Rate getHeartrate();

        /**
         * Return the average Heart Rate value.
         */
        public Rate getAvgHeartrate();

    }

}
