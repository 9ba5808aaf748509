// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

/**
 * What an adapter can do, or, built by the app, what it asks of a channel.
 */
public class Capabilities {

    private boolean backgroundScanning;
    private boolean rssi;
    private boolean rxMessageTimestamp;
    private boolean eventBuffering;

    public Capabilities() {
    }

    Capabilities(boolean backgroundScanning, boolean rssi, boolean rxMessageTimestamp, boolean eventBuffering) {
        this.backgroundScanning = backgroundScanning;
        this.rssi = rssi;
        this.rxMessageTimestamp = rxMessageTimestamp;
        this.eventBuffering = eventBuffering;
    }

    public void supportBackgroundScanning(boolean support) {
        backgroundScanning = support;
    }

    public boolean hasRssi() {
        return rssi;
    }

    public boolean hasRxMessageTimestamp() {
        return rxMessageTimestamp;
    }

    public boolean hasEventBuffering() {
        return eventBuffering;
    }
}
