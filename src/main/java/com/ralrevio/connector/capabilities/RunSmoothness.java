package com.ralrevio.connector.capabilities;

/**
 * Capability whose readings reach listeners through onRunSmoothnessData.
 */
public interface RunSmoothness extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onRunSmoothnessData(Data data);

    }

}
