/*
 * Encodes the request that starts a file push, pull or delete, and decodes its response.
 * encodeReqParts packs the operation flags, filename and size into one blob and splits it into
 * packets. decodeRsp, reached through op code 8, reads a standard blob response whose custom bytes
 * carry a version, the same flag layout, a result code and a file size. encodeFlags and the two
 * decodeFlags methods share one bit layout, so changing one side means changing the others.
 */
package com.ralrevio.connector.packets.bolt.file;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.util.List;

public abstract class BFileStartTransferCodec {

    public final static Logger L = new Logger("BFileStartTransferCodec");

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
            if (stdBlobRsp != null) {

                byte[] customBytes = stdBlobRsp.getCustomBytes();
                // With no custom bytes the response still decodes, but result is null, size is 0
                // and operation is NONE, so users of Rsp must handle a null result.
                if (customBytes.length == 0) {
                    return new Rsp(stdBlobRsp, null, 0, BFileOperation.NONE, false, false);
                }

                Decoder customDecoder = new Decoder(customBytes);
                // pushSupportsResponses is set when the value that format(0, 1) returns is 1 or
                // more.
                int version = customDecoder.format(0, 1);
                int flags0 = customDecoder.uint8();
                int blobFileResultCode = customDecoder.uint8();
                long fileSizeBytes = customDecoder.uint32();

                BFileOperation fileOperation = decodeFlags_operation(flags0);
                boolean useZippedPackets = decodeFlags_zip(flags0);
                // An unknown result byte becomes UNSPECIFIED_ERROR rather than failing the decode.
                BFileStartTransferResult result = BFileStartTransferResult.fromCode(blobFileResultCode);
                return new Rsp(stdBlobRsp, result, fileSizeBytes, fileOperation, useZippedPackets, version >= 1);
            } else {
                L.e("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }
        } catch (Exception e) {
            // Any exception while decoding yields null instead of propagating to
            // BFilePacket.create.
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static boolean decodeFlags_zip(int flags) {
        return Decode.bit(flags, 1);
    }

    /**
     * Bit 0 marks a pull and bit 2 turns a pull into a delete; bit 2 without bit 0 still decodes
     * as PUSH, as does a value of 0.
     */
    public static BFileOperation decodeFlags_operation(int flags) {
        boolean isPull = Decode.bit(flags, 0);
        boolean isZDelete = Decode.bit(flags, 2);
        if (isPull && isZDelete) {
            return BFileOperation.DELETE;
        } else if (isPull) {
            return BFileOperation.PULL;
        } else {
            return BFileOperation.PUSH;
        }
    }

    /**
     * Inverse of the decoders: DELETE sets bits 0 and 2, giving 5; PULL gives 1; PUSH gives 0; zip
     * adds 2, so a zipped DELETE is 7. NONE also encodes as 0, which decodes back as PUSH.
     */
    public static int encodeFlags(BFileOperation fileOperation, boolean useZippedPackets) {
        boolean isPull = (fileOperation == BFileOperation.PULL) || (fileOperation == BFileOperation.DELETE);
        boolean isZDelete = (fileOperation == BFileOperation.DELETE);
        int flags0 = 0;
        flags0 = Encode.bit(flags0, 0, isPull);
        flags0 = Encode.bit(flags0, 1, useZippedPackets);
        flags0 = Encode.bit(flags0, 2, isZDelete);
        return flags0;
    }

    /**
     * The request body is the format marker, a flags byte, a null-terminated filename and a 32-bit
     * size. BlobUtils splits it under requestId with op codes 6 and 7, which BFilePacket.create
     * rejects on the receive side.
     */
    public static List encodeReqParts(int requestId, String filename, long totalBytes, BFileOperation fileOperation, boolean useZippedPackets, int maxPacketSize) {
        Encoder encoder = new Encoder();
        encoder.format(0);
        encoder.uint8(encodeFlags(fileOperation, useZippedPackets));
        encoder.stringWithNull(filename);
        encoder.uint32(totalBytes);
        byte[] reqData = encoder.toByteArray();
        return BlobUtils.encodeBlobToPackets(reqData, requestId, 0, 6, 7, maxPacketSize);
    }

    public static class Rsp extends BFilePacket {

        public final BFileStartTransferResult result;
        public final long size;
        public final BFileOperation operation;
        public final boolean zip;
        public final StdBlobRsp stdBlobRsp;
        public final boolean pushSupportsResponses;

        public Rsp(StdBlobRsp stdBlobRsp, BFileStartTransferResult result, long size, BFileOperation operation,
                   boolean useZippedPackets, boolean pushSupportsResponses) {
            super(225);
            this.stdBlobRsp = stdBlobRsp;
            this.result = result;
            this.size = size;
            this.operation = operation;
            this.zip = useZippedPackets;
            this.pushSupportsResponses = pushSupportsResponses;
        }

        public BFileStartTransferResult getResult() {
            return result;
        }

        public long getSize() {
            return size;
        }

        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        public boolean zip() {
            return zip;
        }

        public boolean isPushSupportsResponses() {
            return pushSupportsResponses;
        }

        @Override
        public String toString() {
            return "BFileStartTransferCodec.Rsp [" + this.stdBlobRsp + " result=" + result + " size=" + size
                    + " zip=" + zip + "]";
        }
    }

    /**
     * Codes are looked up through CODE_LOOKUP, and the static block throws AssertionError at class
     * initialisation if two constants share a code.
     */
    public static enum BFileStartTransferResult {
        SUCCESS(0),
        FILE_NOT_FOUND(1),
        BUSY(2),
        INVALID_OFFSET(3),
        FILE_ACCESS_ERROR(4),
        OFFSET_AT_END(5),
        INVALID_FILE_REQ(6),
        COMPRESSION_FAILED(7),
        UNSPECIFIED_ERROR(8);

        public final static BFileStartTransferResult[] VALUES = values();
        private static SparseArray<BFileStartTransferResult> CODE_LOOKUP = new SparseArray<>();

        static {
            for (BFileStartTransferResult result : VALUES) {
                if (CODE_LOOKUP.indexOfKey(result.code) >= 0) {
                    throw new AssertionError("Non unique code " + result.code);
                }
                CODE_LOOKUP.put(result.code, result);
            }
        }

        private final int code;

        BFileStartTransferResult(int code) {
            this.code = code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        /**
         * For example, fromCode(4) gives FILE_ACCESS_ERROR, and any code without a constant, such
         * as 42, gives UNSPECIFIED_ERROR.
         */
        public static BFileStartTransferResult fromCode(int code) {
            BFileStartTransferResult result = CODE_LOOKUP.get(code);
            if (result != null) {
                return result;
            }
            return UNSPECIFIED_ERROR;
        }
    }

    public static enum BFileOperation {
        NONE, PUSH, PULL, DELETE
    }
}
