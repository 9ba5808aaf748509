package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;

/**
 * Represents a capability for sensors that can report the current step rate.
 */
public interface RunStepRate extends Capability {

    /**
     * Step rate uses the shared Rate type, which is the same type Heartrate uses for its values.
     */
    public interface Data extends Capability.Data {

        /**
         * @return The current step rate.
         */
        public Rate getStepRate();

    }

    public interface Listener {

        public void onRunStepRateData(Data data);

    }

    public Data getRunStepRateData();

}
