// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelStatusMessage extends AntMessageFromAnt {

    public ChannelStatusMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    public ChannelState getChannelState() {
        return ChannelState.values()[mMessageContent[0]];
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.CHANNEL_STATUS;
    }
}
