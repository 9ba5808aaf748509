// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

/**
 * The 8 or 16 byte key of a private ANT network. The stand-in adapter hears every network alike.
 */
public class NetworkKey {

    private final byte[] key;

    public NetworkKey(byte[] key) {
        this.key = key.clone();
    }
}
