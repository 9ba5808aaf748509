/*
 * Declares the bike energy capability and the listener that receives its data samples.
 */
package com.ralrevio.connector.capabilities;

public interface BikeEnergy extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {
        
        public void onBikeEnergyData(BikeEnergy.Data data);
        
    }

}
