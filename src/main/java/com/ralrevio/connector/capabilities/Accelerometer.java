/*
 * Declares the accelerometer capability, whose listener receives each accelerometer data sample.
 */
package com.ralrevio.connector.capabilities;

public interface Accelerometer extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onAccelerometerData(Data data);
    }

}
