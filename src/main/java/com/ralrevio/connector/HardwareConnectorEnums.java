/*
 * Defines the connector's hardware and sensor-connection state enums and the list of
 * connect-failure reasons. The two coded enums convert between constants and integer codes with
 * fromCode. HardwareConnectorState does this by a linear scan, and SensorConnectionState uses a
 * SparseArray built once when the class loads.
 */
package com.ralrevio.connector;

import android.util.SparseArray;

public class HardwareConnectorEnums {

    /**
     * Each code is stored as a byte. fromCode compares it, widened to int, against the caller's
     * value, so the codes 0 to 2 survive the cast unchanged.
     */
    @SuppressWarnings("unused")
    public enum HardwareConnectorState {
        HARDWARE_READY(0),
        HARDWARE_NOT_SUPPORTED(1),
        HARDWARE_NOT_ENABLED(2),
        ;

        public static final HardwareConnectorState[] VALUES = values();

        private final byte code;

        HardwareConnectorState(int code) {
            this.code = (byte) code;
        }

        public boolean ready() {
            return this == HARDWARE_READY;
        }

        /**
         * This is true for both HARDWARE_READY and HARDWARE_NOT_ENABLED. Hardware that is
         * supported but switched off still counts as supported.
         */
        public boolean isSupported() {
            return this != HARDWARE_NOT_SUPPORTED;
        }

        /**
         * Scans VALUES in declaration order and returns the first match. Any code other than 0, 1
         * or 2 yields null, so callers must handle a null result.
         */
        public static HardwareConnectorState fromCode(int code) {
            for (HardwareConnectorState state : VALUES) {
                if (state.code == code) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Describes the result of a connect attempt
     */
    public enum SensorConnectionError {
        BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
        BTLE_READ_CHARACTERISTICS_ERROR,
        BTLE_WRITE_DESCRIPTOR_ERROR,
        BTLE_DISCOVER_SERVICES_FAILURE,
        BTLE_CONNECT_GATT_TIMEOUT,
        BTLE_DISCOVER_SERVICES_TIMEOUT,
        BTLE_CONNECTION_LOST,
        BTLE_CONNECT_GATT_FAILURE,
        BTLE_CONNECT_GATT_EXCEPTION,
        BTLE_UNEXPECTED_DISCONNECT,
        BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
        BTLE_CONNECT_GATT_UNKNOWN_ERROR,
        BTLE_DISABLED,
        BTLE_DESCRIPTOR_SET_VALUE_ERROR,
        BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
        BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
        BTLE_INTERUPTED,
        BTLE_UNEXPECTED_DFU_DEVICE,
        BTLE_WRITE_CHARACTERISTICS_ERROR,
        BTLE_REQUEST_MTU_TIMEOUT,
        ;
    }

    /**
     * Describes the sensor connection state
     */
    public enum SensorConnectionState {
        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3),
        ;

        public final static SensorConnectionState[] VALUES = values();

        /**
         * Filled by the static block below. That block must stay after this declaration and
         * VALUES, or it would find them still null when it runs.
         */
        private final static SparseArray<SensorConnectionState> CODE_LOOKUP = new SparseArray<>();

        private final int code;

        SensorConnectionState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isDisconnected() {
            return this == DISCONNECTED;
        }

        public boolean isConnecting() {
            return this == CONNECTING;
        }

        public boolean isConnected() {
            return this == CONNECTED;
        }

        public boolean isDisconnecting() {
            return this == DISCONNECTING;
        }

        /**
         * Looks the code up in CODE_LOOKUP. An unknown code such as 4 finds no entry, and
         * SparseArray.get then returns null.
         */
        public static SensorConnectionState fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            // Two constants sharing a code fail class initialisation with an AssertionError
            // instead of letting one silently replace the other in the lookup.
            for (final SensorConnectionState state : VALUES) {
                if (CODE_LOOKUP.indexOfKey(state.code) < 0) {
                    CODE_LOOKUP.put(state.code, state);
                } else {
                    throw new AssertionError("Non unique code");
                }
            }
        }
    }

}
