/*
 * Declares the dead-spot-angles bike capability, whose listener is handed each dead-spot-angles
 * data sample.
 */
package com.ralrevio.connector.capabilities;

public interface BikeDeadSpotAngles extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {
        
        public void onBikeDeadSpotAnglesData(BikeDeadSpotAngles.Data data);
        
    }

}
