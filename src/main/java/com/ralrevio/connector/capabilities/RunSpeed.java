package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;

/**
 * Represents a capability for sensors that can report the current running speed.
 */
public interface RunSpeed extends Capability {

    /**
     * Each speed value carries a timestamp, so it can be ordered against other capabilities'
     * samples.
     */
    public interface Data extends Capability.Data {

        /**
         * @return the current running speed.
         */
        public Speed getSpeed();

    }

    public interface Listener {

        public void onRunSpeedData(Data data);

    }

    public Data getRunSpeedData();

}
