/*
 * Runs BLE discovery and reports BLE hardware state. startDiscovery checks the adapter, starts the
 * scanner and creates a DiscoveryHelper, whose presence in ML marks a session as active. It also
 * seeds the session with already connected sensors and starts a one-second poller. Scanner
 * results, results from the secondary checker and GATT-connected devices all go into
 * onDiscoveryResult. That method matches a device by address and name, then either updates its
 * RSSI or adds it as new. The poller pauses and restarts the scanner in a cycle and drops devices
 * whose RSSI has gone stale. All shared session state sits in MustLock and is touched only under
 * synchronized(ML).
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;

import com.ralrevio.common.intents.BluetoothIntentListener;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.LocaleUtils;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BTLEStack extends Stack {

    public static final Logger L = new Logger("BTLEStack");

    public final BTLEStackScanner mBTLEStackScanner;

    public final TimexChecker mTimexChecker;

    /**
     * One helper is created per discovery session. It posts each listener callback onto a
     * main-thread handler, so listeners run on the main thread and not inside the ML lock that the
     * callers hold.
     */
    public class DiscoveryHelper {

        public final DiscoveryListener mListener;

        public final Handler mCallbackHandler;

        public DiscoveryHelper(DiscoveryListener listener) {
            mListener = listener;
            mCallbackHandler = Handler.main("DiscoveryHelper");
        }

        public void notifyDeviceDiscovered(final ConnectionParams connectionParams) {
            // Null is rejected when the callback is posted, so the failure surfaces in the caller
            // and not later on the handler thread.
            if (connectionParams == null)
                throw new IllegalArgumentException();

            mCallbackHandler.post(new Runnable() {
                public void run() {
                    mListener.onDeviceDiscovered(connectionParams);
                }
            });
        }

        public void notifyDiscoveredDeviceRssiChanged(final BTLEConnectionParams connectionParams) {
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    // The RSSI is read when the runnable runs, not when it is posted, so it can
                    // already reflect a later setRssi.
                    mListener.onDiscoveredDeviceRssiChanged(connectionParams,
                            connectionParams.getRssi());
                }
            });
        }

        public void notifyDiscoveredDeviceLost(final ConnectionParams connectionParams) {
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    mListener.onDiscoveredDeviceLost(connectionParams);
                }
            });
        }
    }

    public static class MustLock {
        /**
         * Null when not discovering; stopDiscovery sets it back to null.
         */
        public DiscoveryHelper discoveryHelper;

        /**
         * Devices seen in the current session. It is cleared at each start, and stale entries are
         * removed by the poller.
         */
        public final Set<BTLEConnectionParams> discoveredParams = new HashSet<>();

        /**
         * Never cleared in this class, so the analytics event fires once per distinct params, as
         * judged by BTLEConnectionParams equality, for the life of the stack.
         */
        public final Set<BTLEConnectionParams> discoveredParamsHistory = new HashSet<>();

        /**
         * Starts at 15 so the first qualifying poll raises it to 16 and runs the connected-device
         * check at once; stopDiscovery resets it to 15 for the same reason.
         */
        public int secSinceLastConnectedDeviceDiscoveryCheck = 15;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public final BluetoothIntentListener mBluetoothIntentListener =
            new BluetoothIntentListener() {

                @Override
                public void onBtleStateChanged(int to, int from) {
                    BTLEStack.L.i("onBtleStateChanged from", from, "to", to);

                    // Only the turning-off transition stops discovery and interrupts devices;
                    // every transition then reports the freshly queried state, even if it did not
                    // change.
                    if (to == BluetoothAdapter.STATE_TURNING_OFF) {
                        stopDiscovery();
                        interuptAll("BTLEStack BluetoothAdapter.DISABLING");
                    }

                    HardwareConnectorEnums.HardwareConnectorState hardwareState = getHardwareState();
                    mObserver.onHardwareStateChanged(BTLEStack.this, hardwareState);
                }
            };

    public final RunPoller mDiscoveryPoller =
            RunPoller.main(1000, "BTLEStack.Discovery", new Runnable() {

                @Override
                public void run() {
                    synchronized (ML) {
                        // Guards against a poll that runs when no session is active.
                        if (ML.discoveryHelper == null) {
                            L.e("onDiscoveryPoll unexpected poll while NOT discovering");
                            return;
                        }

                        long pollCount = mDiscoveryPoller.getPollCount();

                        // The scanner stops when the poll count reaches 18 and restarts at 20, and
                        // the count is then reset, so with 1000 ms polls scanning pauses for about
                        // two polls in each cycle.
                        if (pollCount == 18) {
                            L.i("onDiscoveryPoll discovery sleeping");
                            mBTLEStackScanner.stopDiscovery();
                        } else if (pollCount == 20) {
                            DiscoveryResult.DiscoveryResultCode result = mBTLEStackScanner.startDiscovery();
                            L.ie(result.success(), "onDiscoveryPoll startDiscovery", result);
                            mDiscoveryPoller.resetPollCount();
                        }

                        // An explicit iterator is used so entries can be removed while looping.
                        Iterator<BTLEConnectionParams> it = ML.discoveredParams.iterator();

                        while (it.hasNext()) {
                            BTLEConnectionParams params = it.next();
                            long rssiAgeMs = params.getRssiAgeMs();

                            // Example: an RSSI last updated 20000 ms or more ago marks the device
                            // lost. The RSSI is set to 0 and the entry is removed, so a later
                            // result for the same device counts as a new discovery.
                            if (rssiAgeMs >= 20000) { // notify lost
                                L.w("onDiscoveryPoll discovered device lost", params);
                                params.setRssi(0);
                                it.remove();
                                ML.discoveryHelper.notifyDiscoveredDeviceLost(params);
                            }
                        }

                        if (Features.isEnabled(24)) {
                            // Check connected devices every 15s

                            ML.secSinceLastConnectedDeviceDiscoveryCheck += 1;

                            // With the feature enabled the counter goes 16, then 0, 1, and so on
                            // up to 15, so GATT-connected devices are checked on the first poll
                            // and every 15 polls after that.
                            if (ML.secSinceLastConnectedDeviceDiscoveryCheck >= 15) {
                                ML.secSinceLastConnectedDeviceDiscoveryCheck = 0;

                                final BluetoothManager btm =
                                        (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

                                if (btm != null) {
                                    List<BluetoothDevice> connectedDevices =
                                            btm.getConnectedDevices(BluetoothProfile.GATT);

                                    if (connectedDevices != null) {
                                        for (BluetoothDevice bluetoothDevice : connectedDevices) {
                                            // This re-enters onDiscoveryResult, which synchronizes
                                            // on ML again; Java monitors are reentrant, so the
                                            // lock already held here allows it.
                                            onConnectedDeviceResult(bluetoothDevice);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

    public final DiscoveryResult.DiscoveryResultCode startDiscovery() {
        HardwareConnectorEnums.HardwareConnectorState hardwareState = getHardwareState();
        // Logs at error level whenever the hardware is not ready.
        L.ie(hardwareState.ready(), "startDiscovery", hardwareState);

        switch (hardwareState) {
            case HARDWARE_READY:
                synchronized (ML) {
                    // A second start during an active session returns this code without touching
                    // the scanner.
                    if (ML.discoveryHelper != null) {
                        L.v("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
                        return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
                    }
                }

                // The scanner is started outside the lock. The helper is created only after the
                // start succeeds, so a failed start leaves the stack not discovering.
                DiscoveryResult.DiscoveryResultCode bluetoothAPIDiscoveryResultCode =
                        mBTLEStackScanner.startDiscovery();

                if (bluetoothAPIDiscoveryResultCode.success()) {
                    L.i("startDiscoveryInternal OK");

                    synchronized (ML) {
                        // Each session starts with an empty list, while discoveredParamsHistory is
                        // kept.
                        ML.discoveredParams.clear();
                        ML.discoveryHelper = new DiscoveryHelper(mObserver);

                        // Cache connected devices
                        for (SensorConnection sc : getSensorConnections()) {
                            if (sc.isConnected()) {
                                ConnectionParams connectionParams = sc.getConnectionParams();

                                // Notify the listener of already connected sensors
                                ML.discoveryHelper.notifyDeviceDiscovered(connectionParams);
                                // This cast needs every connected sensor in this stack to carry
                                // BTLEConnectionParams; any other type would throw
                                // ClassCastException while ML is held.
                                ML.discoveredParams.add((BTLEConnectionParams) connectionParams);
                            }
                        }
                    }

                    // When feature 15 is enabled no poller runs, so there is no scanner cycling,
                    // lost-device expiry or connected-device check.
                    if (!Features.isEnabled(15)) {
                        mDiscoveryPoller.start();
                    }

                    // The secondary checker scans alongside the main scanner and reports through
                    // onTimexDiscovered in the constructor.
                    mTimexChecker.startDiscovery(mContext); // starts scanning for Timex

                    return bluetoothAPIDiscoveryResultCode;
                } else {
                    L.e("startDiscoveryInternal FAILED");
                    return bluetoothAPIDiscoveryResultCode;
                }

            case HARDWARE_NOT_ENABLED:
                return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_ENABLED;

            case HARDWARE_NOT_SUPPORTED:
                return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;

            default:
                // Any other state asserts and reports FAILED.
                Log.assert_("startDiscoveryInternal unexpected enum constant " + hardwareState);
                return DiscoveryResult.DiscoveryResultCode.FAILED;
        }
    }

    public final void onConnectedDeviceResult(BluetoothDevice bluetoothDevice) {
        // Only LE devices with a non-null name are considered. The name must map to a ProductType
        // that passes isElemnt and has a sensor type, and such a device is reported with RSSI 0
        // and no advertising data.
        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            String bluetoothDeviceName = bluetoothDevice.getName();
            if (bluetoothDeviceName != null) {
                ProductType productType =
                        ProductType.fromName(bluetoothDevice.getName());
                if (productType != null && productType.isElemnt()) {
                    HardwareConnectorTypes.SensorType sensorType = productType.getSensorType();
                    if (sensorType != null) {
                        L.v("onConnectedDeviceResult",
                                bluetoothDeviceName, bluetoothDevice, sensorType, productType);
                        onDiscoveryResult(
                                bluetoothDeviceName, bluetoothDevice, 0, sensorType, null);
                    }
                }
            }
        }
    }

    public void onDiscoveryResult(String bluetoothDeviceName, BluetoothDevice bluetoothDevice,
            int rssi, HardwareConnectorTypes.SensorType sensorType, BTLEAdvData advData) {
        synchronized (ML) {
            // Results that arrive outside a session are dropped.
            if (ML.discoveryHelper == null) {
                L.w("onDiscoveryResult rcvd while not discovering");
                return;
            }

            BTLEConnectionParams connectionParams = null;

            // A match needs equal lower-cased addresses and equal names. Objects.equals lets two
            // nulls match, so "AA:BB" and "aa:bb" with the same name are the same entry.
            for (BTLEConnectionParams params : ML.discoveredParams) {
                BluetoothDevice discoveredBluetoothDevice = params.getBluetoothDevice();

                String newDeviceName = bluetoothDevice.getName();
                String oldDeviceName = discoveredBluetoothDevice.getName();
                String newDeviceAddress = bluetoothDevice.getAddress();
                if (newDeviceAddress != null) {
                    // A fixed locale keeps lower-casing independent of the device language.
                    newDeviceAddress = newDeviceAddress.toLowerCase(LocaleUtils.US);
                }
                String oldDeviceAddress = discoveredBluetoothDevice.getAddress();
                if (oldDeviceAddress != null) {
                    oldDeviceAddress = oldDeviceAddress.toLowerCase(LocaleUtils.US);
                }

                if (Objects.equals(newDeviceAddress, oldDeviceAddress) &&
                        Objects.equals(newDeviceName, oldDeviceName)) {
                    // Connection params match
                    connectionParams = params;
                    break;
                }
            }

            if (connectionParams != null) { // Device already discovered
                L.v("onDiscoveryResult device already found", connectionParams);
                connectionParams.setRssi(rssi);
                // Advertising data is replaced only when the new result has some, so a result
                // without it keeps the earlier data.
                if (advData != null) {
                    connectionParams.setAdvData(advData);
                }
                ML.discoveryHelper.notifyDiscoveredDeviceRssiChanged(connectionParams);
            } else { // New Connection params
                // New entries take only the name, device, sensor type and RSSI; the advertising
                // data of the first result is not stored on them.
                connectionParams =
                        new BTLEConnectionParams(bluetoothDeviceName, bluetoothDevice, sensorType);
                connectionParams.setRssi(rssi);
                L.i("onDiscoveryResult new device found", connectionParams);

                ML.discoveredParams.add(connectionParams);
                ML.discoveryHelper.notifyDeviceDiscovered(connectionParams);

                // The history check makes the analytics event fire only once per device, even if
                // it is lost and found again.
                if (!ML.discoveredParamsHistory.contains(connectionParams)) {
                    ProductType productType = connectionParams.getProductType();
                    GoogleAnalytics.discoveredDevice(mContext, productType);
                    ML.discoveredParamsHistory.add(connectionParams);
                }
            }
        }
    }

    public final void stopDiscovery() {
        boolean isDiscovering;
        // The flag and the counter are reset under the lock, and the scanner is stopped only if a
        // session was active.
        synchronized (ML) {
            isDiscovering = (ML.discoveryHelper != null);
            ML.discoveryHelper = null;
            ML.secSinceLastConnectedDeviceDiscoveryCheck = 15;
        }

        if (isDiscovering) {
            L.i("stopDiscovery");
            mBTLEStackScanner.stopDiscovery();
        } else {
            L.i("stopDiscovery already stopped");
        }

        // The poller and the secondary checker are stopped on every call, even when no session was
        // active.
        mDiscoveryPoller.stop();
        mTimexChecker.stopDiscovery();
    }

    /**
     * Connects scanner callbacks to this stack: results go to onDiscoveryResult, and the scanner
     * gets this stack's context.
     */
    public final BTLEStackScanner.Parent mBTLEStackScannerParent = new BTLEStackScanner.Parent() {

        @Override
        public void onDiscoveryResult(String bluetoothDeviceName,
                BluetoothDevice bluetoothDevice, int rssi, HardwareConnectorTypes.SensorType sensorType,
                BTLEAdvData advData) {
            BTLEStack.this.onDiscoveryResult(bluetoothDeviceName, bluetoothDevice, rssi, sensorType,
                    advData);
        }

        @Override public Context getContext() {
            return mContext;
        }
    };

    public BTLEStack(Context context, Observer observer) {
        super(context, observer);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Started here and stopped in shutdown, so adapter state changes are reported for the
        // whole life of the stack.
        mBluetoothIntentListener.start(context);

        // Devices found by the secondary checker are reported as DISPLAY with a fixed RSSI of -100
        // and no advertising data.
        mTimexChecker = new TimexChecker() {

            @Override
            public void onTimexDiscovered(String btDeviceName, BluetoothDevice btDevice) {
                // RSSI -100
                BTLEStack.this.onDiscoveryResult(btDeviceName, btDevice, -100,
                        HardwareConnectorTypes.SensorType.DISPLAY, null);
            }
        };

        // Created last; the parent field is already set, since field initializers run before the
        // constructor body.
        mBTLEStackScanner = BTLEStackScanner.create(mBTLEStackScannerParent);
    }

    @Override
    public void shutdown() {
        L.i("shutdown");
        super.shutdown();
        mBluetoothIntentListener.stop();
        // Stopping discovery also stops the poller and the secondary checker.
        stopDiscovery();
    }

    /**
     * @see Stack#getNetworkType()
     */
    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.BTLE;
    }

    /**
     * @see Stack#getHardwareState()
     */
    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Both not-supported statuses map to HARDWARE_NOT_SUPPORTED; an unexpected status asserts
        // and is treated as unsupported too.
        BTLEChecker.BTLEStatus btleStatus = BTLEChecker.checkStatus(mContext);

        switch (btleStatus) {

            case BTLE_ENABLED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;

            case BTLE_NOT_ENABLED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;

            case BTLE_NOT_SUPPORTED:
            case BT_NOT_SUPPORTED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

            default:
                Log.assert_("Unexpected enum constant " + btleStatus);
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }
    }

    public void interuptAll(String reason) {
        L.i("interuptAll", reason);
        // Only connections whose device is a BTLEDevice are interrupted.
        for (SensorConnection sensorConnection : getSensorConnections()) {
            BaseDevice btleDevice = sensorConnection.getDevice();
            if (btleDevice instanceof BTLEDevice) {
                btleDevice.interrupt(reason);
            }
        }
    }

    @Override
    public void refreshDiscoveryState(Set networkTypes, Map discoveryResultMap) {

        // When BTLE is requested, the start result is recorded, and that includes
        // DISCOVERY_ALREADY_IN_PROGRESS. Otherwise discovery is stopped and nothing is put in the
        // map.
        if (networkTypes.contains(HardwareConnectorTypes.NetworkType.BTLE)) {
            DiscoveryResult.DiscoveryResultCode discoveryResult = startDiscovery();
            discoveryResultMap.put(HardwareConnectorTypes.NetworkType.BTLE, discoveryResult);
        } else {
            stopDiscovery();
        }
    }

    @Override
    public Logger L() {
        return L;
    }

}
