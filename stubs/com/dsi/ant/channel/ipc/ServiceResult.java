// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel.ipc;

import android.os.Bundle;

import com.dsi.ant.channel.AntCommandFailureReason;

/**
 * The ANT service's result of one channel command, carried back in a Bundle.
 */
public final class ServiceResult {

    private static final String KEY_FAILURE_REASON = "ServiceResult.failureReason";
    private static final String KEY_CHANNEL_EXISTS = "ServiceResult.channelExists";

    private final AntCommandFailureReason failureReason;
    private final boolean channelExists;

    /**
     * @param failureReason null when the command succeeded
     */
    public ServiceResult(AntCommandFailureReason failureReason, boolean channelExists) {
        this.failureReason = failureReason;
        this.channelExists = channelExists;
    }

    public static ServiceResult readFrom(Bundle bundle) {
        final String reason = bundle.getString(KEY_FAILURE_REASON);
        return new ServiceResult(reason == null ? null : AntCommandFailureReason.valueOf(reason),
                bundle.getBoolean(KEY_CHANNEL_EXISTS, true));
    }

    public void writeTo(Bundle bundle) {
        bundle.putString(KEY_FAILURE_REASON, failureReason == null ? null : failureReason.name());
        bundle.putBoolean(KEY_CHANNEL_EXISTS, channelExists);
    }

    public boolean isSuccess() {
        return failureReason == null;
    }

    public boolean channelExists() {
        return channelExists;
    }

    public AntCommandFailureReason getFailureReason() {
        return failureReason;
    }
}
