// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.ipc;

import com.dsi.ant.message.fromant.MessageFromAntType;

/**
 * One message from the adapter as it crosses to the app: its type and its content bytes. Data messages hold the
 * 8 payload bytes, then, when extended data is on, a flag byte (0x80 device ID, 0x40 RSSI), the device number
 * (2 bytes, little-endian), device type and transmission type if flagged, and the signed RSSI in dBm if flagged.
 * Channel events, channel status and channel responses hold the ordinal of their code; the version holds its text.
 */
public final class AntMessageParcel {

    private final MessageFromAntType messageType;
    private final byte[] messageContent;

    public AntMessageParcel(MessageFromAntType messageType, byte[] messageContent) {
        this.messageType = messageType;
        this.messageContent = messageContent;
    }

    public MessageFromAntType getMessageType() {
        return messageType;
    }

    public byte[] getMessageContent() {
        return messageContent;
    }
}
