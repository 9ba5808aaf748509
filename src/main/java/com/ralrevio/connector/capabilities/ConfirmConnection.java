package com.ralrevio.connector.capabilities;

/**
 * Allows to initiate a confirmation procedure on an already established connection.
 */
public interface ConfirmConnection extends Capability {

    interface Listener {
        void onConfirmationProcedureStateChange(State state, Error error);
        void onUserAccept();
    }

    /**
     * Sensor - master or admin
     */
    public enum Role {
        ADMIN(1),

        MASTER(0);

        /**
         * Codes are narrowed to a byte in the constructor. 0 and 1 fit, but anything above 127
         * would wrap to a negative value.
         */
        private final byte code;

        Role(int code) {
            this.code = (byte)code;
        }

        public byte getCode() {
            return code;
        }
    }

    enum State {
        ACCEPTED, FAILED, READY, REJECTED, WAITING_SETUP, WAITING_USER_CONFIRMATION;

        /**
         * @return true if capability is busy - false if it's in some OK state (or failed)
         */
        public boolean isBusy() {
            // Only the two waiting states are busy. FAILED and REJECTED report false, the same as
            // ACCEPTED and READY.
            return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
        }
    }

    enum Error {

        CONNECTION_ID_MISMATCH,

        DEVICE_ERROR,

        TIMEOUT;
    }

    /**
     * Starts the confirmation procedure. The listener will get notified of state changes.
     */
    boolean requestReconfirmation();

    void addListener(Listener listener);

}
