/*
 * Declares the run distance capability and the listener that receives its data samples.
 */
package com.ralrevio.connector.capabilities;

public interface RunDistance extends Capability {

    public interface Data extends Capability.Data {

    }
    
    public interface Listener {

        public void onRunDistanceData(Data data);
        
    }

}
