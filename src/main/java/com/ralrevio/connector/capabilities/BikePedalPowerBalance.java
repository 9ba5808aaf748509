/*
 * Declares pedal power balance, whose data extends BikePower.Data, so balance samples also count
 * as bike power data.
 */
package com.ralrevio.connector.capabilities;

public interface BikePedalPowerBalance extends Capability {

    public interface Data extends BikePower.Data {

    }

    public interface Listener {
        
        public void onBikePedalPowerBalanceData(BikePedalPowerBalance.Data data);
        
    }

}
