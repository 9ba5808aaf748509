package com.ralrevio.connector.packets.bolt.blob;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;

/**
 * Receives streamed BlobPackets into blobs.
 * 
 * Streams packets into a blob with a given id.
 * 
 * Sends the appropriate StdBlobRsp to indicate the result of the streaming.
 * 
 */
public abstract class StdBlobReceiver {

    public abstract String TAG();

    /**
     * Holds state that must only be touched while synchronized on ML.
     */
    public static class MustLock {
        public final SparseArray<MyBlobReceiver> receivers = new SparseArray<MyBlobReceiver>();

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    /**
     * Always null as declared, so checkSendRsp never builds or sends a response.
     */
    public final Integer mRspOpCode = null;

    /**
     * Send the specified rsp back to the sender.
     * 
     * @param rspBytes
     */
    public void sendRsp(byte[] rspBytes) {
    }

    /**
     * Called when a packet of the specified blob has arrived.
     * 
     * @param id
     */
    public void onPacket(int id) {
    }

    /**
     * Called when the specified blob has been completely (and successfully) received.
     * 
     * Return the result of attempting to complete the operation.
     * 
     * @param id
     * @param lastSeq
     * @param blob
     */
    public abstract StdBlobResult onBlob(int id, int lastSeq, IBlob blob);

    /**
     * Call to pass the given BlobPacket to the appropriate blob receiver.
     * 
     * @param packet
     */
    public boolean addPacket(IBlobPacket packet) {
        // Packets are routed by blob id, so a packet without one is rejected and false is
        // returned.
        Integer id = packet.getBlobId();
        if (id == null) {
            Log.e(TAG(), "addPacket id null");
            return false;
        }

        MyBlobReceiver myBlobReceiver;

        // Lookup and creation share one lock, so two packets with a new id end up in the same
        // receiver.
        synchronized (ML) {
            myBlobReceiver = ML.receivers.get(id);

            if (myBlobReceiver == null) {
                myBlobReceiver = new MyBlobReceiver(id);
                ML.receivers.put(id, myBlobReceiver);
            }
        }

        // Collation runs outside the lock. Its callbacks may call onComplete, which takes ML
        // itself.
        myBlobReceiver.addPacket(packet);
        return true;
    }

    /**
     * Reports the result, then drops the receiver, so a later packet with this id starts from
     * fresh sequence state.
     */
    public void onComplete(int id, int seq, StdBlobResult stdBlobResult) {
        checkSendRsp(id, seq, stdBlobResult);

        synchronized (ML) {
            ML.receivers.remove(id);
        }
    }

    public final void checkSendRsp(int id, int seq, StdBlobResult stdBlobResult) {
        if (mRspOpCode != null) {
            byte[] rsp = encodeStdBlobRsp(mRspOpCode, id, seq, stdBlobResult.getStdBlobResultCode(),
                    stdBlobResult.getCustomBytes());
            sendRsp(rsp);
        }
    }

    /**
     * Receiver for a single id. It turns BlobReceiver callbacks into a StdBlobResult for that id.
     */
    public class MyBlobReceiver extends BlobReceiver {

        public final int requestId;

        public MyBlobReceiver(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public String TAG() {
            return StdBlobReceiver.this.TAG();
        }

        @Override
        public void onPacket(IBlobPacket packet, boolean isLast) {
            StdBlobReceiver.this.onPacket(requestId);
        }

        @Override
        public void onBlob(IBlob blob) {
            int lastSeq = getLastSeq();

            try {
                Integer blobId = blob.getBlobId();

                // The decoded blob id must equal the id this receiver was created for.
                if (blobId != null && blobId.intValue() == requestId) {

                    StdBlobResult stdBlobResult = StdBlobReceiver.this.onBlob(blobId, lastSeq, blob);

                    // A null result leaves this receiver registered and sends no response.
                    if (stdBlobResult != null) {
                        onComplete(blobId, lastSeq, stdBlobResult);
                    }

                    return;
                }

                Log.e(TAG(), "onBlob unexpected blob id", blobId, Integer.valueOf(requestId));
                // A mismatched id, or an exception thrown from onBlob, is reported as
                // DECODING_ERROR.
                onComplete(requestId, lastSeq, StdBlobResult.DECODING_ERROR);
            } catch (Exception ex) {
                Log.e(TAG(), "onBlob Exception", ex);
                ex.printStackTrace();
                onComplete(requestId, lastSeq, StdBlobResult.DECODING_ERROR);
            }
        }

        @Override
        public final void onBlobDecodeFailed() {
            onComplete(requestId, getLastSeq(), StdBlobResult.DECODING_ERROR);
        }

        @Override
        public final void onOutOfSequence(IBlobPacket packet, int expSeq) {
            // Any gap ends the blob with OUT_OF_SEQUENCE and discards the receiver, including
            // packets already collected.
            onComplete(requestId, getLastSeq(), StdBlobResult.OUT_OF_SEQUENCE);
        }
    }

    /**
     * StdBlobRsp builder.
     * 
     * @param rspOpCode
     * @param requestId
     * @param lastSeq
     * @param stdBlobResultCode
     * @param customBytes
     * 
     * @return the encoded blob rsp.
     */
    public static byte[] encodeStdBlobRsp(int rspOpCode, int requestId, int lastSeq, int stdBlobResultCode, byte[] customBytes) {
        // Layout is opcode, request id, last sequence and result code, then the custom bytes if
        // any.
        Encoder encoder = new Encoder();
        encoder.uint8(rspOpCode);
        encoder.uint8(requestId);
        encoder.uint8(lastSeq);
        encoder.uint8(stdBlobResultCode);

        if (customBytes != null) {
            encoder.bytes(customBytes);
        }

        return encoder.toByteArray();
    }

    /**
     * StdBlobRsp parser.
     * 
     * @param decoder
     * @return the decoded blob rsp or null
     */
    public static StdBlobRsp decodeStdBlobRsp(Decoder decoder) {
        try {
            // Reads no opcode byte, so the decoder must already be positioned past it.
            int requestId = decoder.uint8();
            int lastSeq = decoder.uint8();
            int stdBlobResultCode = decoder.uint8();
            byte[] customBytes = decoder.copyRemaining();

            return new StdBlobRsp(requestId, lastSeq, stdBlobResultCode, customBytes);
        } catch (Exception e) {
            Log.e("StdBlobReceiver", "decodeStdBlobRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

}
