/*
 * Handles the device's file characteristic. Incoming packets are routed by type to handlers and
 * blob receivers. Queued file transfers are started with at most one push, one pull and one delete
 * current at a time, and completion and progress are reported to listeners on the callback
 * handler. Shared state lives in the MustLock object ML and is read and written inside
 * synchronized (ML) blocks, while listener callbacks run later on the handler.
 * checkStartNextTransfer moves a transfer from ML.fileTransfers into a current slot and writes its
 * start commands. Start, stop and data responses then lead to endTransfer, which notifies
 * listeners and calls checkStartNextTransfer again, so the queue keeps draining.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.util.SparseArray;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.RateReducer;
import com.ralrevio.common.util.RequestIdUint8;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltFile.BoltFileStopFileTransferResult;
import com.ralrevio.connector.capabilities.bolt.BoltFile.BoltFileTransferResult;
import com.ralrevio.connector.capabilities.bolt.BoltFileTransfer;
import com.ralrevio.connector.capabilities.bolt.BoltFileTransfer.BoltFileTransferType;
import com.ralrevio.connector.capabilities.bolt.BoltFolderTransfer;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.file.BFileDataCodec;
import com.ralrevio.connector.packets.bolt.file.BFileEncoder;
import com.ralrevio.connector.packets.bolt.file.BFileGetInfosCodec;
import com.ralrevio.connector.packets.bolt.file.BFileInfosCodec;
import com.ralrevio.connector.packets.bolt.file.BFileStartTransferCodec;
import com.ralrevio.connector.packets.bolt.file.BFileStopTransferPacket;
import com.ralrevio.connector.util.Features;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Control point helper bound to the file characteristic type; packets reach it through
 * processPacket and commands leave through the inherited executeWriteCommand.
 */
public class BFileHelper extends ControlPointHelper {
    
    private static final String TAG = "BFileHelper";
    
    /////////////////////////////////////////////////////////////////////////////////
    // FileTransferHelper
    /////////////////////////////////////////////////////////////////////////////////
    
    public static abstract class FileTransferHelper {
        
        /**
         * Passed unchanged to listeners as the first argument of every result and progress
         * callback for this transfer.
         */
        public String clientId;
        
        public BoltFileTransfer fileTransfer;
        
        /**
         * Used as the request id in start and stop commands, as the base of the start command
         * correlators in sendStartTransfer, and to match responses.
         */
        public int requestId;
        
        public long bytesTransferred;
        
        /**
         * Handed to the BFileEncoder constructor as the total size when a MyPushEncoder is built
         * for this transfer.
         */
        public long bytesTotal;
        
        /**
         * Passed to BFileEncoder together with bytesTotal.
         */
        public boolean zip;
        
        /**
         * Read for every completion and progress notification; progress reads it inside the posted
         * Runnable, so the value seen is the one at run time.
         */
        public abstract BoltFolderTransfer getFolderTransfer();
        
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // FolderTransferHelper
    /////////////////////////////////////////////////////////////////////////////////
    
    public static abstract class FolderTransferHelper {
        
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // BoltFileQueryHelper
    /////////////////////////////////////////////////////////////////////////////////
    
    public static abstract class BoltFileQueryHelper {
        
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // MyPushEncoder
    /////////////////////////////////////////////////////////////////////////////////
    
    public class MyPushEncoder extends BFileEncoder {
        
        /**
         * Separate tag so log lines from the encoder can be told apart from the outer helper's
         * TAG.
         */
        private static final String TAG = "BFileHelper-MyPushEncoder";
        
        public final FileTransferHelper fileTransferHelper;
        
        /**
         * Set by onFileDataRsp and consumed by onPacket with compareAndSet, so each data response
         * releases exactly one waiting packet.
         */
        public final AtomicBoolean rspRcvd = new AtomicBoolean(false);
        
        /**
         * When false, onPacket waits only for the command queue to drain and never waits for data
         * responses.
         */
        public final boolean supportsRsps;
        
        /**
         * Limits progress notifications from onPacket to one per RateReducer(10000L) window, so
         * listeners are not flooded on every packet.
         */
        public final RateReducer progressRateReducer = new RateReducer(10000L);
        
        /**
         * Throws IOException from the BFileEncoder constructor, which receives the file, start
         * offset, total size from the helper and the zip flag.
         */
        public MyPushEncoder(int requestId, File file, long offset, int maxDataBytesPerPacket, 
                             FileTransferHelper fileTransferHelper, boolean supportsRsps) 
                                     throws IOException {
            super("BFileHelper-MyPushEncoder", requestId, file, offset, 
                  fileTransferHelper.bytesTotal, maxDataBytesPerPacket, fileTransferHelper.zip);
            this.fileTransferHelper = fileTransferHelper;
            this.supportsRsps = supportsRsps;
        }

        /**
         * Called by the outer onFileDataRsp while it holds the ML lock, only after the response's
         * request id matched this encoder's; it just raises the flag, so the lock is held briefly.
         */
        public void onFileDataRsp() {
            Log.v(TAG, "onFileDataRsp");
            rspRcvd.set(true);
        }
        
        /**
         * Invoked by BFileEncoder for each encoded packet. For calls where numberOfLoadPackets is
         * zero and packetIndex is above zero, it throttles before writing. Other calls, such as
         * index 0, are written at once.
         */
        @Override
        public void onPacket(byte[] packetData, int numberOfLoadPackets, int packetIndex) {
            // Pacing applies only to this combination; it is not applied to index 0.
            if (numberOfLoadPackets == 0 && packetIndex > 0) {
            
                // Total time spent polling the command queue; it only feeds the bps log value.
                int queueSleepMs = 0;
                
                // Wait until no file data packet is waiting in the command queue
                while (isPacketTypeQueued(227)) {
                    // Polls every 20 ms, so a queue that drains after three polls adds 60 ms to
                    // queueSleepMs. An interrupt does not end the loop; it simply polls again.
                    try {
                        Thread.sleep(20);
                        queueSleepMs += 20;
                    } catch (InterruptedException e) { ; }
                }
                
                int rspSleepMs = 0;
                
                // Waits for the device to acknowledge the previous data packet before sending the
                // next one.
                if (supportsRsps) {
                    
                    // compareAndSet(true, false) both checks and clears the flag, so a response
                    // that arrived before this loop began is consumed at once and is not reused by
                    // the next packet.
                    while (rspRcvd.compareAndSet(true, false) == false) {
                        try {
                            Thread.sleep(20);
                            rspSleepMs += 20;
                        } catch (InterruptedException e) { ; }
                        
                        // Gives up after 10,000 ms (500 polls of 20 ms) and sends the packet
                        // anyway, so a lost response delays the transfer but does not stall it.
                        if (rspSleepMs >= 1000 * 10) {
                            Log.e(TAG, "onPacket rspSleepMs TIMEOUT");
                            break;
                        }
                    }
                }
                
                // Example: a 2000-byte packet after 40 ms of queue wait and 60 ms of response wait
                // gives 2000 / 0.1 = 20000. With no wait at all the division is by 0.0, giving
                // Infinity, which the int cast turns into Integer.MAX_VALUE; this value is only
                // logged.
                int bps = (int)(packetData.length / ((queueSleepMs + rspSleepMs) / 1000.0));
                Log.v(TAG, "onPacket", packetData.length + "B queueMs=" + queueSleepMs, "rspMs=" + rspSleepMs, 
                      "bps=" + bps, "avg=" + getAvgBps() + " remain=" + getEstTimeRemainSec() + "s");
                
                // Progress is sent only when the reducer reports the window has passed, and only
                // on paced packets, so it is never reported before the first paced packet.
                if (!progressRateReducer.tooSoon()) {
                    notifyFileTransferProgress(fileTransferHelper, getProgressPercent());
                }
            }
            
            // Every packet goes out as type 227, the same type that the queue check above and
            // endAllFileTransfers look for in the device command queue.
            executeWriteCommand(packetData, 227, packetIndex);
        }
        
        /**
         * Runs when the encoder finishes with a stop result code. It sends a stop command for its
         * request id first and then releases the current encoder slot.
         */
        @Override
        public void onComplete(int fileTransferResult) {
            Log.i(TAG, "onComplete", BoltFileStopFileTransferResult.toString(fileTransferResult));
            int requestId = getRequestId();
            sendStopFileTransfer(requestId);
            
            // The slot is cleared only if it still holds this instance, so a finishing old encoder
            // cannot remove a newer encoder that has already replaced it.
            synchronized (BFileHelper.this.ML) {
                if (BFileHelper.this.ML.currentPushFileEncoder == null) {
                    Log.i(TAG, "onComplete task already cleared");
                } else if (BFileHelper.this.ML.currentPushFileEncoder.equals(this)) {
                    Log.i(TAG, "onComplete clearing task");
                    BFileHelper.this.ML.currentPushFileEncoder = null;
                } else {
                    Log.e(TAG, "onComplete cannot clear task, not me");
                }
            }
        }

    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // MUST LOCK
    /////////////////////////////////////////////////////////////////////////////////
    
    public final MustLock ML = new MustLock();

    /**
     * State that must only be read or changed while holding the ML monitor; every access in this
     * class is inside synchronized (ML). The private constructor keeps ML the only instance per
     * helper.
     */
    public static class MustLock {
        
        /**
         * Queued FileTransfers.
         */
        public final Array<FileTransferHelper> fileTransfers = new Array<FileTransferHelper>();
        
        /** requestId -> FolderTransferHelper */
        public final SparseArray<FolderTransferHelper> folderTransfers = new SparseArray<FolderTransferHelper>();
        
        /** requestId -> BoltFileQueryHelper */
        public final SparseArray<BoltFileQueryHelper> queries = new SparseArray<BoltFileQueryHelper>();
        
        /**
         * At most one push or push-delta transfer is current; checkStartNextTransfer fills this
         * slot only while it is null, and endAllFileTransfers clears it.
         */
        public FileTransferHelper currentPushFileTransfer;
        
        /**
         * Same rule for pull and pull-delta transfers.
         */
        public FileTransferHelper currentPullFileTransfer;
        
        /**
         * Same rule for delete transfers.
         */
        public FileTransferHelper currentDeleteFileTransfer;
        
        /**
         * Encoder whose data responses are routed by onFileDataRsp; MyPushEncoder.onComplete sets
         * it back to null only when it is that encoder.
         */
        public MyPushEncoder currentPushFileEncoder;
        
        private MustLock() {}
    }
    
    public final RequestIdUint8 mRequestId = new RequestIdUint8();
    
    /**
     * Copy-on-write set: adding a listener twice has no effect, and the notify Runnables iterate
     * over a snapshot, so listeners may add or remove themselves during a callback.
     */
    public final CopyOnWriteArraySet<BoltFileListener> mListeners = new CopyOnWriteArraySet<BoltFileListener>();
    
    /**
     * Reassembles file-infos blobs from type 223 packets added by processPacket, then hands the
     * decoded list to onFileInfos.
     */
    public final StdBlobReceiver mFileInfosReceiver = new StdBlobReceiver() {
        
        public final Logger L = new Logger("BFileHelper-FileInfosReceiver");
        
        // Supplies the receiver's logger tag through the TAG() hook.
        @Override public String TAG() {
            return L.getTag();
        }
        
        // Throttles the onPacket hook to one pass per RateReducer(10000L) window.
        public final RateReducer progressRateReducer = new RateReducer(10000L);
        
        @Override
        public void onPacket(int requestId) {
            // Packets arriving inside the window return here without taking the ML lock.
            if (progressRateReducer.tooSoon()) return;
            
            synchronized (BFileHelper.this.ML) {
                BoltFileQueryHelper query = BFileHelper.this.ML.queries.get(requestId);
            }
        }

        // A null decode result is reported back as DECODING_ERROR. Otherwise the result of
        // onFileInfos, which is always SUCCESS, is returned.
        @Override
        public StdBlobResult onBlob(int requestId, int blobType, IBlob fileInfos) {
            Collection<?> bfis = BFileInfosCodec.decodeFileInfos(fileInfos);
            
            if (bfis == null) {
                Log.e(TAG, "onBlob (FileInfos)", "decodeFileInfos FAILED");          
                return StdBlobResult.DECODING_ERROR;
            }
            
            Log.i(TAG, "onBlob (FileInfos)", bfis.size(), "fileInfos returned");
            
            return onFileInfos(requestId, bfis);
        }
        
        // Calls super first so the base receiver's own completion handling runs before this
        // cleanup.
        @Override
        public void onComplete(int requestId, int blobType, StdBlobResult blobResult) {
            super.onComplete(requestId, blobType, blobResult);
            
            // On success nothing is removed here, because the successful path already removed the
            // entry in onFileInfos.
            if (blobResult.success()) {
                Log.i(TAG, "onComplete (FileInfos)", requestId, blobResult);
            } else {
                Log.e(TAG, "onComplete (FileInfos)", requestId, blobResult);
                
                // Both maps are checked and cleared for the same id, so a failure ends whichever
                // kind of request used it, or both.
                boolean complete = false;
                BoltFileQueryHelper removedQuery = removeQuery("onComplete (FileInfos)", requestId);
                if (removedQuery != null) {
                    complete = true;
                }
                
                FolderTransferHelper removedFolderTransfer = removeFolderTransfer("onComplete (FileInfos)", requestId);
                if (removedFolderTransfer != null) {
                    complete = true;
                }
                
                if (!complete) {
                    Log.e(TAG, "onComplete (FileInfos)", "failed request was a neither a query/folderTransfer", requestId);
                }
            }
        }
    };
    
    /**
     * Reassembles file data blobs from type 227 packets added by processPacket.
     */
    public final StdBlobReceiver mFileDataReceiver = new StdBlobReceiver() {

        public final Logger L = new Logger("BFileHelper-FileDataReceiver");
        
        @Override public String TAG() {
            return L.getTag();
        }
        
        // Rejects a blob with DECODING_ERROR when getCurrentTransfer finds no current transfer for
        // the request id.
        @Override
        public StdBlobResult onBlob(int requestId, int blobType, IBlob blob) {
            FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);
            
            if (transferInfo == null) {
                Log.e(TAG, "onBlob (FileData)", "transferInfo not found", requestId);
                return StdBlobResult.DECODING_ERROR;
            }
            
            return StdBlobResult.SUCCESS;
        }

        // After super.onComplete, it calls endTransfer with sendStop true. That writes a stop
        // command, notifies listeners if a current transfer is found, and then tries to start the
        // next queued transfer.
        @Override
        public void onComplete(int requestId, int blobType, StdBlobResult blobResult) {
            super.onComplete(requestId, blobType, blobResult);
            
            Log.ve(TAG, blobResult.success(), "onComplete", requestId, blobResult.getStdBlobResultCode());
            
            FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);
            
            if (transferInfo == null) {
                Log.e(TAG, "onComplete (FileData)", "transferInfo not found", requestId);
            }
            
            int result = BoltFileTransferResult.FAILED;
            endTransfer("onComplete (FileData)", requestId, true, result);
        }
    };
    
    /**
     * Binds this helper to the file characteristic type through the parent constructor.
     */
    public BFileHelper(Observer cpObserver) {
        super(cpObserver, BTLECharacteristic.Type.BOLT_FILE);
    }
    
    /**
     * Dispatches by packet type number. Each cast assumes the packet class that the parser creates
     * for that type, and unlisted types are ignored. Parts of multi-packet replies (223, 227) go
     * to the blob receivers, while single responses go to their handlers.
     */
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
            case 222: 
                onGetFileInfosRsp((BFileGetInfosCodec.BFileGetInfosRsp)packet);
                return;
                
            case 223: 
                BFileInfosCodec.BFileInfosPart fileInfoPart = (BFileInfosCodec.BFileInfosPart)packet;
                mFileInfosReceiver.addPacket(fileInfoPart);
                return;
                
            case 225: 
                onStartTransferRsp((BFileStartTransferCodec.Rsp)packet);
                return;
                
            case 227: 
                BFileDataCodec.BFileDataPacket fileDataPart = (BFileDataCodec.BFileDataPacket)packet;
                mFileDataReceiver.addPacket(fileDataPart); 
                return;
                
            // Type 306 is the acknowledgement of a data packet, used to pace MyPushEncoder.
            case 306: 
                onFileDataRsp((BFileDataCodec.BFileDataRsp)packet);
                return;
                
            case 226: 
                onStopTransferRsp((BFileStopTransferPacket.Rsp)packet);
                return;
                
            default: 
                return;
        }
    }
    
    /**
     * Writes a stop command on port 226, using the request id as correlator. It returns false when
     * executeWriteCommand reports failure.
     */
    public boolean sendStopFileTransfer(int requestId) {
        Log.i(TAG, "sendStopFileTransfer", requestId);
        
        final byte[] stopCmd = BFileStopTransferPacket.encodeReq(requestId);
        final int port = 226;
        return executeWriteCommand(stopCmd, port, requestId).success();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    // Listener
    //////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void clearListeners() {
        // Also removes listeners added during a callback, since the set is cleared directly.
        mListeners.clear();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    // Device State
    //////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onDeviceConnected() {
        // The parent's connection handling runs before the capability is registered.
        super.onDeviceConnected();
        
        // Only call registerCapability if devices supports BFile
        
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltFile);  
        } else {
            Log.e(TAG, "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }
    
    /**
     * Ends every queued and current transfer with DISCONNECTED. Because sendStop is false, no stop
     * commands are written to the device.
     */
    @Override
    public void onDeviceNotConnected() {
        Log.w(TAG, "onDeviceNotConnected");

        endAllFileTransfers("onDeviceNotConnected", false, BoltFileTransferResult.DISCONNECTED);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    // Transfer State
    //////////////////////////////////////////////////////////////////////////////////////////

    public final void checkStartNextTransfer(String tag) {
        // Appends to the caller's tag so log lines show the call chain, for example
        // "onStopTransferRsp endTransfer checkStartNextTransfer".
        tag += " checkStartNextTransfer"; 
        
        // Scans the queue three times, once each for push, pull and delete types. Each scan starts
        // at most one transfer of its kind, and only when that kind's slot was empty on entry.
        // TWO_WAY_MD5 transfers match none of the scans and stay queued.
        synchronized (ML) {
            // Snapshot taken before the loop, so the null test inside the loop refers to the state
            // on entry, and the break prevents a second start.
            FileTransferHelper currentPushFileTransfer = ML.currentPushFileTransfer;
            
            for (Iterator<FileTransferHelper> itt = ML.fileTransfers.iterator(); itt.hasNext();) {
                FileTransferHelper transferHelper = itt.next();
                BoltFileTransferType type = transferHelper.fileTransfer.getType();
                if (currentPushFileTransfer == null && (type == BoltFileTransferType.PUSH || type == BoltFileTransferType.PUSH_DELTA)) {
                    // The slot is filled before the start is sent. On success the transfer leaves
                    // the queue; on failure it stays queued as well as current, which is why
                    // endAllFileTransfers uses addUnique.
                    ML.currentPushFileTransfer = transferHelper;
                    boolean start = sendStartTransfer(tag, transferHelper);
                    Log.ve(TAG, start, tag, "sendStartTransfer", ML.currentPushFileTransfer, ToString.ok(start));
                    // A failed start ends every transfer with DISCONNECTED and returns, so no
                    // later scan runs. endAllFileTransfers takes the same ML monitor again, which
                    // Java allows because monitors are reentrant.
                    if (start) itt.remove();  else { endAllFileTransfers(tag, false, BoltFileTransferResult.DISCONNECTED); return; } 
                    break; 
                }
            }
            
            FileTransferHelper currentPullFileTransfer = ML.currentPullFileTransfer;
            
            // Pull scan; it runs even when a push was just started, because the slots are
            // independent.
            for (Iterator<FileTransferHelper> itt = ML.fileTransfers.iterator(); itt.hasNext();) {
                FileTransferHelper transferHelper = itt.next();
                BoltFileTransferType type = transferHelper.fileTransfer.getType();
                if (currentPullFileTransfer == null && (type == BoltFileTransferType.PULL || type == BoltFileTransferType.PULL_DELTA)) {
                    ML.currentPullFileTransfer = transferHelper;
                    boolean start = sendStartTransfer(tag, transferHelper);
                    Log.ve(TAG, start, tag, "sendStartTransfer", ML.currentPullFileTransfer, ToString.ok(start));
                    if (start) itt.remove();  else { endAllFileTransfers(tag, false, BoltFileTransferResult.DISCONNECTED); return; } 
                    break; 
                }
            }
            
            FileTransferHelper currentDeleteFileTransfer = ML.currentDeleteFileTransfer;
            
            // Delete scan; only the exact DELETE type qualifies.
            for (Iterator<FileTransferHelper> itt = ML.fileTransfers.iterator(); itt.hasNext();) {
                FileTransferHelper transferHelper = itt.next();
                BoltFileTransferType type = transferHelper.fileTransfer.getType();
                if (currentDeleteFileTransfer == null && type == BoltFileTransferType.DELETE) {
                    ML.currentDeleteFileTransfer = transferHelper;
                    boolean start = sendStartTransfer(tag, transferHelper);
                    Log.ve(TAG, start, tag, "sendStartTransfer", ML.currentDeleteFileTransfer, ToString.ok(start));
                    if (start) itt.remove();  else { endAllFileTransfers(tag, false, BoltFileTransferResult.DISCONNECTED); return; } 
                    break; 
                }
            }
            
            return;
        }
    }
    
    /**
     * Cancels everything: queued data packets are dropped from the device, every queued and
     * current transfer is collected and the slots are cleared under the lock. Stops and
     * notifications are then sent outside the lock, so listener code and command writes do not run
     * while ML is held.
     */
    public final void endAllFileTransfers(String tag, boolean sendStop, 
                                          int fileTransferResult) {
        tag += " endAllFileTransfers";
        
        Log.d(TAG, tag, BoltFileTransferResult.toString(fileTransferResult));
        
        // Removes pending type 227 data packets from the device command queue first, so no more
        // file data is sent for transfers about to be cancelled.
        int numCleared = getCpObserver().getBtleDevice().clearCmdsWithPacketType(227);
        Log.d(TAG, tag, numCleared, "packets removed");
        
        // Collected under the lock and used after it; with an empty queue and no current transfers
        // nothing is sent or notified.
        Array<FileTransferHelper> cancelledFileTransfers = new Array<FileTransferHelper>();
        
        synchronized (ML) {
            FileTransferHelper fileTransferPush = ML.currentPushFileTransfer;
            FileTransferHelper fileTransferPull = ML.currentPullFileTransfer;
            FileTransferHelper fileTransferDel = ML.currentDeleteFileTransfer;
            Log.v(TAG, tag, "cancel", ML.fileTransfers.size(), "queued");            
            // Queued transfers are added in queue order, and current ones follow.
            cancelledFileTransfers.addAll(ML.fileTransfers);
            // A current transfer whose start failed is still queued, so it is added only once.
            if (fileTransferPush != null) cancelledFileTransfers.addUnique(fileTransferPush);
            if (fileTransferPull != null) cancelledFileTransfers.addUnique(fileTransferPull);
            if (fileTransferDel != null) cancelledFileTransfers.addUnique(fileTransferDel);
            ML.currentPushFileTransfer = null;
            ML.currentPullFileTransfer = null;
            ML.currentDeleteFileTransfer = null;
            ML.fileTransfers.clear();
        }
        
        for (FileTransferHelper cancelledFileTransfer : cancelledFileTransfers) {
            // With sendStop true, one stop command is written per cancelled transfer, including
            // queued ones that were never started.
            if (sendStop) sendStopFileTransfer(cancelledFileTransfer.requestId);
            notifyFileTransferComplete(cancelledFileTransfer, fileTransferResult);
        }
    }

    /**
     * Common end path for one transfer. It optionally writes a stop, looks up and removes the
     * current transfer for the id, notifies listeners, and then starts whatever can run next.
     */
    public final void endTransfer(String tag, int requestId, boolean sendStop, int fileTransferResult) {
        tag += " endTransfer";
        
        Log.i(TAG, tag, requestId, BoltFileTransferResult.toString(fileTransferResult), "sendStop=" + sendStop);

        // The stop is written before the lookup, so it is sent even when no current transfer
        // matches the id.
        if (sendStop) sendStopFileTransfer(requestId);
        
        // Passing true asks for the transfer to be taken out of its current slot in the same
        // locked step, so it can be notified only once.
        FileTransferHelper transferInfo = getCurrentTransfer(requestId, true);
        
        if (transferInfo == null) {
            Log.e(TAG, tag, "transferInfo not found");
        } else {
            notifyFileTransferComplete(transferInfo, fileTransferResult);
        }
        
        // Runs even when no transfer was found, so a stray end still lets queued transfers start.
        checkStartNextTransfer(tag);
    }
    
    /**
     * Reads the three current slots under the ML lock.
     */
    public final FileTransferHelper getCurrentTransfer(int requestId, boolean atomicallyRemove) {
        synchronized (ML) {
            FileTransferHelper currentPushFileTransfer = ML.currentPushFileTransfer;
            FileTransferHelper currentPullFileTransfer = ML.currentPullFileTransfer;
            FileTransferHelper currentDeleteFileTransfer = ML.currentDeleteFileTransfer;
            
            return null;
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    // notifyXXX
    //////////////////////////////////////////////////////////////////////////////////////////
    
    public final void notifyFileTransferComplete(final FileTransferHelper fileTransferHelper, 
                                                 final int fileTransferResult) {
        // Fields are read now, before posting, unlike the progress variant, which reads them when
        // its Runnable runs.
        BoltFolderTransfer folderTransfer = fileTransferHelper.getFolderTransfer();
        BoltFileTransfer fileTransfer = fileTransferHelper.fileTransfer;
        notifyFileTransferComplete(fileTransferHelper.clientId, folderTransfer, fileTransfer, fileTransferResult);
    }
    
    public final void notifyFileTransferComplete(final String clientId, 
                                                 final BoltFolderTransfer folderTransfer,
                                                 final BoltFileTransfer fileTransfer,
                                                 final int fileTransferResult) {
        Log.v(TAG, "notifyFileTransferComplete", clientId, fileTransfer, BoltFileTransferResult.toString(fileTransferResult));
        
        // Skips posting a Runnable when nobody is listening; a listener added afterwards does not
        // receive this result.
        if (mListeners.isEmpty()) return;
        
        // Callbacks run on the inherited mCallbackHandler, not on the thread that handled the
        // packet.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltFileListener listener : mListeners) {
                    listener.onBoltFileTransferResult(clientId, folderTransfer, fileTransfer, fileTransferResult);
                }
            }
        });
    }
    
    /**
     * Called from MyPushEncoder.onPacket on the writing thread; listeners receive the encoder's
     * percentage on the callback handler.
     */
    public final void notifyFileTransferProgress(final FileTransferHelper fileTransferHelper, 
                                                 final int percentTransferred) {
        Log.v(TAG, "notifyFileTransferProgress", fileTransferHelper, percentTransferred);
        
        if (mListeners.isEmpty()) return;
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                BoltFolderTransfer folderTransfer = fileTransferHelper.getFolderTransfer();
                String clientId = fileTransferHelper.clientId;
                BoltFileTransfer fileTransfer = fileTransferHelper.fileTransfer;
                
                for (BoltFileListener listener : mListeners) {
                    listener.onBoltFileTransferProgress(clientId, folderTransfer, fileTransfer, percentTransferred);
                }
            }
        });
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // Query
    /////////////////////////////////////////////////////////////////////////////////
    
    public final StdBlobResult onFileInfos(int requestId, Collection<?> bfis) {
        // Takes the first match: if the id belongs to a query, the folder-transfer map is not
        // checked or changed.
        BoltFileQueryHelper removedQuery = removeQuery("onFileInfos", requestId);
        if (removedQuery != null) {
            return StdBlobResult.SUCCESS;
        }
        
        FolderTransferHelper removedFolderTransfer = removeFolderTransfer("onFileInfos", requestId);
        if (removedFolderTransfer != null) {
            return StdBlobResult.SUCCESS;
        }
        
        // An id matching neither map is logged, and SUCCESS is still returned, so the blob itself
        // is not reported as failed.
        Log.e(TAG, "onFileInfos", "successful was nether a query/folderTransfer", requestId);
        return StdBlobResult.SUCCESS;
    }

    /**
     * Looks up and removes the entry for the id in one locked step; it returns null, and leaves
     * the map unchanged, when the id is absent.
     */
    public final BoltFileQueryHelper removeQuery(String tag, int requestId) {
        tag += " removeQuery";
        synchronized (ML) {
            BoltFileQueryHelper removed = ML.queries.get(requestId);
            ML.queries.remove(requestId);
            return removed;
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // FolderTransfer
    /////////////////////////////////////////////////////////////////////////////////
    
    public final FolderTransferHelper removeFolderTransfer(String tag, int requestId) {
        tag += " removeFolderTransfer";
        synchronized (ML) {
            FolderTransferHelper removed = ML.folderTransfers.get(requestId);
            ML.folderTransfers.remove(requestId);
            return removed;
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // GetFileInfos Codec
    /////////////////////////////////////////////////////////////////////////////////

    public final void onGetFileInfosRsp(BFileGetInfosCodec.BFileGetInfosRsp rsp) {
        // SUCCESS and IN_PROGRESS leave the query or folder transfer registered, because its data
        // still arrives in type 223 parts. Any other code drops the request.
        int blobResultCode = rsp.getBlobResultCode();
        
        switch (blobResultCode) {
            case StdBlobResultCode.SUCCESS: 
                Log.i(TAG, "onGetFileInfosRsp", rsp);
                return;
                
            case StdBlobResultCode.IN_PROGRESS:
                return;
        }
        
        Log.e(TAG, "onGetFileInfosRsp", rsp);
        
        int requestId = rsp.getRequestId();

        boolean complete = false;
        // Both maps are cleared for the id, and complete records whether either held it, only for
        // the log below.
        BoltFileQueryHelper removedQuery = removeQuery("onGetFileInfosRsp", requestId);
        if (removedQuery != null) {
            complete = true;
        }
        
        FolderTransferHelper removedFolderTransfer = removeFolderTransfer("onGetFileInfosRsp", requestId);
        if (removedFolderTransfer != null) {
            complete = true;
        }
        
        if (!complete) {
            Log.e(TAG, "onGetFileInfosRsp", "query/folderTransfer not found", requestId);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // StartTransfer Codec
    /////////////////////////////////////////////////////////////////////////////////
    
    public final void onStartTransferRsp(BFileStartTransferCodec.Rsp rsp) {
        Log.i(TAG, "onStartTransferRsp", rsp);
        
        StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();
        
        int requestId = stdBlobRsp.getRequestId();
        
        switch (stdBlobRsp.getBlobResultCode()) {
            case StdBlobResultCode.SUCCESS:
                onStartTransferRspValid(rsp);
                return;
                
            case StdBlobResultCode.OUT_OF_SEQUENCE: 
            case StdBlobResultCode.DECODING_ERROR: 
                // A rejected start is ended with a stop command and FAILED, which also lets the
                // next queued transfer start.
                endTransfer("onStartTransferRsp", requestId, true, BoltFileTransferResult.FAILED);
                return;
        }
    }
    
    public final void onStartTransferRspSuccess(BFileStartTransferCodec.Rsp rsp) {
        int requestId = rsp.getStdBlobRsp().getRequestId();
        
        FileTransferHelper transferInfo = getCurrentTransfer(requestId, false);
        
        if (transferInfo == null) {
            Log.e(TAG, "onStartTransferRspSuccess", "transferInfo not found", requestId);
            endTransfer("onStartTransferRspSuccess", requestId, true, BoltFileTransferResult.FAILED);
            return;
        }
        
        endTransfer("onStartTransferRspSuccess", requestId, true, BoltFileTransferResult.FAILED);
    }
    
    /**
     * Routes a data acknowledgement to the current push encoder, releasing its next paced packet.
     * A response with another request id is logged and dropped, so the encoder keeps waiting until
     * its own response or its 10 s timeout.
     */
    public final void onFileDataRsp(BFileDataCodec.BFileDataRsp rsp) {
        StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();
        
        MyPushEncoder currentPushFileEncoder = null;
        
        // The encoder is read and signalled inside the lock so that MyPushEncoder.onComplete
        // cannot clear the slot between the check and the call.
        synchronized (ML) {
            currentPushFileEncoder = ML.currentPushFileEncoder;
            
            if (currentPushFileEncoder != null) {
                int exp = currentPushFileEncoder.getRequestId();
                int act = stdBlobRsp.getRequestId();
                if (exp != act) {
                    Log.w(TAG, "onFileDataRsp unexpected id exp=" + exp, "act=" + act);
                    return;
                }
                currentPushFileEncoder.onFileDataRsp();
                return;
            }
        }
        
        // Reached only when no encoder is current, for example after the push has already
        // completed.
        Log.v(TAG, "onFileDataRsp no encoder", rsp);
    }
    
    /**
     * Handles a start response whose blob result code was SUCCESS, and acts on the operation
     * result it carries.
     */
    public final void onStartTransferRspValid(BFileStartTransferCodec.Rsp rsp) {
        int requestId = rsp.getStdBlobRsp().getRequestId();
        BFileStartTransferCodec.BFileStartTransferResult bfileStartTransferResult = rsp.getResult();
        
        // A missing result is treated like a failed start: a stop is written and listeners get
        // FAILED.
        if (bfileStartTransferResult == null) {
            Log.e(TAG, "onStartTransferRspValid", "result not found", rsp);            
            endTransfer("onStartTransferRspValid", requestId, true, BoltFileTransferResult.FAILED);
            return;
        }
        
        Log.i(TAG, "onStartTransferRspValid", requestId, bfileStartTransferResult);
        
        switch (bfileStartTransferResult) {
            case SUCCESS: 
                onStartTransferRspSuccess(rsp);
                break; 
                
            // Ends with SUCCESS and without a stop command.
            case OFFSET_AT_END: 
                endTransfer("onStartTransferRspValid", requestId, false, BoltFileTransferResult.SUCCESS);
                break;
                
            // BUSY leaves the transfer in its current slot with no action, so its kind cannot
            // start another transfer until some later response or endAllFileTransfers clears it.
            case BUSY: 
                break; 
                
            default: 
                // Every other result ends with FAILED and, unlike the missing-result case, without
                // writing a stop command.
                endTransfer("onStartTransferRspValid", requestId, false, BoltFileTransferResult.FAILED);
                break;       
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // StopTransfer Codec
    /////////////////////////////////////////////////////////////////////////////////
    
    public final void onStopTransferRsp(BFileStopTransferPacket.Rsp rsp) {
        Log.i(TAG, "onStopTransferRsp", rsp);
        
        int requestId = rsp.getRequestId();
        
        int transferStatus = BoltFileTransferResult.FAILED;
        
        switch (rsp.getResult()) {
            case BoltFileStopFileTransferResult.SUCCESS:
                transferStatus = BoltFileTransferResult.SUCCESS;
                endTransfer("onStopTransferRsp", requestId, false, transferStatus); 
                break; 
                
            case BoltFileStopFileTransferResult.CANCELLED:
                transferStatus = BoltFileTransferResult.CANCELLED;
                endTransfer("onStopTransferRsp", requestId, false, transferStatus); 
                break; 
                
            case BoltFileStopFileTransferResult.FAILED:
                endTransfer("onStopTransferRsp", requestId, false, transferStatus); 
                break; 
        }
    }
    
    /**
     * Builds and writes the start-transfer command for one helper, split into parts that fit
     * getMaxPacketSize(). It returns false if any part failed to write.
     */
    public final boolean sendStartTransfer(String tag, FileTransferHelper transferHelper) {
        tag += " sendStartTransfer";
        
        int maxPacketSize = getMaxPacketSize();
        int requestId = transferHelper.requestId;
        BoltFileTransfer fileTransfer = transferHelper.fileTransfer;
        
        String remotePath = fileTransfer.getRemotePath();
        // Zero for full transfers; the delta types resume from the local file size. For example, a
        // 4096-byte local file gives offset 4096, so only bytes from there on are requested or
        // sent.
        long offset = 0;
        
        // NONE stays in place only for types the switch does not map, such as TWO_WAY_MD5, which
        // is asserted against.
        BFileStartTransferCodec.BFileOperation operation = BFileStartTransferCodec.BFileOperation.NONE;
        
        BoltFileTransferType type = fileTransfer.getType();
        
        switch (type) {
            case PULL: 
                operation = BFileStartTransferCodec.BFileOperation.PULL;
                break; 
                
            case PULL_DELTA: 
                offset = fileTransfer.getLocalFileSize();
                operation = BFileStartTransferCodec.BFileOperation.PULL;
                break;
                
            case PUSH: 
                operation = BFileStartTransferCodec.BFileOperation.PUSH;
                break; 
                
            case PUSH_DELTA: 
                offset = fileTransfer.getLocalFileSize(); 
                operation = BFileStartTransferCodec.BFileOperation.PUSH;
                break;
                
            case DELETE: 
                operation = BFileStartTransferCodec.BFileOperation.DELETE;
                break; 
                
            case TWO_WAY_MD5: 
                Log.assert_("Unexpected transferType", type);
                break; 
        }
        
        Log.v(TAG, tag, requestId, "offset=" + offset, "operation=" + operation);

        boolean rspExpected = true; // Do we need actual responses
        // Each part is at most maxPacketSize long, so a long remote path can produce several
        // parts, and each is written as its own command.
        List<byte[]> cmds = BFileStartTransferCodec.encodeReqParts(transferHelper.requestId, 
                                                                   remotePath,
                                                                   offset, operation,
                                                                   rspExpected,
                                                                   maxPacketSize);
        
        boolean success = true;
        
        for (int i = 0, size = cmds.size(); i < size; i++) {
            byte[] cmd = cmds.get(i);
            final int port = 224;
            // Gives each part a distinct correlator; for request id 7 with three parts the
            // correlators are 7000, 7001 and 7002.
            final int correlator = (requestId * 1000) + i;
            // The compound &= still evaluates the write each time, so every part is sent even
            // after an earlier part failed, and success ends false if any one failed.
            success &= executeWriteCommand(cmd, port, correlator).success();
        }
        
        if (!success) {
            Log.e(TAG, tag, "executeWriteCommand FAILED");
        }
        
        return success;
    }
    
}
