package com.ralrevio.connector.capabilities.bolt;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Wifi of a Bolt computer: scans, the networks it sees, connecting to and forgetting them.
 */
public interface BoltWifi extends Capability {

    public enum BSecurityType {
        OPEN,
        WEP,
        WPA
    }

    /**
     * A network the computer has seen.
     */
    public interface BWifiNetwork {

    }

    /**
     * The computer's wifi connection and scan status.
     */
    public interface BWifiStatus {

    }

    public enum BStartScanResult {
        SUCCESS(0),
        FAILED(1);

        private final int code;

        BStartScanResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BStartScanResult fromCode(int code) {
            for (BStartScanResult value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum BStopScanResult {
        SUCCESS(0),
        FAILED(1);

        private final int code;

        BStopScanResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BStopScanResult fromCode(int code) {
            for (BStopScanResult value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum BConnectResult {
        SUCCESS(0),
        FAILED(1);

        private final int code;

        BConnectResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BConnectResult fromCode(int code) {
            for (BConnectResult value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum BForgetResult {
        SUCCESS(0),
        FAILED(1);

        private final int code;

        BForgetResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BForgetResult fromCode(int code) {
            for (BForgetResult value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

}
