// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;

/**
 * The version of the adapter's ANT chip.
 */
public class AntVersionMessage extends AntMessageFromAnt {

    public AntVersionMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    public String getVersionString() {
        return new String(mMessageContent, StandardCharsets.US_ASCII);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.ANT_VERSION;
    }
}
