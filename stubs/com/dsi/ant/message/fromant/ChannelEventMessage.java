// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelEventMessage extends AntMessageFromAnt {

    public ChannelEventMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    public EventCode getEventCode() {
        return EventCode.values()[mMessageContent[0]];
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.CHANNEL_EVENT;
    }
}
