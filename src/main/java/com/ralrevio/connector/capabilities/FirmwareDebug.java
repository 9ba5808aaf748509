/*
 * Declares the firmware debug capability, whose listener is handed each firmware debug data
 * sample.
 */
package com.ralrevio.connector.capabilities;

public interface FirmwareDebug extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {
        
        public void onFirmwareDebugData(FirmwareDebug.Data data);
        
    }

}
