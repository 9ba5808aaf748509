// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * The adapter's answer to a command it refused.
 */
public enum ResponseCode {
    CHANNEL_IN_WRONG_STATE
}
