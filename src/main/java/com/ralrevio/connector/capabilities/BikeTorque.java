/*
 * Declares the bike torque capability, whose listener receives torque data samples. TorqueSource
 * tells crank-measured torque from wheel-measured torque.
 */
package com.ralrevio.connector.capabilities;

public interface BikeTorque extends Capability {

    public enum TorqueSource {

        CRANK,

        /**
         * For UNKNOWN, isCrank and isWheel both return false.
         */
        UNKNOWN,

        WHEEL,

        ;

        public boolean isCrank() {
            return this == CRANK;
        }

        public boolean isWheel() {
            return this == WHEEL;
        }

    }

    public interface Data extends Capability.Data {

    }

    public interface Listener {
        
        public void onBikeTorqueData(BikeTorque.Data data);
        
    }

}
