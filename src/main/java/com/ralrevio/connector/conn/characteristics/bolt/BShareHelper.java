/*
 * Passes share responses and rider updates from the device's share characteristic on to BoltShare
 * listeners. processPacket picks the packet class by type code and calls one of the notify
 * methods. Each notify method posts a runnable to mCallbackHandler, and that runnable calls every
 * registered listener. Authorization status responses are also cached per share site type in ML,
 * which is guarded by its monitor. On connect, the BoltShare capability is registered only if
 * feature 16 is enabled.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.share.BDeleteShareSitePacket;
import com.ralrevio.connector.packets.bolt.share.BGetShareSiteAuthStatusPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderLocationPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderNamePacket;
import com.ralrevio.connector.packets.bolt.share.BShareAuthDataCodec;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BShareHelper extends ControlPointHelper implements Capability {

    public static final Logger L = new Logger("BShareHelper");

    /**
     * Holds the latest auth status for each share site type, one entry per type, where a newer
     * response replaces the older one; this class only adds or replaces entries and never removes
     * them.
     */
    public static class MustLock {
        public final Map<BoltShare.BShareSiteType, BoltShare.BAuthStatus> authStatus;

        private MustLock() {
            this.authStatus = new HashMap<>();
        }
    }

    /**
     * Raw-typed set whose elements are cast to BoltShare.Listener when a callback runs;
     * copy-on-write iteration lets listeners change during a callback loop.
     */
    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();
    public final MustLock ML = new MustLock();

    public BShareHelper(Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_SHARE);
    }

    @Override
    public void processPacket(Packet packet) {
        // Each case casts to the packet class paired with its type code; types not listed are
        // ignored.
        switch (packet.getPacketType()) {
            // Rider name and rider location packets both end in notifySetRiderInfo, and argument
            // types pick the overload: (int, String, int) here, (int, long, float, float) in the
            // next case.
            case 190: {
                BSetRiderNamePacket pkt = (BSetRiderNamePacket) packet;
                int riderId = pkt.getId();
                String riderName = pkt.getName();
                int totalRiders = pkt.getCount();
                notifySetRiderInfo(riderId, riderName, totalRiders);

                break;
            }
            case 189: {
                BSetRiderLocationPacket pkt = (BSetRiderLocationPacket) packet;
                int riderId = pkt.getId();
                long timeMs = pkt.getLocationTimeMs();
                float lat = pkt.getLat();
                float lon = pkt.getLon();
                notifySetRiderInfo(riderId, timeMs, lat, lon);
                break;
            }
            // The result of setting auth data is only forwarded; unlike the auth status case,
            // nothing is cached.
            case 153: {
                BShareAuthDataCodec.Rsp rsp = (BShareAuthDataCodec.Rsp) packet;
                BoltShare.BShareSiteType bShareSiteType = rsp.getSiteType();
                BoltShare.BAuthResult bAuthResult = rsp.getResult();
                notifySetAuthData(bShareSiteType, bAuthResult);
                break;
            }
            case 154: {
                BDeleteShareSitePacket rsp = (BDeleteShareSitePacket) packet;
                BoltShare.BShareSiteType bShareSiteType = rsp.getSiteType();
                notifyDeleteShareSite(bShareSiteType);
                break;
            }
            case 156: {
                BGetShareSiteAuthStatusPacket.Rsp rsp = (BGetShareSiteAuthStatusPacket.Rsp) packet;
                BoltShare.BShareSiteType bShareSiteType = rsp.getSiteType();
                BoltShare.BAuthStatus bAuthStatus = rsp.getStatus();
                // The cache is updated before listeners are notified, and the notify call runs
                // outside the lock.
                synchronized (ML) {
                    ML.authStatus.put(bShareSiteType, bAuthStatus);
                }
                notifyAuthStatus(bShareSiteType, bAuthStatus);
                break;
            }
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        if (Features.isEnabled(16)) {
            // No request is sent on connect, so authStatus fills only as status responses arrive.
            registerCapability(CapabilityType.BoltShare);
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    public final void notifyAuthStatus(final BoltShare.BShareSiteType siteType, final BoltShare.BAuthStatus authStatus) {
        L.v("notifyAuthStatus", siteType, authStatus);
        // Nothing is posted if there are no listeners at call time; the set is read again when the
        // runnable runs.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltShare.Listener) iterator.next()).onAuthStatus(siteType, authStatus);
                }
            }
        });

    }

    public final void notifyDeleteShareSite(final BoltShare.BShareSiteType siteType) {
        L.v("notifyDeleteShareSite", siteType);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltShare.Listener) iterator.next()).onDeleteShareSite(siteType);
                }
            }
        });
    }

    public final void notifySetAuthData(final BoltShare.BShareSiteType siteType, final BoltShare.BAuthResult result) {
        // result.ok() is called before the listener check, so result must not be null even when no
        // listener is registered.
        L.ve(result.ok(), "notifySetAuthData", siteType, result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltShare.Listener) iterator.next()).onSetAuthData(siteType, result);
                }
            }
        });
    }

    /**
     * The parameters are not declared final but are never reassigned, so the anonymous Runnable
     * can capture them as effectively final.
     */
    public final void notifySetRiderInfo(int riderId, long timeMs, float lat, float lon) {
        L.v("notifySetRiderInfo", riderId, timeMs, lat, lon);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltShare.Listener) iterator.next()).onSetRiderInfo(riderId, timeMs, lat, lon);
                }
            }
        });
    }

    /**
     * Name overload, reached from rider name packets; totalRiders is the count the packet reports.
     */
    public final void notifySetRiderInfo(final int riderId, final String riderName, final int totalRiders) {
        L.v("notifySetRiderInfo", riderId, riderName, totalRiders);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    ((BoltShare.Listener) iterator.next()).onSetRiderInfo(riderId, riderName, totalRiders);
                }
            }
        });
    }
}
