/*
 * Wraps one ANT library AntChannel and turns its checked exceptions into plain return values, so
 * callers branch on results instead of catching. open assigns a channel id and opens the channel,
 * reporting one of four ANTChannelOpenResult values. requestAntVersion and getVersionString yield
 * null on any failure, setBroadcastData yields a boolean, and startSendAcknowledgedData maps
 * library failure reasons onto ANTSendAcknowledgedDataResult. Successful calls log how long the
 * library call took, measured in uptime milliseconds.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelManagerDevice.ANTSendAcknowledgedDataResult;

public class ANTChannel {

    public static final Logger L = new Logger("ANTChannel");

    /**
     * BACKGROUND_SCAN_IN_USE is the one failure reason kept separate from COMMAND_FAILED, so
     * callers can tell it apart from other command failures.
     */
    public enum ANTChannelOpenResult {
        REMOTE_EXCEPTION,
        COMMAND_FAILED,
        BACKGROUND_SCAN_IN_USE,
        SUCCESS,
    }

    public final AntChannel mAntChannel;

    public ANTChannel(AntChannel antChannel) {
        mAntChannel = antChannel;
    }

    /**
     * Returns null when requestAntVersion fails, so callers must handle a missing version string.
     */
    public String getVersionString() {
        final AntVersionMessage avm = requestAntVersion();
        return avm == null ? null : avm.getVersionString();
    }

    /**
     * setChannelId runs before open so the channel opens with that id; if setChannelId throws,
     * open is never called and the matching catch decides the result.
     */
    public ANTChannelOpenResult open(ChannelId channelId) {
        try {
            final long fromMs = TimePeriod.upTimeMs();
            mAntChannel.setChannelId(channelId);
            mAntChannel.open();
            final long elapsInMs = TimePeriod.upTimeElapsedMs(fromMs);
            L.v("open took", elapsInMs, "ms");
            return ANTChannelOpenResult.SUCCESS;
        } catch (RemoteException e) {
            L.e("open RemoteException", e);
            e.printStackTrace();
            return ANTChannelOpenResult.REMOTE_EXCEPTION;
        } catch (AntCommandFailedException e) {
            final AntCommandFailureReason afr = e.getFailureReason();
            // A failed command that carries no reason is reported as a generic COMMAND_FAILED.
            if (afr == null) {
                L.e("open failureReason null");
                return ANTChannelOpenResult.COMMAND_FAILED;
            } else {
                switch (afr) {
                    // Only this reason is logged as a warning rather than an error and gets its
                    // own result; every other reason becomes COMMAND_FAILED.
                    case BACKGROUND_SCAN_IN_USE:
                        L.w("open", ANTChannelManager.toHrString(e));
                        return ANTChannelOpenResult.BACKGROUND_SCAN_IN_USE;
                    default:
                        L.e("open", ANTChannelManager.toHrString(e));
                        e.printStackTrace();
                        return ANTChannelOpenResult.COMMAND_FAILED;
                }
            }
        }
    }

    public void release() {
        L.i("release");

        mAntChannel.release();
    }

    /**
     * Both failure types are logged and turned into null, which getVersionString passes on as a
     * null string.
     */
    public AntVersionMessage requestAntVersion() {
        try {
            return mAntChannel.requestAntVersion();
        } catch (RemoteException e) {
            L.e("requestAntVersion RemoteException", e);
            e.printStackTrace();
            return null;
        } catch (AntCommandFailedException e) {
            L.e("requestAntVersion AntCommandFailedException", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only RemoteException is caught; true means the library call returned without throwing.
     */
    public boolean setBroadcastData(byte[] bytes) {
        try {
            final long fromMs = TimePeriod.upTimeMs();
            mAntChannel.setBroadcastData(bytes);
            L.v("setBroadcastData took", TimePeriod.upTimeElapsedMs(fromMs), "ms");
            return true;
        } catch (RemoteException e) {
            L.e("setBroadcastData RemoteException", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * SUCCESS means the library accepted the start of the transfer without throwing. A
     * RemoteException and a failure without a reason both count as FAIL_NOT_CONNECTED.
     */
    public ANTSendAcknowledgedDataResult startSendAcknowledgedData(byte[] bytes) {
        try {
            final long fromMs = TimePeriod.upTimeMs();
            mAntChannel.startSendAcknowledgedData(bytes);
            L.v("startSendAcknowledgedData took", TimePeriod.upTimeElapsedMs(fromMs), "ms");
            return ANTSendAcknowledgedDataResult.SUCCESS;
        } catch (RemoteException e) {
            L.e("startSendAcknowledgedData RemoteException", e);
            return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
        } catch (AntCommandFailedException e) {
            L.e("startSendAcknowledgedData AntCommandFailedException", e);
            final AntCommandFailureReason failureReason = e.getFailureReason();
            if (failureReason == null)
                return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;

            // TRANSFER_IN_PROGRESS maps to FAIL_BUSY and CANCELLED to CANCELLED; every other
            // listed reason collapses to FAIL_NOT_CONNECTED, so for example IO_ERROR returns
            // FAIL_NOT_CONNECTED.
            switch (failureReason) {
                case TRANSFER_IN_PROGRESS:
                    return ANTSendAcknowledgedDataResult.FAIL_BUSY;
                case CANCELLED:
                    return ANTSendAcknowledgedDataResult.CANCELLED;
                case BACKGROUND_SCAN_IN_USE:
                case CHANNEL_RELEASING:
                case CHANNEL_RESPONSE:
                case INVALID_REQUEST:
                case IO_ERROR:
                case TRANSFER_FAILED:
                case UNKNOWN:
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
                // A reason not listed above is handed to Logger.assert_ and is then still answered
                // with FAIL_NOT_CONNECTED.
                default:
                    Logger.assert_(failureReason);
                    return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
            }
        }
    }
}
