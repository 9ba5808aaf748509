// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Outcome of a request sent to a sensor, such as a calibration.
 */
public enum RequestStatus {
    SUCCESS,
    FAIL_PLUGINS_SERVICE_VERSION
}
