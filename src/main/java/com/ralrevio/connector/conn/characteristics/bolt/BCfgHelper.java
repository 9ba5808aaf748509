/*
 * Handles a device's Bolt config characteristic. It sends config read requests, routes each
 * incoming packet by type through processPacket, and reports results to the registered listeners
 * through runnables posted on mCallbackHandler. Blobs that arrive in several packets are rebuilt
 * by receiver objects: display config and prefs transfers get one receiver per blob id, kept in ML
 * from their sequence-0 packet until they finish, while route info and plan id transfers each
 * share one receiver. The latest values are cached in ML, and every read or write of them must
 * hold ML's monitor. On connect it may register its capability and request the app version, and
 * the reply to that request decides whether the Angi helper registers its own capability.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.common.util.RequestIdUint8;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BCompCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BMapTilePackStatus;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BMapTilePackSyncState;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BPartitionType;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BSensorCfg;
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
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCompCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BDisplayCfgCodec;
import com.ralrevio.connector.packets.bolt.cfg.BDisplayCfgResetPacket;
import com.ralrevio.connector.packets.bolt.cfg.BMapActionCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BMapStatusCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BPartitionInfoCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BPlanIdCodec;
import com.ralrevio.connector.packets.bolt.cfg.BRouteInfoCodec;
import com.ralrevio.connector.packets.bolt.cfg.BSensorCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BUpgradeActionPacket;
import com.ralrevio.connector.packets.bolt.cfg.CruxBoltPrefsCodec;
import com.ralrevio.connector.util.Features;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltFeature;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.route.CruxRouteResultType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uses the inherited members mCallbackHandler, executeWriteCommand and registerCapability.
 * Listener callbacks are never called directly from processPacket; they are always posted as
 * runnables, so they run after the packet handling (and any ML lock) has finished.
 */
public class BCfgHelper extends ControlPointHelper implements Capability {

    public static final Logger L = new Logger("BCfgHelper");

    /**
     * Adds a lookup for sibling helpers on the same device. checkRegisterAngiHelper uses it to
     * find BAngiHelper and logs an error, rather than failing, when it returns null.
     */
    public interface Observer extends ControlPointHelper.Observer {

        /**
         * @return The requested helper or <b>null</b> if the parent doesn't support this helper.
         */
        CharacteristicHelper getCharacteristicHelper(Class<? extends CharacteristicHelper> clazz);
    }

    //////////////////////////////////////////////////////////////////////
    // Receivers
    //////////////////////////////////////////////////////////////////////

    public class DisplayCfgReceiver extends BlobReceiver {

        /**
         * This instance logger shadows the outer static L, so every L.e call inside this receiver
         * logs under the receiver's own tag.
         */
        public final Logger L = new Logger("BCfgHelper-DisplayCfgReceiver");

        /**
         * The blob id from the first packet of the transfer. It is both the key in
         * ML.displayReceivers and the request id passed to listeners.
         */
        public final int requestId;

        public DisplayCfgReceiver(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public String TAG() {
            return L.getTag();
        }

        /**
         * Passes the rebuilt bytes to listeners, then done() drops this receiver so that a later
         * transfer reusing the same blob id must start again at sequence 0.
         */
        @Override
        public void onBlob(IBlob blob) {
            byte[] data = blob.getData();
            notifyDisplayCfg(requestId, data);
            done();
        }

        /**
         * The transfer is abandoned without telling listeners. After done() removes the receiver,
         * the remaining packets of this blob are rejected by processPacket because their sequence
         * is not 0.
         */
        @Override
        public void onOutOfSequence(IBlobPacket packet, int expSeg) {
            L.e("onOutOfSequence", requestId);
            done();
        }

        /**
         * As with out-of-sequence input, listeners get nothing and the receiver is discarded.
         */
        @Override
        public void onBlobDecodeFailed() {
            L.e("onBlobDecodeFailed", requestId);
            done();
        }

        /**
         * Locks ML because processPacket reads and inserts displayReceivers under the same
         * monitor. processPacket holds ML while calling addPacket, and Java monitors are
         * reentrant, so this also works if the base class calls back here synchronously from
         * addPacket.
         */
        public void done() {
            synchronized (ML) {
                ML.displayReceivers.remove(requestId);
            }
        }
    }

    public class CruxBoltPrefsReceiverV2 extends StdBlobReceiver {

        public final Logger L = new Logger("BCfgHelper-CruxBoltPrefsReceiverV2");

        /**
         * The blob id the receiver was created for and the key under which processPacket stores it
         * in ML.cfgSetReceivers.
         */
        public final int requestId;

        public CruxBoltPrefsReceiverV2(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public String TAG() {
            return L.getTag();
        }

        /**
         * The requestId parameter shadows the field, so listeners get the value supplied by
         * StdBlobReceiver. A prefs blob that fails CruxBoltPrefs.decode is reported to the base
         * class as DECODING_ERROR, and listeners are not notified.
         */
        @Override
        public StdBlobResult onBlob(int requestId, int code, IBlob blob) {
            byte[] data = blob.getData();
            CruxBoltPrefs cruxBoltPrefs = new CruxBoltPrefs();
            if (cruxBoltPrefs.decode(data)) {
                notifyCruxBoltPrefs(requestId, cruxBoltPrefs);
                return StdBlobResult.SUCCESS;
            } else {
                L.e("onBlob decode FAILED");
                return StdBlobResult.DECODING_ERROR;
            }
        }

        /**
         * Runs the base completion handling first, then removes the map entry. The key removed is
         * the requestId parameter, which shadows the field.
         */
        @Override
        public void onComplete(int requestId, int expSeq, StdBlobResult result) {
            super.onComplete(requestId, expSeq, result);
            synchronized (BCfgHelper.this.ML) {
                BCfgHelper.this.ML.cfgSetReceivers.remove(requestId);
            }
        }
    }

    /**
     * One shared instance (mRouteInfoReceiver) takes every route info part, with no per-blob map
     * and no sequence-0 check in processPacket.
     */
    private class RouteInfoReceiver extends StdBlobReceiver {

        public final Logger L = new Logger("BCfgHelper-RouteInfoReceiver");

        @Override
        public String TAG() {
            return L.getTag();
        }

        /**
         * The bytes are passed on undecoded, and the result is always SUCCESS.
         */
        @Override
        public StdBlobResult onBlob(int requestId, int code, IBlob blob) {
            byte[] data = blob.getData();
            notifyRouteInfo(requestId, data);
            return StdBlobResult.SUCCESS;
        }
    }

    private class PlanIdReceiver extends StdBlobReceiver {

        public final Logger L = new Logger("BCfgHelper-PlanIdReceiver");

        @Override
        public String TAG() {
            return L.getTag();
        }

        /**
         * A payload of exactly one zero byte means no plan is set. For example, data {0} gives
         * planId null, which is then cached and reported. Any other payload is decoded as a
         * CruxPlanId. If decoding fails, ML.planId keeps its previous value and DECODING_ERROR is
         * returned without notifying.
         */
        @Override
        public StdBlobResult onBlob(int requestId, int code, IBlob blob) {
            byte[] data = blob.getData();

            CruxPlanId planId;
            if (data.length == 1 && data[0] == 0) {
                planId = null;
            } else {
                Decoder decoder = new Decoder(data);
                planId = CruxPlanId.decode(decoder);
                if (planId == null) {
                    L.e("onBlob CruxPlanId.decode FAILED");
                    return StdBlobResult.DECODING_ERROR;
                }
            }

            // The cache is written before notifyPlanId posts its runnable, so listeners that read
            // ML.planId when called see the new value.
            synchronized (BCfgHelper.this.ML) {
                BCfgHelper.this.ML.planId = planId;
            }

            notifyPlanId(requestId, planId);

            return StdBlobResult.SUCCESS;
        }
    }

    /**
     * Groups all cached state that must be accessed only while synchronized on the ML instance.
     * The private constructor limits creation to the enclosing class, which makes the single ML
     * field below.
     */
    public static class MustLock {
        /**
         * Holds the last non-null value per Bolt config type from 0xA4 packets. A newer value
         * replaces the older one.
         */
        public final Map<BoltCfg.BBoltCfg, Object> boltValues = new HashMap<>();
        /**
         * Holds the last non-null value per component config type from 0x98 packets.
         */
        public final Map<BoltCfg.BCompCfg, Object> compValues = new HashMap<>();
        /**
         * Receivers for display config transfers still in progress, keyed by blob id. An entry
         * lasts from a sequence-0 packet until done().
         */
        public final SparseArray<DisplayCfgReceiver> displayReceivers = new SparseArray<>();
        /**
         * Receivers for prefs transfers still in progress, keyed by blob id and removed in
         * onComplete.
         */
        public final SparseArray<CruxBoltPrefsReceiverV2> cfgSetReceivers = new SparseArray<>();
        /**
         * Holds the latest status per tile pack id. The entry being replaced is handed to
         * listeners as the previous status.
         */
        public final LongSparseArray<BoltCfg.BMapTilePackStatus> tilePackStatuses = new LongSparseArray<>();
        /**
         * Holds the whole latest partition info packet per partition type.
         */
        public final SparseArray<BPartitionInfoCfgPacket> partitionInfos = new SparseArray<>();

        public CruxPlanId planId; // null == no planId set
        /**
         * Stays null until the first MAP_PACK_VERSION map action reply carries an Integer.
         */
        public Integer mapPackVersion;
        /**
         * Starts UNKNOWN and returns to UNKNOWN on disconnect. It becomes SYNCING or STOPPED only
         * from START_SYNC or STOP_SYNC map action replies.
         */
        public int tilePackSyncState = BMapTilePackSyncState.UNKNOWN;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final RequestIdUint8 mRequestId = new RequestIdUint8();

    /**
     * A copy-on-write set lets the posted runnables iterate while listeners are added or removed.
     * Each loop sees a snapshot taken when the runnable runs, not when it was posted.
     */
    public final CopyOnWriteArraySet<BCfgHelperListener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Narrows the inherited observer to this helper's Observer type, which the constructor
     * requires.
     */
    @Override
    public Observer getObserver() {
        return (Observer) super.getObserver();
    }

    /**
     * Shared receivers keep their state across transfers, unlike the per-blob receivers held in
     * ML.
     */
    public final StdBlobReceiver mRouteInfoReceiver = new RouteInfoReceiver();
    public final StdBlobReceiver mPlanIdReceiver = new PlanIdReceiver();

    public final AtomicInteger mMapActionRequestId = new AtomicInteger(0);


    /**
     * Ties the helper to the BOLT_CFG characteristic type.
     */
    public BCfgHelper(Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_CFG);
    }

    //////////////////////////////////////////////////////////////////////
    // BCfgHelper Commands
    //////////////////////////////////////////////////////////////////////

    /**
     * Get the specified Bolt Cfg
     *
     * @return true if a BLE packet was sent, false otherwise.
     */
    public boolean sendGetBoltCfg_V1(BoltCfg.BBoltCfg cfgType) {
        // Encodes a request with a null value and sends it with 0xA4, the same packet type
        // processPacket handles for replies, plus the config's code. The reply is not returned
        // here; it arrives later in processPacket, which caches it in ML.boltValues and notifies
        // listeners.
        L.i("sendGetBoltCfg_V1", cfgType);
        return executeWriteCommand(
                BBoltCfgPacket.encodeReqRsp(cfgType, null),
                0xA4, cfgType.getCode()).success();
    }

    //////////////////////////////////////////////////////////////////////
    // BCfgHelper - Capability
    //////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        // Only removes listeners. The values cached in ML and any in-progress receivers stay as
        // they are.
        mListeners.clear();
    }

    /**
     * Each handled case returns; cases that end in break, and packet types not listed, are
     * ignored. Cases without an instanceof check assume the packet has the class they cast to; any
     * other class would throw ClassCastException.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {

            case 0xA6: {
                if (packet instanceof BDisplayCfgCodec.SendPacketReq) {
                    BDisplayCfgCodec.SendPacketReq sendPacketReq = (BDisplayCfgCodec.SendPacketReq) packet;
                    // The lookup and the insert of a new receiver happen under one lock, so they
                    // cannot interleave with done() removing an entry for the same blob id.
                    synchronized (ML) {
                        Integer blobId = sendPacketReq.getBlobId();
                        if (blobId == null) {
                            L.e("processPacket", 0xA6, "missing blob ID");
                        } else {
                            DisplayCfgReceiver receiver = ML.displayReceivers.get(blobId);
                            if (receiver != null) {
                                receiver.addPacket(sendPacketReq);
                            } else {
                                int segment = sendPacketReq.getSequence();
                                // A transfer can only begin at sequence 0. For example, if the
                                // first packet seen for blob 5 has sequence 3, no receiver exists,
                                // so it is logged and dropped, and so are the packets after it,
                                // until a new sequence-0 packet arrives.
                                if (segment == 0) {
                                    receiver = new DisplayCfgReceiver(blobId);
                                    ML.displayReceivers.put(blobId, receiver);
                                    receiver.addPacket(sendPacketReq);
                                } else {
                                    L.e("processPacket", 0xA6, "new blob transfers must start with seq 0", segment);
                                }
                            }
                        }
                    }
                    return;
                }

                if (packet instanceof BDisplayCfgCodec.SendPacketRsp) {
                    BDisplayCfgCodec.SendPacketRsp sendPacketRsp = (BDisplayCfgCodec.SendPacketRsp) packet;
                    int blobResultCode = sendPacketRsp.getBlobResultCode();
                    // Only these three result codes reach listeners. Any other code leaves the
                    // switch, hits break, and is silently ignored.
                    switch (blobResultCode) {
                        case StdBlobResultCode.SUCCESS:
                        case StdBlobResultCode.OUT_OF_SEQUENCE:
                        case StdBlobResultCode.DECODING_ERROR:
                            notifySetDisplayCfgRsp(sendPacketRsp.getRequestId(), blobResultCode);
                            return;
                    }
                }
                break;
            }

            case 0xA7: {
                if (packet instanceof CruxBoltPrefsCodec.BlobPart) {
                    CruxBoltPrefsCodec.BlobPart cruxBoltPrefsBlobIdPacket = (CruxBoltPrefsCodec.BlobPart) packet;
                    // Same creation rule as display config: a receiver exists only if a sequence-0
                    // part arrived, and onComplete removes it.
                    synchronized (ML) {
                        Integer blobId = cruxBoltPrefsBlobIdPacket.getBlobId();
                        if (blobId == null) {
                            L.e("processPacket", 0xA7, "missing blob ID");
                        } else {
                            CruxBoltPrefsReceiverV2 receiver = ML.cfgSetReceivers.get(blobId);
                            if (receiver != null) {
                                receiver.addPacket(cruxBoltPrefsBlobIdPacket);
                            } else {
                                int segment = cruxBoltPrefsBlobIdPacket.getSequence();
                                if (segment == 0) {
                                    receiver = new CruxBoltPrefsReceiverV2(blobId);
                                    ML.cfgSetReceivers.put(blobId, receiver);
                                    receiver.addPacket(cruxBoltPrefsBlobIdPacket);
                                } else {
                                    L.e("processPacket", 0xA7, "new blob transfers must start with seq 0", segment);
                                }
                            }
                        }
                    }
                    return;
                }

                if (packet instanceof CruxBoltPrefsCodec.BlobRsp) {
                    CruxBoltPrefsCodec.BlobRsp cruxBoltPrefsRsp = (CruxBoltPrefsCodec.BlobRsp) packet;
                    int blobResultCode = cruxBoltPrefsRsp.getBlobResultCode();
                    // As with display config responses, result codes outside these three are
                    // dropped.
                    switch (blobResultCode) {
                        case StdBlobResultCode.SUCCESS:
                        case StdBlobResultCode.OUT_OF_SEQUENCE:
                        case StdBlobResultCode.DECODING_ERROR:
                            notifyCruxBoltPrefsRsp(cruxBoltPrefsRsp.getRequestId(), blobResultCode);
                            return;
                    }
                }
                break;
            }
            case 0xA4: {
                // A null value is logged and not cached, so an earlier value for that config type
                // stays in ML.boltValues.
                BBoltCfgPacket cfgPacket = (BBoltCfgPacket) packet;

                BoltCfg.BBoltCfg cfgType = cfgPacket.getCfgType();
                Object value = cfgPacket.getValue();

                if (value != null) {
                    synchronized (ML) {
                        ML.boltValues.put(cfgType, value);

                        // An app version reply triggers the Angi check inside this lock.
                        // checkRegisterAngiHelper locks ML again, which works because Java
                        // monitors are reentrant.
                        if (cfgType == BoltCfg.BBoltCfg.BOLTAPP_VERSION){
                            checkRegisterAngiHelper((String) value);
                        }
                    }
                    notifyBoltCfg(cfgType, value);
                } else {
                    L.e("processPacket unexpected null value", cfgType);
                }
                return;
            }
            case 0xA5: {
                // Sensor config values are only forwarded, never cached, so there is no stored
                // value to query later.
                BSensorCfgPacket cfgPacket = (BSensorCfgPacket) packet;

                BoltCfg.BSensorCfg cfgType = cfgPacket.getCfgType();
                int sensorId = cfgPacket.getSensorId();
                Object	value = cfgPacket.getValue();

                if (value != null) {
                    notifySensorCfg(sensorId, cfgType, value);
                } else {
                    L.e("processPacket unexpected null value", cfgType);
                }

                return;
            }

            case 0x98: {
                // Caches the value like Bolt config, and also passes the packet's update time to
                // listeners.
                BCompCfgPacket cfgPacket = (BCompCfgPacket) packet;

                BoltCfg.BCompCfg cfgType = cfgPacket.getCfgType();
                Object value = cfgPacket.getValue();

                if (value != null) {
                    synchronized (ML) {
                        ML.compValues.put(cfgType, value);
                    }
                    notifyCompCfg(cfgType, value, cfgPacket.getUpdateTime());
                } else {
                    L.e("processPacket unexpected null value", cfgType);
                }

                return;
            }

            case 0xBC: {
                // The result code is forwarded whatever its value; there is no filtering like the
                // blob responses above.
                BDisplayCfgResetPacket displayCfgResetPacket = (BDisplayCfgResetPacket) packet;
                int blobResultCode = displayCfgResetPacket.getBlobResultCode();
                notifyDisplayCfgReset(blobResultCode);
                return;
            }

            case 0xC6: {
                BUpgradeActionPacket.Rsp upgradeActionPacketRsp = (BUpgradeActionPacket.Rsp) packet;
                int upgradeAction = upgradeActionPacketRsp.getUpgradeAction();
                boolean success = upgradeActionPacketRsp.isSuccess();
                notifyUpgradeActionRsp(upgradeAction, success);
                return;
            }

            case 0xD4: {
                // The assignment to tilePackSyncState and the notify happen under one lock, so the
                // cached state and the order of reported states agree. The notify only posts a
                // runnable, so the lock is held briefly.
                BMapActionCfgPacket.Rsp mapActionCfgPacketRsp = (BMapActionCfgPacket.Rsp) packet;
                int mapAction = mapActionCfgPacketRsp.getMapAction();
                Object mapActionResult = mapActionCfgPacketRsp.result();

                switch (mapAction) {
                    case BoltCfg.BMapAction.START_SYNC:
                        synchronized (ML) {
                            notifyMapSyncStateChanged(ML.tilePackSyncState = BMapTilePackSyncState.SYNCING);
                        }
                        return;
                    case BoltCfg.BMapAction.MAP_PACK_VERSION:
                        // A non-Integer result is logged, and the cached version keeps its
                        // previous value.
                        if (mapActionResult instanceof Integer) {
                            synchronized (ML) {
                                notifyMapPackVersion(ML.mapPackVersion = (Integer) mapActionResult);
                            }
                        } else {
                            L.e("processPacket bad data in MAP_PACK_VERSION");
                        }
                        return;
                    case BoltCfg.BMapAction.STOP_SYNC:
                        synchronized (ML) {
                            notifyMapSyncStateChanged(ML.tilePackSyncState = BMapTilePackSyncState.STOPPED);
                        }
                        return;
                }
                // Map actions other than these three fall through to break and are ignored.
                break;
            }

            case 0xD5: {
                // The first status seen for a tile pack id gives prevStatus null. Later ones
                // report the replaced entry, so listeners can compare the old and new status.
                BMapStatusCfgPacket mapStatusCfgPacket = (BMapStatusCfgPacket) packet;
                BoltCfg.BMapTilePackStatus status = mapStatusCfgPacket.getStatus();

                BoltCfg.BMapTilePackStatus prevStatus;
                synchronized (ML) {
                    long tilePackId = status.getTilePackId();
                    prevStatus = ML.tilePackStatuses.get(tilePackId);
                    ML.tilePackStatuses.put(tilePackId, status);
                }
                notifyMapTilePackStatusRsp(prevStatus, status);
                return;
            }

            case 0xD3: {
                // The latest packet for a partition type replaces the earlier one. Only its free
                // and total byte counts are passed to listeners.
                BPartitionInfoCfgPacket partitionInfoCfgPacket = (BPartitionInfoCfgPacket) packet;
                int partitionType = partitionInfoCfgPacket.getPartitionType();
                synchronized (ML) {
                    ML.partitionInfos.put(partitionType, partitionInfoCfgPacket);
                }
                notifyPartitionInfoRsp(partitionType, partitionInfoCfgPacket.getFreeSpaceBytes(), partitionInfoCfgPacket.getTotalSpaceBytes());
                return;
            }

            case 0xE4: {
                // Every part goes to the shared route info receiver; it is up to the receiver to
                // handle sequencing.
                BRouteInfoCodec.ReqPart routeInfoReqPart = (BRouteInfoCodec.ReqPart) packet;
                mRouteInfoReceiver.addPacket(routeInfoReqPart);
                return;
            }

            case 0xE5: {
                BRouteInfoCodec.Rsp routeInfoRsp = (BRouteInfoCodec.Rsp) packet;
                int blobResultCode = routeInfoRsp.getBlobResultCode();
                // On SUCCESS the device's own route result type is forwarded. Transfer errors are
                // mapped to TRANSFER_FAILED, so listeners always receive a route result type
                // rather than a blob code.
                switch (blobResultCode) {
                    case StdBlobResultCode.SUCCESS:
                        int cruxRouteResultType = routeInfoRsp.getCruxRouteResultType();
                        notifySetRouteInfoRsp(routeInfoRsp.getRequestId(), cruxRouteResultType);
                        return;
                    case StdBlobResultCode.OUT_OF_SEQUENCE:
                    case StdBlobResultCode.DECODING_ERROR:
                        notifySetRouteInfoRsp(routeInfoRsp.getRequestId(), CruxRouteResultType.TRANSFER_FAILED);
                        return;
                }
                break;
            }

            case 0xF1: {
                BPlanIdCodec.ReqPart planIdReqPart = (BPlanIdCodec.ReqPart) packet;
                mPlanIdReceiver.addPacket(planIdReqPart);
                return;
            }

            case 0xF2: {
                BPlanIdCodec.Rsp planIdRsp = (BPlanIdCodec.Rsp) packet;
                int blobResultCode = planIdRsp.getBlobResultCode();
                // Both a missing result and a transfer error become FAILED, so listeners never
                // receive a null result from here.
                switch (blobResultCode) {
                    case StdBlobResultCode.SUCCESS:
                        CruxPlanManager.CruxPlanManagerSelectPlanResult result = planIdRsp.getResult();
                        if (result == null) {
                            L.e("processPacket", planIdRsp.getPacketType(), "unexpected missing result");
                            result = CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED;
                        }
                        notifySetPlanIdRsp(planIdRsp.getRequestId(), result);
                        return;
                    case StdBlobResultCode.OUT_OF_SEQUENCE:
                    case StdBlobResultCode.DECODING_ERROR:
                        notifySetPlanIdRsp(planIdRsp.getRequestId(), CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                        return;
                }
                break;
            }
        }
    }

    /**
     * The two feature checks are independent: capability registration and the app version request
     * are each enabled separately. The Angi capability is registered later, from the 0xA4 reply
     * handled in processPacket.
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        if (Features.isEnabled(16)) {
            registerCapability(CapabilityType.BoltCfg);
        } else {
            L.v("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        if (Features.isEnabled(24)) {
            //Get Crux Bolt App version. CAPABILITY will be registered in response.
            sendGetBoltCfg_V1(BoltCfg.BBoltCfg.BOLTAPP_VERSION);
        } else {
            Log.v("BCfgHelper", "onDeviceConnected Feature BOLT_SPECIALIZED_ANGI not enabled");
            return;
        }
    }

    /**
     * Only the map sync state is reset and reported as UNKNOWN. The other cached values and
     * in-progress receivers in ML are left in place.
     */
    @Override
    public void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        synchronized (ML) {
            notifyMapSyncStateChanged(ML.tilePackSyncState = BMapTilePackSyncState.UNKNOWN);
        }
    }

    /**
     * Does nothing when the feature is off or the product type maps to no Bolt type, and in the
     * last case nothing is logged. Otherwise it parses the version with a fallback of 0 and asks
     * CruxBoltFeature whether ANGI is supported before registering the Angi helper's capability.
     */
    public final void checkRegisterAngiHelper(String appVersion) {
        if (Features.isEnabled(24)) {
            Integer boltType = CruxBoltType.fromProductType(getObserver().getProductType());

            if (boltType != null ) {
                synchronized (ML) {
                    // For example, "1.2-345" gives versionCode 345, and an unparseable string
                    // gives 0, which is then checked against the ANGI feature like any other
                    // version.
                    int versionCode = parseBoltAppVersionCode(appVersion, 0);
                    if (CruxBoltFeature.isSupported(CruxBoltFeature.ANGI, boltType, versionCode)) {
                        BAngiHelper angiHelper = (BAngiHelper) getObserver().getCharacteristicHelper(BAngiHelper.class);
                        if (angiHelper != null) {
                            Log.v("BCfgHelper","checkRegisterAngiHelper registering BoltAngi capability" );
                            angiHelper.registerCapability();
                        }  else {
                            Log.e("BCfgHelper", "checkRegisterAngiHelper no BAngiHelper");
                        }
                    } else {
                        Log.v("BCfgHelper", "checkRegisterAngiHelper ELEMNT doesn't support ANGI", appVersion);
                    }
                }
            }
        }
    }

    /**
     * Capture the ELEMNT 'BoltApp-Version' string.
     * <p>
     * A string with exactly one '-' yields the number after it; any other string
     * is converted with {@link Convert#versionStrToInt(String)}.
     * Returns ifNotParsed when neither works.
     */
    public static int parseBoltAppVersionCode(String appVersionStr, int ifNotParsed) {
        // String.split removes trailing empty strings, so "1.0-" gives one element and goes to
        // versionStrToInt. "a-b-3" gives three elements and does the same. "x-12" returns 12,
        // while "x-ab" returns ifNotParsed without trying versionStrToInt. A null string throws
        // NullPointerException here.
        String[] arr = appVersionStr.split("-");
        if (arr.length == 2) {
            try {
                return Integer.parseInt(arr[1]);
            } catch (NumberFormatException e) {
                L.e("parseBoltAppVersionCode unrecognized version", appVersionStr);
                return ifNotParsed;
            }
        }

        // Reached only when the string does not have exactly one dash-separated pair. A null
        // result from versionStrToInt falls back to ifNotParsed.
        Integer appVersionCode = Convert.versionStrToInt(appVersionStr);
        if (appVersionCode != null) {
            return appVersionCode;
        } else {
            L.e("parseBoltAppVersionCode unrecognized version", appVersionStr);
            return ifNotParsed;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // BCfgHelperListener Notification
    //////////////////////////////////////////////////////////////////////

    public final void notifyBoltCfg(final BoltCfg.BBoltCfg cfgType, final Object value) {
        // Every notify method follows the same pattern: log, skip posting when there are no
        // listeners, and otherwise post one runnable that loops over the listener set when it
        // runs. A listener added between the post and the run is therefore called too.
        L.v("notifyBoltCfg", cfgType, value);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onBoltCfg(cfgType, value);
                }
            }
        });
    }

    public final void notifySensorCfg(final int sensorId, final BoltCfg.BSensorCfg cfgType, final Object value) {
        // Sensor values reach listeners only through this call, because processPacket does not
        // cache them.
        L.v("notifySensorCfg", cfgType, value);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onSensorCfg(sensorId, cfgType, value);
                }
            }
        });
    }

    public final void notifyCompCfg(final BoltCfg.BCompCfg cfgType, final Object value, final TimeInstant timeInstant) {
        // Also carries the packet's update time, which is passed on to listeners as is.
        L.v("notifyCompCfg", cfgType, value);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onCompCfg(cfgType, value, timeInstant);
                }
            }
        });
    }

    public final void notifyDisplayCfg(final int requestId, final byte[] data) {
        // The same byte array is handed to every listener without a copy, so a listener that
        // changes it affects the listeners after it.
        L.v("notifyDisplayCfg", requestId, data.length);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onDisplayCfg(requestId, data);
                }
            }
        });
    }

    public final void notifyDisplayCfgReset(final int blobResultCode) {
        // Called with whatever code the reset packet carried; the code is converted to text only
        // for the log.
        L.v("notifyDisplayCfgReset", StdBlobResultCode.toString(blobResultCode));
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onDisplayCfgReset(blobResultCode);
                }
            }
        });
    }

    public final void notifyCruxBoltPrefs(final int requestId, final CruxBoltPrefs cruxBoltPrefs) {
        // Called only after the prefs blob decoded successfully, so the prefs object is never null
        // here.
        L.v("notifyCruxBoltPrefs", requestId);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onCruxBoltPrefs(requestId, cruxBoltPrefs);
                }
            }
        });
    }

    public final void notifyMapPackVersion(final int mapPackVersion) {
        // Receives the value that was just cached in ML.mapPackVersion, inside that lock.
        L.v("notifyMapPackVersion", mapPackVersion);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onMapPackVersion(mapPackVersion);
                }
            }
        });
    }

    public final void notifyMapSyncStateChanged(final int mapTilePackSyncState) {
        // Callers hold ML while calling this. Since it only posts, the listeners run later without
        // the lock.
        L.v("notifyMapSyncStateChanged", BoltCfg.BMapTilePackSyncState.toString(mapTilePackSyncState));
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onMapSyncStateChanged(mapTilePackSyncState);
                }
            }
        });
    }

    public final void notifyCruxBoltPrefsRsp(final int requestId, final int blobResultCode) {
        // Called only for SUCCESS, OUT_OF_SEQUENCE and DECODING_ERROR codes from the prefs
        // response.
        L.v("notifyCruxBoltPrefsRsp", requestId, StdBlobResultCode.toString(blobResultCode));
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onCruxBoltPrefsRsp(requestId, blobResultCode);
                }
            }
        });
    }

    public final void notifySetDisplayCfgRsp(final int requestId, final int blobResultCode) {
        // Called only for the same three result codes, taken from the display config response.
        L.v("notifySetDisplayCfgRsp", requestId, StdBlobResultCode.toString(blobResultCode));
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onSetDisplayCfgRsp(requestId, blobResultCode);
                }
            }
        });
    }

    public final void notifyUpgradeActionRsp(final int upgradeAction, final boolean success) {
        // Forwards the action and its success flag as read from the upgrade action reply, without
        // any caching.
        L.v("notifyUpgradeActionRsp", upgradeAction, success);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onUpgradeActionRsp(upgradeAction, success);
                }
            }
        });
    }

    public final void notifyMapTilePackStatusRsp(final BoltCfg.BMapTilePackStatus previousStatus, final BoltCfg.BMapTilePackStatus status) {
        // previousStatus is null the first time a tile pack id is seen.
        L.v("notifyMapTilePackStatusRsp", status);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onMapTilePackStatusRsp(previousStatus, status);
                }
            }
        });
    }

    public final void notifyPartitionInfoRsp(final int partitionType, final long freeSpaceBytes, final long totalSpaceBytes) {
        // The byte counts come straight from the cached partition info packet for this type.
        L.v("notifyPartitionInfoRsp", BoltCfg.BPartitionType.toString(partitionType), freeSpaceBytes, totalSpaceBytes);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onPartitionInfoRsp(partitionType, freeSpaceBytes, totalSpaceBytes);
                }
            }
        });
    }

    public final void notifyRouteInfo(final int requestId, final byte[] data) {
        // The data is the undecoded route info blob, and requestId is the value StdBlobReceiver
        // passed to onBlob.
        L.v("notifyRouteInfo", requestId, data.length);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onRouteInfo(requestId, data);
                }
            }
        });
    }

    public final void notifySetRouteInfoRsp(final int requestId, final int resultType) {
        // resultType is either the device's value on SUCCESS or TRANSFER_FAILED for transfer
        // errors.
        L.v("notifySetRouteInfoRsp", requestId, CruxRouteResultType.toString(resultType));
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onSetRouteInfoRsp(requestId, resultType);
                }
            }
        });
    }

    public final void notifyPlanId(final int requestId, final CruxPlanId planId) {
        // A null planId means the device reported a single zero byte, that is, no plan set.
        L.v("notifyPlanId", requestId, planId);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onPlanId(requestId, planId);
                }
            }
        });
    }

    public final void notifySetPlanIdRsp(final int requestId, final CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
        // The result is never null on the processPacket path, because missing results and transfer
        // errors are reported as FAILED.
        L.v("notifySetPlanIdRsp", requestId, result);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BCfgHelperListener listener : mListeners) {
                    listener.onSetPlanIdRsp(requestId, result);
                }
            }
        });
    }

}
