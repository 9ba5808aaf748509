package com.ralrevio.connector.capabilities;

/**
 * Capability whose readings reach listeners through onRunStepsData.
 */
public interface RunSteps extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onRunStepsData(Data data);

    }

}
