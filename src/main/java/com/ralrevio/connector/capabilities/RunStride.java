package com.ralrevio.connector.capabilities;

/**
 * Capability whose readings reach listeners through onRunStrideData.
 */
public interface RunStride extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onRunStrideData(Data data);

    }

}
