package com.ralrevio.connector.capabilities;

/**
 * A capability that represents the current battery percent value.
 */
public interface BatteryPercent extends Capability {

    /**
     * The 0 to 100 range is a documented contract. Nothing in this interface clamps or checks it.
     */
    interface Data extends Capability.Data {
        /**
         * Battery charge level in percent (0 = min, 100 = max).
         *
         * @return battery percent
         */
        int getBatteryPercent();
    }

    /**
     * @return the current Data or null if not yet received
     */
    Data getBatteryPercentData();

}
