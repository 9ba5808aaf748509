// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Answer to a plugin access request.
 */
public enum RequestAccessResult {
    SUCCESS,
    OTHER_FAILURE
}
