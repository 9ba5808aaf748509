/*
 * Declares the generic speed capability and the listener that receives its data samples.
 */
package com.ralrevio.connector.capabilities;

public interface GenericSpeed extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onSpeedData(Data genericSpeedData);

    }

}
