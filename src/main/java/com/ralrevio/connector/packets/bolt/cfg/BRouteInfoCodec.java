/*
 * Decodes the two packets of a route info blob exchange: request parts with code 228, which wrap
 * one raw blob chunk, and responses with code 229, which pair a standard blob response with a
 * route result type. Chunk parsing is handed to BlobUtils, and the response body comes from
 * StdBlobReceiver, with the result type taken from the first custom byte. Failures are logged
 * through L and returned as null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.crux.route.CruxRouteResultType;

/**
 * Codec for sending the route info to Bolt.
 */
public abstract class BRouteInfoCodec {

    public static final Logger L = new Logger("BRouteInfoCodec");

    /**
     * Forwards every IBlobPacket accessor to the wrapped chunk and adds only packet code 228.
     */
    public static class ReqPart extends BCfgPacket implements IBlobPacket {

        public final IBlobPacket blobPacket;

        public ReqPart(IBlobPacket blobPacket) {
            super(228);
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        public byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPacket.isLast();
        }

        @Override
        public String toString() {
            return "BRouteInfoCodec.ReqPart [" + blobPacket + "]";
        }
    }

    public static ReqPart decodeReqPart(Decoder decoder, boolean isLast) {
        // A null from decodePacketFromRaw is logged and returned as null; exceptions from the
        // decoder are not caught here.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            L.e("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }
        return new ReqPart(blobPacket);
    }

    public static class Rsp extends BCfgPacket {

        public final StdBlobRsp stdBlobRsp;
        public final int resultType;

        public Rsp(StdBlobRsp stdBlobRsp, int resultType) {
            super(229);
            this.stdBlobRsp = stdBlobRsp;
            this.resultType = resultType;
        }

        /**
         * Returns the raw int from the first custom byte, or TRANSFER_FAILED when there was none;
         * it is not checked against known types.
         */
        public int getCruxRouteResultType() {
            return resultType;
        }

        public int getRequestId() {
            return stdBlobRsp.getRequestId();
        }

        public int getBlobResultCode() {
            return stdBlobRsp.getBlobResultCode();
        }

        @Override
        public String toString() {
            return "BRouteInfoCodec.Rsp [" + stdBlobRsp + " " + CruxRouteResultType.toString(resultType) + "]";
        }

    }

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
            if (stdBlobRsp == null) {
                L.e("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            byte[] customBytes = stdBlobRsp.getCustomBytes();

            if (customBytes.length == 0) {
                // A missing result is mapped to TRANSFER_FAILED instead of being rejected, so
                // callers cannot tell an absent result from a reported transfer failure.
                return new Rsp(stdBlobRsp, CruxRouteResultType.TRANSFER_FAILED);
            }

            // The signed byte widens to int without masking or validation, so 0x80 is stored as
            // -128; every byte value is accepted here, unlike the plan id decoder.
            int resultType = customBytes[0];

            return new Rsp(stdBlobRsp, resultType);

        } catch (Exception e) {
            // Exceptions are logged and end in the null return below.
            L.e("decodeRsp Exception", e);
        }

        return null;
    }

}
