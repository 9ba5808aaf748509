/*
 * Handles the workout characteristic of a connected device: it turns incoming packets into workout
 * status, sample, data, deletion and remote command events, and hands them to registered
 * listeners. processPacket dispatches on the packet type number. Sample packets go to a
 * TransferHelper that exists only between a successful start-transfer response and a stop response
 * or a decoding or sequence error. Multi-part deletion and data packets are joined by two
 * StdBlobReceiver instances before being decoded. The latest status and the active transfer live
 * in ML and are changed while synchronized on it. Each notify method posts to mCallbackHandler, so
 * listener callbacks run there rather than on the thread that processed the packet.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.RequestIdUint8;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BRemoteWorkoutCmdEventType;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BSetWorkoutStatusResult;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BStartTransferResult;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BStopTransferResult;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutSample;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutStatus;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.workout.BRemoteWorkoutCmdEventPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDataV1Codec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDataV2Codec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDeletionsCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutDisplayValuesCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutSampleCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStartTransferPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStatusCodec;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutStopTransferPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.AbstractCollection;
import java.util.concurrent.CopyOnWriteArraySet;

public class BWorkoutHelper extends ControlPointHelper implements Capability {
    
    private final static String TAG = "BWorkoutHelper";
    
    /**
     * Lets this helper look up the other characteristic helpers of the same device; getBAngiHelper
     * uses it to forward status and V1 data.
     */
    public interface Observer extends ControlPointHelper.Observer {
        
        @Nullable
        public CharacteristicHelper getCharacteristicHelper(Class<? extends CharacteristicHelper> helperClass);

    }
    
    public final RequestIdUint8 mRequestId = new RequestIdUint8();
    
    /**
     * Joins the sample packets of one workout transfer into blobs and decodes each blob into
     * samples. Because it is an inner class, it reports through the enclosing helper's notify
     * methods and can clear ML.transfer itself.
     */
    public class TransferHelper extends BlobReceiver {

        public final int workoutId;
        public final int samplePeriodSec;
        public final boolean compressed;

        /**
         * Reference sample that each sample group is decoded against. It is replaced by the last
         * decoded sample of every group, so groups must be decoded in arrival order.
         */
        public BWorkoutSampleCodec.BWorkoutSampleImplem prevSample;

        public TransferHelper(int workoutId, long firstSampleMs, int samplePeriodSec, boolean compressed) {
            this.workoutId = workoutId;
            // Starts the chain one sample period before the first sample's time. For example,
            // firstSampleMs 60000 with a 5 s period gives a reference sample at 55000 ms.
            this.prevSample = new BWorkoutSampleCodec.BWorkoutSampleImplem(firstSampleMs - samplePeriodSec*1000);
            this.samplePeriodSec = samplePeriodSec;
            this.compressed = compressed;
        }
        
        @Override
        public String TAG() {
            return BWorkoutHelper.TAG;
        }
        
        @Override
        public void onBlob(IBlob blob) {
            // Returns null when the blob cannot be decoded. Otherwise it holds the group's
            // samples, in the order they are passed on below.
            AbstractCollection<BWorkoutSampleCodec.BWorkoutSampleImplem> samples = BWorkoutSampleCodec.decodeSampleGroup(blob, prevSample, samplePeriodSec, compressed);
            
            if (samples != null) {
                for (BWorkoutSampleCodec.BWorkoutSampleImplem sample : samples) {
                    notifyWorkoutSample(workoutId, sample);
                    
                    // The same object given to listeners also becomes the reference for the next
                    // group, so later decoding depends on it staying as decoded.
                    prevSample = sample;
                }
            } else {
                Log.e(TAG, "onSmallBlob samples decoding error");
                
                // On a decoding failure the transfer is abandoned: the device is asked to stop,
                // listeners get DECODING_ERROR, and the helper is detached so later sample packets
                // are logged and dropped in processPacket.
                sendStopTransferWorkoutSamples(workoutId);
                notifyStopTransferRsp(workoutId, BStopTransferResult.DECODING_ERROR);
                ML.transfer = null;
            }
        }

        @Override
        public void onBlobDecodeFailed() {
            // Asks the device to stop and reports DECODING_ERROR, but leaves ML.transfer set; it
            // is cleared when the stop response arrives in processPacket.
            sendStopTransferWorkoutSamples(workoutId);
            notifyStopTransferRsp(workoutId, BStopTransferResult.DECODING_ERROR);
        }

        @Override
        public void onOutOfSequence(IBlobPacket packet, int expectedSequence) {
            Log.e(TAG, "onOutOfSequence");
            // A gap in the packet sequence means samples are missing, and decoding against
            // prevSample cannot go on. The transfer is stopped, reported as OUT_OF_SEQUENCE and
            // detached at once.
            sendStopTransferWorkoutSamples(workoutId);
            notifyStopTransferRsp(workoutId, BStopTransferResult.OUT_OF_SEQUENCE);
            ML.transfer = null;
        }
    }
    
    /**
     * Holds the state that processPacket reads and writes only inside synchronized (ML). Any new
     * access to these fields should take the same lock. The private constructor means only the
     * enclosing class creates the single ML instance.
     */
    public static class MustLock {
        public BWorkoutStatus status;
        public TransferHelper transfer;

        private MustLock() {}
    }
    public final MustLock ML = new MustLock();
    
    /**
     * A copy-on-write set lets the posted runnables iterate while listeners are added or cleared
     * from other threads. Adding the same listener twice has no effect.
     */
    public final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
    
    /**
     * Turns a joined workout data blob into a CruxBoltWorkoutData. The StdBlobResult returned
     * tells the receiver whether decoding worked, and listeners are told only on success.
     */
    public final StdBlobReceiver mWorkoutDataV2Receiver = new StdBlobReceiver() {
        
        @Override
        public String TAG() {
            return BWorkoutHelper.TAG + "-WorkoutDataV2Receiver";
        }
        
        @Override
        public StdBlobResult onBlob(int requestId, int channel, IBlob blob) {
            CruxBoltWorkoutData workoutData = CruxBoltWorkoutData.decode(blob.getData());
            if (workoutData == null) {
                return StdBlobResult.DECODING_ERROR;
            }
            
            Log.v(TAG(), "onBlob", workoutData);
            notifyWorkoutDataV2(requestId, workoutData);
            return StdBlobResult.SUCCESS;
        }
    };
    
    /**
     * Turns a joined deletions blob into the list of deleted workout ids. It returns
     * DECODING_ERROR without notifying anyone when the request cannot be decoded.
     */
    public final StdBlobReceiver mDeletionsReceiver = new StdBlobReceiver() {
        
        @Override
        public String TAG() {
            return BWorkoutHelper.TAG + "-DeletionsReceiver";
        }
        
        @Override
        public StdBlobResult onBlob(int requestId, int channel, IBlob blob) {
            BWorkoutDeletionsCodec.BWorkoutDeletionsReq req = BWorkoutDeletionsCodec.decodeReq(blob.getData());
            if (req == null) {
                Log.e(TAG(), "onBlob BWorkoutDeletionsCodec.decodeReq FAILED");
                return StdBlobResult.DECODING_ERROR;
            }
            
            Log.v(TAG(), "onBlob", req);
            
            int[] workoutIds = req.deletedWorkoutIds; 
            
            notifyDeletedWorkouts(workoutIds);
            return StdBlobResult.SUCCESS;
        }
    };

    public BWorkoutHelper(Observer observer) {
        // Binds this helper to the workout characteristic; the observer must also provide the
        // sibling-helper lookup used by getBAngiHelper.
        super(observer, BTLECharacteristic.Type.BOLT_WORKOUT);
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // PACKET PROCESSING
    // ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        // Each case casts the packet to the class that goes with its type number, so a number and
        // its class must stay paired. Type numbers with no case are dropped silently.
        switch (packet.getPacketType()) {
        case 157: {
            BWorkoutStatusCodec.GetRsp getRsp = (BWorkoutStatusCodec.GetRsp) packet;
            
            // The status is stored and announced under the same lock, so the stored status and the
            // one being announced do not get out of step. The BAngiHelper forwarding inside
            // notifyWorkoutStatus also runs while ML is held.
            synchronized (ML) {
                ML.status = getRsp;
                notifyWorkoutStatus(getRsp);
            }
            break;
        }
        case 158: {
            BWorkoutStatusCodec.SetRsp setRsp = (BWorkoutStatusCodec.SetRsp) packet;
            notifySetWorkoutStatusRsp(setRsp.getResult());
            break;
        }
        case 160: {
            BWorkoutStartTransferPacket.Rsp rsp = (BWorkoutStartTransferPacket.Rsp) packet;
            final int workoutId = rsp.getWorkoutId();
            final long activeMs = rsp.getRelTimeMs();
            final int samplePeriodSec = rsp.getSamplingPeriodSec();
            final BStartTransferResult result = rsp.getResult();
            // A TransferHelper is created only for an OK result, replacing any earlier one.
            // Listeners are told in every case, but without OK the following sample packets find
            // no helper.
            if (result == BStartTransferResult.OK) {
                synchronized (ML) {
                    Log.v(TAG, "processPacket creating TransferHelper", workoutId);
                    // The helper is installed before listeners are notified, so samples that
                    // follow the response already have a helper to decode them.
                    ML.transfer = new TransferHelper(workoutId, activeMs, samplePeriodSec, rsp.isCompressed());
                }
            }
            notifyStartTransferRsp(workoutId, activeMs, result);
            break;
        }
        case 161: {
            BWorkoutStopTransferPacket.Rsp rsp = (BWorkoutStopTransferPacket.Rsp) packet;
            final int workoutId = rsp.getWorkoutId();
            synchronized (ML) {
                Log.v(TAG, "processPacket deleting TransferHelper");
                // The transfer is dropped whatever the stop result is, including for stops sent by
                // TransferHelper after an error.
                ML.transfer = null;
            }
            final BStopTransferResult result = rsp.getResult();
            notifyStopTransferRsp(workoutId, result);
            break;
        }
        case 162: {
            BWorkoutSampleCodec.BWorkoutSamplePacket samplePacket = (BWorkoutSampleCodec.BWorkoutSamplePacket) packet;
            synchronized (ML) {
                TransferHelper transfer = ML.transfer;
                // Samples are accepted only while a transfer is active. Packets that arrive before
                // the start response or after a stop or error are logged and dropped.
                if (transfer != null) {
                    transfer.addPacket(samplePacket);
                } else {
                    Log.e(TAG, "processPacket samples unexpected BWorkoutSamplePacket", samplePacket);
                }
            }
            break;
        }
        case 216: {
            BWorkoutDeletionsCodec.BWorkoutDeletionsReqPart reqPart = (BWorkoutDeletionsCodec.BWorkoutDeletionsReqPart) packet;
            // Deletion request parts are joined by mDeletionsReceiver, which decodes them and
            // notifies listeners once the blob is complete.
            mDeletionsReceiver.addPacket(reqPart);
            break;
        }
        case 217: {
            BWorkoutDeletionsCodec.BWorkoutDeletionsRsp deletionsRsp = (BWorkoutDeletionsCodec.BWorkoutDeletionsRsp) packet;
            // Deletion responses are only logged; nothing is stored or forwarded.
            Log.v(TAG, "processPacket ignoring", deletionsRsp);
            break;
        }
        case 319: {
            BWorkoutDataV2Codec.BWorkoutDataV2Part part = (BWorkoutDataV2Codec.BWorkoutDataV2Part) packet;
            // The V2 part wraps a blob packet, and only that inner packet is given to the receiver
            // that joins the parts.
            mWorkoutDataV2Receiver.addPacket(part.getBlobPacket());
            break;
        }
        case 159: {
            BWorkoutDataV1Codec.Rsp workoutDataV1Rsp = (BWorkoutDataV1Codec.Rsp) packet;
            // V1 delivers a single value per packet. lapNum and value may be null and are passed
            // on unchanged.
            notifyWorkoutDataV1(
                    workoutDataV1Rsp.getWorkoutNum(),
                    workoutDataV1Rsp.getCruxDataType(),
                    workoutDataV1Rsp.getCruxAvgType(),
                    workoutDataV1Rsp.getLapIndex(),
                    workoutDataV1Rsp.getValue());
            break;
        }
        case 231: {
            BWorkoutDisplayValuesCodec.Rsp rsp = (BWorkoutDisplayValuesCodec.Rsp) packet;
            StdBlobRsp  blobRsp = rsp.getStdBlobRsp();
            // Result codes not listed in the condition below are dropped without notifying
            // listeners.
            int blobResultCode = blobRsp.getBlobResultCode();
            // Only result codes 0, 2 and 3 are passed on
            if (blobResultCode == StdBlobResultCode.SUCCESS 
                    || blobResultCode == StdBlobResultCode.OUT_OF_SEQUENCE 
                    || blobResultCode == StdBlobResultCode.DECODING_ERROR) {
                int requestId = blobRsp.getRequestId();
                notifySetDisplayValuesRsp(requestId, blobResultCode);
            }
            break;
        }
        case 232:
            // The event type is passed on as a raw int; BRemoteWorkoutCmdEventType is used only to
            // log it as text.
            notifyRemoteWorkoutCmdEvent(((BRemoteWorkoutCmdEventPacket)packet).getEventType());
            break;
        }
    }
        
    // /////////////////////////////////////////////////////////////////////////
    // CHAR WRITE
    // ///////////////////////////////////////////////////////////////////////// 

    /**
     * @return true if the write command succeeded
     */
    public boolean sendGetWorkoutStatus() {
        Log.v(TAG, "sendGetWorkoutStatus");
        byte[] req = BWorkoutStatusCodec.encodeGetReq();
        // The result only shows whether the write was issued. The status itself comes back later
        // as packet type 157 and reaches listeners through processPacket.
        return executeWriteCommand(req, 157).success();
    }
    
    /**
     * @return true if the write command succeeded
     */
    public boolean sendStopTransferWorkoutSamples(int workoutId) {
        Log.v(TAG, "sendStopTransferWorkoutSamples", workoutId);
        byte[] req = BWorkoutStopTransferPacket.encodeReq(workoutId);
        // The workout id is passed along with type 161, the same number processPacket uses for the
        // stop response that clears the transfer.
        return executeWriteCommand(req, 161, workoutId).success();
    }
    
    /**
     * Callbacks are posted to mCallbackHandler, so they run there and never on the thread that
     * called processPacket.
     */
    public interface Listener {
        
        /**
         * Response to a request to set the workout display values.
         * 
         * @param requestId 
         * @param blobResultCode a {@link StdBlobResultCode} value
         */
        public void onSetDisplayValuesRsp(int requestId, int blobResultCode);
        
        /**
         * A request to set the workout status has been processed by the workout device.
         * 
         * @param result
         */
        public void onSetWorkoutStatusRsp(@NonNull BSetWorkoutStatusResult result);
        
        /**
         * The workout status returned by the workout device, for example in response
         * to {@link BWorkoutHelper#sendGetWorkoutStatus()}.
         * 
         * @param status
         */
        public void onWorkoutStatus(@NonNull BWorkoutStatus status);
     
        /**
         * Response to a request to start transferring workout samples.
         * 
         * @param workoutId
         * @param activeMs  
         * @param result
         */
        public void onStartTransferRsp(int workoutId, long activeMs, @NonNull BStartTransferResult result);
        
        /**
         * The result of stopping a workout sample transfer. Also reported when a transfer is
         * aborted after a decoding or sequence error.
         * 
         * @param workoutId
         * @param result
         */
        public void onStopTransferRsp(int workoutId, @NonNull BStopTransferResult result);
        
        /**
         * Sample from a workout.
         * 
         * @param sample  
         */
        public void onWorkoutSample(int workoutId, @NonNull BWorkoutSample sample);
        
        /**
         * A single workout data value (the older alternative to WorkoutDataV2).
         * 
         * @param workoutNum
         * @param cruxDataType
         * @param cruxAvgType
         * @param lapNum
         * @param value
         */
        public void onWorkoutDataV1(int workoutNum, @NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, @Nullable Integer lapNum, @Nullable Double value);
        
        /**
         * Workout data (the newer alternative to WorkoutDataV1).
         * 
         * @param workoutData
         */
        public void onWorkoutDataV2(int requestId, @NonNull CruxBoltWorkoutData workoutData);
        
        /**
         * Workouts that have been deleted on the workout device.
         * 
         * @param deletedWorkouts array of workoutsIds that have been deleted
         */
        public void onDeletedWorkouts(@NonNull int[] deletedWorkouts);
        
        /**
         * Remote workout command event received from workout device.
         * 
         * @param eventType {@link BRemoteWorkoutCmdEventType}
         */
        public void onRemoteWorkoutCmdEvent(int eventType);
        
    }
    
    @Override
    public void clearListeners() {
        // Runnables that are already posted read mListeners when they run, so after clearing,
        // pending events reach no one.
        mListeners.clear();
    }
    
    @Override
    public Observer getObserver() {
        // The cast holds because the constructor only accepts this Observer type.
        return (Observer) super.getObserver();
    }
    
    @Nullable
    private BAngiHelper getBAngiHelper() {
        // May return null when the observer has no helper of that class, so every caller checks
        // for null before forwarding.
        return (BAngiHelper) getObserver().getCharacteristicHelper(BAngiHelper.class);
    }
    
    @Override
    public void onDeviceConnected() {
        Log.v(TAG, "onDeviceConnected");
        
        // The base class handles the connection first, then the capability is registered and the
        // status is requested.
        super.onDeviceConnected();
        
        // 16: DEVICE_ELEMNT feature
        if (Features.isEnabled(16)) {
            // The capability is registered only when the feature check passes; the status request
            // below is sent either way.
            registerCapability(CapabilityType.BoltWorkout);
        } else {
            Log.e(TAG, "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
        
        // Asks for the status on every connection, so ML.status and listeners are refreshed after
        // a reconnect.
        sendGetWorkoutStatus();
    }
    
    public final void notifyDeletedWorkouts(final @NonNull int[] deletedWorkouts) {
        Log.v(TAG, "notifyDeletedWorkouts", deletedWorkouts.length);
        // The isEmpty check skips posting when no one listens. Listeners are read again when the
        // runnable runs, so one added in between is still called.
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDeletedWorkouts(deletedWorkouts);
                }
            }
        });
    }
    
    public final void notifyRemoteWorkoutCmdEvent(final int eventType) {
        // All the notify methods follow one pattern: log, return early when there are no
        // listeners, then post a single runnable that calls every listener in turn.
        Log.v(TAG, "notifyRemoteWorkoutCmdEvent", BRemoteWorkoutCmdEventType.toString(eventType));
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onRemoteWorkoutCmdEvent(eventType);
                }
            }
        });
    }
    
    public final void notifySetDisplayValuesRsp(final int requestId, final int blobResultCode) {
        // blobResultCode reaches listeners as a raw int; StdBlobResultCode.toString is used only
        // for the log line.
        Log.v(TAG, "notifySetDisplayValuesRsp", requestId, StdBlobResultCode.toString(blobResultCode));
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetDisplayValuesRsp(requestId, blobResultCode);
                }
            }
        });
    }
    
    public final void notifySetWorkoutStatusRsp(@NonNull final BSetWorkoutStatusResult result) {
        Log.v(TAG, "notifySetWorkoutStatusRsp", result);
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSetWorkoutStatusRsp(result);
                }
            }
        });
    }
    
    public final void notifyStartTransferRsp(final int workoutId, final long activeMs, @NonNull final BStartTransferResult result) {
        Log.v(TAG, "notifyStartTransferRsp", workoutId, activeMs, result);
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStartTransferRsp(workoutId, activeMs, result);
                }
            }
        });
    }
    
    public final void notifyStopTransferRsp(final int workoutId, @NonNull final BStopTransferResult result) {
        Log.v(TAG, "notifyStopTransferRsp", workoutId, result);
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStopTransferRsp(workoutId, result);
                }
            }
        });
    }
    
    private void notifyWorkoutDataV1(final int workoutNum, @NonNull final CruxDataType cruxDataType, @NonNull final CruxAvgType cruxAvgType, @Nullable final Integer lapNum, @Nullable final Double value) {
        Log.v(TAG, "notifyWorkoutDataV1", workoutNum, cruxDataType, cruxAvgType, value);
        
        // BAngiHelper is called directly on the current thread, before the listener check, so it
        // gets V1 data even when no listener is registered.
        BAngiHelper bAngiHelper = getBAngiHelper();
        if (bAngiHelper != null) {
            bAngiHelper.notifyWorkoutDataV1(workoutNum, cruxDataType, cruxAvgType, lapNum, value);
        }
        
        if (mListeners.isEmpty())
            return;
        
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onWorkoutDataV1(workoutNum, cruxDataType, cruxAvgType, lapNum, value);
                }
            }
        });
    }
    
    public final void notifyWorkoutDataV2(final int requestId, @NonNull final CruxBoltWorkoutData workoutData) {
        // requestId is the one taken from the blob by mWorkoutDataV2Receiver, so a listener can
        // match the data to its request.
        Log.v(TAG, "notifyWorkoutDataV2", requestId, workoutData);
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onWorkoutDataV2(requestId, workoutData);
                }
            }
        });
    }
    
    public final void notifyWorkoutSample(final int workoutId, @NonNull final BWorkoutSample sample) {
        // Runs once for each decoded sample, so a large transfer posts one runnable per sample.
        Log.v(TAG, "notifyWorkoutSample", workoutId, workoutId, sample);
        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onWorkoutSample(workoutId, sample);
                }
            }
        });
    }
    
    private void notifyWorkoutStatus(@NonNull final BWorkoutStatus status) {
        Log.v(TAG, "notifyWorkoutStatus", status);
        
        // As with V1 data, BAngiHelper gets the status synchronously and whether or not there are
        // listeners. When called from processPacket, this happens while the lock on ML is held.
        BAngiHelper bAngiHelper = getBAngiHelper();
        if (bAngiHelper != null) {
            bAngiHelper.notifyWorkoutStatus(status);
        }

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onWorkoutStatus(status);
                }
            }
        });
    }

}
