// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * Extended options of a channel assignment. The stand-in adapter scans in the background on any channel, so it
 * only records them.
 */
public class ExtendedAssignment {

    private boolean backgroundScanning;

    public void enableBackgroundScanning() {
        backgroundScanning = true;
    }
}
