/*
 * Capability whose listener is told when device, target or error state changes.
 */
package com.ralrevio.connector.capabilities;

public interface BikeRadar extends Capability {

    public interface Listener {

        public void onDeviceStateChanged();

        public void onTargetStateChanged();

        public void onErrorStateChanged();

    }

}
