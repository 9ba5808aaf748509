/*
 * Declares a listener that receives raw message bytes for sensor diagnostics.
 */
package com.ralrevio.connector.capabilities;

public interface WahooSensorDiagnostic {

    public static interface Listener {

        public void onClmMessage(byte[] msg);
    }

}
