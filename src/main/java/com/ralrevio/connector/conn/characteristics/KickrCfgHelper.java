/*
 * Tracks KICKR trainer configuration replies and notifies listeners about trainer feature get and
 * set responses. processPacket routes each packet by type: some replies update the locked ML
 * state, some also notify listeners, and self-test results are only logged. onDeviceConnected
 * registers the KickrCfg capability only when feature flag 20 is on and the product type counts as
 * a KICKR. Listener callbacks run on whichever thread calls processPacket.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.capabilities.KickrCfg.KickrFeature;
import com.ralrevio.connector.capabilities.KickrDeviceInfo;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerFeatureEnabledPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetTrainerFeatureEnabledPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_SelfTestCommandPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A helper class to handle device specific control point communication.
 */
public class KickrCfgHelper extends ControlPointHelper {


    public static final Logger L = new Logger("KickrCfgHelper");

    /**
     * Shared trainer state. processPacket only touches these fields while synchronized on the ML
     * instance.
     */
    public class MustLock {

        /**
         * A plain HashMap with no thread safety of its own, so it is guarded by the ML monitor.
         * Each feature keeps only its latest reported state.
         */
        public final Map<KickrCfg.KickrFeature, Boolean> kickrFeatures;

        public KickrDeviceInfo mKickrDeviceInfo;

        /**
         * Stays 0 until a successful type 70 reply arrives; failed replies never overwrite it.
         */
        public double lastBrakeFactorReceived;

        private MustLock() {
            kickrFeatures = new HashMap<>();
            lastBrakeFactorReceived = 0;
        }

    }

    public final MustLock ML = new MustLock();

    public final CopyOnWriteArraySet mListeners;

    public KickrCfgHelper(ControlPointHelper.Observer observer, BTLECharacteristic.Type type) {
        super(observer, type);
        mListeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void processPacket(Packet packet) {
        final int packetType = packet.getPacketType();

        switch (packetType) {
            case 70:
                CPMCPWR_ReadBrakeStrengthFactorPacket brakeRsp = (CPMCPWR_ReadBrakeStrengthFactorPacket) packet;
                synchronized (ML) {
                    // A failed read leaves the previous factor in place. No listener is told
                    // either way.
                    if (brakeRsp.success()) {
                        ML.lastBrakeFactorReceived = brakeRsp.getReportedBrakeStrengthFactor();
                    }
                }
                break;
            case 197:
                CPMCPWR_ReadTrainerFeatureEnabledPacket readResponse = (CPMCPWR_ReadTrainerFeatureEnabledPacket) packet;
                KickrCfg.KickrFeature getFeature = readResponse.getKickrFeature();
                boolean getEnabled = readResponse.isEnabled();
                synchronized (ML) {
                    // The feature state is stored even when success() is false. Listeners receive
                    // the success flag separately.
                    ML.kickrFeatures.put(getFeature, getEnabled);
                    // Listeners are called right away on this thread while ML is still held.
                    // KickrBike_Helper instead posts its callbacks to a handler.
                    notifyGetKickrFeatureRsp(readResponse.success(), getFeature, getEnabled);
                }
                break;
            case 196:
                CPMCPWR_SetTrainerFeatureEnabledPacket setResponse = (CPMCPWR_SetTrainerFeatureEnabledPacket) packet;
                KickrCfg.KickrFeature setFeature = setResponse.getKickrFeature();
                boolean setEnabled = setResponse.isEnabled();
                synchronized (ML) {
                    // A set reply records the reported enabled state in the same map as a read
                    // reply, so the map always reflects the last response of either kind.
                    ML.kickrFeatures.put(setFeature, setEnabled);
                    notifySetKickrFeatureRsp(setResponse.success(), setFeature, setEnabled);
                }
                break;
            case 35:
                // A self-test result only produces a log line. It changes no state and notifies
                // nobody.
                FCPR_SelfTestCommandPacket selfTestPacket = (FCPR_SelfTestCommandPacket) packet;
                boolean successfull = selfTestPacket.successfull();
                L.i("processPacket: FCPR_SelfTestCommandPacket: " + (successfull ? "success" : "failure"));
                break;
            case 90:
                CPMCPWR_ReadDeviceInfoPacket kickrDeviceInfoRsp = (CPMCPWR_ReadDeviceInfoPacket) packet;
                synchronized (ML) {
                    // The reply packet itself is stored as the KickrDeviceInfo, and only when it
                    // reports success.
                    if (kickrDeviceInfoRsp.success()) {
                        ML.mKickrDeviceInfo = kickrDeviceInfoRsp;
                    }
                }
                break;
        }
    }

    @Override
    public void clearListeners() {
        L.i("clearListeners");
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        // Registration needs both flag 20 and isKickr(true). Each failing case logs its reason. No
        // requests are sent from here in any case.
        if (Features.isEnabled(20)) {
            ProductType productType = getObserver().getProductType();

            if (productType.isKickr(true)) {
                registerCapability(Capability.CapabilityType.KickrCfg);
            } else {
                L.w("onDeviceConnected", productType, "not a kickr");
            }
        } else {
            L.i("onDeviceConnected feature not enabled");
        }
    }

    public final void notifyGetKickrFeatureRsp(final boolean success,
                                               final KickrCfg.KickrFeature kickrFeature,
                                               final boolean enabled) {
        L.i("notifyGetKickrFeatureRsp", kickrFeature, enabled);

        // Iterates a copy-on-write snapshot on the caller's thread. A listener that throws stops
        // the listeners after it from being called.
        Iterator iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ((KickrCfg.Listener) iterator.next()).onGetKickrFeatureRsp(success, kickrFeature, enabled);
        }

    }

    public final void notifySetKickrFeatureRsp(final boolean success,
                                               final KickrCfg.KickrFeature kickrFeature,
                                               final boolean enabled) {
        L.i("notifySetKickrFeatureRsp", kickrFeature, enabled);

        Iterator iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ((KickrCfg.Listener) iterator.next()).onSetKickrFeatureRsp(success, kickrFeature, enabled);
        }
    }
}
