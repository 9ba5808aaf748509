/*
 * Declares the generic cadence capability and the listener that receives its data samples.
 */
package com.ralrevio.connector.capabilities;

public interface GenericCadence extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onCadenceData(Data genericCadenceData);

    }

}
