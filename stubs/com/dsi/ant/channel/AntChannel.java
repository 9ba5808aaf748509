// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One channel of the stand-in adapter. It is assigned, given an ID and opened; it then hears the broadcasts of the
 * devices whose ID matches (AntChannelProvider.broadcast) and passes them to its channel event handler with the
 * extended data that the adapter's library configuration asks for. An acknowledged message is acknowledged by the
 * device one channel period later.
 */
public class AntChannel {

    /** The version of the stand-in adapter's ANT chip. */
    public static final String VERSION = "STAND-IN";

    private final int channelNumber;
    private final Handler adapter = new Handler(Looper.getMainLooper());

    private IAntChannelEventHandler channelEventHandler;
    private IAntAdapterEventHandler adapterEventHandler;
    private ChannelState channelState = ChannelState.UNASSIGNED;
    private ChannelType channelType;
    private ChannelId channelId = new ChannelId(0, 0, 0);
    private int rfFrequency;
    private int period = 8192;
    private int proximityThreshold;
    private LowPrioritySearchTimeout searchTimeout;
    private byte[] broadcastData = new byte[8];
    private boolean transferInProgress;

    AntChannel(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    /** Null stops the channel's messages. */
    public void setChannelEventHandler(IAntChannelEventHandler eventHandler) {
        channelEventHandler = eventHandler;
    }

    /** Null stops the adapter's events. */
    public void setAdapterEventHandler(IAntAdapterEventHandler eventHandler) {
        adapterEventHandler = eventHandler;
    }

    public Capabilities getCapabilities() throws RemoteException {
        return AntChannelProvider.CAPABILITIES;
    }

    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment)
            throws RemoteException, AntCommandFailedException {
        this.channelType = channelType;
        channelState = ChannelState.ASSIGNED;
    }

    public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException {
        this.channelId = channelId;
    }

    public void setRfFrequency(int rfFrequency) throws RemoteException, AntCommandFailedException {
        this.rfFrequency = rfFrequency;
    }

    /** In 1/32768 s. */
    public void setPeriod(int period) throws RemoteException, AntCommandFailedException {
        this.period = period;
    }

    public void setProximityThreshold(int proximityThreshold) throws RemoteException, AntCommandFailedException {
        this.proximityThreshold = proximityThreshold;
    }

    public void setSearchTimeout(LowPrioritySearchTimeout searchTimeout)
            throws RemoteException, AntCommandFailedException {
        this.searchTimeout = searchTimeout;
    }

    /** The stand-in adapter has no event buffer, so it is always off. */
    public void disableEventBuffer() throws RemoteException, AntCommandFailedException {
    }

    /**
     * Applies to every channel of the adapter; each channel's adapter event handler is told.
     */
    public void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException, AntCommandFailedException {
        AntChannelProvider.libConfig = libConfig;
        for (AntChannel channel : AntChannelProvider.acquiredChannels()) {
            if (channel != null && channel.adapterEventHandler != null) {
                channel.adapterEventHandler.onLibConfigChange(libConfig);
            }
        }
    }

    public void open() throws RemoteException, AntCommandFailedException {
        if (channelState != ChannelState.ASSIGNED) {
            throw new AntCommandFailedException(MessageFromHostType.OPEN_CHANNEL, AntCommandFailureReason.CHANNEL_RESPONSE,
                    new ChannelResponseMessage(new AntMessageParcel(MessageFromAntType.CHANNEL_RESPONSE,
                            new byte[] {(byte) ResponseCode.CHANNEL_IN_WRONG_STATE.ordinal()})));
        }
        channelState = ChannelState.SEARCHING;
    }

    /**
     * Closes an open channel, which the adapter reports with a CHANNEL_CLOSED event.
     */
    public void close() throws RemoteException, AntCommandFailedException {
        if (channelState == ChannelState.SEARCHING || channelState == ChannelState.TRACKING) {
            channelState = ChannelState.ASSIGNED;
            event(EventCode.CHANNEL_CLOSED);
        }
    }

    /**
     * Gives the channel back to the adapter; nothing is delivered to it any more.
     */
    public void release() {
        adapter.removeCallbacksAndMessages(null);
        channelState = ChannelState.UNASSIGNED;
        AntChannelProvider.free(this);
    }

    /** The data this channel sends in its own messages; no device of the stand-in listens to them. */
    public void setBroadcastData(byte[] data) throws RemoteException {
        broadcastData = Arrays.copyOf(data, 8);
    }

    public void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException {
        if (transferInProgress) {
            throw new AntCommandFailedException(MessageFromHostType.ACKNOWLEDGED_DATA,
                    AntCommandFailureReason.TRANSFER_IN_PROGRESS, null);
        }
        transferInProgress = true;
        adapter.postDelayed(new Runnable() {
            @Override
            public void run() {
                transferInProgress = false;
                event(EventCode.TRANSFER_TX_COMPLETED);
            }
        }, period * 1000L / 32768);
    }

    public AntVersionMessage requestAntVersion() throws RemoteException, AntCommandFailedException {
        return new AntVersionMessage(requestMessage(MessageFromAntType.ANT_VERSION));
    }

    /**
     * Asks the adapter for its version or for this channel's status.
     */
    public AntMessageParcel requestMessage(MessageFromAntType messageType)
            throws RemoteException, AntCommandFailedException {
        switch (messageType) {
            case ANT_VERSION:
                return new AntMessageParcel(messageType, VERSION.getBytes(StandardCharsets.US_ASCII));
            case CHANNEL_STATUS:
                return new AntMessageParcel(messageType, new byte[] {(byte) channelState.ordinal()});
            default:
                throw new AntCommandFailedException(MessageFromHostType.REQUEST_MESSAGE,
                        AntCommandFailureReason.INVALID_REQUEST, null);
        }
    }

    /**
     * A device broadcast: heard when the channel is open and its ID matches the device's.
     */
    void receive(ChannelId deviceId, byte[] payload) {
        if ((channelState != ChannelState.SEARCHING && channelState != ChannelState.TRACKING)
                || !channelId.matches(deviceId)) {
            return;
        }
        channelState = ChannelState.TRACKING;
        final LibConfig config = AntChannelProvider.libConfig;
        final int flags = (config.getEnableChannelIdOutput() ? 0x80 : 0) | (config.getEnableRssiOutput() ? 0x40 : 0);
        byte[] content = Arrays.copyOf(payload, flags == 0 ? 8 : 15);
        int length = 8;
        if (flags != 0) {
            content[length++] = (byte) flags;
        }
        if ((flags & 0x80) != 0) {
            content[length++] = (byte) deviceId.getDeviceNumber();
            content[length++] = (byte) (deviceId.getDeviceNumber() >> 8);
            content[length++] = (byte) deviceId.getDeviceType();
            content[length++] = (byte) deviceId.getTransmissionType();
        }
        if ((flags & 0x40) != 0) {
            content[length++] = (byte) AntChannelProvider.RSSI_DBM;
        }
        deliver(MessageFromAntType.BROADCAST_DATA, Arrays.copyOf(content, length));
    }

    private void event(EventCode eventCode) {
        deliver(MessageFromAntType.CHANNEL_EVENT, new byte[] {(byte) eventCode.ordinal()});
    }

    private void deliver(MessageFromAntType messageType, byte[] content) {
        final IAntChannelEventHandler handler = channelEventHandler;
        if (handler != null) {
            handler.onReceiveMessage(messageType, new AntMessageParcel(messageType, content));
        }
    }

    @Override
    public String toString() {
        return "AntChannel " + channelNumber + " " + channelState + " " + channelType + " id=" + channelId + " f="
                + rfFrequency + " per=" + period + " prox=" + proximityThreshold + " timeout=" + searchTimeout;
    }
}
