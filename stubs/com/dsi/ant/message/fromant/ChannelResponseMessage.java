// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelResponseMessage extends AntMessageFromAnt {

    public ChannelResponseMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    public ResponseCode getResponseCode() {
        return ResponseCode.values()[mMessageContent[0]];
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.CHANNEL_RESPONSE;
    }
}
