package com.ralrevio.connector.conn.devices.btle;

/**
 * Result of queueing a read, write or notification command on a BTLE connection.
 */
public enum BTLEQueueResult {

    QUEUE_COMMAND_OK,

    /** Not connected, so nothing can be queued. */
    QUEUE_DISABLED,

    /** The device does not have the characteristic (or its descriptor). */
    CHAR_NOT_FOUND;

    public boolean success() {
        return this == QUEUE_COMMAND_OK;
    }
}
