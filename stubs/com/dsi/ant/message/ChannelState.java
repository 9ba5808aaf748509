// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * State of an ANT channel: assigned, then searching once opened, then tracking once a device is heard.
 */
public enum ChannelState {
    UNASSIGNED,
    ASSIGNED,
    SEARCHING,
    TRACKING
}
