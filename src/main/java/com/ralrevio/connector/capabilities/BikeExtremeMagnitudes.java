/*
 * Declares the extreme-magnitudes bike capability, whose listener is handed each
 * extreme-magnitudes data sample.
 */
package com.ralrevio.connector.capabilities;

public interface BikeExtremeMagnitudes extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {
        
        public void onBikeExtremeMagnitudesData(BikeExtremeMagnitudes.Data data);
        
    }

}
