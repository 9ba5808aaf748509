/*
 * Decodes the response to an upgrade action, packet code 198, as an action number and a success
 * flag. Because the constructors are private, Rsp is the only subclass shown, and decodeRsp is the
 * only place that builds instances.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class BUpgradeActionPacket extends BCfgPacket {

    public static final Logger L = new Logger("BUpgradeActionPacket");

    public final int upgradeAction;

    private BUpgradeActionPacket(int upgradeAction) {
        super(198);
        this.upgradeAction = upgradeAction;
    }

    public int getUpgradeAction() {
        return upgradeAction;
    }

    public static class Rsp extends BUpgradeActionPacket {

        public final boolean success;

        private Rsp(int upgradeAction, boolean success) {
            super(upgradeAction);
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "BUpgradeActionPacket.Rsp [upgradeAction=" + getUpgradeAction() + ", success=" + success + "]";
        }

    }

    /**
     * Reads a uint8 action followed by a bool; unlike the other decoders there is no try/catch, so
     * decoder exceptions reach the caller instead of becoming null.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        int upgradeAction = decoder.uint8();
        boolean success = decoder.bool();
        return new Rsp(upgradeAction, success);
    }

}
