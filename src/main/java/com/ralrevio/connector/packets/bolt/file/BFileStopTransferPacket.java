/*
 * Decodes the response that stops a file transfer and encodes its request. The request is op code
 * 9, the format marker and the one-byte id of the transfer to stop. The response, reached through
 * op code 9 in BFilePacket.create, is the format marker, a one-byte request id and a one-byte
 * result.
 */
package com.ralrevio.connector.packets.bolt.file;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public abstract class BFileStopTransferPacket extends BFilePacket {

    public final static Logger L = new Logger("BFileStopTransferPacket");

    public static class Rsp extends BFileStopTransferPacket {

        /**
         * Raw result byte, not mapped to any enum.
         */
        public final int result;

        public Rsp(int requestId, int result) {
            super(requestId);
            this.result = result;
        }

        public int getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BFileStopTransferPacket.Rsp [" + getRequestId() + " " + result + "]";
        }
    }

    // ---------------------------------------------------------------------------------------------

    public final int requestId;

    /**
     * Private, so only classes nested in BFileStopTransferPacket, such as Rsp, can call it.
     */
    private BFileStopTransferPacket(int requestId) {
        super(226);
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            // Any exception during decoding gives null instead of propagating.
            decoder.format(0);
            int requestId = decoder.uint8();
            int result = decoder.uint8();
            return new Rsp(requestId, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReq(int requestId) {
        Encoder encoder = new Encoder();
        encoder.uint8(9);
        encoder.format(0);
        encoder.uint8(requestId); // The request id of the transfer to stop
        return encoder.toByteArray();
    }
}
