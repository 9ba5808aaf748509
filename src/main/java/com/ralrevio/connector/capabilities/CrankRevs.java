package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents a capability for sensors that can report crank revolution data.
 */
public interface CrankRevs {

    /**
     * This is a separate constant from WheelRevs.AUTO_ZERO, although both are three seconds.
     * Changing one leaves the other as it is.
     */
    public static final TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);

    /**
     * Unlike WheelRevs, this interface does not extend Capability; only its Data does. The
     * timestamp comes from Capability.Data.
     */
    public static interface Data extends Capability.Data {

        /**
         * accumulated crank revolution count
         */
        public long getAccumulatedCrankRevs();

        public AngularSpeed getCrankSpeed();

    }

    public interface Listener {

        void onCrankRevsData(Data revsData);

    }

    /**
     * Return the crank revs capability's current Data or null if not yet received
     */
    public Data getCrankRevsData();

    public void addListener(Listener listener);

}
