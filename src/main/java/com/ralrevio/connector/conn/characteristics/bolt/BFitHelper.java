/*
 * Drives FIT workout file transfers over the BOLT_FIT control point. A start response creates a
 * TransferHelper, data packets are fed to it, and a stop response or a transfer error discards it.
 * TransferHelper reassembles data packets into blobs, gunzips each one, advances its file offset
 * and reports the data to listeners. The current transfer lives in ML and is read or replaced
 * under synchronized(ML). Listener notifications are posted to mCallbackHandler, and the BoltFit
 * capability is registered on connect only when feature 16 is enabled.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltFit.BStartFitTransferResult;
import com.ralrevio.connector.capabilities.bolt.BoltFit.BStopFitTransferResult;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitDataCodec;
import com.ralrevio.connector.packets.bolt.fit.BFitStartTransferPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitStopTransferPacket;
import com.ralrevio.connector.util.Features;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Connection to a devices FIT characteristic.
 */
public class BFitHelper extends ControlPointHelper implements Capability {
    public static final Logger L = new Logger("BFitHelper");

    @NonNull
    public final MustLock ML = new MustLock();

    @NonNull
    public final CopyOnWriteArraySet<BFitListener> mListeners = new CopyOnWriteArraySet<>();

    public BFitHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_FIT);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getPacketType()) {
            default:
                return;

            case 214: {
                final BFitStartTransferPacket.Rsp rsp = (BFitStartTransferPacket.Rsp) packet;
                final int workoutId = rsp.getWorkoutId();
                final long workoutFileOffset = rsp.getFileOffset();
                final long workoutFileSize = rsp.getFileSize();
                final BStartFitTransferResult result = rsp.getResult();

                // Only an OK result creates a TransferHelper, replacing any transfer still held.
                // Listeners are told about every result, including failures.
                if (result == BStartFitTransferResult.OK) {
                    synchronized (ML) {
                        L.i("processPacket creating TransferHelper", workoutId);
                        ML.transfer = new TransferHelper(workoutId, workoutFileOffset);
                    }
                }
                notifyStartFitTransferRsp(workoutId, workoutFileOffset, result, workoutFileSize);
                return;
            }

            case 215: {
                final BFitStopTransferPacket.Rsp rsp = (BFitStopTransferPacket.Rsp) packet;
                final int workoutId = rsp.getWorkoutId();

                // The transfer is dropped whatever result the stop response carries.
                synchronized (ML) {
                    L.i("processPacket deleting TransferHelper");
                    ML.transfer = null;
                }
                notifyStopFitTransferRsp(workoutId, rsp.getResult());
                return;
            }

            case 210: {
                final BFitDataCodec.BFitDataPacket dataPacket = (BFitDataCodec.BFitDataPacket) packet;
                synchronized (ML) {
                    final TransferHelper transfer = ML.transfer;
                    // Data that arrives with no transfer active, for example after a stop or a
                    // failed start, is logged and discarded.
                    if (transfer != null) {
                        transfer.addPacket(dataPacket);
                    } else {
                        L.e("processPacket samples unexpected BFitDataPacket", dataPacket);
                    }
                }
                return;
            }
        }
    }

    public boolean sendStopFitTransfer(final int workoutId) {
        L.i("sendStopFitTransfer", workoutId);

        // Passes 215 as the expected response type, along with workoutId, to executeWriteCommand
        // and returns whether its result reports success. The TransferHelper itself is cleared
        // later, when that stop response reaches processPacket.
        if (executeWriteCommand(BFitStopTransferPacket.encodeReq(workoutId), 215, workoutId).success()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
        // Without feature 16 the characteristic still connects through super.onDeviceConnected,
        // but BoltFit is not registered as a capability.
        if (Features.isEnabled(16)) {
            registerCapability(CapabilityType.BoltFit);
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    /**
     * Listeners receive the fitData array itself rather than a copy, so a change made by one
     * listener is visible to the others.
     */
    public final void notifyFitData(final int workoutId, final long fileOffset, @NonNull final byte[] fitData) {
        L.v("notifyFitData", workoutId, fitData);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BFitListener listener : mListeners) {
                    listener.onFitData(workoutId, fileOffset, fitData);
                }
            }
        });
    }

    public final void notifyStartFitTransferRsp(
            final int workoutId,
            final long fileOffset,
            @NonNull final BStartFitTransferResult result,
            final long totalFitSize) {
        L.v("notifyStartTransferRsp", workoutId, fileOffset, result, totalFitSize);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BFitListener listener : mListeners) {
                    listener.onStartFitTransferRsp(workoutId, fileOffset, result, totalFitSize);
                }
            }
        });
    }

    public final void notifyStopFitTransferRsp(final int workoutId, @NonNull final BStopFitTransferResult result) {
        L.v("notifyStopFitTransferRsp", workoutId, result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BFitListener listener : mListeners) {
                    listener.onStopFitTransferRsp(workoutId, result);
                }
            }
        });
    }

    /**
     * Holds state that is to be touched only while synchronized on the instance. Its constructor
     * is private, so only code inside BFitHelper can create one.
     */
    public static class MustLock {
        @Nullable
        public TransferHelper transfer;

        private MustLock() {
        }
    }

    public class TransferHelper extends BlobReceiver {

        public final int workoutId;
        public long fileOffset;

        /**
         * activeMs is stored as the starting fileOffset; processPacket passes the offset from the
         * start response here.
         */
        public TransferHelper(int workoutId, long activeMs) {
            this.workoutId = workoutId;
            this.fileOffset = activeMs;
        }

        @Override
        public @NonNull
        String TAG() {
            return L.getTag();
        }

        @Override
        public void onBlob(IBlob blob) {
            byte[] fitData = blob.getData();
            // The offset moves by the received gzip length before decompressing. For example,
            // offset 1000 and a 200-byte blob give 1200, which listeners receive together with the
            // decompressed bytes.
            fileOffset += fitData.length;

            try {
                final int originalSize = fitData.length;
                fitData = GZipHelper.decompress(fitData);
                final int compressedSize = fitData.length;
                // This is the ratio of received to decompressed size: 200 received bytes that
                // expand to 800 give 25.
                final int compressionPercent = (100 * originalSize) / compressedSize;

                L.v("onBlob received", originalSize, ">", compressedSize, "bytes", compressionPercent + "% compression");

            } catch (IOException e) {
                e.printStackTrace();

                L.e("onBlob GZipHelper.decompress() FAILED");
                // A blob that cannot be decompressed ends the whole transfer. A stop request goes
                // to the device, listeners get DECODING_ERROR, and the helper is dropped so that
                // later data packets are discarded.
                sendStopFitTransfer(workoutId);
                notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.DECODING_ERROR);
                ML.transfer = null;
                return;
            }

            notifyFitData(workoutId, fileOffset, fitData);
        }

        @Override
        public void onBlobDecodeFailed() {
            L.e("onBlobDecodeFailed");
            sendStopFitTransfer(workoutId);
            notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.DECODING_ERROR);
        }

        @Override
        public void onOutOfSequence(IBlobPacket blobPacket, int expectedSequenceNumber) {
            L.e("onOutOfSequence");
            sendStopFitTransfer(workoutId);
            notifyStopFitTransferRsp(workoutId, BStopFitTransferResult.OUT_OF_SEQUENCE);

            synchronized (ML) {
                ML.transfer = null;
            }
        }
    }

}
