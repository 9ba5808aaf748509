package com.ralrevio.connector.capabilities;

/**
 * Capability of a tyre pressure sensor. Readings reach listeners through tyrePressureData.
 */
public interface TyrePressure extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void tyrePressureData(Data data);

    }

}
