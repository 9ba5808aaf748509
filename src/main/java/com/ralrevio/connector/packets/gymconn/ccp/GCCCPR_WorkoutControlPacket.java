/*
 * Maps an integer workout-control code, kept in a public field, to a FEWorkoutControlType of
 * start, stop, pause or resume.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEControl.FEWorkoutControlType;

public class GCCCPR_WorkoutControlPacket extends GCCCPR_Packet {

    public int mGCWorkoutControlType;
    
    @Override
    public String toString() {
        return "GCCCPR_WorkoutControlPacket [" + mGCWorkoutControlType + "]";
    }

    /**
     * Codes 0 to 3 map in that order; any other value, such as 7, is passed to Logger.assert_ and
     * then yields START, the same result as code 0.
     */
    public FEWorkoutControlType getFEWorkoutControlType() {
        switch (mGCWorkoutControlType) {
        case 0: /* start */
            return FEWorkoutControlType.START;
        case 1: /* stop */
            return FEWorkoutControlType.STOP;
        case 2: /* pause */
            return FEWorkoutControlType.PAUSE;
        case 3: /* resume */
            return FEWorkoutControlType.RESUME;
        default:
            Logger.assert_(mGCWorkoutControlType);
            return FEWorkoutControlType.START;
        }
    }
}
