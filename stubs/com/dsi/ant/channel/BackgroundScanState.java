// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

/**
 * Whether a background scan is configured on the adapter and whether it is running.
 */
public class BackgroundScanState {

    private final boolean configured;
    private final boolean inProgress;

    public BackgroundScanState(boolean configured, boolean inProgress) {
        this.configured = configured;
        this.inProgress = inProgress;
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
