// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Flags that come with a sensor event. The stand-in sensors send every event without flags.
 */
public enum EventFlag {
}
