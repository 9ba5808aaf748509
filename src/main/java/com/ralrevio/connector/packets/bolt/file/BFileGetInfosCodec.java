/*
 * Decodes the response to a file information request and defines the record type that
 * BFileInfosCodec fills for each listed entry. decodeGetFileInfosRsp, reached through op code 3 in
 * BFilePacket.create, wraps a standard blob response. It logs and returns null when that response
 * cannot be decoded.
 */
package com.ralrevio.connector.packets.bolt.file;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

public abstract class BFileGetInfosCodec {

    public static final Logger L = new Logger("BFileGetInfosCodec");

    public static BFileGetInfosRsp decodeGetFileInfosRsp(Decoder decoder) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        if (stdBlobRsp != null) {
            return new BFileGetInfosRsp(stdBlobRsp);
        } else {
            L.e("decodeGetFileInfosRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    /**
     * Tests bit 3 of the return flags; BFileInfosCodec uses it to decide whether the rest of the
     * info blob is gzip data.
     */
    public static boolean decodeFlags0_isReturnZipped(int flags) {
        return Decode.bit(flags, 3);
    }

    /**
     * One entry of a listing: absolutePath joins the listing's base directory and the entry name,
     * and size is read as an unsigned 32-bit value.
     */
    public static class BoltFileInfoImplem {

        public final String absolutePath;
        public final boolean isFile;
        public final TimeInstant updateTime;
        public final String md5; // null if no md5 was sent
        public final long size;

        public BoltFileInfoImplem(String absolutePath, boolean isFile, TimeInstant updateTime, String md5, long size) {
            this.absolutePath = absolutePath;
            this.isFile = isFile;
            this.updateTime = updateTime;
            this.md5 = md5;
            this.size = size;
        }

        @Override
        public String toString() {
            return "BoltFileInfoImplem [" + absolutePath + " isFile=" + isFile + " updateTime=" + updateTime
                    + " md5=" + md5 + " size=" + size + "]";
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static class BFileGetInfosRsp extends BFilePacket {

        public final StdBlobRsp mStdBlobRsp;

        public BFileGetInfosRsp(StdBlobRsp stdBlobRsp) {
            super(222);
            mStdBlobRsp = stdBlobRsp;
        }

        /**
         * Request id and result code come straight from the wrapped standard blob response.
         */
        public int getRequestId() {
            return mStdBlobRsp.getRequestId();
        }

        public int getBlobResultCode() {
            return mStdBlobRsp.getBlobResultCode();
        }

        @Override
        public String toString() {
            return "BFileGetInfosRsp [" + mStdBlobRsp + "]";
        }
    }
}
