package com.ralrevio.connector.listeners.discovery;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryResult {

    /**
     * The possible results that can be returned for the start device discovery
     * call.
     */
    public enum DiscoveryResultCode {SUCCESS(0x00),
        /** Hardware not supported on the device */
        HARDWARE_NOT_SUPPORTED(0x01),

        /** Discovery is already in progress. Not an error. */
        DISCOVERY_ALREADY_IN_PROGRESS(0x02),

        /** Hardware is not enabled. */
        HARDWARE_NOT_ENABLED(0x03),

        /** Something else went wrong. */
        FAILED(0x04),

        /** User has not granted permission for the app to search for ANT/BTLE devices. */
        INSUFFICIENT_PERMISSIONS(0x05),

        /** Location Services disabled*/
        LOCATION_SERVICES_DISABLED(0x06),

        ;

        /**
         * Cached once because values() builds a new array on every call.
         */
        public static final DiscoveryResultCode[] VALUES = values();

        private final byte code;

        DiscoveryResultCode(int code) {
            this.code = (byte) code;
        }

        /**
         * SUCCESS and DISCOVERY_ALREADY_IN_PROGRESS both count as success, so a repeated
         * start-discovery call is not reported as a failure.
         */
        public boolean success() {
            return this == SUCCESS || this == DISCOVERY_ALREADY_IN_PROGRESS;
        }

        /**
         * Returns null for any code not listed here, never a default constant. Callers must handle
         * null.
         */
        public static DiscoveryResultCode fromCode(int code) {
            for (DiscoveryResultCode discoveryResultCode : VALUES) {
                if (discoveryResultCode.code == code) {
                    return discoveryResultCode;
                }
            }
            return null;
        }
    }

    public final Map<NetworkType, DiscoveryResultCode> results = new HashMap<>();

    public DiscoveryResult() {}

    /**
     * Null arguments are stored as given. getResult then reports them as HARDWARE_NOT_SUPPORTED.
     */
    public DiscoveryResult(DiscoveryResultCode btleResult, DiscoveryResultCode antResult) {
        results.put(NetworkType.BTLE, btleResult);
        results.put(NetworkType.ANT, antResult);
    }

    public DiscoveryResult(Map<NetworkType, DiscoveryResultCode> resultMap) {
        results.putAll(resultMap);
    }

    /**
     * Never returns null. A network with no entry, or with a null entry, reads as
     * HARDWARE_NOT_SUPPORTED.
     */
    public DiscoveryResultCode getResult(NetworkType networkType) {
        DiscoveryResultCode result = results.get(networkType);
        return result != null ? result : DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public String toString() {
        return "DiscoveryResult [" + results + "]";
    }

}
