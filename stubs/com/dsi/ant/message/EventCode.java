// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * Events an ANT channel reports.
 */
public enum EventCode {
    RX_SEARCH_TIMEOUT,
    RX_FAIL,
    TX,
    TRANSFER_RX_FAILED,
    TRANSFER_TX_COMPLETED,
    TRANSFER_TX_FAILED,
    CHANNEL_CLOSED,
    RX_FAIL_GO_TO_SEARCH,
    CHANNEL_COLLISION,
    TRANSFER_TX_START,
    UNKNOWN
}
