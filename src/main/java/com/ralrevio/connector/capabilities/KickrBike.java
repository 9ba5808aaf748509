/*
 * Declares bike health and configuration callbacks; the Listener's methods have empty bodies, so
 * subclasses override only the events they need.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.crux.data_types.CruxBikeGearCfg;

public interface KickrBike {

    /**
     * Marker type with no members.
     */
    public interface HealthData {
    }

    public abstract static class Listener {

         public void onGetHealthData(int wheelHealthVal, HealthData healthData) {}

        public void onBikeConfigResponse(int cx_id, int status, int result, CruxBikeGearCfg gearCfg,
                                          CruxBikeGearCfg surface) {}
    }
}
