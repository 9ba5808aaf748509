// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

/**
 * Why a command to the adapter failed.
 */
public enum AntCommandFailureReason {
    BACKGROUND_SCAN_IN_USE,
    CANCELLED,
    CHANNEL_RELEASING,
    CHANNEL_RESPONSE,
    INVALID_REQUEST,
    IO_ERROR,
    TRANSFER_FAILED,
    TRANSFER_IN_PROGRESS,
    UNKNOWN
}
