// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/**
 * A data message: 8 payload bytes, possibly followed by extended data (see AntMessageParcel).
 */
public abstract class DataMessage extends AntMessageFromAnt {

    protected DataMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    public byte[] getPayload() {
        return Arrays.copyOf(mMessageContent, 8);
    }

    public boolean hasExtendedData() {
        return mMessageContent.length > 8;
    }

    public ExtendedData getExtendedData() {
        if (!hasExtendedData()) {
            return null;
        }
        final int flags = mMessageContent[8] & 0xFF;
        int i = 9;
        ChannelId channelId = null;
        if ((flags & 0x80) != 0) {
            channelId = new ChannelId((int) MessageUtils.numberFromBytes(mMessageContent, i, 2),
                    mMessageContent[i + 2] & 0xFF, mMessageContent[i + 3] & 0xFF);
            i += 4;
        }
        final Rssi rssi = (flags & 0x40) != 0 ? new Rssi(mMessageContent[i]) : null;
        return new ExtendedData(channelId, rssi);
    }
}
