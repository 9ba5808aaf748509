// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

/**
 * The adapter's burst transfer settings, which an adapter event reports. The stand-in adapter never changes them.
 */
public class BurstState {
}
