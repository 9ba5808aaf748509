/*
 * Environment capability, marked deprecated, whose listener receives environment data samples.
 */
package com.ralrevio.connector.capabilities;

@Deprecated
public interface Environment extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onEnvironmentData(Environment.Data data);

    }

}
