package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Represents a capability for sensors that can report wheel revolution data.
 */
public interface WheelRevs extends Capability {

    /**
     * This is a separate constant from CrankRevs.AUTO_ZERO, although both are three seconds.
     * Changing one leaves the other as it is.
     */
    public static final TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);

    public static interface Listener {
        void onWheelRevsData(Data revsData);
    }

    public static interface Data extends Capability.Data {
        /**
         * The revolution count is a long and the speed an AngularSpeed. Both share the timestamp
         * from Capability.Data.
         */
        public long getAccumulatedWheelRevs();

        public AngularSpeed getWheelSpeed();

    }

    public void addListener(Listener listener);

    /**
     * @return the current Data or null if not yet received
     */
    public Data getWheelRevsData();

}
