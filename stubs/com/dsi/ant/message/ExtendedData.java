// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * What a received data message carries besides its payload: the ID of the sending device and the signal strength,
 * each only when the library configuration asks for it.
 */
public class ExtendedData {

    private final ChannelId channelId;
    private final Rssi rssi;

    public ExtendedData(ChannelId channelId, Rssi rssi) {
        this.channelId = channelId;
        this.rssi = rssi;
    }

    public ChannelId getChannelId() {
        return channelId;
    }

    public Rssi getRssi() {
        return rssi;
    }
}
