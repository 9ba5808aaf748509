// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * An acknowledged data message.
 */
public class AcknowledgedDataMessage extends DataMessage {

    public AcknowledgedDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.ACKNOWLEDGED_DATA;
    }
}
