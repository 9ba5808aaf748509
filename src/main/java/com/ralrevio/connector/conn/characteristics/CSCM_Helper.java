package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;

/**
 * Turns cycling speed and cadence measurement (CSCM) packets into CrankRevs and WheelRevs data.
 * The decoding of crank and wheel revolutions is all in {@link CrankWheelRevsHelper}.
 */
public class CSCM_Helper extends CrankWheelRevsHelper {

    public static final Logger L = new Logger("CSCM_Helper");

    public CSCM_Helper(Observer observer) {
        super(observer);
    }

    /**
     * Only logs, as in CPMM_Helper; the revs processors reset themselves.
     */
    @Override
    public void onAutoZeroDetected() {
        L.i("onAutoZeroDetected");
    }
}
