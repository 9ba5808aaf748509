/*
 * Carries the fitness-equipment control value type that a set-value response refers to, kept in a
 * public field and returned by getFEValueType.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import com.ralrevio.connector.capabilities.fitequip.FEControl.FEControlValueType;

public class GCCCPR_SetValuePacket extends GCCCPR_Packet {

    /**
     * Stays null until assigned, in which case toString prints null.
     */
    public FEControlValueType mFEValueType;

    public GCCCPR_SetValuePacket() {
        super();
    }

    @Override
    public String toString() {
        return "GCCCPR_SetValuePacket [" + mFEValueType + "]";
    }

    public FEControlValueType getFEValueType() {
        return mFEValueType;
    }
}
