package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Pressure;

/**
 * A capability that represents barometric pressure and standardized elevation.
 */
public interface PressureCapability extends Capability {

    /**
     * Called with each new Data. No removal method is declared, so listeners stay registered.
     */
    public interface Listener {
        void onPressureData(Data data);
    }

    /**
     * Elevation is derived from pressure. Both values therefore share one Data and one timestamp.
     */
    public interface Data extends Capability.Data {
        /**
         * @return pressure
         */
        Pressure getPressure();

        /**
         * @return standard elevation, calculated from barometric pressure
         */
        public Distance getStandardElevation();

    }

    public Data getPressureData();

    public void addListener(Listener listener);

}
