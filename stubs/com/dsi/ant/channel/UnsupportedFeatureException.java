// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

public class UnsupportedFeatureException extends Exception {

    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
