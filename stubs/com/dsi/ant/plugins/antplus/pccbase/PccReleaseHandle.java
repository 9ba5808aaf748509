// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pccbase;

/**
 * Handle of one access request. Closing it ends the request and the access it granted.
 */
public class PccReleaseHandle {

    private final AntPluginPcc pcc;

    PccReleaseHandle(AntPluginPcc pcc) {
        this.pcc = pcc;
    }

    public void close() {
        pcc.releaseAccess();
    }
}
