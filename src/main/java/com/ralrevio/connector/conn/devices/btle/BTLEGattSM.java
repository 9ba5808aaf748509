/*
 * Drives one Bluetooth LE device through its connection lifecycle as a state machine, and sends
 * GATT operations through a shared command queue. Public calls, GATT callbacks, discovery results
 * and poller ticks all become Event values passed to handleEvent. handleEvent runs the current
 * State's handler while holding ML, then tells the Parent about any change in
 * SensorConnectionState after releasing the lock. States change only through gotoState, which
 * swaps ML.state, clears queued commands when not connected, starts or stops the poller, sets the
 * wake lock and then delivers STATE_ENTRY. The queue methods wrap reads, writes and notification
 * setup in Cmd objects whose ids match the ids the callback builds from response UUIDs. A static
 * connect queue orders connection attempts across instances.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.CmdQueue.Cmd;
import com.ralrevio.connector.util.CmdQueue.CmdSendResult;
import com.ralrevio.connector.util.PowerPartialWakeLock;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * Simple BLE state machine that knows nothing about sensors
 * It interacts with BluetoothGatt and keeps track of any characteristics available.
 *
 */
public class BTLEGattSM {

    /**
     * Callbacks into the owner. onDeviceConnectionStateChanged is called after ML is released.
     * onCharacteristicsDiscovered runs inside a state handler, and onDeviceError runs from the
     * State_RECOVERING constructor, so both run while handleEvent holds ML. The read, write,
     * notification and RSSI results come from the response methods of queued Cmd objects.
     */
    public interface Parent {
        /**
         * Checked by WAIT_CONNECT while pre-discovery is configured, to wait up to ten polls for
         * the scan to stop.
         */
        public boolean isDiscovering();

        /**
         * Called only from a runnable posted to mHandler, always with mDiscoveryListener.
         */
        public DiscoveryResult startDiscovery(DiscoveryListener discoveryCallback);

        public void stopDiscovery(DiscoveryListener discoveryCallback);

        /**
         * Supplies the context for connectGatt, the wake lock and the toggler.
         */
        public Context getContext();

        /**
         * Called only when the connection state differs before and after one handleEvent call. A
         * chain of nested transitions that ends in a state with the starting connection state
         * produces no call.
         */
        public void onDeviceConnectionStateChanged(SensorConnectionState connectionState);

        /**
         * Called once for each State_RECOVERING that is built, with the reason for leaving the
         * previous state.
         */
        public void onDeviceError(SensorConnectionError error);

        /**
         * Receives a new EnumSet copy of the discovered types. It is not called when discovery
         * found no supported characteristic.
         */
        public void onCharacteristicsDiscovered(Set<Type> discoveredChars);

        /**
         * Receives State_CONNECTED's poll count, which is 1 on the first POLL after entry.
         */
        public void onConnectedPoll(long secondsConnectedInState);

        /**
         * Notifications whose UUID BTLECharacteristic.Type cannot map are only logged and never
         * arrive here.
         */
        public void onCharacteristicChanged(Type charType, byte[] value);

        /**
         * On success the value is the response object the queue delivered; on failure it is null.
         */
        public void onCharacteristicRead(Type charType, boolean ok, byte[] value);

        /**
         * The flag is true for a success response and false when the command fails.
         */
        public void onCharacteristicWrite(Type charType, boolean created);

        /**
         * Reports whether the CCCD write queued by queueSetNotif succeeded.
         */
        public void onSetNotifResult(Type notifType, boolean ok);

        /**
         * Called only on a successful read; a failed RSSI read is logged without telling the
         * Parent.
         */
        public void onReadRemoteRssi(int rssi);
    }

    /**
     * Shared by every instance. Each device in WAIT_CONNECT appends itself, and only the device at
     * the head moves on to CONNECTING. A device removes itself on reaching CONNECTED,
     * DISCONNECTING, RECOVERING or DISCONNECTED, or after ten polls in CONNECTING. All access
     * synchronizes on the array itself.
     */
    public static final Array<BluetoothDevice> CONNECT_QUEUE = new Array<>();

    /**
     * Per-device tag, "BTLEGattSM-" plus the device name; it also names the set-value thread.
     */
    public final String TAG;

    public final Logger L;

    /**
     * Every read and write of the fields below synchronizes on ML, and handleEvent holds ML while
     * a state handles an event. Java monitors are reentrant, so gotoState and the State_RECOVERING
     * constructor can lock it again on the same thread.
     */
    public final MustLock ML = new MustLock();

    public class MustLock {
        /**
         * Starts as State_NULL, which reports DISCONNECTED and leaves only on CONNECT.
         */
        public State state = new State_NULL(); // MUST ONLY BE SET IN gotoState

        /**
         * Set by setCharChangeImminent. The next gattDisconnect reads and clears it, and it can
         * trigger a GATT cache refresh and a Bluetooth off/on toggle.
         */
        public boolean charChangeImminent = false;

        /**
         * Number of polls State_RECOVERING waits before reconnecting. interrupt lowers it to 2,
         * and each State_RECOVERING constructor takes the value and puts back 6, so a lowered
         * value applies to one recovery only.
         */
        public int recoveryTimeSec = 6;

        private MustLock() {
        }
    }

    /**
     * Identifies this instance in CONNECT_QUEUE and in the command queue, and is the address that
     * discovery results are matched against.
     */
    public final BluetoothDevice mDevice;

    public final Parent mParent;

    public final BTLEGattCfg mCfg;

    /**
     * Used only to post discovery start and stop, so the Parent's discovery calls run outside ML
     * and outside the state handler that requested them.
     */
    public final Handler mHandler = Handler.main("BTLEGattSM");

    /**
     * Used by gattDisconnect to toggle Bluetooth off and on after a flagged characteristic change,
     * when the config allows it.
     */
    public final BTLEToggler mBtleToggler;

    /**
     * gotoState passes each new state's hasWakeLock flag to this lock on every transition.
     */
    public final PowerPartialWakeLock mWakeLock;

    public BTLEGattSM(Parent parent, BTLEGattCfg btleGattCfg, BluetoothDevice device, String deviceName) {
        // Field initializers such as mBTLEGattCallback, mDiscoveryListener and mPoller have
        // already run by this point, but only this body sets the per-device tag and logger.
        TAG = "BTLEGattSM-" + deviceName;
        L = new Logger(TAG);

        mDevice = device;
        mParent = parent;
        mCfg = btleGattCfg;
        mWakeLock = new PowerPartialWakeLock(deviceName);

        // The set-value thread exists only on API 27 and above and is null otherwise. Later uses
        // check the same API level, and connectGatt also checks it for null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            mSetValueThreadSdk27 = new HandlerThreadPoster(TAG + "-SetValueThreadSdk27", 0).start();
        } else {
            mSetValueThreadSdk27 = null;
        }

        mBtleToggler = new BTLEToggler(mParent.getContext(), 2000,
                deviceName);
    }

    // =============================================================================================

    public final AtomicBoolean mRequestMtu = new AtomicBoolean(false);

    // =============================================================================================

    public void connect() {
        // Only State_NULL acts on CONNECT, moving to WAIT_CONNECT; every other state logs it as
        // unexpected.
        L.i("connect");
        handleEvent(Event.CONNECT);
    }

    public void disconnect() {
        // From CONNECTING, REQUEST_MTU, DISCOVERING or CONNECTED this moves to DISCONNECTING with
        // that state's gatt. From WAIT_CONNECT or RECOVERING it goes straight to DISCONNECTED.
        // DISCONNECTING and DISCONNECTED ignore it, and State_NULL asserts.
        L.i("disconnect");
        handleEvent(Event.DISCONNECT);
    }

    public void interrupt(String reason) {
        L.i("interrupt ", reason);
        // These values can be set just prior to intentional interrupt, once used they are reset
        synchronized (ML) {
            // The time is lowered and the event sent under one lock, so a State_RECOVERING built
            // by the handler reads 2 and recovers after two polls instead of six. States that do
            // not move to RECOVERING on INTERRUPT (NULL, WAIT_CONNECT, DISCONNECTING, RECOVERING,
            // DISCONNECTED) leave the 2 in place for the next State_RECOVERING created.
            ML.recoveryTimeSec = 2;
            handleEvent(Event.INTERRUPT);
        }
    }

    // =============================================================================================

    /**
     * @return true if connected (discovery completed).
     */
    public boolean isConnected() {
        // Of the states here, only State_CONNECTED reports CONNECTED; whether another value also
        // counts as connected is left to SensorConnectionState.isConnected.
        synchronized (ML) {
            return ML.state.isConnected();
        }
    }

    /**
     * @return empty set if not connected or no characteristics available.
     */
    public Set<Type> getAll() {
        // The key set belongs to a new copy, so it is empty outside DISCOVERING and CONNECTED, and
        // changing it never touches the state.
        synchronized (ML) {
            return ML.state.copyChars().keySet();
        }
    }

    /**
     * @return set empty is not connected.
     */
    public Set<Type> getReadableCharTypes() {
        // Works on a copy from copyChars, so removing entries here never changes the state's own
        // map.
        synchronized (ML) {
            Map<Type, BTLECharacteristic> chars = ML.state.copyChars();

            Iterator<Entry<Type, BTLECharacteristic>> iter = chars.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<BTLECharacteristic.Type, BTLECharacteristic> entry = iter.next();
                // First drops every characteristic whose supportsRead is false; the fixed
                // exclusions below then apply.
                if (!entry.getValue().supportsRead()) iter.remove();
            }

            // These types are removed even when readable, so callers of this method never see
            // them.
            chars.remove(Type.BOLT_CFG);
            chars.remove(Type.BOLT_FILE);
            chars.remove(Type.BOLT_FIT);
            chars.remove(Type.BOLT_NOTIF);
            chars.remove(Type.BOLT_SENSOR);
            chars.remove(Type.BOLT_SHARE);
            chars.remove(Type.BOLT_WIFI);
            chars.remove(Type.BOLT_WORKOUT);

            chars.remove(Type.HEARTRATE_BODY_SENSOR_LOCATION);

            chars.remove(Type.CYC_SPEED_CADENCE_FEATURE);

            chars.remove(Type.RUN_SPEED_CADENCE_FEATURE);

            chars.remove(Type.GENERAL_PERIPHERAL_PREF_CONN_PARAMS);
            chars.remove(Type.GENERAL_APPEARANCE);

            // The result is a view of the filtered copy, so it already reflects all removals
            // above.
            return chars.keySet();
        }
    }

    /**
     * @return DISCONNECTED if not connected to any sensor or the connection state.
     */
    public SensorConnectionState getSensorConnectionState() {
        synchronized (ML) {
            // Read under ML, so the value matches the state installed by the most recent
            // gotoState.
            return ML.state.getSensorConnectionState();
        }
    }

    public boolean queueReadRssi() {
        // The connected check and the event take the lock separately, so the state can change in
        // between. Only State_CONNECTED queues the RSSI command; other states log the event, and
        // State_NULL asserts.
        if (isConnected()) {
            handleEvent(Event.READ_RSSI);
            return true;
        } else {
            return false;
        }
    }

    public void requestLargeMtu() {
        int maxPayloadSize = mCfg.getBtleLargeMtuPacketSize();

        // A configured size of 0 means large MTU is unsupported, and the request flag stays false.
        if (maxPayloadSize == 0) {
            L.w("requestLargeMtu not supported");
            return;
        }

        L.i("requestLargeMtu", maxPayloadSize);
        // Read only when CONNECTING receives GATT_CONN, so it decides whether a later connection
        // passes through REQUEST_MTU. Code in this class never clears it.
        mRequestMtu.set(true);
    }

    /**
     * @return ATT_MTU payload (3 byte used for overhead)
     */
    public int getMaxPacketSize() {
        // Example: with 244 configured and the callback reporting 185, the result is 185; with 0
        // configured, the result is 20 whatever MTU was negotiated.
        int maxPayloadSize = mCfg.getBtleLargeMtuPacketSize();

        if (maxPayloadSize == 0) {
            // 20 is the default ATT_MTU of 23 minus the 3 overhead bytes.
            return 20; // Android default
        } else {
            return Math.min(mBTLEGattCallback.getMaxPacketSize(), maxPayloadSize);
        }
    }

    public void setCharChangeImminent(String method) {
        L.i("setCharChangeImminent", method);
        synchronized (ML) {
            // The flag stays set until the next gattDisconnect, wherever that call comes from.
            ML.charChangeImminent = true;
        }
    }

    // =============================================================================================

    public BTLEQueueResult queueSetNotif(Type charType, BTLECommandSetNotifType notifType) {

        // Queues, through addP1, a command that enables notifications or indications or disables
        // them: it sets the local notification flag and writes the CCCD. The gatt, characteristic
        // and descriptor lookups run under one ML section so they all see the same state. A null
        // gatt means the current state does not expose a connected gatt, and the command is not
        // queued.
        final String TAG = notifType + "-" + charType;

        final BTLECharacteristic ch;
        final BTLEDescriptor desc;
        synchronized (ML) {
            if (ML.state.getConnectedGatt() == null) {
                L.e("queueSetNotif no gatt", ML.state, TAG);
                return BTLEQueueResult.QUEUE_DISABLED;
            }

            ch = ML.state.getChar(charType);
            if (ch == null) {
                L.e("queueSetNotif no char", TAG);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }

            // Without a Client Characteristic Configuration descriptor there is nothing to write,
            // so this reports CHAR_NOT_FOUND just like a missing characteristic.
            desc = ch.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);

            if (desc == null) {
                L.w("queueSetNotif CCCD not found", TAG);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        // onDescripWrite builds the same id from the response UUIDs, which is how the queue
        // matches the response to this command.
        final String cmdId = createWriteId(ch.getUuid(), desc.getUuid());

        Cmd notifCmd = new Cmd(mDevice, cmdId, null, null, 20000, 1) {

            @Override
            public CmdSendResult sendReq() {
                BluetoothGatt gatt;
                synchronized (ML) {
                    // The gatt is looked up again at send time because the command may wait in the
                    // queue past a state change. A null gatt then ends the command with
                    // SEND_FAIL_DONE.
                    gatt = ML.state.getConnectedGatt();
                }

                if (gatt == null) return CmdSendResult.SEND_FAIL_DONE;

                BluetoothGattDescriptor rawDesc = desc.getRawDescriptor();
                byte[] value = null;

                switch (notifType) {
                    case NOTIF:
                        value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        break;
                    case INDIC:
                        value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                        break;
                    case DISABLE:
                        value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        break;
                }

                // setCharacteristicNotification only changes local delivery; the peer starts or
                // stops sending only after the CCCD write below.
                if (gatt.setCharacteristicNotification(ch.getRawCharacteristic(),
                        notifType.isEnabled())) {
                } else {
                    L.e(">> GATT setCharacteristicNotification FAILED", TAG);
                    return CmdSendResult.SEND_FAIL;
                }

                if (rawDesc.setValue(value)) {
                } else {
                    L.e(">> GATT descriptor.setValue() FAILED");
                    return CmdSendResult.SEND_FAIL;
                }

                BluetoothGattCharacteristic rawChar = rawDesc.getCharacteristic();
                // The write type is forced to default around writeDescriptor and then restored, so
                // later writeCharacteristic calls keep the type that queueWrite chose.
                int oldWriteType = rawChar.getWriteType();
                rawChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                boolean ok = gatt.writeDescriptor(rawDesc);

                rawChar.setWriteType(oldWriteType);

                if (ok) {
                    L.v(">> GATT writeDescriptor OK", TAG);
                } else {
                    L.e(">> GATT writeDescriptor FAILED", TAG);
                    return CmdSendResult.SEND_FAIL;
                }

                // SENT_OK means only that the request was accepted; the outcome arrives later
                // through onDescripWrite and the queue's onCmdRspOk or onCmdFail.
                return CmdSendResult.SENT_OK;
            }

            @Override
            public void onCmdRspOk(Object rspObj) {
                L.v("<< GATT writeDescriptor OK");
                // Reported against the characteristic type, not the descriptor, since the Parent
                // only deals in characteristic types.
                mParent.onSetNotifResult(charType, true);
            }

            @Override
            public void onCmdFail() {
                L.e("<< GATT writeDescriptor FAILED");
                mParent.onSetNotifResult(charType, false);
            }

            @Override
            public String toString() {
                return TAG;
            }
        };

        BTLECmdQueue.addP1(notifCmd);
        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Single background thread for the setValue and write steps on API 27 and above. connectGatt
     * passes its handler to Android as the GATT callback handler, so callbacks and writes share
     * this thread.
     */
    public final HandlerThreadPoster mSetValueThreadSdk27;

    /**
     * Queues a characteristic write whose tag combines packet type and counter; for example,
     * packet type 3 with counter 7 gives 30007. packetType itself is the fourth Cmd argument, the
     * same value isPacketTypeQueued and clearCmdsWithPacketType look up. The lookups follow the
     * same ML rules as queueSetNotif.
     */
    public BTLEQueueResult queueWrite(Type charType, final byte[] bytes, int packetType,
                               int packetTypeCounter) {

        final String TAG = charType + "-" + packetType + "-" + packetTypeCounter;

        final BTLECharacteristic ch;
        synchronized (ML) {
            if (ML.state.getConnectedGatt() == null) {
                L.e("queueWrite no gatt", ML.state, TAG);
                return BTLEQueueResult.QUEUE_DISABLED;
            }

            ch = ML.state.getChar(charType);
            if (ch == null) {
                L.e("queueWrite no char", TAG);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        // Every write to one characteristic shares this id, matching what onCharWrite builds, so
        // the response is matched by characteristic UUID alone.
        final String cmdId = createWriteId(ch.getUuid());

        final Cmd writeCmd = new Cmd(mDevice, cmdId, packetType * 10000
                + packetTypeCounter, packetType, 20000, 1) {

            @Override
            public CmdSendResult sendReq() {
                BluetoothGatt gatt;

                synchronized (ML) {
                    gatt = ML.state.getConnectedGatt();
                }

                // As in queueSetNotif, a missing gatt at send time ends the command without
                // retrying.
                if (gatt == null) return CmdSendResult.SEND_FAIL_DONE;

                BluetoothGattCharacteristic characteristic = ch.getRawCharacteristic();

                int properties = characteristic.getProperties();

                // PROPERTY_WRITE wins when both bits are set, giving an acknowledged write. With
                // neither bit set, the error is logged and the characteristic keeps its current
                // write type.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                } else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                } else {
                    L.e("writeCharacteristic unknown write type", properties,
                            BTLEStrings.gattCharacteristicProperties(properties), TAG);
                }

                // On API 27 and above, setting the value and writing run on mSetValueThreadSdk27,
                // and sendReq returns SENT_OK as soon as that work is posted. A setValue or write
                // failure there is therefore only logged.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                    mSetValueThreadSdk27.post(new Runnable() {
                        @Override
                        public void run() {
                            if (characteristic.setValue(bytes)) {
                            } else {
                                L.e("sendWrite characteristic.setValue() FAILED", TAG);
                                return;
                            }

                            if (writeCharacteristic(gatt, characteristic)) {
                                L.v(">> GATT writeCharacteristic OK", TAG, ToString.toSmallString(bytes));
                            } else {
                                L.e(">> GATT writeCharacteristic FAILED", TAG);
                                return;
                            }
                        }
                    });
                    return CmdSendResult.SENT_OK;

                } else {
                    // Below API 27, setValue and the write run on the caller's thread, and their
                    // failures return SEND_FAIL to the queue.
                    if (characteristic.setValue(bytes)) {
                    } else {
                        L.e("sendWrite characteristic.setValue() FAILED", TAG);
                        return CmdSendResult.SEND_FAIL;
                    }

                    if (writeCharacteristic(gatt, characteristic)) {
                    } else {
                        L.e(">> GATT writeCharacteristic FAILED", TAG);
                        return CmdSendResult.SEND_FAIL;
                    }

                    // This is a reference comparison. setValue was just given this array, so any
                    // other array means another setValue ran on the same characteristic in
                    // between; the command then reports SEND_OK_BUT_REPEAT.
                    if (characteristic.getValue() == bytes) {
                        L.v(">> GATT writeCharacteristic OK", TAG, ToString.toSmallString(bytes));
                    } else {
                        L.e("sendWrite COLLISION", TAG);
                        return CmdSendResult.SEND_OK_BUT_REPEAT;
                    }

                    return CmdSendResult.SENT_OK;
                }
            }

            @Override
            public void onCmdRspOk(Object rspObj) {
                mParent.onCharacteristicWrite(charType, true);
            }

            @Override
            public void onCmdFail() {
                L.e("<< GATT writeCharacteristic FAIL", TAG);
                mParent.onCharacteristicWrite(charType, false);
            }

            @Override
            public String toString() {
                return TAG;
            }
        };

        // Packet types 224, 226 and 227 are queued with false as add's first argument, and every
        // other type with true.
        boolean isFile;
        switch (packetType) {
            case 224:
            case 226:
            case 227:
                isFile = true;
                break;

            default:
                isFile = false;
                break;
        }
        BTLECmdQueue.add(!isFile, writeCmd);

        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    public BTLEQueueResult queueRead(final Type charType) {

        // The characteristic type name serves as both log tag and toString for the command.
        final String TAG = charType.name();

        final BTLECharacteristic ch;
        synchronized (ML) {
            if (ML.state.getConnectedGatt() == null) {
                L.i("queueRead no gatt", ML.state, TAG);
                return BTLEQueueResult.QUEUE_DISABLED;
            }

            ch = ML.state.getChar(charType);
            if (ch == null) {
                L.e("queueRead no char", TAG);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        // The read id is also passed as the tag; onCharRead builds the same id from the response
        // UUID.
        final String cmdId = createReadId(ch.getUuid());

        final Cmd readCmd = new Cmd(mDevice, cmdId, cmdId, null, 20000, 1) {

            @Override
            public CmdSendResult sendReq() {
                BluetoothGatt gatt;

                synchronized (ML) {
                    gatt = ML.state.getConnectedGatt();
                }

                // A state change while the read waited in the queue ends it with SEND_FAIL_DONE.
                if (gatt == null) return CmdSendResult.SEND_FAIL_DONE;

                if (gatt.readCharacteristic(ch.getRawCharacteristic())) {
                    L.v(">> GATT readCharacteristic OK", TAG);
                    return CmdSendResult.SENT_OK;
                } else {
                    L.e(">> GATT readCharacteristic FAILED", TAG);
                    return CmdSendResult.SEND_FAIL;
                }
            }

            @Override
            public void onCmdRspOk(Object rspObj) {
                L.v("<< GATT readCharacteristic OK", TAG);
                // The response object is the byte array that onCharRead handed to the queue.
                mParent.onCharacteristicRead(charType, true, (byte[]) rspObj);
            }

            @Override
            public void onCmdFail() {
                L.e("<< GATT readCharacteristic FAILED", TAG);
                mParent.onCharacteristicRead(charType, false, null);
            }

            @Override
            public String toString() {
                return TAG;
            }
        };

        // Reads go through addP2, while notification setup and RSSI reads use addP1.
        BTLECmdQueue.addP2(readCmd);

        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    public boolean isPacketTypeQueued(int packetType) {
        // Looks up the same packetType value that queueWrite passes as the fourth Cmd argument,
        // for this device only.
        return BTLECmdQueue.containsTag(mDevice, packetType);
    }

    public int clearCmdsWithPacketType(int packetType) {
        L.i("clearCmdsWithPacketType", packetType);
        // Returns the count reported by the queue's clearTag for this device and packet type.
        return BTLECmdQueue.clearTag(mDevice, packetType);
    }

    // =============================================================================================

    public enum Event {
        /**
         * GATT_CONN, GATT_DISCONN, SERVICES and MTU_RSP come from the GATT callback, POLL from
         * mPoller, DISCOVERY_RESULT from mDiscoveryListener and STATE_ENTRY from gotoState.
         * CONNECT, DISCONNECT, INTERRUPT and READ_RSSI come from the public methods.
         */
        GATT_CONN,
        GATT_DISCONN,
        POLL,
        CONNECT,
        DISCONNECT,
        INTERRUPT,
        READ_RSSI,

        STATE_ENTRY,

        /**
         * SERVICES carries one Boolean parameter, the discovery success flag that
         * State_DISCOVERING_SERVICES reads as params[0].
         */
        SERVICES,
        MTU_RSP,
        DISCOVERY_RESULT,
    }

    /**
     * Turns GATT callbacks into events and queue responses. Connection, discovery and MTU
     * callbacks go through handleEvent. Write, read and RSSI results go to BTLECmdQueue.onCmdRsp
     * under ids built exactly as when the commands were queued.
     */
    public final BTLEGattCallback mBTLEGattCallback = new BTLEGattCallback() {
        @Override
        public void onServDiscovered(int status) {
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            L.de(ok, "<< GATT onServDiscovered", BTLEStrings.gattStatus(status));
            handleEvent(Event.SERVICES, ok);
        }

        @Override
        public void onConnectionStateChanged(int status, int newState) {
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            L.ie(ok, "<< GATT onConnectionStateChanged", BTLEStrings.gattStatus(status),
                    BTLEStrings.gattConnectionState(newState));

            // Only the final connected and disconnected states produce events; the GATT status is
            // logged but never changes which event is sent.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handleEvent(Event.GATT_CONN);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handleEvent(Event.GATT_DISCONN);
            } else {
                // CONNECTING, DISCONNECTING...
            }
        }

        @Override
        public void onDescripWrite(UUID charUuid, UUID descriptorUuid, int status) {
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            // The descriptor id includes both UUIDs, so a CCCD response never matches a plain
            // characteristic write.
            String cmdId = createWriteId(charUuid, descriptorUuid);
            BTLECmdQueue.onCmdRsp(mDevice, cmdId, ok);
        }

        @Override
        public void onCharWrite(UUID charUuid, int status) {
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            String cmdId = createWriteId(charUuid);
            BTLECmdQueue.onCmdRsp(mDevice, cmdId, ok);
        }

        @Override
        public void onCharRead(UUID charUuid, int status, byte[] value) {
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            String cmdId = createReadId(charUuid);
            // The read value travels as the response object and becomes the byte array passed to
            // onCharacteristicRead.
            BTLECmdQueue.onCmdRsp(mDevice, cmdId, ok, value);
        }

        @Override
        public void onCharChanged(UUID charUuid, byte[] value) {
            BTLECharacteristic.Type charType = BTLECharacteristic.Type.fromUuid(charUuid);
            // Unmapped UUIDs are dropped here, so the Parent only ever receives known types.
            if (charType == null) {
                // Only characteristics that exist in BTLECharacteristic enum should be supported.
                // All characteristic changes should be registered for in BTLECharacteristic.Type
                L.e("onCharChanged unrecognized characteristic", charUuid);
            } else {
                mParent.onCharacteristicChanged(charType, value);
            }
        }

        @Override
        public void onRssiRead(int rssi, int status) {
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            // "RSSI" is the id of the command State_CONNECTED queues for READ_RSSI, and the rssi
            // value becomes its response object.
            BTLECmdQueue.onCmdRsp(mDevice, "RSSI", ok, rssi);
        }

        @Override
        public int getBtleConnectionEventDelayMs() {
            return mCfg.getBtleConnectionEventDelayMs();
        }

        @Override
        public void onMaxPacketSizeChanged(int maxPacketSize, int status) {
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            L.ie(ok, "<< GATT onMaxPacketSizeChanged", BTLEStrings.gattStatus(status), maxPacketSize);
            // MTU_RSP is sent whatever the status, so REQUEST_MTU continues to service discovery
            // after a failed negotiation too.
            handleEvent(Event.MTU_RSP);
        }
    };

    /**
     * Opens a GATT client with autoConnect false. On API 26 and above, when the set-value thread
     * exists, it also passes TRANSPORT_AUTO, the LE 1M PHY and that thread's handler for
     * callbacks. Any exception gives null, which CONNECTING treats as BTLE_CONNECT_GATT_FAILURE.
     */
    public final BluetoothGatt connectGatt(Context context, BluetoothDevice btDevice,
                                      BluetoothGattCallback bluetoothGattCallback) {
        try {
            BluetoothGatt gatt;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && mSetValueThreadSdk27 != null) {
                gatt = btDevice.connectGatt(context, false, bluetoothGattCallback,
                        BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK,
                        mSetValueThreadSdk27.getHandler());
            } else {
                gatt = btDevice.connectGatt(context, false, bluetoothGattCallback);
            }
            boolean connectGattOk = gatt != null;
            L.ie(connectGattOk, "connectGatt device.connectGatt(autoConnect=false)",
                    ToString.ok(connectGattOk));

            boolean autoConnect = mCfg.isBtleAutoConnect();
            L.i("connectGatt autoConnect=" + autoConnect);

            // When the config asks for auto connect, gatt.connect() is also called on the new
            // object; its result is only logged and never fails this method.
            if (connectGattOk && autoConnect) {
                boolean spawnConnectionOk = gatt.connect();
                L.ie(spawnConnectionOk, "connectGatt gatt.connect()",
                        ToString.ok(spawnConnectionOk));
            }

            return gatt;
        } catch (Exception e) {
            L.e("connectGatt Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public final boolean writeCharacteristic(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        try {
            // Exceptions from the platform call are reported as a failed write, so callers handle
            // them like a false return.
            return gatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            L.e("writeCharacteristic Exception", e);
            return false;
        }
    }

    public final void gattClose(BluetoothGatt gatt) {
        try {
            L.i(">> GATT close");
            // Close failures are logged and swallowed, so state entry code always continues.
            gatt.close();
        } catch (Exception e) {
            L.i("gattClose Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Disconnects first, then reads and clears charChangeImminent under ML so that one flag
     * affects one disconnect only. Depending on the refresh mode, it refreshes the GATT cache on
     * every disconnect or only when the flag was set. With the flag set and toggling enabled, it
     * also turns Bluetooth off and on, passing 500 to the toggler.
     */
    public final void gattDisconnect(BluetoothGatt gatt) {
        try {
            L.i(">> GATT disconnect");
            gatt.disconnect();
        } catch (Exception e) {
            L.e("gattDisconnect Exception", e);
            e.printStackTrace();
        }

        boolean charChangeImminent;
        synchronized (ML) {
            charChangeImminent = ML.charChangeImminent;
            ML.charChangeImminent = false;
        }

        BTLEGattCfg.BTLEGattCfgGattRefreshMode btleGattRefreshMode;
        btleGattRefreshMode = mCfg.getBtleGattRefreshMode();
        L.i("gattDisconnect btleGattRefreshMode", btleGattRefreshMode);

        switch (btleGattRefreshMode) {
            case REFRESH_ON_DFU_IMMINENT_DISCONNECT:
                if (charChangeImminent) {
                    gattRefresh(gatt);
                }
                break;

            case REFRESH_EVERY_DISCONNECT:
                gattRefresh(gatt);
                break;

            default:
                break;
        }

        if (charChangeImminent && mCfg.isBtleToggleOnCharChangeImminent()) {
            L.i("gattDisconnect toggleOffOn");
            mBtleToggler.toggleOffOn(500);
        }
    }

    /**
     * Calls BluetoothGatt's refresh method by reflection. Any exception, including a missing
     * method, leaves the result false.
     */
    public final boolean gattRefresh(BluetoothGatt gatt) {
        boolean refreshed = false;
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refreshed = (Boolean) refresh.invoke(gatt);
                L.ie(refreshed, ">> GATT refresh", refreshed ? "OK" : "FAILED");
            }
        } catch (Exception e) {
            L.e("gattRefresh Exception", e);
            e.printStackTrace();
        }
        return refreshed;
    }

    /**
     * Rebuilds chars from the services Android already holds for the gatt, clearing the map first.
     * Null service or characteristic lists are skipped, and characteristics for which
     * BTLECharacteristic.create returns null are logged and left out. When two characteristics map
     * to the same type, the later one wins because put replaces.
     */
    public static void populateChars(BluetoothGatt gatt, Map<Type, BTLECharacteristic> chars,
                                      Logger log) {
        chars.clear();

        List<BluetoothGattService> services = gatt.getServices();

        if (services != null) {
            for (BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> rawChars = service.getCharacteristics();

                if (rawChars == null) {
                    continue;
                }

                for (BluetoothGattCharacteristic rawChar : rawChars) {
                    final BTLECharacteristic btleChar = BTLECharacteristic.create(rawChar);

                    if (btleChar != null) {
                        int property = btleChar.getRawCharacteristic().getProperties();
                        log.v("CHAR", btleChar, BTLEStrings.gattCharacteristicProperties(property));
                        chars.put(btleChar.getType(), btleChar);
                    } else {
                        UUID uuid = rawChar.getUuid();
                        log.v("CHAR unsupported characteristic", uuid);
                    }
                }
            }
        }
    }

    public static String createReadId(UUID charUuid) {
        return "READ-" + charUuid;
    }

    public static String createWriteId(UUID charUuid) {
        return "WRITE-" + charUuid;
    }

    public static String createWriteId(UUID charUuid, UUID descriptorUuid) {
        // Ids are a prefix plus UUID text, for example "READ-" followed by the characteristic
        // UUID. Descriptor writes append a dash and the descriptor UUID, so they never share an id
        // with a characteristic write.
        return "WRITE-" + charUuid + "-" + descriptorUuid;
    }

    /**
     * Runs the event through the current state under ML and compares the connection state before
     * and after. Example: CONNECT in State_NULL ends in WAIT_CONNECT, DISCONNECTED becomes
     * CONNECTING, and the Parent hears CONNECTING once. Transitions nested inside the handler
     * count only through the final state.
     */
    public final void handleEvent(Event event, Object... params) {
        SensorConnectionState connectionState = null;

        synchronized (ML) {
            SensorConnectionState oldConnectionState = ML.state.getSensorConnectionState();

            ML.state.handleEvent(event, params);

            SensorConnectionState newConnectedState = ML.state.getSensorConnectionState();

            if (oldConnectionState != newConnectedState) {
                connectionState = newConnectedState;
            }
        }

        // The Parent is called after ML is released, so it can call back into this class without
        // holding the state lock.
        if (connectionState != null) {
            L.d(">> Parent onDeviceConnectionStateChanged", connectionState);
            mParent.onDeviceConnectionStateChanged(connectionState);
        }
    }

    // =============================================================================================

    public final void postStartDiscovery() {
        // Posted to mHandler because STATE_ENTRY runs while ML is held; the Parent's
        // startDiscovery then runs on that handler's thread.
        L.v(">> Handler post in postStartDiscovery");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                L.v("<< Handler run in postStartDiscovery");
                DiscoveryResult res = mParent.startDiscovery(mDiscoveryListener);
                L.v("postStartDiscovery", res);
            }
        });
    }

    public final void postStopDiscovery() {
        L.v(">> Handler post in postStopDiscovery");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                L.v("<< Handler run in postStopDiscovery");
                mParent.stopDiscovery(mDiscoveryListener);
            }
        });
    }

    public final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {

        // Ignores results that are not BTLEConnectionParams, or whose address is null or differs
        // from mDevice's. A match stops discovery and sends DISCOVERY_RESULT, which only
        // WAIT_CONNECT counts.
        private void handleDiscoveryResult(ConnectionParams connectionParams) {
            if (connectionParams instanceof BTLEConnectionParams) {
                BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;

                String btleAddress = btleConnectionParams.getBluetoothDevice().getAddress();
                String myAddress = mDevice.getAddress();

                if (btleAddress == null || !btleAddress.equals(myAddress)) return;

                postStopDiscovery();

                handleEvent(Event.DISCOVERY_RESULT);
            }
        }

        @Override
        public void onDeviceDiscovered(ConnectionParams connectionParams) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {

        }

        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
            // RSSI updates for this device also count as results, so repeated advertisements keep
            // raising discoveryResults.
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public String toString() {
            return "DiscoveryListener [" + L.getTag() + "]";
        }
    };

    // =============================================================================================

    public final RunPoller mPoller = RunPoller.main(1000, "BTLEGattSM-poll",
            new Runnable() {
                // Sends one POLL per poller period, and each state's poll thresholds are counts of
                // these events. After the event, a state that reports disconnected stops the
                // poller, as gotoState also does on entry.
                @Override
                public void run() {
                    handleEvent(Event.POLL);

                    synchronized (ML) {
                        if (ML.state.isDisconnected()) {
                            L.e("run unexpected poll");
                            mPoller.stop();
                        }
                    }
                }
            });

    /**
     * Base of every state. A new object is made on each transition, so polls restarts at zero on
     * every visit. The default methods expose no characteristics and no connected gatt, which
     * makes the queue methods return QUEUE_DISABLED.
     */
    public abstract class State {

        private State() {
        }

        public int polls = 0;

        public long iterateStateTime() {
            // Pre-increment, so the first POLL after entry returns 1 and a check for 10 fires on
            // the tenth poll.
            return ++polls;
        }

        public abstract void handleEvent(Event event, Object... params);

        public abstract SensorConnectionState getSensorConnectionState();

        public abstract boolean hasWakeLock();

        /**
         * @return empty map unless characteristics have been discovered
         */
        public Map<Type, BTLECharacteristic> copyChars() {
            return new HashMap<>();
        }

        /**
         * @return null unless characteristics have been discovered
         */
        public BTLECharacteristic getChar(BTLECharacteristic.Type type) {
            return null;
        }

        public BluetoothGatt getConnectedGatt() {
            return null;
        }

        public final boolean isConnected() {
            return getSensorConnectionState().isConnected();
        }

        public final boolean isDisconnected() {
            return getSensorConnectionState().isDisconnected();
        }
    }

    /**
     * Initial state of a new instance, reporting DISCONNECTED; only CONNECT leaves it.
     */
    public class State_NULL extends State {

        private State_NULL() {
        }

        @Override
        public String toString() {
            return "NULL";
        }

        @Override
        public boolean hasWakeLock() {
            return false;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @Override
        public void handleEvent(Event event, Object... _params) {
            switch (event) {
                case STATE_ENTRY: // no params
                    break;

                case POLL:
                    iterateStateTime();
                    break;

                case CONNECT:
                    gotoState(new State_WAIT_CONNECT());
                    break;

                case SERVICES:
                case MTU_RSP:
                case GATT_CONN:
                case GATT_DISCONN:
                case DISCONNECT:
                case INTERRUPT:
                case READ_RSSI:
                    Log.assert_("Unexpected event " + event + " in " + this);
                    break;

                case DISCOVERY_RESULT:
                    // No-op
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * Holds the device until it may connect. Bluetooth must be enabled, pre-discovery (when
     * configured) must have seen this device and stopped, or ten polls must have passed, and this
     * device must be at the head of CONNECT_QUEUE.
     */
    public class State_WAIT_CONNECT extends State {

        private State_WAIT_CONNECT() {
        }

        @Override
        public String toString() {
            return "WAIT_CONNECT";
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        public int discoveryResults = 0;

        @Override
        public void handleEvent(Event event, Object... _params) {
            switch (event) {
                case STATE_ENTRY: // none
                    // Re-entry from RECOVERING first drops this device's earlier entries before it
                    // is appended again.
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                        CONNECT_QUEUE.add(mDevice);
                    }

                    boolean btlePreDiscoveryRequired = mCfg.isBtlePreDiscoveryRequired();
                    L.i("handleEvent STATE_ENTRY btlePreDiscoveryRequired", btlePreDiscoveryRequired);
                    if (btlePreDiscoveryRequired) {
                        postStartDiscovery();
                    }
                    break;

                case DISCOVERY_RESULT:
                    // Counts matching results from mDiscoveryListener; POLL waits until this is
                    // non-zero.
                    discoveryResults++;
                    break;

                case POLL:
                    // The counter advances before the Bluetooth check, so polls while Bluetooth is
                    // off still use up the ten-poll discovery wait.
                    long iterateStateTime = iterateStateTime();

                    if (!BTLEChecker.isEnabled()) {
                        L.e("handleEvent POLL Bluetooth not enabled");
                        break;
                    }

                    if (mCfg.isBtlePreDiscoveryRequired()) {
                        // Both waits give up on the tenth poll. With no result and discovery still
                        // running, polls 1 to 9 break here, and poll 10 goes on to the queue
                        // check.
                        if (discoveryResults == 0 && iterateStateTime < 10) {
                            L.d("handleEvent waiting discovery result");
                            break;
                        }

                        if (mParent.isDiscovering() && iterateStateTime < 10) {
                            L.d("handleEvent waiting discovery to stop");
                            break;
                        }
                    }

                    synchronized (CONNECT_QUEUE) {
                        // An empty queue is logged but does not block. Only another device at the
                        // head makes this poll wait, and this state has no limit on that wait.
                        BluetoothDevice first = CONNECT_QUEUE.getFirst();
                        if (first == null) {
                            L.e("handleEvent POLL unexpected empty connect queue");
                        } else if (first.equals(mDevice)) {
                        } else {
                            L.w("handleEvent POLL cannot connect yet, waiting for", first.getName(),
                                    "to connect");
                            break;
                        }
                    }

                    gotoState(new State_CONNECTING());
                    break;

                case DISCONNECT:
                    // The discovery that entry started is stopped before leaving, and DISCONNECTED
                    // gets no gatt because none was opened.
                    if (mCfg.isBtlePreDiscoveryRequired()) {
                        L.i("handleEvent DISCONNECT stopDiscovery");
                        postStopDiscovery();
                    }
                    gotoState(new State_DISCONNECTED(null));
                    break;

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                case GATT_DISCONN:
                case INTERRUPT:
                case READ_RSSI:
                    L.e("Unexpected event", event, "in", this);
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * Opens the GATT connection on entry and waits up to 60 polls for the link. After 10 polls it
     * leaves CONNECT_QUEUE so the next waiting device can start.
     */
    public class State_CONNECTING extends State {

        /**
         * Set on entry and read by the event cases; the lock on gattRef pairs the connectGatt call
         * with the set.
         */
        public final AtomicReference<BluetoothGatt> gattRef = new AtomicReference<>();

        private State_CONNECTING() {
        }

        @Override
        public String toString() {
            return "CONNECTING";
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        public void handleEvent(Event event, Object... _params) {
            switch (event) {
                case STATE_ENTRY: { // no params
                    BluetoothGatt gatt;
                    synchronized (gattRef) {
                        gatt = connectGatt(mParent.getContext(), mDevice, mBTLEGattCallback);
                        gattRef.set(gatt);
                    }

                    if (gatt != null) {
                        // Wait for GATT_CONN or POLL events to handle connection state changes
                        break;

                    } else {
                        // A null gatt from connectGatt goes straight to recovery, with no gatt to
                        // close.
                        gotoState(new State_RECOVERING(null,
                                SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
                        break;
                    }
                }

                case POLL: {
                    // With Bluetooth off, the pending gatt is handed to recovery so it is
                    // disconnected and closed.
                    if (!BTLEChecker.isEnabled()) {
                        L.e("Bluetooth is off");

                        gotoState(new State_RECOVERING(gattRef.get(),
                                SensorConnectionError.BTLE_DISABLED));

                        break;
                    }

                    long time = iterateStateTime();

                    // Because of the else-if order, poll 10 releases the queue and skips the
                    // progress log, polls 15 through 55 log, and poll 60 times out.
                    if (time == 10) {
                        synchronized (CONNECT_QUEUE) {
                            L.w("Releasing connect lock");
                            CONNECT_QUEUE.removeAll(mDevice);
                        }
                    } else if (time >= 60) {
                        L.e(this, "TIMEOUT");
                        gotoState(new State_RECOVERING(gattRef.get(),
                                SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT));
                        break;

                    } else if (time % 5 == 0) {
                        L.d("Still connecting...");

                    }
                    break;
                }

                case GATT_CONN: {
                    BluetoothGatt gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }

                    if (gatt == null) {
                        L.e("handleEvent", event, "unexpected gatt null");
                        gotoState(new State_RECOVERING(null,
                                SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                        break;
                    }

                    // The MTU flag picks the next state: REQUEST_MTU first, or service discovery
                    // directly.
                    if (mRequestMtu.get()) {
                        L.i("handleEvent", event, "requesting mtu");
                        gotoState(new State_REQUEST_MTU(gatt));
                    } else {
                        gotoState(new State_DISCOVERING_SERVICES(gatt));
                    }

                    break;
                }

                case GATT_DISCONN: {
                    BluetoothGatt gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }

                    // A disconnect here counts as a failed connect (BTLE_CONNECT_GATT_FAILURE)
                    // rather than a lost connection.
                    gotoState(new State_RECOVERING(gatt,
                            SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
                    break;
                }

                case DISCONNECT: {
                    gotoState(new State_DISCONNECTING(gattRef.get()));
                    break;
                }

                case INTERRUPT: {
                    gotoState(new State_RECOVERING(gattRef.get(),
                            SensorConnectionError.BTLE_INTERUPTED));
                    break;
                }

                case CONNECT:
                case SERVICES:
                case MTU_RSP:
                case READ_RSSI:
                    // No op events, log and proceed
                    L.e("Unexpected event", event, "in", this);
                    break;

                case DISCOVERY_RESULT:
                    // No-op
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * Asks for an MTU of 512 once the link is up, then moves on to service discovery after a
     * rejected request, an MTU_RSP of any status, or 30 polls. Only disconnect and interrupt lead
     * elsewhere.
     */
    public class State_REQUEST_MTU extends State {

        public final BluetoothGatt gatt;

        public State_REQUEST_MTU(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public String toString() {
            return "REQUEST_MTU";
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        public void handleEvent(Event event, Object... _params) {
            switch (event) {
                case STATE_ENTRY: {
                    if (gatt.requestMtu(512)) {
                        L.i(">> GATT requestMtu(512) OK");
                    } else {
                        L.e(">> GATT requestMtu(512) FAIL");
                        gotoState(new State_DISCOVERING_SERVICES(gatt));
                    }
                    break;
                }

                case CONNECT: // Already connected
                case GATT_CONN:
                case SERVICES:
                    L.e("Unexpected event", event, "in", this);
                    break;

                case MTU_RSP: {
                    gotoState(new State_DISCOVERING_SERVICES(gatt));
                    break;
                }

                case POLL: {
                    long time = iterateStateTime();

                    // The timeout continues to discovery instead of recovery, so an unanswered MTU
                    // request does not drop the link.
                    if (time >= 30) {
                        L.e(this, "TIMEOUT");
                        gotoState(new State_DISCOVERING_SERVICES(gatt));
                        break;

                    } else if (time % 5 == 0) {
                        L.d("Still requesting mtu...");
                    }
                    break;
                }

                case GATT_DISCONN: {
                    gotoState(new State_RECOVERING(gatt,
                            SensorConnectionError.BTLE_CONNECTION_LOST));
                    break;
                }

                case DISCONNECT: {
                    gotoState(new State_DISCONNECTING(gatt));
                    break;
                }

                case INTERRUPT: {
                    gotoState(new State_RECOVERING(gatt,
                            SensorConnectionError.BTLE_INTERUPTED));
                    break;
                }

                case READ_RSSI:
                    // No op events, log and proceed
                    L.e("Unexpected event", event, "in", this);
                    break;

                case DISCOVERY_RESULT:
                    // No-op
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * Finds the peer's characteristics, first from services Android already holds and otherwise
     * through discoverServices, then moves to CONNECTED. It fails into recovery after 20 polls or
     * a failed discovery.
     */
    public class State_DISCOVERING_SERVICES extends State {

        public final BluetoothGatt gatt;

        /**
         * Filled by populateChars under its own monitor; State_CONNECTED later wraps this same
         * map.
         */
        public final Map<Type, BTLECharacteristic> chars = new EnumMap<>(Type.class);

        public State_DISCOVERING_SERVICES(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public String toString() {
            return "DISCOVERING";
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        public Map<Type, BTLECharacteristic> copyChars() {
            synchronized (chars) {
                return chars.isEmpty() ? new EnumMap<>(Type.class) :
                        new EnumMap<>(chars);
            }
        }

        @Override
        public BTLECharacteristic getChar(Type type) {
            synchronized (chars) {
                return chars.get(type);
            }
        }

        @Override
        public BluetoothGatt getConnectedGatt() {
            synchronized (chars) {
                // The gatt is exposed only once chars is non-empty, so the queue methods stay
                // disabled until characteristics are known.
                return chars.isEmpty() ? null : gatt;
            }
        }

        @Override
        public void handleEvent(Event event, Object... _params) {
            Boolean discoveryOk;

            switch (event) {
                case STATE_ENTRY: { // none

                    synchronized (chars) {
                        populateChars(gatt, chars, L);
                    }

                    // When Android already holds services for this gatt, the discoverServices
                    // request is skipped and the state goes straight to CONNECTED.
                    if (chars.size() > 0) {
                        L.d(">> Parent onCharacteristicsDiscovered (pre discovery characteristics found)");
                        Set<Type> discoveredChars = EnumSet.copyOf(chars.keySet());
                        mParent.onCharacteristicsDiscovered(discoveredChars);
                        gotoState(new State_CONNECTED(gatt, chars));
                        break;
                    }

                    if (gatt.discoverServices()) {
                        L.i(">> GATT discoverServices() OK");
                    } else {
                        L.e(">> GATT discoverServices() FAIL");

                        gotoState(new State_RECOVERING(gatt,
                                SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                    }

                    break;
                }

                case SERVICES: {
                    discoveryOk = (Boolean) _params[0];

                    if (discoveryOk) {
                        synchronized (chars) {
                            populateChars(gatt, chars, L);
                        }

                        // An empty result still moves to CONNECTED, but the Parent is not told.
                        if (chars.size() > 0) {
                            Set<Type> discoveredChars = EnumSet.copyOf(chars.keySet());
                            L.d(">> Parent onCharacteristicsDiscovered");
                            mParent.onCharacteristicsDiscovered(discoveredChars);
                        }
                        gotoState(new State_CONNECTED(gatt, chars));
                    } else {
                        gotoState(new State_RECOVERING(gatt,
                                SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                    }

                    break;
                }

                case CONNECT:
                case GATT_CONN:
                case MTU_RSP:
                case READ_RSSI:
                    L.e("Unexpected event", event, "in", this);
                    break;

                case POLL: {
                    long time = iterateStateTime();

                    // Polls 5, 10 and 15 log progress; poll 20 ends discovery with
                    // BTLE_DISCOVER_SERVICES_TIMEOUT.
                    if (time >= 20) {
                        L.e(this, "TIMEOUT");
                        gotoState(new State_RECOVERING(gatt,
                                SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT));
                        break;

                    } else if (time % 5 == 0) {
                        L.d("Still discovering...");
                    }
                    break;
                }

                case GATT_DISCONN: {
                    gotoState(new State_RECOVERING(gatt,
                            SensorConnectionError.BTLE_CONNECTION_LOST));
                    break;
                }

                case DISCONNECT: {
                    gotoState(new State_DISCONNECTING(gatt));
                    break;
                }

                case INTERRUPT: {
                    gotoState(new State_RECOVERING(gatt,
                            SensorConnectionError.BTLE_INTERUPTED));
                    break;
                }

                case DISCOVERY_RESULT:
                    // No-op
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * The working state: it exposes the gatt and characteristics to the queue methods, forwards
     * each poll to the Parent and queues RSSI reads. Any loss or interrupt leads to recovery, and
     * DISCONNECT leads to DISCONNECTING.
     */
    public class State_CONNECTED extends State {

        public final BluetoothGatt gatt;

        public final Map<Type, BTLECharacteristic> chars;

        public State_CONNECTED(BluetoothGatt gatt, Map<Type, BTLECharacteristic> chars) {
            this.gatt = gatt;
            // unmodifiableMap is a read-only view of the discovery map, not a copy; copyChars
            // makes the copies handed to callers.
            this.chars = Collections.unmodifiableMap(chars);
        }

        @Override
        public String toString() {
            return "CONNECTED";
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTED;
        }

        public long pollCount = 0;

        @Override
        public Map<Type, BTLECharacteristic> copyChars() {
            return chars.isEmpty() ? new EnumMap<>(Type.class) :
                    new EnumMap<>(chars);
        }

        @Override
        public BTLECharacteristic getChar(Type type) {
            return chars.get(type);
        }

        @Override
        public BluetoothGatt getConnectedGatt() {
            return gatt;
        }

        @Override
        public void handleEvent(Event event, Object... _params) {
            switch (event) {
                case STATE_ENTRY: { // none
                    // Leaving CONNECT_QUEUE here lets the next device connect without waiting for
                    // the ten-poll release in CONNECTING.
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                    }

                    if (mCfg.isBtlePreDiscoveryRequired()) {
                        L.i("handleEvent STATE_ENTRY stopDiscovery");
                        postStopDiscovery();
                    }

                    // Requests the LE 1M PHY in both directions on API 26 and above; the result is
                    // not awaited.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK,
                                BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                    }
                    break;
                }

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                    L.e("Unexpected event", event, "in", this);
                    break;

                case POLL: {
                    long time = iterateStateTime();

                    // pollCount and polls both rise once per POLL, so the Parent receives the same
                    // count that drives the once-per-60 log.
                    mParent.onConnectedPoll(time);

                    if (++pollCount % 60 == 0) {
                        L.d("handleEvent connected for", pollCount, "sec");
                    }
                    break;
                }

                case GATT_DISCONN: {
                    gotoState(new State_RECOVERING(gatt,
                            SensorConnectionError.BTLE_CONNECTION_LOST));
                    break;
                }

                case DISCONNECT: {
                    gotoState(new State_DISCONNECTING(gatt));
                    break;
                }

                case INTERRUPT: {
                    gotoState(new State_RECOVERING(gatt,
                            SensorConnectionError.BTLE_INTERUPTED));
                    break;
                }

                case READ_RSSI: {
                    Cmd readRssiCmd;
                    // The id "RSSI" matches what onRssiRead reports. The command uses this state's
                    // gatt directly, and gotoState clears it from the queue once the state is no
                    // longer connected.
                    readRssiCmd = new Cmd(mDevice, "RSSI", null, null,
                            20000, 1) {
                        @Override
                        public CmdSendResult sendReq() {
                            boolean ok = gatt.readRemoteRssi();
                            L.ve(ok, ">> GATT readRemoteRssi", ToString.ok(ok));
                            return ok ? CmdSendResult.SENT_OK : CmdSendResult.SEND_FAIL;
                        }

                        @Override
                        public void onCmdRspOk(Object rspObj) {
                            Integer rssi = (Integer) rspObj;
                            L.v("<< GATT readRemoteRssi OK", rssi);
                            mParent.onReadRemoteRssi(rssi);
                        }

                        @Override
                        public void onCmdFail() {
                            L.e("<< GATT readRemoteRssi FAILED");
                        }
                    };
                    BTLECmdQueue.addP1(readRssiCmd);
                    break;
                }

                case DISCOVERY_RESULT:
                    // No-op
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * Asks the gatt to disconnect, then waits for GATT_DISCONN or 10 polls before DISCONNECTED
     * closes it. The wake lock is released in this state.
     */
    public class State_DISCONNECTING extends State {

        public final BluetoothGatt gatt;

        public State_DISCONNECTING(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public String toString() {
            return "DISCONNECTING";
        }

        @Override
        public boolean hasWakeLock() {
            return false;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTING;
        }

        @Override
        public void handleEvent(Event event, Object... _params) {
            switch (event) {
                case STATE_ENTRY: { // no params
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                    }

                    if (gatt != null) {
                        // gattDisconnect also consumes charChangeImminent and may refresh the
                        // cache or toggle Bluetooth.
                        gattDisconnect(gatt);
                    }

                    if (mCfg.isBtlePreDiscoveryRequired()) {
                        L.i("handleEvent STATE_ENTRY stopDiscovery");
                        postStopDiscovery();
                    }
                    break;
                }

                case POLL: {
                    long time = iterateStateTime();

                    if (time >= 10) {
                        L.e(this, "TIMEOUT");
                        // A timeout ends the same way as GATT_DISCONN; the gatt is still passed on
                        // so DISCONNECTED closes it.
                        gotoState(new State_DISCONNECTED(gatt));
                        break;

                    } else if (time % 5 == 0) {
                        L.d("Still disconnecting...");
                    }
                    break;
                }

                case GATT_DISCONN:
                    gotoState(new State_DISCONNECTED(gatt));
                    break;

                case DISCONNECT:
                case DISCOVERY_RESULT:
                    // No op events
                    break;

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                case INTERRUPT:
                case READ_RSSI:
                    L.e("Unexpected event", event, "in", this);
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * Tears down the failed gatt, waits recoveryTimeSec polls, then returns to WAIT_CONNECT, so a
     * lost or failed connection keeps retrying until DISCONNECT. It reports CONNECTING, so
     * arriving here from CONNECTED notifies the Parent of CONNECTING.
     */
    public class State_RECOVERING extends State {

        public final BluetoothGatt deadGatt;

        public final int recoveryTimeSec;

        public State_RECOVERING(BluetoothGatt deadGatt, SensorConnectionError error) {
            this.deadGatt = deadGatt;
            synchronized (ML) {
                // Takes the one-shot value set by interrupt, or the default 6, and restores the
                // default for the next recovery.
                this.recoveryTimeSec = ML.recoveryTimeSec;
                ML.recoveryTimeSec = 6; // Return to default after use
            }
            // The Parent hears the error when the state is built, before gotoState installs it.
            mParent.onDeviceError(error);
        }

        @Override
        public String toString() {
            return "RECOVERING";
        }

        @Override
        public boolean hasWakeLock() {
            return true;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        public void handleEvent(Event event, Object... _params) {
            switch (event) {
                case STATE_ENTRY: { // no params
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                    }

                    // Disconnect then close releases the client; the GATT_DISCONN this may cause
                    // is ignored below.
                    if (deadGatt != null) {
                        gattDisconnect(deadGatt);
                        gattClose(deadGatt);
                    }

                    if (mCfg.isBtlePreDiscoveryRequired()) {
                        L.i("handleEvent STATE_ENTRY stopDiscovery");
                        postStopDiscovery();
                    }
                    break;
                }

                case POLL: {
                    long time = iterateStateTime();

                    // Example: with the default 6, the sixth POLL goes to WAIT_CONNECT; after
                    // interrupt it is the second.
                    if (time >= recoveryTimeSec) {
                        L.i("RECOVERY COMPLETE");
                        gotoState(new State_WAIT_CONNECT());
                    }
                    break;
                }

                case DISCONNECT: {
                    gotoState(new State_DISCONNECTED(null));
                    break;
                }

                case INTERRUPT: // Already in an error state
                case GATT_DISCONN: // Expected event as we disconnect gatt on entry
                case DISCOVERY_RESULT:
                    // No op events
                    break;

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                case READ_RSSI:
                    L.e("Unexpected event", event, "in", this);
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * No event leaves this state; each one is ignored or logged. It reports DISCONNECTED, so
     * gotoState stops the poller on entry.
     */
    public class State_DISCONNECTED extends State {

        public BluetoothGatt deadGatt;

        public State_DISCONNECTED(BluetoothGatt deadGatt) {
            this.deadGatt = deadGatt;
        }

        @Override
        public String toString() {
            return "DISCONNECTED";
        }

        @Override
        public boolean hasWakeLock() {
            return false;
        }

        @Override
        public SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @Override
        public void handleEvent(Event event, Object... _params) {
            switch (event) {
                case STATE_ENTRY: { // no params

                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                    }

                    if (deadGatt != null) {
                        gattClose(deadGatt);
                        // Cleared after closing, so the gatt is closed only once.
                        deadGatt = null;
                    }

                    System.gc();

                    // Stops the GATT callback and, on API 27 and above, the set-value thread used
                    // for writes and callbacks.
                    mBTLEGattCallback.stop();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                        mSetValueThreadSdk27.stop();
                    }
                    break;
                }

                case DISCONNECT:
                case DISCOVERY_RESULT:
                    break; // No op events

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                case GATT_DISCONN:
                case POLL:
                case INTERRUPT:
                case READ_RSSI:
                    L.e("Unexpected event", event, "in", this);
                    break;

                default:
                    Log.assert_(event);
                    break;
            }
        }
    }

    /**
     * Every caller is a state handler running inside handleEvent, so ML is already held and the
     * lock here re-enters it. The log prefix switches to the new state's name.
     */
    public final void gotoState(final State newState) {
        State oldState;

        synchronized (ML) {
            oldState = ML.state;
            ML.state = newState;
            L.i("gotoState", oldState, ">>", newState);
        }

        L.setPrefix("" + newState);

        // Any state that does not count as connected drops this device's queued commands.
        if (!newState.isConnected()) {
            int count = BTLECmdQueue.clearClient(mDevice);
            L.i("gotoState", newState, count, "cmds removed from queue");
        }

        // Disconnected states stop the poller; every other state restarts it, passing false to
        // restart.
        if (newState.isDisconnected()) {
            mPoller.stop();
        } else {
            mPoller.restart(false);
        }

        boolean acquire = newState.hasWakeLock();
        // States that keep the lock pass true and the others false.
        mWakeLock.acquire(mParent.getContext(), acquire);

        // STATE_ENTRY comes last, once the lock, poller and wake lock match the new state. An
        // entry handler may call gotoState again, and that nested transition completes before this
        // call returns.
        newState.handleEvent(Event.STATE_ENTRY);
    }

}
