/*
 * Holds a whole message carried in a single packet of type 317, keeping every byte the decoder has
 * left after the opcode.
 */
package com.ralrevio.connector.packets.wsd;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.ToString;

public class WSD_ClmMessageSinglePacket extends WSD_Packet {

    public final byte[] mClmMessage;

    public WSD_ClmMessageSinglePacket(Decoder decoder) {
        super(317);
        mClmMessage = decoder.copyRemaining();
    }

    /**
     * Returns the stored array itself, as held in the field.
     */
    public byte[] getClmMessage() {
        return mClmMessage;
    }

    @Override
    public String toString() {
        return "WSD_ClmMessageSinglePacket [" + ToString.toSmallString(mClmMessage) + "]";
    }
}
