/*
 * Tracks the external sensors the device reports and passes their changes on to BoltSensor
 * listeners. Sensor status replies arrive as multi-packet blobs, and processPacket hands each part
 * to a SensorStatusReceiver for its blob. That receiver's onBlob updates the sensor cache and
 * fires an added-or-updated or a removed callback. Manager-status, pair/forget and discovery
 * responses go straight to listeners, and a manager status that shows no discovery running purges
 * unpaired sensors. The sensor map, the receiver map and the last manager status live in ML, and
 * this class reads or writes them only while holding ML's monitor. Every listener callback runs
 * from a runnable posted to mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.RequestIdUint8;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.sensors.BPairSensorPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorManagerStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusImplem;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStartDiscoveryPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BSensorHelper extends ControlPointHelper implements Capability {

    public static final Logger L = new Logger("BSensorHelper");

    /**
     * Groups the mutable state this helper guards with the ML monitor; the private constructor
     * means only the enclosing helper creates an instance.
     */
    public static class MustLock {
        /**
         * Cached sensor statuses keyed by sensor id; it holds only sensors last reported as paired
         * or available, and entries are dropped on disconnect, or for unpaired sensors when
         * discovery is reported idle.
         */
        public final Map<Integer, BoltSensor.BSensorStatus> sensors;
        /**
         * Blob reassemblies in progress, keyed by blob id; an entry exists from the first part of
         * a blob until its receiver calls done().
         */
        public final Map<Integer, BSensorHelper.SensorStatusReceiver> sensorReceivers;
        /**
         * Last manager status received; it stays null until the first manager status response and
         * is not reset on disconnect.
         */
        public BoltSensor.BSensorManagerStatus status;

        private MustLock() {
            sensors = new HashMap<>();
            sensorReceivers = new HashMap<>();
            status = null;
        }
    }

    public final RequestIdUint8 mRequestId = new RequestIdUint8();
    public final MustLock ML = new MustLock();
    /**
     * Raw-typed set whose elements every notify method casts to BoltSensor.Listener, so anything
     * else placed here throws ClassCastException when a callback runs; copy-on-write iteration
     * walks a snapshot, so listeners may be added or removed during a callback loop.
     */
    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public BSensorHelper(Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_SENSOR);
    }

    @Override
    public void processPacket(Packet packet) {
        // Each case casts the packet to the class paired with its type code, so a code and its
        // class must stay matched; types not listed are ignored.
        switch (packet.getPacketType()) {
            case 170: {
                BSensorStatusPacket.RspPart rspPart = (BSensorStatusPacket.RspPart) packet;
                Integer blobId = rspPart.getBlobId();
                // Parts are grouped by blob id; a part with a null id cannot be matched to a
                // reassembly, so it is logged and dropped.
                if (blobId != null) {
                    synchronized (ML) {
                        // Reuses the receiver already collecting this blob, or starts one on its
                        // first part; e.g. three parts with blob id 5 share one receiver, and
                        // after it calls done() a later part with id 5 starts a fresh one.
                        BSensorHelper.SensorStatusReceiver sensorStatusReceiver = ML.sensorReceivers.get(blobId);
                        if (sensorStatusReceiver == null) {
                            sensorStatusReceiver = new BSensorHelper.SensorStatusReceiver(blobId);
                            ML.sensorReceivers.put(blobId, sensorStatusReceiver);
                        }
                        sensorStatusReceiver.addPacket(rspPart);
                    }
                } else {
                    L.e("processPacket", rspPart, "getBlobId returned null");
                }
                break;
            }
            case 172: {
                BSensorManagerStatusPacket.Rsp rsp = (BSensorManagerStatusPacket.Rsp) packet;
                // Discovery counts as active if either ANT or BTLE discovery runs; unpaired
                // sensors are purged only when both are idle.
                boolean isDiscovering = rsp.isAntDiscovering() || rsp.isBtleDiscovering();
                synchronized (ML) {
                    ML.status = rsp;
                    if (!isDiscovering) {
                        // Entries are removed through the iterator so the map can shrink during
                        // the loop without ConcurrentModificationException, and each purged sensor
                        // gets its removed callback first.
                        Iterator<Map.Entry<Integer, BoltSensor.BSensorStatus>> iter = ML.sensors.entrySet().iterator();
                        while (iter.hasNext()) {
                            BoltSensor.BSensorStatus status = iter.next().getValue();
                            if (!status.isPaired()) {
                                L.i("processPacket purging unpaired", status);
                                notifySensorStatusRemoved(status);
                                iter.remove();
                            }
                        }
                    }
                }
                // Called after the lock is released and after any removal notifications for this
                // packet have been posted.
                notifySensorManagerStatus(rsp);
                break;
            }
            case 171: {
                BPairSensorPacket.Rsp rsp = (BPairSensorPacket.Rsp) packet;
                // One response type carries both pair and forget results; isPair() selects which
                // listener callback is used.
                notifyPairForgetRsp(rsp.getSensorId(), rsp.isPair(), rsp.getResult());
                break;
            }
            case 168: {
                BStartDiscoveryPacket.Rsp rsp = (BStartDiscoveryPacket.Rsp) packet;
                notifyStartDiscoveryRsp(rsp.getResult());
                break;
            }
            case 169: {
                notifyStopDiscoveryRsp();
                break;
            }
        }
    }

    /**
     * Returns only the success flag of the write command; sensor statuses reach listeners later
     * through processPacket, not through this return value.
     */
    public boolean sendGetAllSensorStatus() {
        L.i("sendGetAllSensorStatus");
        byte[] data = BSensorStatusPacket.encodeReq();
        return executeWriteCommand(data, 170).success();
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
        // The capability is registered and all sensor status requested only when feature 16 is
        // enabled; otherwise the connect is just logged.
        if (Features.isEnabled(16)) {
            registerCapability(CapabilityType.BoltSensor);
            // Immediately get sensor info
            sendGetAllSensorStatus();
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    public void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        super.onDeviceNotConnected();

        // Each cached sensor gets a removed callback before the map is cleared, so listeners can
        // drop every sensor they were shown.
        synchronized (ML) {
            for (BoltSensor.BSensorStatus status : ML.sensors.values()) {
                notifySensorStatusRemoved(status);
            }
            ML.sensors.clear();
        }
    }

    public final void notifyPairForgetRsp(final int sensorId, final boolean doPair, final BoltSensor.BPairResult result) {
        L.v("notifyPairForgetRsp", sensorId, doPair);
        // Nothing is posted if no listener is registered at call time; the listeners present when
        // the runnable runs are the ones called.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    BoltSensor.Listener listener = (BoltSensor.Listener) iterator.next();
                    if (doPair) {
                        listener.onPairRsp(sensorId, result);
                    } else {
                        listener.onForgetRsp(sensorId, result);
                    }
                }
            }
        });
    }

    public final void notifySensorManagerStatus(final BoltSensor.BSensorManagerStatus status) {
        L.v("notifySensorManagerStatus", status);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltSensor.Listener) iterator.next()).onSensorManagerStatus(status);
                }
            }
        });
    }

    public final void notifySensorStatus(final BoltSensor.BSensorStatus sensorStatus) {
        L.v("notifySensorStatus", sensorStatus);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltSensor.Listener) iterator.next()).onSensorStatus(sensorStatus);
                }
            }
        });
    }

    /**
     * Used both for sensors the device reports as neither paired nor available and for sensors
     * dropped locally by a purge or a disconnect.
     */
    public final void notifySensorStatusRemoved(final BoltSensor.BSensorStatus sensorStatus) {
        L.v("notifySensorStatusRemoved", sensorStatus);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltSensor.Listener) iterator.next()).onSensorStatusRemoved(sensorStatus);
                }
            }
        });
    }

    public final void notifyStartDiscoveryRsp(final DiscoveryResult result) {
        L.v("notifyStartDiscoveryRsp", result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltSensor.Listener) iterator.next()).onStartDiscoveryRsp(result);
                }
            }
        });
    }

    public final void notifyStopDiscoveryRsp() {
        L.v("notifyStopDiscoveryRsp");
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltSensor.Listener) iterator.next()).onStopDiscoveryRsp();
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // SensorStatusReceiver
    //////////////////////////////////////////////////////////////////////////////////////////////

    public class SensorStatusReceiver extends BlobReceiver {

        /**
         * Separate logger with its own tag; inside this class it hides the outer static L.
         */
        public final Logger L = new Logger("BSensorHelper-SensorStatusReceiver");

        /**
         * Key under which this receiver sits in ML.sensorReceivers; done() uses it to remove the
         * receiver.
         */
        public final int blobId;

        public SensorStatusReceiver(int blobId) {
            this.blobId = blobId;
        }

        @Override
        public String TAG() {
            return L.getTag();
        }

        @Override
        public void onBlob(IBlob blob) {
            BSensorStatusImplem sensorStatus = BSensorStatusPacket.decodeRsp(blob);
            // A null decode result is logged, and the receiver is still released at the end.
            if (sensorStatus != null) {
                final int sensorId = sensorStatus.getSensorId();
                synchronized (ML) {
                    // A paired or available sensor is stored or replaced under its id, and one
                    // that is neither is removed from the cache; listeners get the matching status
                    // or removed callback.
                    if (sensorStatus.isPaired() || sensorStatus.isAvailable()) {
                        ML.sensors.put(sensorId, sensorStatus);
                        notifySensorStatus(sensorStatus);
                    } else {
                        ML.sensors.remove(sensorId);
                        notifySensorStatusRemoved(sensorStatus);
                    }
                }
            } else {
                L.e("onBlob decodeRsp FAILED");
            }
            // Each outcome (decoded blob, decode failure or out-of-sequence part) ends the
            // reassembly, so the next part with this blob id starts a new receiver.
            done();
        }

        @Override
        public void onBlobDecodeFailed() {
            L.e("onBlobDecodeFailed");
            done();
        }

        @Override
        public void onOutOfSequence(IBlobPacket packet, int expectedSeqNum) {
            L.e("onOutOfSequence");
            done();
        }

        /**
         * Takes ML itself; Java monitors are reentrant, so calling this while ML is already held
         * does not deadlock.
         */
        public void done() {
            synchronized (ML) {
                ML.sensorReceivers.remove(blobId);
            }
        }
    }
}
