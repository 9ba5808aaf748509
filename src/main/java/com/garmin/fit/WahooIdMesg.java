/*
 * Builds one shared FIT message definition, number 65281, with a string device id, a 32-bit
 * workout id and a 16-bit workout type; the abstract class only carries this static template.
 */
package com.garmin.fit;

import com.ralrevio.crux.fit.ICruxFitWahooIdMesg;

public abstract class WahooIdMesg extends Mesg implements ICruxFitWahooIdMesg {

    public static final Mesg wahooIdMesg;

    static {
        wahooIdMesg = new Mesg("WahooIdMesg", 65281);
        wahooIdMesg.addField(new Field("device_id", 0, 7, 1.0d, 0.0d, "", false, Profile.Type.STRING));
        wahooIdMesg.addField(new Field("workout_id", 1, 134, 1.0d, 0.0d, "", false, Profile.Type.UINT32));
        wahooIdMesg.addField(new Field("std_workout_type", 2, 132, 1.0d, 0.0d, "", false, Profile.Type.UINT16));
    }

    /**
     * The instance constructor passes no name and number 0, so the definition lives only in the
     * static field.
     */
    protected WahooIdMesg() {
        super(null, 0);
    }
}
