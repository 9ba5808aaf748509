// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

/**
 * Every channel of the adapter is in use.
 */
public class ChannelNotAvailableException extends Exception {

    public ChannelNotAvailableException(String message) {
        super(message);
    }
}
