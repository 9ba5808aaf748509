/*
 * Declares pedal power contribution, whose data extends balance data and therefore also bike power
 * data.
 */
package com.ralrevio.connector.capabilities;

public interface BikePedalPowerContribution extends Capability {

    public interface Data extends BikePedalPowerBalance.Data {

    }

    public interface Listener {
        
        public void onBikePedalPowerContributionData(BikePedalPowerContribution.Data data);
        
    }

}
