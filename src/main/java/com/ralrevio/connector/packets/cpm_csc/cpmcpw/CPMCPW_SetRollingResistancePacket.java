package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

/**
 * A set rolling resistance request seen on the control point, without a response to check. The
 * helper reports it as successful.
 */
public class CPMCPW_SetRollingResistancePacket extends CPMCPW_Packet {

    public CPMCPW_SetRollingResistancePacket(byte[] bytes) {
        super(73);
    }

    @Override
    public String toString() {
        return "CPMCPW_SetRollingResistancePacket []";
    }
}
