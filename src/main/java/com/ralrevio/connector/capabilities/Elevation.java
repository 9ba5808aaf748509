/*
 * Elevation capability, marked deprecated, whose listener receives elevation data samples.
 */
package com.ralrevio.connector.capabilities;

@Deprecated
public interface Elevation extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onElevationData(Elevation.Data data);

    }

}
