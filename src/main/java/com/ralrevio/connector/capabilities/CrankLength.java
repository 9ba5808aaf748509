/*
 * Crank length capability. Its listener hears get and set results as a success flag with a
 * Distance, and whether setting is supported at all.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;

public interface CrankLength extends Capability {

    public interface Listener {

        void onGetCrankLengthResponse(boolean isSuccess, Distance crankLength);

        void onSetCrankLengthResponse(boolean isSuccess, Distance crankLength);

        void onSetCrankLengthSupported(boolean isSupported);
    }

}
