/*
 * Declares the device tap capability. Taps are single or double, and listeners receive tap data
 * samples.
 */
package com.ralrevio.connector.capabilities;

public interface DeviceTap extends Capability {

    public enum TapType {

        SINGLE,

        DOUBLE,
    }

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onDeviceTapData(Data deviceTapData);

    }


}
