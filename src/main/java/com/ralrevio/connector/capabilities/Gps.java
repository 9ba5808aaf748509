package com.ralrevio.connector.capabilities;

/**
 * Capability of the phone's GPS; GPSDevice reports its fixes as Data.
 */
public interface Gps extends Capability {

    /**
     * Gps capability data.
     */
    public interface Data extends Capability.Data {
    }

}
