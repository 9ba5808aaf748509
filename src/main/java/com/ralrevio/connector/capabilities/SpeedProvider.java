package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Represents a capability that provides speed.
 *
 */
public interface SpeedProvider {

    /**
     * This class does not implement Capability.Data, although it has a matching getTimeMs.
     */
    public static class Data {

        public final Speed speed;

        public final long timeMs;

        /**
         * This field is mutable and the constructor never sets it, so it stays null until
         * assigned. toString prints this field rather than timeMs.
         */
        public TimeInstant time;

        public Data(long timeMs, Speed speed) {
            this.timeMs = timeMs;
            this.speed = speed;
        }

        public Speed getSpeed() {
            return speed;
        }

        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "Data [time=" + time + ", speed=" + speed + "]";
        }

    }

    /**
     * @return the Data recently received, null if no data has been received
     */
    public Data getSpeedData();

}
