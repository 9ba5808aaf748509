// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * Which extended data the adapter adds to received data messages.
 */
public class LibConfig {

    private boolean channelIdOutput;
    private boolean rssiOutput;
    private boolean rxTimestampOutput;

    public void setEnableChannelIdOutput(boolean enable) {
        channelIdOutput = enable;
    }

    public void setEnableRssiOutput(boolean enable) {
        rssiOutput = enable;
    }

    public void setEnableRxTimestampOutput(boolean enable) {
        rxTimestampOutput = enable;
    }

    public boolean getEnableChannelIdOutput() {
        return channelIdOutput;
    }

    public boolean getEnableRssiOutput() {
        return rssiOutput;
    }

    @Override
    public String toString() {
        return "LibConfig [id=" + channelIdOutput + " rssi=" + rssiOutput + " ts=" + rxTimestampOutput + "]";
    }
}
