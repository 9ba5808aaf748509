/*
 * Manages one BTLE link by pairing a BaseDevice with a BTLEGattSM state machine. The constructor
 * builds the state machine around the inner Parent callback object, and init starts the
 * connection. When the state machine reports discovered characteristics, Parent queues
 * subscriptions and reads, disables the current helpers, and then re-enables or creates one
 * CharacteristicHelper per discovered type or type pair. Bytes from reads and notifications become
 * Packet objects that go to processPacket. Every helper reaches back to the device through the
 * single CharacteristicHelperObserver. Exclusive mode lets one client id at a time rewrite
 * notification subscriptions, with the owning id guarded by the ML monitor.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorCfg;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ActivityControl_Helper;
import com.ralrevio.connector.conn.characteristics.ActivityDownload_Helper;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CalibrationStatusHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.Conn_Helper;
import com.ralrevio.connector.conn.characteristics.DT_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.GenericCadenceHelper;
import com.ralrevio.connector.conn.characteristics.GenericGradeHelper;
import com.ralrevio.connector.conn.characteristics.GenericPowerHelper;
import com.ralrevio.connector.conn.characteristics.GenericSpeedHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.Headwind_Helper;
import com.ralrevio.connector.conn.characteristics.KickrAdvanced_Helper;
import com.ralrevio.connector.conn.characteristics.KickrBike_Helper;
import com.ralrevio.connector.conn.characteristics.KickrCfgHelper;
import com.ralrevio.connector.conn.characteristics.KickrSerialCheckHelper;
import com.ralrevio.connector.conn.characteristics.MAM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.characteristics.RunCalib_Helper;
import com.ralrevio.connector.conn.characteristics.SpinDownAdvancedHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.characteristics.WCCP_Helper;
import com.ralrevio.connector.conn.characteristics.WahooSensorDiagnosticHelper;
import com.ralrevio.connector.conn.characteristics.XMotion_Helper;
import com.ralrevio.connector.conn.characteristics.bolt.BAngiHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BCfgHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFileHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFitHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BNotifHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BSensorHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BShareHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWifiHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWorkoutHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEControlHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEMeasurementHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEProgramNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FESensorInputHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FETypeHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEUserDataControlPointHelper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class manages the connection to a remote BTLE device.
 */
public final class BTLEDevice extends BaseDevice {

    /**
     * Log tag built from the advertised name, so log lines from several connected devices can be
     * told apart; TAG() returns it to BaseDevice.
     */
    public final String TAG;

    /**
     * The same object that is handed to super, kept here with its BTLE type so getProductType,
     * getBluetoothDevice and getBtleAdvName can be used without a cast.
     */
    @NonNull
    public final BTLEConnectionParams mBTLEConnectionParams;

    /**
     * Owns the GATT connection. Every connect, disconnect, read, write and notification change
     * below is forwarded to it, and it reports back through mBTLEGattSMParent.
     */
    @NonNull
    public final BTLEGattSM mBTLEGattSM;

    /**
     * Instance field initializers (ML, mBTLEGattSMParent, mCharacteristicHelperObserver) run after
     * super(...) returns and before this body, so mBTLEGattSMParent is already set when the state
     * machine is built below.
     */
    public BTLEDevice(@NonNull Context context, @NonNull BTLEConnectionParams connectionParams, @NonNull Observer observer) {
        super(context, connectionParams, observer);

        final String mBtAdvName = connectionParams.getBtleAdvName();
        this.TAG = "BTLEDevice:" + mBtAdvName;
        this.mBTLEConnectionParams = connectionParams;
        // The state machine gets the Parent callbacks, a fresh HardwareConnectorCfg for this
        // context, the platform BluetoothDevice and the advertised name.
        this.mBTLEGattSM = new BTLEGattSM(mBTLEGattSMParent, new HardwareConnectorCfg(context), connectionParams.getBluetoothDevice(), mBtAdvName);

        ProductType productType = connectionParams.getProductType();
        // Only the four product types listed below ask for a larger MTU. Every other type keeps
        // the default size, which getMaxPacketSize later reports.
        switch (productType) {
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_ROAM:
                mBTLEGattSM.requestLargeMtu();
                break;

            // For this product type, if a file named cfg_rnnr_no_mtu exists at the storage root,
            // the early break leaves the switch before requestLargeMtu, so the default MTU is
            // kept.
            case WAHOO_ELEMNT_RIVAL:
                // Is there a cfg file to prevent MTU increase?
                if (FileHelper.isSdRootFileExists("cfg_rnnr_no_mtu")) {
                    Log.v(TAG, "BTLEDevice cfg_rnnr_no_mtu cfg found");
                    break;
                }
                mBTLEGattSM.requestLargeMtu();
                break;

            default:
                break;
        }
    }

    private void delayedDisconnect() {
        Log.i(TAG, "disconnect delaying disconnect");

        // 10 * 1000 = 10000 ms, which postDelayed takes as milliseconds, giving a 10 s wait.
        final int MS_TO_DELAY_BEFORE_DISCONNECTING = 10 * 1000;

        Handler.main("BTLEDevice-delayDisconnect").postDelayed(new Runnable() {
            @UiThread
            @Override
            public void run() {
                Log.i(TAG, "disconnect delay complete");
                mBTLEGattSM.disconnect();
            }
        }, MS_TO_DELAY_BEFORE_DISCONNECTING);
    }

    @Override
    public String TAG() {
        return TAG;
    }

    /**
     * Chooses between an immediate and a delayed disconnect. Two cases ask for the delay: a
     * firmware upgrade is running (it is cancelled first), or the product type is TIMEX_M054 and a
     * WCCP_Helper exists (a shutdown is sent). Example: no FCP_HelperManager, an RFLKT_Helper
     * present and some other product type, so the RFLKT queue is cleared and
     * mBTLEGattSM.disconnect runs at once.
     */
    @Override
    public void disconnect() {
        boolean delayDiscon = false;

        // Null when no FCP_HelperManager has been registered, so a device without a firmware
        // control point never takes this path.
        FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
        if (fcpHelper != null) {
            if (fcpHelper.isFirmwareUpgradeInProgress()) {
                Log.w(TAG, "disconnect firmware upgrade in progress, cancel and delay disconnect");
                fcpHelper.cancelFirmwareUpgrade();
                delayDiscon = true;
            }
        }

        // Pending RFLKT updates are dropped on both the immediate and the delayed path, so none
        // are queued during or after the disconnect.
        RFLKT_Helper RflktHelper = getCharacteristicHelper(RFLKT_Helper.class);
        if (RflktHelper != null) {
            RflktHelper.clearUpdateQueue();
        }

        // Both the product type and the WCCP_Helper must be present. Without the helper, no
        // shutdown is sent and the disconnect is immediate.
        if (getProductType() == ProductType.TIMEX_M054) {
            WCCP_Helper helper = getCharacteristicHelper(WCCP_Helper.class);
            if (helper != null) {
                Log.w(TAG, "disconnect device is timex, send shutdown and delay disconnect");
                helper.sendShutdown();
                delayDiscon = true;
            }
        }

        Log.i(TAG, "disconnect delayDisconnect=", delayDiscon);

        // delayDiscon is true if either condition above matched. When both match, there is still
        // only one delayed disconnect.
        if (delayDiscon) {
            delayedDisconnect();
        } else {
            Log.i(TAG, "disconnect");
            mBTLEGattSM.disconnect();
        }
    }

    /**
     * Starts the connection, then registers Conn_Helper. onCharacteristicsDiscovered never
     * disables Conn_Helper and onReadRemoteRssi feeds it, so it is active for the whole life of
     * the device, independent of which characteristics are found.
     */
    @Override
    public void init() {
        Log.i(TAG, "init");

        mBTLEGattSM.connect();

        Conn_Helper conn_Helper = new Conn_Helper(mCharacteristicHelperObserver);
        registerHelper(conn_Helper);
        // Capability registration happens at once, before any characteristic has been discovered.
        conn_Helper.registerCapability();
    }

    @Override
    public void interrupt(@NonNull String reason) {
        // The reason is only logged here and passed on. How the interrupt affects the link is
        // decided by mBTLEGattSM.
        Log.i(TAG, "interrupt", reason);
        mBTLEGattSM.interrupt(reason);
    }

    @Override
    @Nullable
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // The state comes from the state machine rather than from BaseDevice, so it follows the
        // GATT link directly. It may be null, as the annotation allows.
        return mBTLEGattSM.getSensorConnectionState();
    }

    @NonNull
    public BTLEConnectionParams getBtleConnectionParams() {
        return mBTLEConnectionParams;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Characteristic access
    //////////////////////////////////////////////////////////////////////////////////////////

    public BTLEQueueResult queueRead(@NonNull BTLECharacteristic.Type characteristicToWrite) {
        // Only queues the request; the value arrives later through Parent.onCharacteristicRead,
        // which feeds processCharacteristic.
        return mBTLEGattSM.queueRead(characteristicToWrite);
    }

    public BTLEQueueResult queueWrite(@NonNull BTLECharacteristic.Type characteristicToWrite, @NonNull byte[] data, int offset, int count) {
        // offset and count select the slice of data to send and are passed through unchanged; the
        // returned BTLEQueueResult says whether the command was queued.
        return mBTLEGattSM.queueWrite(characteristicToWrite, data, offset, count);
    }

    public int clearCmdsWithPacketType(int backgroundPkttype) {
        Log.i(TAG, "clearCmdsWithPacketType", backgroundPkttype);
        // Removes queued commands tagged with the given packet type and returns the int the state
        // machine reports.
        return mBTLEGattSM.clearCmdsWithPacketType(backgroundPkttype);
    }

    public boolean isPacketTypeQueued(int packetType) {
        return mBTLEGattSM.isPacketTypeQueued(packetType);
    }

    public BTLEQueueResult queueSetNotif(@NonNull BTLECharacteristic.Type characteristicToNotif, boolean set) {
        // Maps true to NOTIF and false to DISABLE. This method never produces INDIC; indications
        // are requested only in onCharacteristicsDiscovered.
        BTLECommandSetNotifType type = set ? BTLECommandSetNotifType.NOTIF : BTLECommandSetNotifType.DISABLE;
        return mBTLEGattSM.queueSetNotif(characteristicToNotif, type);
    }

    public int getMaxPacketSize() {
        // Helpers read this through CharacteristicHelperObserver.getMaxPacketSize; its value
        // depends on whether requestLargeMtu was called in the constructor.
        return mBTLEGattSM.getMaxPacketSize();
    }

    public boolean isConnected() {
        return mBTLEGattSM.isConnected();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // FW Upgrade functions
    //////////////////////////////////////////////////////////////////////////////////////////

    public void setCharChangeImminent(@NonNull String firmwareVersion) {
        Log.i(TAG, "setCharChangeImminent", firmwareVersion);
        // The firmware version is handed to the state machine before the device changes its
        // characteristics, so that it can expect the change.
        mBTLEGattSM.setCharChangeImminent(firmwareVersion);
    }

    @Nullable
    public FCP_HelperManager getFirmwareControlPointHelper() {
        // Looked up by class in the helper registry. This is null until an FCP_HelperManager has
        // been registered, which happens only for FIRMWARE_CONTROL_POINT or the WAHOO_DFU pair
        // during discovery.
        return getCharacteristicHelper(FCP_HelperManager.class);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Exclusive Mode
    //////////////////////////////////////////////////////////////////////////////////////////

    public class MustLock {
        /**
         * Id of the client that owns exclusive mode, or null when no client owns it. It is read
         * and written only inside synchronized (ML) blocks.
         */
        @Nullable
        public String exclusiveModeClientId = null;

        /**
         * The private constructor means only BTLEDevice creates a MustLock; other code reaches the
         * single ML instance through the field.
         */
        private MustLock() {
        }
    }

    /**
     * ML is both the monitor for the exclusive-mode check-and-set and the holder of the owning
     * client id.
     */
    public final MustLock ML = new MustLock();

    /**
     * @param types characteristics to set the notification, other characteristics will have notif
     *              disabled
     */
    public boolean requestExclusiveMode(@NonNull String clientId, @NonNull BTLECharacteristic.Type... types) {
        // The check and the assignment happen under one lock, so two clients cannot both take
        // ownership. Example: client A owns, A asks again, true is returned without requeuing
        // anything; B then asks and gets false.
        synchronized (ML) {
            if (ML.exclusiveModeClientId != null) {
                if (ML.exclusiveModeClientId.equals(clientId)) {
                    Log.w(TAG, "requestExclusiveMode", clientId, "already exclusive");
                    return true;
                } else {
                    Log.e(TAG, "requestExclusiveMode cannot enter", clientId, "busy with", ML.exclusiveModeClientId);
                    return false;
                }
            }
            Log.i(TAG, "requestExclusiveMode", clientId);
            ML.exclusiveModeClientId = clientId;
        }

        // Wrapped as a list only for contains(). Requested types that are not in getAll() are
        // ignored by both loops.
        List<BTLECharacteristic.Type> mappings = Arrays.asList(types);
        // The loops walk the state machine's full set of characteristic types, not just those
        // named by the caller.
        Set<BTLECharacteristic.Type> all = mBTLEGattSM.getAll();

        // Disable all necessary notif characteristics first!
        for (BTLECharacteristic.Type type : all) {
            // Every DISABLE command is queued before any ENABLE, so the requested types are
            // switched on only after the others have been turned off.
            if (!mappings.contains(type)) {
                // A failed queue attempt is only logged; the loop goes on with the next type.
                boolean success = queueSetNotif(type, false).success();
                Log.ve(TAG, success, "requestExclusiveMode queueSetNotif", type, "DISABLE", success ? "OK" : "FAILED");
            }
        }

        // Enable all necessary notif characteristics
        for (BTLECharacteristic.Type type : all) {
            if (mappings.contains(type)) {
                boolean success = queueSetNotif(type, true).success();
                Log.ve(TAG, success, "requestExclusiveMode queueSetNotif", type, "ENABLE", success ? "OK" : "FAILED");
            }
        }

        // Returns true once ownership is taken, even if some queueSetNotif calls failed.
        return true;
    }

    public boolean releaseExclusiveMode(@NonNull String clientId) {
        synchronized (ML) {
            // Only the current owner may release. A null owner or a different id is reported
            // through GoogleAnalytics.error and returns false, leaving the owner unchanged.
            if (ML.exclusiveModeClientId == null || !ML.exclusiveModeClientId.equals(clientId)) {
                GoogleAnalytics.error(getContext(), "BTLEGatt", "releaseExclusiveMode", "Invalid client: existing", ML.exclusiveModeClientId, ", requesting", clientId);
                return false;
            }
            Log.i(TAG, "releaseExclusiveMode", clientId);
            ML.exclusiveModeClientId = null;
        }

        // The same product type that onCharacteristicsDiscovered uses with requiresNotification,
        // so release brings back the default notification set.
        ProductType productType = getBtleConnectionParams().getProductType();
        Set<BTLECharacteristic.Type> all = mBTLEGattSM.getAll();

        // Disable all necessary notif characteristics first!
        for (BTLECharacteristic.Type type : all) {
            // Types that do not need notification are disabled first. This includes types that
            // discovery subscribed with INDIC, since only requiresNotification is checked here.
            if (!type.requiresNotification(productType)) {
                boolean success = queueSetNotif(type, false).success();
                Log.ve(TAG, success, "releaseExclusiveMode queueSetNotif", type, "DISABLE", success ? "OK" : "FAILED");
            }
        }

        // Enable all necessary notif characteristics
        for (BTLECharacteristic.Type type : all) {
            if (type.requiresNotification(productType)) {
                boolean success = queueSetNotif(type, true).success();
                Log.ve(TAG, success, "releaseExclusiveMode queueSetNotif", type, "ENABLE", success ? "OK" : "FAILED");
            }
        }

        // As in requestExclusiveMode, queue failures are only logged and the result is still true.
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // BTLEGattSM
    //////////////////////////////////////////////////////////////////////////////////////////

    public final BTLEGattSM.Parent mBTLEGattSMParent = new BTLEGattSM.Parent() {

        @NonNull
        @Override
        public Context getContext() {
            // Helpers and the state machine share the device's context through this method.
            return BTLEDevice.this.getContext();
        }

        // Runs once per discovery result. In order it drops BOLT_FIT when BOLT_FILE is present,
        // queues subscriptions, reads and an RSSI read, disables every helper except Conn_Helper,
        // handles the combined helpers, and then handles one case per type. An existing helper of
        // the matching class is re-enabled and keeps its state; otherwise a new one is registered.
        // Helpers whose characteristics are no longer present stay disabled.
        @AnyThread
        @Override
        public void onCharacteristicsDiscovered(@NonNull Set<BTLECharacteristic.Type> discovered) {

            Log.d(TAG, "<< onCharacteristicsDiscovered", discovered.size());

            // Sometimes have BOLT_FIT and BOLT_FILE discovered - keep BOLT_FILE
            if (discovered.contains(BTLECharacteristic.Type.BOLT_FILE) && discovered.remove(BTLECharacteristic.Type.BOLT_FIT)) {
                Log.i(TAG, "onCharacteristicsDiscovered BOLT_FILE found, ignoring BOLT_FIT ");
            }

            // Subscribe to indications or notifications where the characteristic requires them
            for (BTLECharacteristic.Type type : discovered) {
                // Indication is checked first, so a type that reports both requirements is
                // subscribed with INDIC only.
                if (type.requiresIndicate()) {
                    mBTLEGattSM.queueSetNotif(type, BTLECommandSetNotifType.INDIC);
                } else if (type.requiresNotification(getProductType())) {
                    mBTLEGattSM.queueSetNotif(type, BTLECommandSetNotifType.NOTIF);
                }
            }

            // Queue up readables
            for (BTLECharacteristic.Type type : mBTLEGattSM.getReadableCharTypes()) {
                // Each type that the state machine reports as readable gets one queued read;
                // results come back through onCharacteristicRead.
                mBTLEGattSM.queueRead(type);
            }
            // The result of this read arrives in onReadRemoteRssi, which stores it and passes it
            // to Conn_Helper.
            mBTLEGattSM.queueReadRssi();

            Context context = getContext();

            // Map from helper class to helper. The lookups below use it to decide between enable()
            // on an existing helper and registerHelper on a new one.
            Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelperMap = copyHelpers();

            // Disable all existing helpers except the connection helper; the ones matching the
            // discovered characteristics are enabled again below
            for (CharacteristicHelper helper : mHelperMap.values()) {
                // Conn_Helper is skipped because nothing below enables it again, and it was
                // registered in init independent of discovery.
                if (helper instanceof Conn_Helper) {
                    continue;
                }
                helper.disable();
            }

            ///////////////////////////////////////////////////////////////////////////////////////
            // Special helpers
            ///////////////////////////////////////////////////////////////////////////////////////

            {
                // Combine display and data transfer control points to create the RFLKT helper
                BTLECharacteristic.Type advanced_cp = BTLECharacteristic.Type.DISPLAY_CONTROL_POINT;
                boolean hasAdvanced = discovered.contains(advanced_cp);
                BTLECharacteristic.Type basic_cp = BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT;
                boolean hasBasic = discovered.contains(basic_cp);

                // The RFLKT helper needs both control points. With only one present, for example
                // DISPLAY_CONTROL_POINT alone, the warning below logs true, false and no helper is
                // created or re-enabled.
                if (hasAdvanced && hasBasic) {
                    CharacteristicHelper resumedHelper = mHelperMap.get(RFLKT_Helper.class);
                    if (resumedHelper != null) {
                        Log.i(TAG, "onCharacteristicsDiscovered special RFLKT helper already exists");
                        resumedHelper.enable();
                    } else {
                        Log.i(TAG, "onCharacteristicsDiscovered special RFLKT helper created");
                        // The helper receives both characteristic types so it can use each control
                        // point.
                        RFLKT_Helper RflktHelper_helper = new RFLKT_Helper(mCharacteristicHelperObserver, advanced_cp, basic_cp, context);
                        registerHelper(RflktHelper_helper);
                    }
                } else if (hasAdvanced || hasBasic) {
                    Log.w(TAG, "onCharacteristicsDiscovered insufficient characteristics for RFLKT", hasAdvanced, hasBasic);
                }
            }

            {
                // Battery level, level state and power state share one helper
                boolean batteryLevel = discovered.contains(BTLECharacteristic.Type.BATTERY_LEVEL);
                boolean batteryLevelState = discovered.contains(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
                boolean batteryPowerState = discovered.contains(BTLECharacteristic.Type.BATTERY_POWER_STATE);
                // Any one of the three battery characteristics is enough to create or enable
                // Batt_Helper.
                if (batteryLevel || batteryLevelState || batteryPowerState) {
                    CharacteristicHelper resumedHelper = mHelperMap.get(Batt_Helper.class);
                    if (resumedHelper != null) {
                        Log.i(TAG, "onCharacteristicsDiscovered special battery helper already exists");
                        resumedHelper.enable();
                    } else {
                        Log.i(TAG, "onCharacteristicsDiscovered special battery helper created");
                        // Unlike the other helpers, Batt_Helper also gets direct access to the
                        // state machine.
                        CharacteristicHelper battHelper = new Batt_Helper(mCharacteristicHelperObserver, mBTLEGattSM);
                        registerHelper(battHelper);
                    }
                }
            }

            {
                // The device info helper is always present
                CharacteristicHelper resumedHelper = mHelperMap.get(DeviceInfo_Helper.class);
                // There is no condition on discovered here, so every discovery result enables or
                // creates DeviceInfo_Helper.
                if (resumedHelper != null) {
                    Log.i(TAG, "onCharacteristicsDiscovered special device info helper already exists");
                    resumedHelper.enable();
                } else {
                    Log.i(TAG, "onCharacteristicsDiscovered special device info helper created");
                    String btleId = getConnectionParams().getId();
                    // Built with the connection id and the device itself, so it can use the
                    // device's methods directly as well as through the observer.
                    DeviceInfo_Helper helper = new DeviceInfo_Helper(getContext(), btleId, mCharacteristicHelperObserver, BTLEDevice.this);
                    registerHelper(helper);
                }
            }

            {
                // Nordic dfu_control_point and dfu_packet are handed to the existing firmware helper
                boolean dfu1 = discovered.contains(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT);
                boolean dfu2 = discovered.contains(BTLECharacteristic.Type.NORDIC_DFU_PACKET);

                // Both NORDIC_DFU characteristics must be present. No helper is created for them:
                // an FCP_HelperManager must already be registered, or the observer gets
                // BTLE_UNEXPECTED_DFU_DEVICE. Because this block runs before the WAHOO_DFU block
                // and the FIRMWARE_CONTROL_POINT case, only a manager registered earlier is found.
                if (dfu1 && dfu2) {
                    FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
                    if (fcpHelper != null) {
                        // Called on the manager without enable(). It is re-enabled in this pass
                        // only if FIRMWARE_CONTROL_POINT is also discovered.
                        fcpHelper.setDfuCharacteristicsRcvdGen3();
                    } else {
                        Log.e(TAG, "onCharacteristicsDiscovered nordic dfu characteristics received, but no firmware helper found");
                        getObserver().onDeviceError(BTLEDevice.this, HardwareConnectorEnums.SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
                    }
                } else if (dfu1 || dfu2) {
                    Log.e(TAG, "onCharacteristicsDiscovered only one nordic dfu characteristic received", dfu1, dfu2);
                }

            }

            {
                // Combine wahoo_dfu_control_point and wahoo_dfu_packet to create wahoo upgrade Helper
                boolean dfu1 = discovered.contains(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT);
                boolean dfu2 = discovered.contains(BTLECharacteristic.Type.WAHOO_DFU_PACKET);

                // Both WAHOO_DFU characteristics must be present. An existing manager is told
                // about them; otherwise a new manager is built with true, where the
                // FIRMWARE_CONTROL_POINT case below passes false.
                if (dfu1 && dfu2) {
                    FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
                    if (fcpHelper != null) {
                        fcpHelper.setDfuCharacteristicsRcvdGen4();
                    } else {
                        FCP_HelperManager newFCPHelperManager = new FCP_HelperManager(getContext(), true, mCharacteristicHelperObserver);
                        registerHelper(newFCPHelperManager);
                    }
                } else if (dfu1 || dfu2) {
                    Log.e(TAG, "onCharacteristicsDiscovered only one wahoo dfu characteristic received", dfu1, dfu2);
                }
            }

            {
                // Combine Command response pipe (sent to by FD Helper) and response pipe (waited on by FD Helper)
                BTLECharacteristic.Type commandPipe = BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT;
                boolean hasCommandSendPipe = discovered.contains(commandPipe);
                BTLECharacteristic.Type responsePipe = BTLECharacteristic.Type.FIRMWARE_DEBUG;
                boolean hasCommandResponsePipe = discovered.contains(responsePipe);

                // FD_Helper needs both pipes. FIRMWARE_CONTROL_POINT is also handled by
                // FCP_HelperManager in the switch below, so the same characteristic can serve two
                // helpers.
                if (hasCommandSendPipe && hasCommandResponsePipe) {
                    CharacteristicHelper resumedHelper = mHelperMap.get(FD_Helper.class);
                    if (resumedHelper != null) {
                        Log.i(TAG, "onCharacteristicsDiscovered special FD_Helper already exists");
                        resumedHelper.enable();
                    } else {
                        Log.i(TAG, "onCharacteristicsDiscovered special FD_Helper created");
                        FD_Helper fdHelper = new FD_Helper(mCharacteristicHelperObserver, commandPipe, responsePipe);
                        registerHelper(fdHelper);
                    }
                }
            }

            ///////////////////////////////////////////////////////////////////////////////////////
            // For each discovered characteristic, enable the existing helper or create one
            ///////////////////////////////////////////////////////////////////////////////////////

            for (BTLECharacteristic.Type type : discovered) {
                // Every case follows one pattern: look up the helper class, enable it if present,
                // otherwise construct and register it. Types without a case get no helper, but
                // their data still becomes packets through processCharacteristic.
                switch (type) {
                    case CYC_POWER_METER_CONTROL_POINT: {
                        CharacteristicHelper h = mHelperMap.get(CPMCPS_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            // Helpers that write to a control point receive the discovered type so
                            // they know which characteristic to address.
                            CPMCPS_Helper helper = new CPMCPS_Helper(mCharacteristicHelperObserver, type);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case CYC_POWER_METER_MEASUREMENT: {
                        CharacteristicHelper h = mHelperMap.get(CPMM_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            CPMM_Helper helper = new CPMM_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case CYC_SPEED_CADENCE_MEASUREMENT: {
                        CharacteristicHelper h = mHelperMap.get(CSCM_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            CSCM_Helper helper = new CSCM_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case FIRMWARE_CONTROL_POINT: {
                        CharacteristicHelper h = mHelperMap.get(FCP_HelperManager.class);
                        if (h != null)
                            h.enable();
                        else {
                            // Built with false, unlike the WAHOO_DFU block, which builds the same
                            // class with true.
                            FCP_HelperManager helper = new FCP_HelperManager(context, false, mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    // This one control point feeds five helpers; each is looked up and enabled or
                    // created on its own.
                    case CYC_POWER_METER_WAHOO_CONTROL_POINT: {
                        {
                            CharacteristicHelper h = mHelperMap.get(CPMCPW_Helper.class);
                            if (h != null)
                                h.enable();
                            else {
                                CPMCPW_Helper helper = new CPMCPW_Helper(mCharacteristicHelperObserver, context);
                                registerHelper(helper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(SpinDownAdvancedHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                SpinDownAdvancedHelper advancedHelper = new SpinDownAdvancedHelper(mCharacteristicHelperObserver);
                                registerHelper(advancedHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(CalibrationStatusHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                CalibrationStatusHelper calibrationStatusHelper = new CalibrationStatusHelper(mCharacteristicHelperObserver, type);
                                registerHelper(calibrationStatusHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(KickrCfgHelper.class);
                            if (h != null) {
                                h.enable();
                            } else {
                                KickrCfgHelper kickrCfgHelper = new KickrCfgHelper(mCharacteristicHelperObserver, type);
                                registerHelper(kickrCfgHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(KickrSerialCheckHelper.class);
                            if (h != null) {
                                h.enable();
                            } else {
                                KickrSerialCheckHelper helper = new KickrSerialCheckHelper(mCharacteristicHelperObserver, type);
                                registerHelper(helper);
                            }

                        }
                        break;
                    }

                    case WAHOO_ADVANCED_TRAINER_CONTROL_POINT: {
                        CharacteristicHelper h = mHelperMap.get(KickrAdvanced_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            KickrAdvanced_Helper helper = new KickrAdvanced_Helper(mCharacteristicHelperObserver, type);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case WAHOO_BIKE_CONTROL_POINT: {
                        CharacteristicHelper h = mHelperMap.get(KickrBike_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            KickrBike_Helper helper = new KickrBike_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case WAHOO_SENSOR_DIAGNOSTIC: {
                        CharacteristicHelper h = mHelperMap.get(WahooSensorDiagnosticHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            WahooSensorDiagnosticHelper helper = new WahooSensorDiagnosticHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case HEARTRATE_MEASUREMENT: {
                        CharacteristicHelper h = mHelperMap.get(HRM_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            HRM_Helper hrmHelper = new HRM_Helper(mCharacteristicHelperObserver);
                            registerHelper(hrmHelper);
                        }
                        break;
                    }

                    case WAHOO_CONNECTION_CONTROL_POINT: {
                        CharacteristicHelper h = mHelperMap.get(WCCP_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            WCCP_Helper wccpHelper = new WCCP_Helper(mCharacteristicHelperObserver, type);
                            registerHelper(wccpHelper);
                        }
                        break;
                    }

                    case RUN_SPEED_CADENCE_MEASUREMENT: {
                        CharacteristicHelper h = mHelperMap.get(RSCM_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            RSCM_Helper rscmHelper = new RSCM_Helper(mCharacteristicHelperObserver);
                            registerHelper(rscmHelper);
                        }
                        break;
                    }

                    // Both motion types fall into the same three helpers. If both are discovered,
                    // the second pass only calls enable() on helpers that already exist in the
                    // map.
                    case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                    case MOTION_ANALYSIS_MEASUREMENT: {
                        {
                            CharacteristicHelper h = mHelperMap.get(MAM_Helper.class);
                            if (h != null)
                                h.enable();
                            else {
                                MAM_Helper mamHelper = new MAM_Helper(context, mCharacteristicHelperObserver);
                                registerHelper(mamHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(DT_Helper.class);
                            if (h != null)
                                h.enable();
                            else {
                                DT_Helper dtHelper = new DT_Helper(mCharacteristicHelperObserver);
                                registerHelper(dtHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(XMotion_Helper.class);
                            if (h != null)
                                h.enable();
                            else {
                                XMotion_Helper mamHelper = new XMotion_Helper(mCharacteristicHelperObserver);
                                registerHelper(mamHelper);
                            }
                        }
                        break;
                    }

                    // This control point is shared by the activity download, run calibration and
                    // activity control helpers. Only the first two receive the type.
                    case TICKRX_CONTROL_POINT: {
                        {
                            CharacteristicHelper h = mHelperMap.get(ActivityDownload_Helper.class);
                            if (h != null)
                                h.enable();
                            else {
                                ActivityDownload_Helper adHelper = new ActivityDownload_Helper(mCharacteristicHelperObserver, type);
                                registerHelper(adHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(RunCalib_Helper.class);
                            if (h != null)
                                h.enable();
                            else {
                                RunCalib_Helper runCalibHelper = new RunCalib_Helper(context, mCharacteristicHelperObserver, type);
                                registerHelper(runCalibHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(ActivityControl_Helper.class);
                            if (h != null)
                                h.enable();
                            else {
                                ActivityControl_Helper activityControlHelper = new ActivityControl_Helper(mCharacteristicHelperObserver);
                                registerHelper(activityControlHelper);
                            }
                        }
                        break;
                    }

                    // A single environmental characteristic produces both the barometer and
                    // temperature helpers.
                    case DISPLAY_WAHOO_ENVIRONMENTAL: {
                        {
                            CharacteristicHelper h = mHelperMap.get(BaromHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                BaromHelper helper = new BaromHelper(mCharacteristicHelperObserver);
                                registerHelper(helper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(TempHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                TempHelper helper = new TempHelper(mCharacteristicHelperObserver);
                                registerHelper(helper);
                            }
                        }
                        break;
                    }

                    case WAHOO_HEADWIND_CONTROL_POINT: {
                        CharacteristicHelper h = mHelperMap.get(Headwind_Helper.class);
                        if (h != null)
                            h.enable();
                        else {
                            Headwind_Helper helper = new Headwind_Helper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_WIFI: {
                        CharacteristicHelper h = mHelperMap.get(BWifiHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            BWifiHelper helper = new BWifiHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_SENSOR: {
                        CharacteristicHelper h = mHelperMap.get(BSensorHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            BSensorHelper helper = new BSensorHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_CFG: {
                        CharacteristicHelper h = mHelperMap.get(BCfgHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            BCfgHelper helper = new BCfgHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_SHARE: {
                        CharacteristicHelper h = mHelperMap.get(BShareHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            BShareHelper helper = new BShareHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_WORKOUT: {
                        CharacteristicHelper h = mHelperMap.get(BWorkoutHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            BWorkoutHelper helper = new BWorkoutHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_FILE: {
                        CharacteristicHelper h = mHelperMap.get(BFileHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            BFileHelper helper = new BFileHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_FIT: {
                        CharacteristicHelper h = mHelperMap.get(BFitHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            BFitHelper helper = new BFitHelper(mCharacteristicHelperObserver);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_NOTIF: {
                        {
                            CharacteristicHelper h = mHelperMap.get(BNotifHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                BNotifHelper notifHelper = new BNotifHelper(mCharacteristicHelperObserver);
                                registerHelper(notifHelper);
                            }
                        }

                        // BAngiHelper depends on a feature flag. When the flag is off, a
                        // BAngiHelper from an earlier discovery stays disabled from the loop
                        // above.
                        if (Features.isEnabled(24)) {
                            CharacteristicHelper h = mHelperMap.get(BAngiHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                BAngiHelper angiHelper = new BAngiHelper(mCharacteristicHelperObserver);
                                registerHelper(angiHelper);
                            }
                        }
                        break;
                    }

                    // The measurement characteristic produces six helpers. HRM_Helper is the same
                    // class used for HEARTRATE_MEASUREMENT, so heart rate can come from either
                    // characteristic.
                    case GYMCONN_FE_MEASUREMENT: {
                        {
                            CharacteristicHelper h = mHelperMap.get(FEMeasurementHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                FEMeasurementHelper feMeasurementHelper = new FEMeasurementHelper(mCharacteristicHelperObserver);
                                registerHelper(feMeasurementHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(HRM_Helper.class);
                            if (h != null)
                                h.enable();
                            else {
                                HRM_Helper hrmHelper = new HRM_Helper(mCharacteristicHelperObserver);
                                registerHelper(hrmHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(GenericSpeedHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                GenericSpeedHelper speedHelper = new GenericSpeedHelper(mCharacteristicHelperObserver);
                                registerHelper(speedHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(GenericPowerHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                GenericPowerHelper powerHelper = new GenericPowerHelper(mCharacteristicHelperObserver);
                                registerHelper(powerHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(GenericCadenceHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                GenericCadenceHelper cadenceHelper = new GenericCadenceHelper(mCharacteristicHelperObserver);
                                registerHelper(cadenceHelper);
                            }
                        }

                        {
                            CharacteristicHelper h = mHelperMap.get(GenericGradeHelper.class);
                            if (h != null)
                                h.enable();
                            else {
                                GenericGradeHelper gradeHelper = new GenericGradeHelper(mCharacteristicHelperObserver);
                                registerHelper(gradeHelper);
                            }
                        }

                        break;
                    }

                    case GYMCONN_FE_STATE: {
                        CharacteristicHelper h = mHelperMap.get(FEStateHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            FEStateHelper stateHelper = new FEStateHelper(mCharacteristicHelperObserver);
                            registerHelper(stateHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_STATE_NAME: {
                        CharacteristicHelper h = mHelperMap.get(FEStateNameHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            FEStateNameHelper stateNameHelper = new FEStateNameHelper(mCharacteristicHelperObserver);
                            registerHelper(stateNameHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_TYPE: {
                        CharacteristicHelper h = mHelperMap.get(FETypeHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            FETypeHelper typeHelper = new FETypeHelper(mCharacteristicHelperObserver);
                            registerHelper(typeHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_PROGRAM_NAME: {
                        CharacteristicHelper h = mHelperMap.get(FEProgramNameHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            FEProgramNameHelper programNameHelper = new FEProgramNameHelper(mCharacteristicHelperObserver);
                            registerHelper(programNameHelper);
                        }
                        break;
                    }


                    case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT: {
                        CharacteristicHelper h = mHelperMap.get(FESensorInputHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            // The input, user data and control helpers receive the type because
                            // they write back to those characteristics.
                            FESensorInputHelper sensorInputHelper = new FESensorInputHelper(mCharacteristicHelperObserver, type);
                            registerHelper(sensorInputHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_USER_DATA_CONTROL_POINT: {
                        CharacteristicHelper h = mHelperMap.get(FEUserDataControlPointHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            FEUserDataControlPointHelper userDataControlPointHelper = new FEUserDataControlPointHelper(mCharacteristicHelperObserver, type);
                            registerHelper(userDataControlPointHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_CONTROL_CONTROL_POINT: {
                        CharacteristicHelper h = mHelperMap.get(FEControlHelper.class);
                        if (h != null)
                            h.enable();
                        else {
                            FEControlHelper controlHelper = new FEControlHelper(mCharacteristicHelperObserver, type);
                            registerHelper(controlHelper);
                        }
                        break;
                    }

                    // Any other discovered type gets no dedicated helper here.
                    default:
                        break;

                }
            }
        }

        @Override
        public boolean isDiscovering() {
            // Discovery state is always asked for the BTLE network, whatever product is connected.
            return getObserver().isDiscovering(HardwareConnectorTypes.NetworkType.BTLE);
        }

        @Override
        public DiscoveryResult startDiscovery(DiscoveryListener discoveryListener) {
            return getObserver().startDiscovery(discoveryListener, HardwareConnectorTypes.NetworkType.BTLE);
        }

        @Override
        public void stopDiscovery(DiscoveryListener discoveryListener) {
            // Unlike startDiscovery, no network type is passed when stopping; the listener alone
            // identifies the discovery.
            getObserver().stopDiscovery(discoveryListener);
        }

        @AnyThread
        public void onPacketReceived(@NonNull Packet packet) {
            // Hands each decoded packet to BaseDevice.processPacket, which is the only route for
            // characteristic data in this class.
            processPacket(packet);
        }

        public final boolean isLegacyCpmmDevice() {
            // False when no FCP_HelperManager is registered, so CPMM data is then decoded as
            // non-legacy.
            FCP_HelperManager fcpHelper = getCharacteristicHelper(FCP_HelperManager.class);
            return (fcpHelper != null) && fcpHelper.isLegacyCpmmDevice();
        }

        @AnyThread
        public final void processCharacteristic(@NonNull BTLECharacteristic.Type type, @NonNull byte[] data) {
            // Empty payloads are logged and dropped before any Packet factory sees them.
            if (data.length == 0) {
                Log.w(TAG, "processCharacteristic 0 length packet", type);
            } else {
                Packet packet;
                // Power measurement data needs the legacy flag from the firmware helper to be
                // decoded. Every other type uses the generic factory keyed by characteristic type.
                if (type == BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT) {
                    packet = Packet.create_CPMM_Packet(data, isLegacyCpmmDevice());
                } else {
                    packet = Packet.create(type, data);
                }

                if (packet != null) {
                    Log.v(TAG, "Packet.create", type, packet, ToString.toSmallString(data));
                    onPacketReceived(packet);
                } else {
                    // A null packet means the factory could not decode the bytes. The full bytes
                    // are logged and nothing is passed on.
                    Log.e(TAG, "Packet.create FAILED", type, Arrays.toString(data));
                }
            }
        }

        @AnyThread
        @Override
        public void onCharacteristicChanged(@NonNull BTLECharacteristic.Type type, @NonNull byte[] value) {
            // Notifications and indications take the same decode path as successful reads.
            processCharacteristic(type, value);
        }

        @AnyThread
        @Override
        public void onCharacteristicRead(@NonNull BTLECharacteristic.Type type, boolean success, @Nullable byte[] value) {
            // A failed read is logged at verbose level and a successful read with null data as an
            // error. Only a successful read with data is decoded; an empty array is dropped in
            // processCharacteristic.
            if (!success) {
                Log.v(TAG, "onCharacteristicRead", type, "FAILED");
            } else if (value == null) {
                Log.e(TAG, "onCharacteristicRead", type, "no data");
            } else {
                processCharacteristic(type, value);
            }
        }

        @AnyThread
        @Override
        public void onCharacteristicWrite(@NonNull BTLECharacteristic.Type type, boolean success) {

        }

        @AnyThread
        @Override
        public void onSetNotifResult(@NonNull BTLECharacteristic.Type type, boolean success) {

        }

        @Override
        public void onDeviceError(@NonNull HardwareConnectorEnums.SensorConnectionError error) {
            Log.w(TAG, "<< onDeviceError", error);
            // State machine errors reach the device observer with this device attached, the same
            // path used for BTLE_UNEXPECTED_DFU_DEVICE above.
            getObserver().onDeviceError(BTLEDevice.this, error);
        }

        /**
         * Called after connection to notify us of the current RSSI value.
         */
        @AnyThread
        @Override
        public void onReadRemoteRssi(int rssi) {
            Log.d(TAG, "<< onReadRemoteRssi", rssi);

            // The value is stored in the connection params before Conn_Helper is told, so readers
            // of the params see it even when no Conn_Helper is registered.
            getConnectionParams().setRssi(rssi);

            Conn_Helper connHelper = getCharacteristicHelper(Conn_Helper.class);
            if (connHelper != null) {
                connHelper.onRssi(rssi);
            }
        }

        @Override
        public void onConnectedPoll(long every_s) {
        }

        @Override
        public void onDeviceConnectionStateChanged(HardwareConnectorEnums.SensorConnectionState state) {
            Log.d(TAG, "<< onDeviceConnectionStateChanged", state);
            // Goes through the outer override below, so the analytics call runs as well as the
            // BaseDevice handling.
            BTLEDevice.this.onSensorConnectionStateChanged(state);
        }

    };

    @Override
    @WorkerThread
    public void onSensorConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState state) {
        // BaseDevice handles the state first. After that, every state whose isConnected() is true
        // sends one connection event with the product type.
        super.onSensorConnectionStateChanged(state);
        if (state.isConnected()) {
            GoogleAnalytics.btConnected(getContext(), getProductType());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    //////////////////////////////////////////////////////////////////////////////////////////

    public final CharacteristicHelperObserver mCharacteristicHelperObserver = new CharacteristicHelperObserver();

    /**
     * One instance is shared by every helper, which is why it implements several observer
     * interfaces. Each method delegates to the enclosing BTLEDevice or its observer.
     */
    public class CharacteristicHelperObserver implements  CharacteristicHelper.Observer,
            FCP_HelperManager.Observer, Conn_Helper.Observer, BAngiHelper.Observer,
            BNotifHelper.Observer, BWorkoutHelper.Observer, BCfgHelper.Observer {

        /**
         * Only BTLEDevice creates it; helpers receive the single mCharacteristicHelperObserver
         * instance.
         */
        private CharacteristicHelperObserver() {
        }

        @AnyThread
        @Override
        public CharacteristicHelper getCharacteristicHelper(Class clazz) {
            // Lets one helper find another by class, through the same registry BTLEDevice uses,
            // for example to reach the FCP_HelperManager.
            return BTLEDevice.this.getCharacteristicHelper(clazz);
        }

        @AnyThread
        @Override
        public BTLEDevice getBtleDevice() {
            // Gives helpers the whole device, including queueRead, queueWrite and the
            // exclusive-mode calls.
            return BTLEDevice.this;
        }

        @WorkerThread
        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            // Adds this device to the event so the observer knows which connection gained the
            // capability.
            getObserver().onNewCapabilityDetected(BTLEDevice.this, capabilityType);
        }

        @WorkerThread
        @Override
        public void onFirmwareUpgradeRequired(@NonNull String current_sw_ver, @NonNull String upgrade_sw_ver) {
            // Forwards the firmware versions reported by a helper, together with this device, to
            // the device observer.
            getObserver().onFirmwareUpdateRequired(BTLEDevice.this, current_sw_ver, upgrade_sw_ver);
        }

        @Override
        public ProductType getProductType() {
            // Helpers get the same product type that the MTU choice and notification rules use.
            return BTLEDevice.this.getProductType();
        }

        @Override
        public boolean isConnected() {
            return BTLEDevice.this.isConnected();
        }

        @Override
        public int getMaxPacketSize() {
            // Reflects the MTU outcome from the constructor; helpers use it to size their writes.
            return BTLEDevice.this.getMaxPacketSize();
        }

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
            // Returns the capability object BaseDevice holds for the type, so helpers can update
            // it.
            return BTLEDevice.this.getCurrentCapability(capabilityType);
        }
    }

}
