/*
 * Declares the torque effectiveness bike capability, whose listener is handed each torque
 * effectiveness data sample.
 */
package com.ralrevio.connector.capabilities;

public interface BikeTorqueEffectiveness extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {
        
        public void onBikeTorqueEffectivenessData(BikeTorqueEffectiveness.Data data);
        
    }

}
