/*
 * Decodes a three-byte status response for the Bluetooth LE and ANT hardware connectors. decodeRsp
 * reads a flags byte, then the BTLE state code, then the ANT state code. Discovery activity for
 * each stack comes from the flag bits, and each state code is mapped through
 * HardwareConnectorState.fromCode. An unmapped state, or any exception, returns null after
 * logging; otherwise an Rsp carrying all four values is built.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;

public abstract class BSensorManagerStatusPacket extends BSensorPacket {

    public static final Logger L = new Logger("BSensorManagerStatusPacket");

    @SuppressWarnings("ConstantConditions")
    public static BSensorManagerStatusPacket.Rsp decodeRsp(Decoder decoder) {
        try {

            final int flags           = decoder.uint8();
            final int btleStateCode   = decoder.uint8();
            final int antStateCode    = decoder.uint8();

            // Bit 0 marks BTLE discovery and bit 1 marks ANT discovery; other bits are ignored.
            // For flags 0x03 both are true; for 0x02 only ANT is true.
            final boolean btleDiscoveryActive = (flags & 0x01) > 0;
            final boolean antDiscoveryActive  = (flags & 0x02) > 0;

            final HardwareConnectorEnums.HardwareConnectorState btleState = HardwareConnectorEnums.HardwareConnectorState.fromCode(btleStateCode);
            if (btleState == null) {
                L.e("decodeRsp invalid btleStateCode", btleStateCode);
                return null;
            }
            // The BTLE code is checked first, so when both codes are invalid only the BTLE error
            // is logged.
            final HardwareConnectorEnums.HardwareConnectorState antState = HardwareConnectorEnums.HardwareConnectorState.fromCode(antStateCode);
            if (antState == null) {
                L.e("decodeRsp invalid antStateCode", antStateCode);
                return null;
            }

            return new Rsp(btleState, btleDiscoveryActive, antState, antDiscoveryActive);
        }

        catch (Exception e) {
            L.e("decodeRsp Exception", e);
            return null;
        }
    }

    public BSensorManagerStatusPacket() {
        super(172);
    }

    public static class Rsp extends BSensorManagerStatusPacket implements BoltSensor.BSensorManagerStatus {

        public final HardwareConnectorEnums.HardwareConnectorState btleState;

        public final HardwareConnectorEnums.HardwareConnectorState antState;

        /**
         * Unlike the two states, the discovery flags are not final, so holders of an Rsp can
         * reassign them after decoding.
         */
        public boolean isBtleDiscovering;

        public boolean isAntDiscovering;

        public Rsp(HardwareConnectorEnums.HardwareConnectorState btleState, boolean isBtleDiscovering,
                   HardwareConnectorEnums.HardwareConnectorState antState, boolean isAntDiscovering) {
            this.btleState = btleState;
            this.isBtleDiscovering = isBtleDiscovering;
            this.antState = antState;
            this.isAntDiscovering = isAntDiscovering;
        }

        public boolean isAntDiscovering() {
            return isAntDiscovering;
        }

        public boolean isBtleDiscovering() {
            return isBtleDiscovering;
        }

        @Override
        public String toString() {
            return "BSensorManagerStatusPacket.Rsp [btleState=" + btleState + ", isBtleDiscovering="
                    + isBtleDiscovering + ", antState=" + antState + ", isAntDiscovering=" + isAntDiscovering + "]";
        }

    }
}
