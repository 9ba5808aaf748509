// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Sends commands to one channel of the stand-in adapter and writes each command's ServiceResult into the Bundle
 * passed with it. It parcels as its channel number.
 */
public class AntChannelCommunicatorAidl implements IAntChannelCommunicator, Parcelable {

    private interface Command {
        void send() throws RemoteException, AntCommandFailedException;
    }

    private final AntChannel channel;
    private boolean released;

    public AntChannelCommunicatorAidl(AntChannel channel) {
        this.channel = channel;
    }

    private void send(Command command, Bundle result) throws RemoteException {
        try {
            command.send();
            new ServiceResult(null, true).writeTo(result);
        } catch (AntCommandFailedException e) {
            new ServiceResult(e.getFailureReason(), !released).writeTo(result);
        }
    }

    @Override
    public void releaseChannel() throws RemoteException {
        released = true;
        channel.release();
    }

    public Capabilities getCapabilities() throws RemoteException {
        return channel.getCapabilities();
    }

    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment, Bundle result)
            throws RemoteException {
        send(() -> channel.assign(channelType, extendedAssignment), result);
    }

    public void setLibConfig(LibConfig libConfig, Bundle result) throws RemoteException {
        send(() -> channel.setAdapterWideLibConfig(libConfig), result);
    }

    public void setId(ChannelId channelId, Bundle result) throws RemoteException {
        send(() -> channel.setChannelId(channelId), result);
    }

    /** Continuous scan: the channel opens and hears every device its ID matches. */
    public void openRxScanMode(Bundle result) throws RemoteException {
        send(channel::open, result);
    }

    public void setRfFrequency(int rfFrequency, Bundle result) throws RemoteException {
        send(() -> channel.setRfFrequency(rfFrequency), result);
    }

    public void close(Bundle result) throws RemoteException {
        send(channel::close, result);
    }

    /** The adapter has no event buffer: every setting leaves it off. */
    public void setEventBuffer(EventBufferSettings eventBufferSettings, Bundle result) throws RemoteException {
        send(channel::disableEventBuffer, result);
    }

    public AntMessageParcel requestMessage(MessageFromAntType messageType, Bundle result) throws RemoteException {
        final AntMessageParcel[] message = new AntMessageParcel[1];
        send(() -> message[0] = channel.requestMessage(messageType), result);
        return message[0];
    }

    public void setChannelEventHandler(IAntChannelEventHandler eventHandler) {
        channel.setChannelEventHandler(eventHandler);
    }

    public void clearChannelEventHandler() {
        channel.setChannelEventHandler(null);
    }

    public void setAdapterEventHandler(IAntAdapterEventHandler eventHandler) {
        channel.setAdapterEventHandler(eventHandler);
    }

    public void clearAdapterEventHandler() {
        channel.setAdapterEventHandler(null);
    }

    public static final Parcelable.Creator<AntChannelCommunicatorAidl> CREATOR =
            new Parcelable.Creator<AntChannelCommunicatorAidl>() {
                @Override
                public AntChannelCommunicatorAidl createFromParcel(Parcel in) {
                    return new AntChannelCommunicatorAidl(AntChannelProvider.getAcquiredChannel(in.readInt()));
                }

                @Override
                public AntChannelCommunicatorAidl[] newArray(int size) {
                    return new AntChannelCommunicatorAidl[size];
                }
            };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(channel.getChannelNumber());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
