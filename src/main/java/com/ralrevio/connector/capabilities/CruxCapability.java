/*
 * Declares a capability that moves typed sensor values both ways: the callback serves reads and
 * writes of numbered config entries and definition lookups, while the listener and data types
 * carry instant and delta readings.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;

public interface CruxCapability extends Capability {

    public static interface CruxCapabilityCallback {

        double onGetCruxSensorCfgNum(int num);

        void onSetCruxSensorCfgNum(int num, double value);
        
        CruxDefnValue onCruxGetValue(CruxDefn cruxDefn);

    }

    public static interface Listener {

        public void onCruxInstantData(long timestamp, CruxDataType type, double value);

        /**
         * Reports deltaValue as the change over deltaMs milliseconds, not as an absolute reading.
         */
        public void onCruxDeltaData(long timestamp, CruxDataType type, long deltaMs, double deltaValue);

    }

    public static interface CruxInstantData extends Data {

        public CruxDataType getDataType();

        public double getValue();

    }

    public static interface CruxDeltaData extends Data {

        public CruxDataType getDataType();

        public long getDeltaMs();

        public double getDeltaValue();

    }
}
