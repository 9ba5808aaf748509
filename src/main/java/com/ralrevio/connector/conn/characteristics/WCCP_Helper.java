/*
 * Runs a connection-confirmation handshake over a control-point characteristic and reports its
 * progress as ConfirmConnection states. requestConfirmation takes exclusive mode, stores the
 * request in ML, starts the watchdog and sends an init request. In processPacket, each successful
 * response triggers the next write in the chain: app UUID, device name, app name, then confirm.
 * After that the helper waits for the device to report the user's decision. Shared state lives in
 * ML and changes only while its lock is held. doStateChange records each state, ends the procedure
 * on terminal states and posts listener callbacks to the callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCP_PingPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ShutdownPacket;
import com.ralrevio.connector.util.Features;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class WCCP_Helper extends ControlPointHelper implements ConfirmConnection {

    public static final Logger L = new Logger("WCCP_Helper");

    /**
     * Holds the request parameters and the procedure's progress; every access in this class
     * happens inside synchronized (ML).
     */
    public static class MustLock {
        public ConfirmConnection.Role role;          // role of the connection
        public String deviceName;                   // name of this device, sent to the remote device
        public UUID appUuid;                        // app uuid of this app
        public String appName; // name of this app (shown in the connection confirmation pop-up)
        public int connectionId = -1;               // -1 if unknown
        public ConfirmConnection.State state = ConfirmConnection.State.READY;
        public ConfirmConnection.Error error;

        private MustLock() {}

        /**
         * The state enum's isBusy decides whether a procedure is in progress, and this check gates
         * both the watchdog and the handshake responses.
         */
        public boolean running() {
            return state.isBusy();
        }
    }

    /**
     * Raw copy-on-write set; its elements are cast to ConfirmConnection.Listener when they are
     * notified.
     */
    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public final MustLock ML = new MustLock();

    // Polls once per second while the procedure runs; fails it after 30 seconds without progress
    public final RunPoller mWatchDog = RunPoller.main(1000, "WCCP_Helper", new Runnable() {
        @Override
        public void run() {
            synchronized (ML) {
                if (ML.running()) {
                    // doStateChange takes the ML lock again while it is already held here, which
                    // Java's reentrant monitors allow; the FAILED state also stops this poller.
                    if (mWatchDog.getPollCountMs() > 30000) {
                        L.e("onPoll TIMEOUT");
                        doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.TIMEOUT);
                    }
                } else {
                    // A poll that arrives after the procedure has ended stops the poller.
                    L.e("onPoll unexpected poll while not running");
                    mWatchDog.stop();
                }
            }
        }
    });

    /**
     * Only the connection control point characteristic is expected; any other type is reported
     * through Log.assert_.
     */
    public WCCP_Helper(Observer observer, BTLECharacteristic.Type type) {
        super(observer, type);

        if (!type.equals(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
            Log.assert_("Unexpected characteristic type " + type);
        }
    }

    @Override
    public void addListener(ConfirmConnection.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The capability is registered on every connect, before any confirmation has been
        // requested.
        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }

    @Override
    public void processPacket(Packet packet) {
        // The whole dispatch runs under ML, so a response cannot interleave with
        // requestConfirmation storing new parameters or with a watchdog timeout.
        synchronized (ML) {
            int packetType = packet.getPacketType();
            switch (packetType) {

              case 142:
                  // Pings are answered whatever the procedure state.
                  executeWriteCommand(WCCP_PingPacket.encodePingRsp(), 142);
                  break;

              // Responses to the handshake's own requests are acted on only while a procedure is
              // running; otherwise they are logged and ignored.
              case 96:
                  if (ML.running()) {
                      WCCPR_ConnectionInitPacket initPacket = (WCCPR_ConnectionInitPacket) packet;
                      if (initPacket.getRspCode().success()) {
                          // The device assigns the connection id here; every later response must
                          // echo it, or the procedure fails with CONNECTION_ID_MISMATCH.
                          ML.connectionId = initPacket.getConnectionId();
                          L.i("processPacket saving connectionId", ML.connectionId);
                          // Each successful step sends the next request and resets the watchdog
                          // count.
                          sendSetConnectionAppUuid(ML.connectionId, ML.appUuid);
                          mWatchDog.resetPollCount();
                      } else {
                          L.e("processPacket", packetType, "FAILED", initPacket.getRspCode());
                          doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.DEVICE_ERROR);
                      }
                  } else {
                      L.e("processPacket", packetType, "UNEXPECTED");
                  }
                  break;

                case 100:
                  if (ML.running()) {
                      WCCPR_ConnectionDeviceNamePacket deviceNameRsp = (WCCPR_ConnectionDeviceNamePacket) packet;
                      // This response and the app-name response are not checked for a response
                      // code, unlike the init, UUID and confirm responses, so only the connection
                      // id is compared.
                      if (deviceNameRsp.getConnectionId() == ML.connectionId) {
                          sendSetConnectionAppName(ML.connectionId, ML.appName);
                          mWatchDog.resetPollCount();
                      } else {
                          L.e("processPacket", packetType, "MISMATCH", ML.connectionId, deviceNameRsp.getConnectionId());
                          doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.CONNECTION_ID_MISMATCH);
                      }
                  } else {
                      L.e("processPacket", packetType, "UNEXPECTED");
                  }
                  break;

                case 97:
                    if (ML.running()) {
                        WCCPR_ConnectionAppNamePacket appNameRsp = (WCCPR_ConnectionAppNamePacket) packet;
                        if (appNameRsp.getConnectionId() == ML.connectionId) {
                            sendConnectionConfirm(ML.connectionId);
                            mWatchDog.resetPollCount();
                        } else {
                            L.e("processPacket", packetType, "MISMATCH", ML.connectionId, appNameRsp.getConnectionId());
                            doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        L.e("processPacket", packetType, "UNEXPECTED");
                    }
                    break;

                case 98:
                    if (ML.running()) {
                        WCCPR_ConnectionAppUuidPacket appUuidRsp = (WCCPR_ConnectionAppUuidPacket) packet;
                        if (appUuidRsp.getRspCode().success()) {
                            if (appUuidRsp.getConnectionId() == ML.connectionId) {
                                sendSetConnectionDeviceName(ML.connectionId, ML.deviceName);
                                mWatchDog.resetPollCount();
                            } else {
                                L.e("processPacket", packetType, "MISMATCH", ML.connectionId, appUuidRsp.getConnectionId());
                                doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            L.e("processPacket", packetType, "FAILED", appUuidRsp.getRspCode());
                            doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.DEVICE_ERROR);
                        }
                    } else {
                        L.e("processPacket", packetType, "UNEXPECTED");
                    }
                    break;

                case 99:
                    if (ML.running()) {
                        WCCPR_ConnectionConfirmPacket confirmRsp = (WCCPR_ConnectionConfirmPacket) packet;
                        if (confirmRsp.getRspCode().success()) {
                            if (confirmRsp.getConnectionId() == ML.connectionId) {
                                L.i("processPacket", packetType, "waiting for user confirmation");
                                // The watchdog stops before the waiting state begins, so no
                                // timeout applies while the user answers on the device.
                                mWatchDog.stop();
                                doStateChange(ConfirmConnection.State.WAITING_USER_CONFIRMATION, null);
                            } else {
                                L.e("processPacket", packetType, "MISMATCH", ML.connectionId, confirmRsp.getConnectionId());
                                doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.DEVICE_ERROR);
                        }
                    } else {
                        L.e("processPacket", packetType, "UNEXPECTED");
                    }
                    break;

                case 101:
                    // The device's result is handled even when no procedure is running, as long as
                    // the connection id matches the stored one.
                    WCCP_ConnectionConfirmPacket confirmPacket = (WCCP_ConnectionConfirmPacket) packet;
                    if (confirmPacket.getConnectionId() == ML.connectionId) {
                        WCCP_ConnectionConfirmPacket.Result result = confirmPacket.getResult();
                        L.i("processPacket", packetType, result);
                        // SUCCESS leads to ACCEPTED, APP_CONNECTED keeps the current state, and
                        // any other result leads to REJECTED.
                        if (result == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
                            doStateChange(ConfirmConnection.State.ACCEPTED, null);
                        } else if (result == WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) {
                            // No state change
                        } else {
                            doStateChange(ConfirmConnection.State.REJECTED, null);
                        }
                    } else {
                        L.e("processPacket", packetType, "MISMATCH", ML.connectionId, confirmPacket.getConnectionId());
                        doStateChange(ConfirmConnection.State.FAILED, ConfirmConnection.Error.CONNECTION_ID_MISMATCH);
                    }
                    break;

                // Other packet types are ignored here.
                default:
                    break;
            }
        }
    }

    /**
     * Returns false when ADMIN is requested without feature 0, when exclusive mode is refused, or
     * when a procedure is already running; otherwise it returns true once the init request is
     * sent, and the outcome arrives later through listeners.
     */
    public boolean requestConfirmation(ConfirmConnection.Role role, String deviceName, UUID appUuid, String appName) {
        L.d("requestConfirmation", role, deviceName, appUuid, appName);

        // Feature 0: ADMIN_CONFIRMED_CONNECTION
        if (role == ConfirmConnection.Role.ADMIN && !Features.isEnabled(0)) {
            Log.assert_("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
            return false;
        }

        L.i("requestConfirmation requesting exclusive mode...");
        if (!requestExclusiveMode("WCCP_Helper", BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
            L.e("requestConfirmation failed to obtain exclusive mode");
            return false;
        }

        synchronized (ML) {
            if (ML.running()) {
                L.e("requestConfirmation procedure already running");
                return false;
            }

            // The stored parameters are read by the response handlers at each step and reused by
            // requestReconfirmation.
            ML.role = role;
            ML.deviceName = deviceName;
            ML.appUuid = appUuid;
            ML.appName = appName;
            ML.error = null;
        }

        // The state change and the watchdog start happen outside the ML block; doStateChange takes
        // the lock itself and posts the WAITING_SETUP callback.
        doStateChange(ConfirmConnection.State.WAITING_SETUP, null);
        mWatchDog.start();

        // The result of the write is not checked, so a request with no answer fails only through
        // the watchdog timeout.
        executeWriteCommand(WCCPR_ConnectionInitPacket.encodeRequest(role), 96);
        return true;
    }

    @Override
    public boolean requestReconfirmation() {
        L.d("requestReconfirmation");

        synchronized (ML) {
            // Replays the last request, which needs all four values set by an earlier
            // requestConfirmation; the nested call takes ML again while it is already held, which
            // Java's reentrant monitors allow.
            if (ML.role != null && ML.deviceName != null && ML.appUuid != null && ML.appName != null) {
                return requestConfirmation(ML.role, ML.deviceName, ML.appUuid, ML.appName);
            } else {
                L.e("requestReconfirmation insufficient data", ML.role, ML.deviceName, ML.appUuid, ML.appName);
                return false;
            }
        }
    }

    public boolean sendShutdown() {
        L.d("sendShutdown");

        // Unlike the other send methods, this one returns the write's own success flag.
        return executeWriteCommand(WCCP_ShutdownPacket.encodeRequest(), 143).success();
    }

    /**
     * Stores state and error together under the lock, then notifies asynchronously; callbacks get
     * the captured values, so they report this change even if the state moves on before they run.
     */
    public final void doStateChange(final ConfirmConnection.State state, final ConfirmConnection.Error error) {
        L.i("doStateChange", state, error);

        synchronized (ML) {
            ML.error = error;
            ML.state = state;

            switch (state) {
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                // Terminal states end the procedure by stopping the watchdog and releasing
                // exclusive mode, which a new requestConfirmation must obtain again.
                case ACCEPTED:
                case FAILED:
                case REJECTED:
                    mWatchDog.stop();
                    L.i("doStateChange releasing exclusive mode...");
                    releaseExclusiveMode("WCCP_Helper");
                    break;
                default:
                    Log.assert_("Unexpected enum constant " + state);
            }
        }

        // Nothing is posted when no listener is registered; each listener gets the state change
        // first and, for ACCEPTED, onUserAccept after it.
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConfirmConnection.Listener listener : (CopyOnWriteArraySet<ConfirmConnection.Listener>) mListeners) {
                        listener.onConfirmationProcedureStateChange(state, error);
                        if (state == ConfirmConnection.State.ACCEPTED) {
                            listener.onUserAccept();
                        }
                    }
                }
            });
        }
    }

    /**
     * Each send helper writes one request tagged with the packet type whose response continues the
     * chain, and returns true without checking the write.
     */
    public final boolean sendConnectionConfirm(int connectionId) {
        L.d("sendConnectionConfirm");

        executeWriteCommand(WCCPR_ConnectionConfirmPacket.encodeRequest(connectionId), 99);

        return true;
    }

    public final boolean sendSetConnectionAppName(int connectionId, String name) {
        L.d("sendSetConnectionAppName", name);

        executeWriteCommand(WCCPR_ConnectionAppNamePacket.encodeRequest(connectionId, name), 97);

        return true;
    }

    public final boolean sendSetConnectionAppUuid(int connectionId, UUID uuid) {
        L.d("sendSetConnectionAppUuid", uuid);

        executeWriteCommand(WCCPR_ConnectionAppUuidPacket.encodeRequest(connectionId, uuid), 98);

        return true;
    }

    public final boolean sendSetConnectionDeviceName(int connectionId, String name) {
        L.d("sendSetConnectionDeviceName", name);

        executeWriteCommand(WCCPR_ConnectionDeviceNamePacket.encodeRequest(connectionId, name), 100);

        return true;
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        synchronized (ML) {
            L.i("onDeviceNotConnected resetting confirmed state due to connection loss");
            // The state is set directly rather than through doStateChange, so no listener callback
            // is posted for this reset.
            ML.state = ConfirmConnection.State.READY;
        }
    }
}
