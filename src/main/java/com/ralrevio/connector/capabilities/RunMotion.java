package com.ralrevio.connector.capabilities;

/**
 * Capability whose readings reach listeners through onRunMotionData.
 */
public interface RunMotion extends Capability {

    /**
     * Motion power per step on each axis.
     */
    public interface Data extends Capability.Data {

        double getMotionPowerX();

        double getMotionPowerY();

        double getMotionPowerZ();

    }

    public interface Listener {

        public void onRunMotionData(Data data);

    }

}
