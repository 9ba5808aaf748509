/*
 * Decodes the two packets of a plan id blob exchange: request parts with code 241, which wrap one
 * raw blob chunk, and responses with code 242, which pair a standard blob response with an
 * optional plan selection result. decodeReqPart hands chunk parsing to BlobUtils and wraps the
 * chunk it gets back. decodeRsp decodes the standard response first and then reads the first
 * custom byte as the selection result code. Both decoders report failure by logging through L and
 * returning null, so callers must null-check.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.crux.plan.CruxPlanManager;

/**
 * Codec for sending the plan id to Bolt.
 */
public abstract class BPlanIdCodec {

    public static final Logger L = new Logger("BPlanIdCodec");

    /**
     * Forwards each IBlobPacket accessor to the wrapped chunk, so the part can be handled like any
     * blob packet while carrying code 241 through BCfgPacket.
     */
    public static class ReqPart extends BCfgPacket implements IBlobPacket {

        public final IBlobPacket blobPacket;

        public ReqPart(IBlobPacket blobPacket) {
            super(241);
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
            return "BPlanIdCodec.ReqPart [" + blobPacket + "]";
        }
    }

    public static ReqPart decodeReqPart(Decoder decoder, boolean isLast) {
        // isLast is passed straight through with the true flag; a null result here is the only
        // failure this method catches, and exceptions thrown by the decoder are not caught.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            L.e("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }
        return new ReqPart(blobPacket);
    }

    /**
     * result is null when the response carried no custom bytes; otherwise it holds a code that
     * fromCode accepted.
     */
    public static class Rsp extends BCfgPacket {

        public final StdBlobRsp stdBlobRsp;
        public final CruxPlanManager.CruxPlanManagerSelectPlanResult result;

        public Rsp(StdBlobRsp stdBlobRsp, CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
            super(242);
            this.stdBlobRsp = stdBlobRsp;
            this.result = result;
        }

        public int getRequestId() {
            return stdBlobRsp.getRequestId();
        }

        public CruxPlanManager.CruxPlanManagerSelectPlanResult getResult() {
            return result;
        }

        public int getBlobResultCode() {
            return stdBlobRsp.getBlobResultCode();
        }

        @Override
        public String toString() {
            return "BPlanIdCodec.Rsp [" + stdBlobRsp + " " + result + "]";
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

            // An empty custom payload is not an error: it yields an Rsp whose getResult() returns
            // null, so callers must handle a null result even on a successful decode.
            if (customBytes.length == 0) {
                return new Rsp(stdBlobRsp, null);
            }

            // Only the first custom byte is read and any later bytes are ignored; for example,
            // {0x02, 0x07} gives fromCode(2). Java bytes are signed, so 0xFF reaches fromCode and
            // the log as -1.
            byte resultCode = customBytes[0];
            CruxPlanManager.CruxPlanManagerSelectPlanResult result = CruxPlanManager.CruxPlanManagerSelectPlanResult.fromCode(resultCode);

            // Unlike an empty payload, an unrecognised code fails the whole response rather than
            // producing an Rsp.
            if (result == null) {
                L.e("decodeRsp invalid resultCode", (int) resultCode);
                return null;
            }

            return new Rsp(stdBlobRsp, result);

        } catch (Exception e) {
            // Any exception is logged and falls through to the shared null return below.
            L.e("decodeRsp Exception", e);
        }

        return null;
    }

}
