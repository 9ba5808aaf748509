/*
 * Settings that a GATT connection reads to adjust its behaviour: pre-discovery, auto-connect,
 * toggling on an imminent characteristic change, the GATT refresh mode, the large MTU packet size
 * and the connection event delay. The nested enum maps each refresh mode to a fixed integer code
 * and back.
 */
package com.ralrevio.connector.conn.devices.btle;

/**
 * A configuration interface for BTLEGatt overriding.
 */
public interface BTLEGattCfg {

    boolean isBtlePreDiscoveryRequired();

    boolean isBtleAutoConnect();

    boolean isBtleToggleOnCharChangeImminent();

    BTLEGattCfgGattRefreshMode getBtleGattRefreshMode();

    int getBtleLargeMtuPacketSize();

    int getBtleConnectionEventDelayMs();

    enum BTLEGattCfgGattRefreshMode {

        NEVER(0),

        REFRESH_ON_DFU_IMMINENT_DISCONNECT(1),

        REFRESH_EVERY_DISCONNECT(2);

        /**
         * The values() array is cached so that fromCode does not clone a new array on each lookup.
         */
        public static final BTLEGattCfgGattRefreshMode[] VALUES = BTLEGattCfgGattRefreshMode.values();

        private final int code;

        BTLEGattCfgGattRefreshMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Example: fromCode(7, NEVER) returns NEVER, because no mode has code 7.
         */
        public static BTLEGattCfgGattRefreshMode fromCode(int code, BTLEGattCfgGattRefreshMode defaultValue) {
            BTLEGattCfgGattRefreshMode result = fromCode(code);
            return result != null ? result : defaultValue;
        }

        /**
         * This is a linear scan over the three modes, and it returns null when no code matches.
         */
        public static BTLEGattCfgGattRefreshMode fromCode(int code) {
            for (BTLEGattCfgGattRefreshMode value : VALUES) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }
}
