package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

/**
 * A set grade request seen on the control point, without a response to check. The helper takes it
 * as confirmation of the grade.
 */
public class CPMCPW_SetGradePacket extends CPMCPW_Packet {

    public CPMCPW_SetGradePacket(byte[] bytes) {
        super(72);
    }

    @Override
    public String toString() {
        return "CPMCPW_SetGradePacket []";
    }
}
