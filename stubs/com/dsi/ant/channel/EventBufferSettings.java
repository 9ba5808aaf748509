// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

/**
 * How the adapter buffers channel events. The stand-in adapter has no event buffer, so only the setting that
 * turns it off exists.
 */
public class EventBufferSettings {

    public static final EventBufferSettings DISABLE_EVENT_BUFFER_SETTINGS = new EventBufferSettings();

    private EventBufferSettings() {
    }
}
