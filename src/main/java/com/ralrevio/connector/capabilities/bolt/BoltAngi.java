/*
 * Capability whose listener receives emergency-call cancellation notices, workout status updates
 * and typed workout data samples.
 */
package com.ralrevio.connector.capabilities.bolt;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

public interface BoltAngi extends Capability {

    public static interface Listener {

        void onNotifEventCancelEmergencyCall();

        /**
         * avg and trim are boxed types, so either may be null.
         */
        void onWorkoutDataV1(int ms, CruxDataType type, CruxAvgType avgType, Integer avg, Double trim);

        void onWorkoutStatus(BoltWorkout.BWorkoutStatus workoutStatus);

    }

}
