/*
 * Decodes the device's reply to a FIT start-transfer request into an immutable Rsp. The Rsp holds
 * the format, workout id, file offset, file size and a result looked up in BoltFit. decodeRsp
 * reads the fields in a fixed wire order. It logs and returns null if the result code is unknown
 * or reading throws.
 */
package com.ralrevio.connector.packets.bolt.fit;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFit;

public abstract class BFitStartTransferPacket extends BFitPacket {

    public final static Logger L = new Logger("BFitStartTransferPacket");

    private BFitStartTransferPacket() {
        super(214);
    }

    public static class Rsp extends BFitStartTransferPacket {

        public final int format, workoutId;
        public final long fileOffset, fileSize;
        public final BoltFit.BStartFitTransferResult result;

        /**
         * Argument order is format, workoutId, fileOffset, result, fileSize, which differs from
         * the field declarations; decodeRsp passes them in exactly this order.
         */
        private Rsp(int format, int workoutId, long fileOffset, BoltFit.BStartFitTransferResult result, long fileSize) {
            this.workoutId = workoutId;
            this.fileOffset = fileOffset;
            this.format = format;
            this.result = result;
            this.fileSize = fileSize;
        }

        public long getFileOffset() {
            return fileOffset;
        }

        public long getFileSize() {
            return fileSize;
        }

        public BoltFit.BStartFitTransferResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        /**
         * fileSize is not part of the string.
         */
        @Override
        public String toString() {
            return "BFitStartTransferPacket.Rsp [" +
                    "format=" + format +
                    ", workoutId=" + workoutId +
                    ", fileOffset=" + fileOffset +
                    ", result=" + result +
                    "]";
        }
    }

    public static Rsp decodeRsp(Decoder decoder) {
        try {

            // Each call advances the decoder, so these reads must stay in this order; moving one
            // would shift every later field.
            final int format = decoder.uint8();
            final int workoutId = decoder.uint16();
            final long fileOffset = decoder.uint32();
            final int resultCode = decoder.uint8();
            final long fileSize = decoder.uint32();

            // All fields are read before the result is checked, so an unknown code still consumes
            // the whole payload before null is returned. Because of this check, getResult on a
            // returned Rsp is never null.
            BoltFit.BStartFitTransferResult result = BoltFit.BStartFitTransferResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(format, workoutId, fileOffset, result, fileSize);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
