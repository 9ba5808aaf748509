/*
 * Base for all file packets, passing each opCode on to BPacket, and entry point that decodes one
 * incoming file packet. create reads a one-byte op code and hands the rest of the decoder to the
 * matching codec.
 */
package com.ralrevio.connector.packets.bolt.file;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BFilePacket extends BPacket {

    private final static String CLASS = "BFilePacket";

    public BFilePacket(int opCode) {
        super(opCode);
    }

    /**
     * Returns null for op codes 0, 1, 2, 6 and 7, for any code outside the listed cases, and
     * whenever the chosen decoder itself gives null, so callers must check the result.
     */
    public static BFilePacket create(Decoder decoder) {
        int opCode = decoder.uint8();
        switch (opCode) {
            // ---------------Op codes not expected here---------------
            case 0:
            case 1:
            case 2:
            case 6:
            case 7: {
                Log.e(CLASS, "create unexpected op code", opCode);
                return null;
            }
            // ---------------Decodable op codes---------------
            case 3: {
                return BFileGetInfosCodec.decodeGetFileInfosRsp(decoder);
            }
            // The pairs 4/5 and 10/11 differ only in whether the part is the last of its blob.
            case 4: {
                return BFileInfosCodec.decodeFileInfosPart(decoder, false);
            }
            case 5: {
                return BFileInfosCodec.decodeFileInfosPart(decoder, true);
            }
            // Op codes 8, 9 and 12 each go to the decodeRsp of the start-transfer, stop-transfer
            // and file-data codecs.
            case 8: {
                return BFileStartTransferCodec.decodeRsp(decoder);
            }
            case 9: {
                return BFileStopTransferPacket.decodeRsp(decoder);
            }
            case 10: {
                return BFileDataCodec.decodeFileDataPacket(decoder, false);
            }
            case 11: {
                return BFileDataCodec.decodeFileDataPacket(decoder, true);
            }
            case 12: {
                return BFileDataCodec.decodeRsp(decoder);
            }
            default: {
                Log.assert_(opCode);
                return null;
            }
        }
    }

}
