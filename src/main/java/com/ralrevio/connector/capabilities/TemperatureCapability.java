/*
 * Capability exposing the latest temperature reading through getTemperatureData and a Listener
 * callback for Data, which pairs a Temperature with the timestamp from Capability.Data.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Temperature;

/**
 * A capability that represents temperature
 */
public interface TemperatureCapability extends Capability {

    public interface Listener {
        void onTemperatureData(Data data);
    }

    public interface Data extends Capability.Data {
        /**
         * @return temperature
         */
        Temperature getTemperature();

    }

    public Data getTemperatureData();

    public void addListener(Listener listener);

}
