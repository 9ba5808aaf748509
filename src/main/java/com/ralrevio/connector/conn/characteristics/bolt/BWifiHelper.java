/*
 * Keeps a view of a device's Wi-Fi state for the Bolt Wi-Fi characteristic. It sends a status
 * request when the device connects, decodes response packets by type in processPacket, and folds
 * them into state guarded by the ML lock. Scan results arrive as separate data and name packets
 * keyed by network id and are merged into one WifiNetworkImplem before listeners hear of it.
 * Status and the connected ssid also arrive separately and are merged into one WifiStatusImplem,
 * and listeners receive a copy of it. Every listener callback is posted to mCallbackHandler, so
 * listeners run on that handler rather than inside processPacket.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.util.SparseArray;

import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.intents.WifiIntentListener.WifiConnectionState;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.capabilities.bolt.BoltWifi.BConnectResult;
import com.ralrevio.connector.capabilities.bolt.BoltWifi.BForgetResult;
import com.ralrevio.connector.capabilities.bolt.BoltWifi.BStartScanResult;
import com.ralrevio.connector.capabilities.bolt.BoltWifi.BStopScanResult;
import com.ralrevio.connector.capabilities.bolt.BoltWifi.BWifiNetwork;
import com.ralrevio.connector.capabilities.bolt.BoltWifi.BWifiStatus;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;
import com.ralrevio.connector.packets.bolt.wifi.BAllowWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BConnectHiddenWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BConnectWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BForgetWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStartWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStopWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkDataPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkNamePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiStatusPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BWifiHelper extends ControlPointHelper implements Capability {
    public static final Logger L = new Logger("BWifiHelper");

    /**
     * One scanned network, built in two halves: dataPacket and namePacket are filled by different
     * packets and may arrive in either order.
     */
    public static class WifiNetworkImplem implements BoltWifi.BWifiNetwork {

        /**
         * Network id taken from the packets; it is the key in MustLock.wifiNetworks and is matched
         * against connect and forget responses.
         */
        public final int id;

        public BWifiNetworkDataPacket.Rsp dataPacket;

        public BWifiNetworkNamePacket.Rsp namePacket;

        public WifiNetworkImplem(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "WifiNetworkImplem [id=" + id + ", dataPacket=" + dataPacket + ", namePacket=" + namePacket + "]";
        }

    }

    /**
     * Merged status: status comes from a status packet and ssid from a name packet with the
     * reserved id, so either field may be null while the other is set.
     */
    public static class WifiStatusImplem implements BoltWifi.BWifiStatus {

        public String ssid;

        /**
         * Null until the first status packet after a connect, and reset to null when the device
         * disconnects.
         */
        public BWifiStatusPacket.Rsp status;

        /**
         * Private constructor, so instances are only made by MustLock and by copy().
         */
        private WifiStatusImplem() {
        }

        /**
         * Used to hold back an ssid-only notification until a status packet has been stored, so
         * listeners never get a ready status with no packet behind it.
         */
        public boolean isReady() {
            return status != null;
        }

        @Override
        public String toString() {
            return "WifiStatusImplem [ssid=" + ssid + " " + status + "]";
        }

        /**
         * Shallow copy: the status packet reference is shared, but later changes to the shared
         * object's fields do not reach a copy already handed to listeners.
         */
        private WifiStatusImplem copy() {
            final WifiStatusImplem c = new WifiStatusImplem();
            c.ssid = ssid;
            c.status = status;
            return c;
        }
    }

    /**
     * Holds all mutable Wi-Fi state; every field is read and written only inside synchronized
     * (ML), as processPacket and onDeviceNotConnected do.
     */
    public static class MustLock {
        /**
         * Networks seen in the current scan. It is cleared on a stop-scan response and on any
         * status packet that reports no scan running.
         */
        public final Map<Integer, WifiNetworkImplem> wifiNetworks = new HashMap<Integer, WifiNetworkImplem>();

        public final WifiStatusImplem wifiStatus = new WifiStatusImplem();

        /**
         * Maps a hidden-network request id to the ssid it asked for; the connect-hidden response
         * reads the ssid back by the request id in its blob response.
         */
        public final SparseArray<String> connectHiddenWifiReqs = new SparseArray<String>();

        private MustLock() {
        }
    }

    public final BWifiHelper.MustLock ML = new BWifiHelper.MustLock();

    /**
     * Copy-on-write set, so a listener can add or remove listeners while a posted dispatch is
     * iterating without breaking that loop.
     */
    public final CopyOnWriteArraySet<BWifiHelper.Listener> mListeners = new CopyOnWriteArraySet<BWifiHelper.Listener>();

    public BWifiHelper(ControlPointHelper.Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_WIFI);
    }

    @Override
    public void onDeviceConnected() {
        // Registers the capability only when the feature is on, but the status request below is
        // sent either way, so status packets can still arrive without the capability being
        // registered.
        L.i("onDeviceConnected");
        super.onDeviceConnected();

        // 16 is the DEVICE_ELEMNT feature
        if (Features.isEnabled(16)) {
            registerCapability(CapabilityType.BoltWifi);
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        sendGetWifiStatus();
    }

    @Override
    public void onDeviceNotConnected() {
        // Only status and ssid are reset here. The network map and pending hidden-connect requests
        // are left as they are, and no listener is told of the reset.
        super.onDeviceNotConnected();
        synchronized (ML) {
            ML.wifiStatus.status = null;
            ML.wifiStatus.ssid = null;
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {

        // Each case casts the packet to the response class for its type, so the type code and the
        // class must stay paired.
        final int packetType = packet.getPacketType();

        switch (packetType) {
            case 148: { // wifi status
                final BWifiStatusPacket.Rsp rsp = (BWifiStatusPacket.Rsp) packet;
                synchronized (ML) {
                    ML.wifiStatus.status = rsp;
                    // A non-connected state drops the stored ssid. A later name packet with the
                    // reserved id sets it again.
                    if (WifiIntentListener.WifiConnectionState.fromCode(rsp.getConnectionState()) != WifiIntentListener.WifiConnectionState.CONNECTED) {
                        ML.wifiStatus.ssid = null;
                    }
                    // Clearing on a non-scanning status means connect or forget responses for ids
                    // from a finished scan find no network and are logged, not delivered.
                    if (!rsp.isScanning()) {
                        ML.wifiNetworks.clear();
                    }
                    // A copy of the shared WifiStatusImplem is passed, so a listener reads the
                    // status and ssid as they were when this packet was handled.
                    notifyWifiStatus(ML.wifiStatus.copy());
                }
                break;
            }
            case 155: { // allow wifi
                final BAllowWifiPacket allowWifiPacket = (BAllowWifiPacket) packet;
                notifyAllowedRsp(allowWifiPacket.isAllowed());
                break;
            }
            case 147: { // network data
                final BWifiNetworkDataPacket.Rsp rsp = (BWifiNetworkDataPacket.Rsp) packet;
                synchronized (ML) {
                    final int id = rsp.getId();
                    // Data and name halves share one object per id, created by whichever half
                    // arrives first.
                    WifiNetworkImplem nw = ML.wifiNetworks.get(id);
                    if (nw == null) {
                        nw = new WifiNetworkImplem(id);
                        ML.wifiNetworks.put(id, nw);
                    }
                    nw.dataPacket = rsp;
                    // Listeners are told only once both halves exist. After that, each further
                    // data or name packet for the id notifies again with the same object.
                    if (nw.namePacket != null) {
                        notifyUpdateWifiNetwork(nw);
                    }
                }
                break;
            }
            case 151: { // network name
                final BWifiNetworkNamePacket.Rsp rsp = (BWifiNetworkNamePacket.Rsp) packet;
                synchronized (ML) {
                    final int id = rsp.getId();
                    // id 0xFF carries the ssid of the currently connected network
                    if (id == 0xFF) {
                        ML.wifiStatus.ssid = rsp.getSsid();
                        // Before any status packet, the ssid is stored but not announced; it goes
                        // out with the next status packet's notification.
                        if (ML.wifiStatus.isReady()) {
                            notifyWifiStatus(ML.wifiStatus.copy());
                        }
                    } else {
                        // Same merge as for network data, with the roles of the two halves
                        // swapped.
                        WifiNetworkImplem nw = ML.wifiNetworks.get(id);
                        if (nw == null) {
                            nw = new WifiNetworkImplem(id);
                            ML.wifiNetworks.put(id, nw);
                        }
                        nw.namePacket = rsp;
                        if (nw.dataPacket != null) {
                            // The stored object itself is passed, not a copy, so a listener
                            // holding it sees later packets for the same id.
                            notifyUpdateWifiNetwork(nw);
                        }
                    }
                }
                break;
            }
            case 145: { // start scan
                final BStartWifiScanPacket.Rsp rsp = (BStartWifiScanPacket.Rsp) packet;
                notifyStartWifiScanRsp(rsp.getResult());
                break;
            }
            case 146: { // stop scan
                final BStopWifiScanPacket.Rsp rsp = (BStopWifiScanPacket.Rsp) packet;
                // Cleared under the lock, then the listener is told outside it, since notifying
                // only posts and needs no shared state.
                synchronized (ML) {
                    ML.wifiNetworks.clear();
                }
                notifyStopWifiScanRsp(rsp.getResult());
                break;
            }
            case 149: { // connect
                final BConnectWifiCodec.Rsp rsp = (BConnectWifiCodec.Rsp) packet;
                final int wifiNetworkId = rsp.getWifiNetworkId();
                synchronized (ML) {
                    // Only ids still in the current scan map resolve; for example, after a
                    // stop-scan response clears the map, a connect response for id 3 is logged and
                    // dropped.
                    final BoltWifi.BWifiNetwork nw = ML.wifiNetworks.get(wifiNetworkId);
                    if (nw != null) {
                        notifyConnectRsp(nw, rsp.getResult());
                    } else {
                        L.e("processPacket BConnectWifiPacket nw not found", wifiNetworkId);
                    }
                }
                break;
            }
            case 150: { // forget
                final BForgetWifiPacket.Rsp rsp = (BForgetWifiPacket.Rsp) packet;
                final int wifiNetworkId = rsp.getWifiNetworkId();
                synchronized (ML) {
                    final BoltWifi.BWifiNetwork nw = ML.wifiNetworks.get(wifiNetworkId);
                    if (nw != null) {
                        notifyForgetRsp(nw, rsp.getResult());
                    } else {
                        L.e("processPacket BForgetWifiPacket nw not found", wifiNetworkId);
                    }
                }
                break;
            }
            case 219: { // connect hidden
                final BConnectHiddenWifiCodec.Rsp rsp = (BConnectHiddenWifiCodec.Rsp) packet;
                final StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();
                // Responses whose blob result code is not complete are ignored without a log or a
                // callback.
                if (StdBlobResultCode.complete(stdBlobRsp.getBlobResultCode())) {
                    synchronized (ML) {
                        final int requestId = stdBlobRsp.getRequestId();
                        final String ssid = ML.connectHiddenWifiReqs.get(requestId);
                        final BoltWifi.BConnectResult connectResult = rsp.getConnectResult();
                        // Both the stored ssid and a decoded connect result are needed. A request
                        // id with no entry in connectHiddenWifiReqs yields a null ssid and is only
                        // logged.
                        if (ssid != null && connectResult != null) {
                            notifyConnectHiddenWifiRsp(requestId, ssid, connectResult);
                        } else {
                            L.e("processPacket", packetType, "bad ssid/connectResult", ssid, connectResult);
                        }
                    }
                }
                break;
            }

        }
    }

    public boolean sendGetWifiStatus() {
        L.i("sendGetWifiStatus");
        // Writes the encoded request and names status as the expected response type. The return
        // value reflects only whether the write command succeeded, not the status itself, which
        // arrives later through processPacket.
        return executeWriteCommand(BWifiStatusPacket.encodeReq(), 148).success();
    }

    /**
     * Called while ML is held, so it only posts and never calls a listener directly.
     */
    public final void notifyWifiStatus(final BoltWifi.BWifiStatus status) {
        L.v("notifyWifiStatus", status);
        // The emptiness check happens at call time. A listener added between this check and the
        // posted run is still called, and one added after an early return gets nothing for this
        // event.
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                // Runs on mCallbackHandler's thread and iterates over a snapshot of the set taken
                // when the loop starts.
                for (BWifiHelper.Listener listener : mListeners) {
                    listener.onWifiStatus(status);
                }
            }

        });
    }

    public final void notifyAllowedRsp(final boolean isAllowed) {
        L.v("notifyAllowedRsp", isAllowed);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (BWifiHelper.Listener listener : mListeners) {
                    listener.onAllowedRsp(isAllowed);
                }
            }

        });
    }

    /**
     * Same post-and-fan-out pattern as notifyWifiStatus; the other notify methods below differ
     * only in the callback they call.
     */
    public final void notifyUpdateWifiNetwork(final BoltWifi.BWifiNetwork network) {
        L.v("notifyUpdateWifiNetwork", network);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (BWifiHelper.Listener listener : mListeners) {
                    listener.onUpdateWifiNetwork(network);
                }
            }

        });
    }

    public final void notifyStartWifiScanRsp(final BoltWifi.BStartScanResult result) {
        L.v("notifyStartWifiScanRsp", result);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (BWifiHelper.Listener listener : mListeners) {
                    listener.onStartWifiScanRsp(result);
                }
            }

        });
    }

    public final void notifyStopWifiScanRsp(final BoltWifi.BStopScanResult result) {
        L.v("notifyStopWifiScanRsp", result);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (BWifiHelper.Listener listener : mListeners) {
                    listener.onStopWifiScanRsp(result);
                }
            }

        });
    }

    /**
     * The network passed is the object from the scan map, looked up by the id in the connect
     * response.
     */
    public final void notifyConnectRsp(final BoltWifi.BWifiNetwork network, final BoltWifi.BConnectResult result) {
        L.v("notifyConnectRsp", result);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (BWifiHelper.Listener listener : mListeners) {
                    listener.onConnectRsp(network, result);
                }
            }
        });
    }

    /**
     * reqId is the blob request id and ssid is the one stored for it, letting a listener match the
     * result to its own hidden-network request.
     */
    public final void notifyConnectHiddenWifiRsp(final int reqId, final String ssid, final BoltWifi.BConnectResult result) {
        L.v("notifyConnectHiddenWifiRsp", reqId, result);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (BWifiHelper.Listener listener : mListeners) {
                    listener.onConnectHiddenWifiRsp(reqId, ssid, result);
                }
            }
        });
    }

    /**
     * The network passed is the object from the scan map, looked up by the id in the forget
     * response.
     */
    public final void notifyForgetRsp(final BoltWifi.BWifiNetwork network, final BoltWifi.BForgetResult result) {
        L.v("notifyForgetRsp", result);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (BWifiHelper.Listener listener : mListeners) {
                    listener.onForgetRsp(network, result);
                }
            }

        });
    }

    //
    // Listener
    //

    public static interface Listener {

        /**
         * Every method here is called on mCallbackHandler, once per matching response, in the
         * order the notifications were posted.
         */
        public void onAllowedRsp(boolean isAllowed);

        public void onStartWifiScanRsp(BoltWifi.BStartScanResult result);

        public void onStopWifiScanRsp(BoltWifi.BStopScanResult result);

        public void onForgetRsp(BoltWifi.BWifiNetwork nw, BoltWifi.BForgetResult result);

        /**
         * Called each time either half of a network changes once both halves are known, so one
         * network can be reported many times during a scan.
         */
        public void onUpdateWifiNetwork(BoltWifi.BWifiNetwork nw);

        public void onConnectRsp(BoltWifi.BWifiNetwork nw, BoltWifi.BConnectResult result);

        public void onConnectHiddenWifiRsp(int reqId, String ssid, BoltWifi.BConnectResult result);

        /**
         * Receives a copy taken when the status or ssid packet was handled; the ssid is null
         * unless the device reported a connected state.
         */
        public void onWifiStatus(BoltWifi.BWifiStatus status);

    }
}
