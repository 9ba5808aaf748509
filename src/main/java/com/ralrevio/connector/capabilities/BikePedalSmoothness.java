/*
 * Declares the pedal smoothness bike capability, whose listener is handed each pedal smoothness
 * data sample.
 */
package com.ralrevio.connector.capabilities;

public interface BikePedalSmoothness extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {
        
        public void onBikePedalSmoothnessData(BikePedalSmoothness.Data data);
        
    }

}
