// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * A broadcast data message.
 */
public class BroadcastDataMessage extends DataMessage {

    public BroadcastDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.BROADCAST_DATA;
    }
}
