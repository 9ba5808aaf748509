// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromhost;

/**
 * Commands the app sends to the adapter.
 */
public enum MessageFromHostType {
    ASSIGN_CHANNEL,
    CHANNEL_ID,
    CHANNEL_RF_FREQUENCY,
    LIB_CONFIG,
    CONFIGURE_EVENT_BUFFER,
    OPEN_CHANNEL,
    OPEN_RX_SCAN_MODE,
    CLOSE_CHANNEL,
    ACKNOWLEDGED_DATA,
    REQUEST_MESSAGE
}
