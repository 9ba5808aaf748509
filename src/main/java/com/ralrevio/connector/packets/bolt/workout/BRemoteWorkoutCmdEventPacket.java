/*
 * Decodes a remote workout command event, which is a single unsigned byte. The byte is stored raw
 * in the packet and is only turned into text by BoltWorkout.BRemoteWorkoutCmdEventType when
 * printed. decodeEvent expects the decoder to be past the workout opcode, and returns null if
 * reading the byte throws.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;

public class BRemoteWorkoutCmdEventPacket extends BWorkoutPacket {

    /**
     * Raw event code with no range check, so any value from 0 to 255 is kept.
     */
    public final int mEventType;

    public BRemoteWorkoutCmdEventPacket(int eventType) {
        super(232);

        this.mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }

    @Override
    public String toString() {
        return "BRemoteWorkoutCmdEventPacket [" + BoltWorkout.BRemoteWorkoutCmdEventType.toString(mEventType) + "]";
    }

    static public BRemoteWorkoutCmdEventPacket decodeEvent(Decoder decoder) {
        try {
            int eventType = decoder.uint8();

            /** @see BoltWorkout.BRemoteWorkoutCmdEventType */
            return new BRemoteWorkoutCmdEventPacket(eventType);
        } catch (Exception ex) {
            Log.e("BRemoteWorkoutCmdEventPacket", "decodeEvent Exception", ex);
            ex.printStackTrace();
        }
        return null;
    }
}
