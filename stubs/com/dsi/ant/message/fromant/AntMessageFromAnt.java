// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * A message from the adapter, read from its parcel.
 */
public abstract class AntMessageFromAnt {

    protected final byte[] mMessageContent;

    protected AntMessageFromAnt(AntMessageParcel parcel) {
        mMessageContent = parcel.getMessageContent();
    }

    public abstract MessageFromAntType getMessageType();

    public static AntMessageFromAnt createAntMessage(AntMessageParcel parcel) {
        switch (parcel.getMessageType()) {
            case BROADCAST_DATA:
                return new BroadcastDataMessage(parcel);
            case ACKNOWLEDGED_DATA:
                return new AcknowledgedDataMessage(parcel);
            case BURST_TRANSFER_DATA:
                return new BurstTransferDataMessage(parcel);
            case CHANNEL_EVENT:
                return new ChannelEventMessage(parcel);
            case CHANNEL_RESPONSE:
                return new ChannelResponseMessage(parcel);
            case CHANNEL_STATUS:
                return new ChannelStatusMessage(parcel);
            case ANT_VERSION:
            default:
                return new AntVersionMessage(parcel);
        }
    }
}
