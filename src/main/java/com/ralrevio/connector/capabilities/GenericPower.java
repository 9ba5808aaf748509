/*
 * Declares the generic power capability and the listener that receives its data samples.
 */
package com.ralrevio.connector.capabilities;

public interface GenericPower extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onPowerData(Data genericPowerData);

    }

}
