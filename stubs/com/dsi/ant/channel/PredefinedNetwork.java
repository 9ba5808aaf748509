// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

/**
 * The networks whose keys the adapter holds.
 */
public enum PredefinedNetwork {
    PUBLIC,
    ANT_PLUS
}
