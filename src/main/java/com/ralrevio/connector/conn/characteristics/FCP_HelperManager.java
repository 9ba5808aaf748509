/*
 * Picks and hosts the firmware-upgrade worker (FCP_HelperGen2, FCP_HelperGen3 or FCP_HelperGen4)
 * for one device and relays control-point packets to it. On each connection a 5-second poller asks
 * for device and ID info, or for DFU and product info in DFU recovery mode, until the answers are
 * cached. processPacket stores each answer in ML and, while no worker exists and upgrade is
 * enabled for the product type, builds one from the cached packets. It then forwards the packet to
 * the worker and runs checkFirmware. The worker, the cached packets and the legacy flag are shared
 * across threads and touched only while synchronized on ML.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestDfuInfoPacket;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestProductInfoPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_BootloadVersionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadIdInfoPacket;
import com.ralrevio.connector.util.Features;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manages which helper to use (Gen 2, Gen 3 or Gen4).
 */
public class FCP_HelperManager extends ControlPointHelper implements Capability {

    public static final Logger L = new Logger("FCP_HelperManager");

    /**
     * Specific capabilities will have their own Observer
     */
    public static interface Observer extends ControlPointHelper.Observer {

        /**
         * Called on mCallbackHandler from the FirmwareChecker2 callback set up in the constructor,
         * with the current and recommended version strings.
         */
        void onFirmwareUpgradeRequired(String currentVersion, String recommendedVersion);
    }

    public final Context mContext;

    public final FirmwareChecker2 mFirmwareChecker;

    public final boolean mIsDfuRecoveryMode;

    public final Observer mFcpObserver;

    /**
     * This set is handed to every worker through mFcpHelperObserver, so workers and this manager
     * share one set of upgrade listeners; clearListeners empties it for both.
     */
    public final CopyOnWriteArraySet mFirmwareUpgradeListeners = new CopyOnWriteArraySet<>();

    public final CopyOnWriteArraySet mFirmwareVersionListeners = new CopyOnWriteArraySet<>();

    /**
     * Every worker gets this observer instead of mFcpObserver: queries are forwarded to
     * mFcpObserver, interrupt goes to the BTLE device, and the upgrade listener set is this
     * manager's own.
     */
    public final FCP_Helper.Observer mFcpHelperObserver = new FCP_Helper.Observer() {

        @Override
        public Capability getCurrentCapability(CapabilityType type) {
            return mFcpObserver.getCurrentCapability(type);
        }

        @Override
        public ProductType getProductType() {
            return mFcpObserver.getProductType();
        }

        @Override
        public BTLEDevice getBtleDevice() {
            return mFcpObserver.getBtleDevice();
        }

        @Override
        public void interrupt(String msg) {
            getBtleDevice().interrupt(msg);
        }

        @Override
        public Collection getFirmwareUpgradeListeners() {
            return mFirmwareUpgradeListeners;
        }

        @Override
        public void onNewCapabilityDetected(CapabilityType type) {
            mFcpObserver.onNewCapabilityDetected(type);
        }

        @Override
        public boolean isConnected() {
            return mFcpObserver.isConnected();
        }

        @Override
        public int getMaxPacketSize() {
            return mFcpObserver.getMaxPacketSize();
        }

    };

    /**
     * State shared by the poller thread, packet processing and the public getters; each field must
     * be read or written only while synchronized on the ML instance.
     */
    public static class MustLock {

        /**
         * Stays null until processPacket selects a generation; it is assigned only while null, so
         * once chosen it is kept for the life of this manager.
         */
        public FCP_Helper worker;

        public FirmwareRevisionPacket lastFirmwareRevisionPacket;

        public FCPR_ReadDeviceInfoPacket lastReadDeviceInfoPacket;

        public DFU4CP_RequestDfuInfoPacket lastReadDFUInfoPacket;

        public DFU4CP_RequestProductInfoPacket lastReadProductInfoPacket;

        /**
         * Recomputed from every firmware revision packet and false until the first one arrives.
         */
        public boolean isLegacyCpmmDevice = false;

        /**
         * Only SINGLE_COMPONENT_SYSTEM is written here, and each new revision packet overwrites
         * it.
         */
        public final Map<SensorComponent, String> firmwareVersions = new HashMap<>();

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    /**
     * Runs every 5000 ms through RunPoller.main. It reads the missing flags under the lock and
     * sends the requests after releasing it, so write commands never run while ML is held.
     */
    public final RunPoller mDeviceInfoRequestPoller = RunPoller.main(5000, "FCP_HelperManager.DeviceInfo",
            new Runnable() {
                @Override
                public void run() {

                    boolean dfuInfoMissing = false;
                    boolean productInfoMissing = false;
                    boolean deviceInfoMissing = false;

                    synchronized (ML) {
                        dfuInfoMissing = ML.lastReadDFUInfoPacket == null;
                        productInfoMissing = ML.lastReadProductInfoPacket == null;
                        deviceInfoMissing = ML.lastReadDeviceInfoPacket == null;
                    }

                    // Requests go out only while connected, and the boolean results of the sends
                    // are ignored, so a lost request is simply sent again on the next tick.
                    boolean isConnected = getObserver().isConnected();

                    if (mIsDfuRecoveryMode) {

                        if (dfuInfoMissing && isConnected)
                            sendDFUInfoRequest();

                        if (productInfoMissing && isConnected)
                            sendProductInfoRequest();

                        // Recovery mode stops only when both DFU and product info are cached; a
                        // disconnected tick does not stop it, so polling goes on until both
                        // answers arrive.
                        if (!dfuInfoMissing && !productInfoMissing)
                            mDeviceInfoRequestPoller.stop();

                    } else {
                        // Normal mode stops as soon as device info is cached or the device is
                        // disconnected; for example, a tick with no device info while disconnected
                        // takes the else branch and stops. The ID info answer is not tracked.
                        if (deviceInfoMissing && isConnected) {
                            sendDeviceInfoRequest();
                            sendIdInfoRequest();
                        } else
                            mDeviceInfoRequestPoller.stop();
                    }
                }
            });

    public FCP_HelperManager(Context context,
            boolean isDfuRecoveryMode,
            Observer observer) {

        // Recovery mode talks to the WAHOO_DFU_CONTROL_POINT characteristic, normal mode to
        // FIRMWARE_CONTROL_POINT; the choice is fixed for this instance.
        super(observer, isDfuRecoveryMode ? BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT
                : BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);

        mContext = context;
        mFcpObserver = observer;
        mIsDfuRecoveryMode = isDfuRecoveryMode;

        // The checker is bound to the product type known at construction. Its required-upgrade
        // callback posts to the observer and also runs notifyFirmwareUpgradeRequired.
        mFirmwareChecker = new FirmwareChecker2(context, observer.getProductType()) {

            @Override
            public void onFirmwareUpdateRequired(String currentVersion, String recommendedVersion) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFcpObserver.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                    }
                });
                notifyFirmwareUpgradeRequired(currentVersion, recommendedVersion);
            }
        };
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Capability - FirmwareUpgrade
    // //////////////////////////////////////////////////////////////////////////////////////////

    public void cancelFirmwareUpgrade() {
        // Does nothing while no worker has been chosen.
        L.i("cancelFirmwareUpgrade");
        FCP_Helper worker = getWorker();
        if (worker != null)
            worker.cancelFirmwareUpgrade();
    }

    public boolean isFirmwareUpgradeInProgress() {
        // Reports false before a worker exists, so checkFirmware can run before worker selection.
        FCP_Helper worker = getWorker();
        if (worker != null)
            return worker.isFirmwareUpgradeInProgress();
        else
            return false;
    }

    public boolean isLegacyCpmmDevice() {
        synchronized (ML) {
            return ML.isLegacyCpmmDevice;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // ControlPointHelper
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        // These flags record which kind of packet arrived, so that worker selection and
        // checkFirmware run only for device-info, product-info or firmware-revision packets.
        boolean readDeviceInfoPacket = false;
        boolean firmwareRevisionPacket = false;

        synchronized (ML) {
            // Read once inside the lock and used both for the legacy check and for the upgrade
            // feature gate.
            ProductType productType = getObserver().getProductType();
            switch (packet.getPacketType()) {
                case 34:
                    // Type 34 is the code sendDeviceInfoRequest passes, and the reply is cast to
                    // FCPR_ReadDeviceInfoPacket.
                    ML.lastReadDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                    readDeviceInfoPacket = true;
                    break;
                case 14:
                    DFU4CP_RequestDfuInfoPacket dfuInfoPacket = (DFU4CP_RequestDfuInfoPacket) packet;
                    L.i("processPacket", dfuInfoPacket);
                    // DFU info sets neither flag, so on its own it never triggers worker selection
                    // or a firmware check; it only lets the poller stop.
                    ML.lastReadDFUInfoPacket = dfuInfoPacket;
                    break;
                case 15:
                    DFU4CP_RequestProductInfoPacket productInfoPacket = (DFU4CP_RequestProductInfoPacket) packet;
                    L.i("processPacket", productInfoPacket);
                    ML.lastReadProductInfoPacket = productInfoPacket;
                    // Product info counts as a device-info arrival, which in recovery mode is what
                    // creates the Gen4 worker.
                    readDeviceInfoPacket = true;
                    break;
                case 37:
                    ML.lastFirmwareRevisionPacket = (FirmwareRevisionPacket) packet;

                    String firmwareRevisionName = ML.lastFirmwareRevisionPacket.getFirmwareRevisionName();
                    // Computed from the product type and the revision name; see isCpmmLegacyDevice
                    // for the thresholds.
                    ML.isLegacyCpmmDevice = isCpmmLegacyDevice(productType, firmwareRevisionName);
                    
                    L.i("processPacket", productType, firmwareRevisionName, "isLegacyCpmmDevice=", ML.isLegacyCpmmDevice);
                    
                    SensorComponent component = SensorComponent.SINGLE_COMPONENT_SYSTEM;
                    ML.firmwareVersions.put(component, firmwareRevisionName);
                    // Runs while ML is held; notifyFirmwareVersion only posts, so listener code
                    // never runs under the lock.
                    notifyFirmwareVersion(firmwareRevisionName);
                    firmwareRevisionPacket = true;
                    break;
                case 26:
                    FCPR_BootloadVersionPacket bootloadVersionPacket = (FCPR_BootloadVersionPacket) packet;
                    // The bootload version reply is only logged, as info on success and as an
                    // error on failure.
                    if (bootloadVersionPacket.successfull()) {
                        L.i("processPacket", bootloadVersionPacket);
                    } else {
                        L.e("processPacket", bootloadVersionPacket);
                    }
                    break;
                    
                default:
                    break;
            }

            // Selection always reads the latest cached packets, so arrival order does not matter:
            // whichever of device info and firmware revision arrives second completes the choice.
            if (readDeviceInfoPacket || firmwareRevisionPacket) {
                final FCPR_ReadDeviceInfoPacket deviceInfoPacket = ML.lastReadDeviceInfoPacket;
                final FirmwareRevisionPacket firmwareVersionPacket = ML.lastFirmwareRevisionPacket;

                if (ML.worker == null) {

                    if (Features.isFirmwareUpgradeEnabled(productType)) {

                        if (mIsDfuRecoveryMode) {

                            // In recovery mode the worker is always Gen4 in recovery mode, and it
                            // is marked as having its DFU characteristics straight away, whatever
                            // the packet contents.
                            FCP_HelperGen4 newWorker = new FCP_HelperGen4(mContext, true, mFcpHelperObserver);

                            ML.worker = newWorker;
                            registerCapability(CapabilityType.FirmwareUpgrade);
                            newWorker.setDfuCharacteristicsRcvd();

                        } else if (deviceInfoPacket != null) {
                            if (deviceInfoPacket.successfull()) {
                                // Platform 3 selects Gen3 and platform 4 selects Gen4 with no need
                                // for a firmware revision. Any other value needs the revision
                                // packet for Gen2; for example, with platform 2 and device info
                                // arriving first, no worker is made, and the later revision packet
                                // sets firmwareRevisionPacket and builds Gen2.
                                byte wahooBluePlatform = deviceInfoPacket.getWahooBluePlatform();

                                if (wahooBluePlatform == 3) {
                                    L.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                                    ML.worker = new FCP_HelperGen3(mContext, mFcpHelperObserver);
                                    registerCapability(CapabilityType.FirmwareUpgrade);

                                } else if (wahooBluePlatform == 4) {
                                    L.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen4 worker");
                                    ML.worker = new FCP_HelperGen4(mContext, false, mFcpHelperObserver);
                                    registerCapability(CapabilityType.FirmwareUpgrade);

                                } else if (firmwareVersionPacket != null) {
                                    L.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
                                    ML.worker = new FCP_HelperGen2(mContext, mFcpHelperObserver,
                                            deviceInfoPacket, firmwareVersionPacket);
                                    registerCapability(CapabilityType.FirmwareUpgrade);
                                }
                            } else if (firmwareVersionPacket != null) { // deviceInfoPacket failed, assume gen2
                                L.i("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
                                ML.worker = new FCP_HelperGen2(mContext, mFcpHelperObserver, deviceInfoPacket,
                                        firmwareVersionPacket);
                                registerCapability(CapabilityType.FirmwareUpgrade);
                            }
                        } else {
                            L.v("processPacket no deviceInfoPacket yet");
                        }
                    } else {
                        L.i("processPacket upgrade not enabled");
                    }
                }
            }
        }

        // Forwarding happens outside the lock, and a worker created just above also receives the
        // packet that triggered its creation.
        FCP_Helper worker = getWorker();
        if (worker != null)
            worker.processPacket(packet);

        // Runs after forwarding, so the check sees the newly cached packet and a worker that has
        // already handled it.
        if (readDeviceInfoPacket || firmwareRevisionPacket)
            checkFirmware();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    public void setDfuCharacteristicsRcvdGen3() {
        // Acts only when the current worker is Gen3; a missing worker or another generation is
        // logged as an error and ignored.
        FCP_Helper worker = getWorker();
        if (worker == null)
            L.e("setDfuCharacteristicsRcvdGen3 no worker");
        else if (worker instanceof FCP_HelperGen3) {
            L.i("setDfuCharacteristicsRcvdGen3");
            ((FCP_HelperGen3) worker).setDfuCharacteristicsRcvd();
        } else
            L.e("setDfuCharacteristicsRcvdGen3 unexpected worker", worker);
    }

    public void setDfuCharacteristicsRcvdGen4() {
        // Same guard as the Gen3 variant, but for a Gen4 worker.
        FCP_Helper worker = getWorker();
        if (worker == null)
            L.e("setDfuCharacteristicsRcvdGen4 no worker");
        else if (worker instanceof FCP_HelperGen4) {
            L.i("setDfuCharacteristicsRcvdGen4");
            ((FCP_HelperGen4) worker).setDfuCharacteristicsRcvd();
        } else
            L.e("setDfuCharacteristicsRcvdGen4 unexpected worker", worker);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Helper Overrides
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        // mFirmwareUpgradeListeners is the same set the workers read, so clearing it here also
        // removes their listeners.
        mFirmwareUpgradeListeners.clear();
        mFirmwareVersionListeners.clear();
    }

    /**
     * The poller restarts on every connection. A worker kept from an earlier connection is told
     * about the new one, and FirmwareVersion is registered even before any worker exists.
     */
    @Override
    public void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();

        mDeviceInfoRequestPoller.start();

        FCP_Helper worker = getWorker();
        if (worker != null)
            worker.onDeviceConnected();

        registerCapability(CapabilityType.FirmwareVersion);
    }

    /**
     * Only the firmware revision is forgotten, so the next connection must receive it again before
     * checkFirmware can run. Cached device info is kept, which makes the next poller tick in
     * normal mode stop at once without asking for device info again.
     */
    @Override
    public void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        forgetFirmwareVersion();
        FCP_Helper worker = getWorker();
        if (worker != null)
            worker.onDeviceNotConnected();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    public final void checkFirmware() {
        // Returns early when checking is disabled for the product or an upgrade is running.
        // Otherwise it snapshots the packets under the lock and calls the checker outside it.
        final ProductType productType = getObserver().getProductType();

        if (!Features.isFirmwareCheckEnabled(productType)) {
            L.v("checkFirmware check not enabled", productType);
            return;
        }

        if (isFirmwareUpgradeInProgress()) {
            L.w("checkFirmware firmware in progress, cannot check");
            return;
        }

        final FirmwareRevisionPacket lastFirmwareRevisionPacket;
        final FCPR_ReadDeviceInfoPacket lastReadDeviceInfoPacket;
        final DFU4CP_RequestProductInfoPacket lastReadProductInfoPacket;

        synchronized (ML) {
            lastFirmwareRevisionPacket = ML.lastFirmwareRevisionPacket;
            lastReadDeviceInfoPacket = ML.lastReadDeviceInfoPacket;
            lastReadProductInfoPacket = ML.lastReadProductInfoPacket;
        }

        // Recovery mode forces a check from product info alone. Normal mode needs both the
        // revision and device info, and falls back to a product-type check when the device-info
        // reply reports failure.
        if (mIsDfuRecoveryMode) {

            if (lastReadProductInfoPacket != null) {
                L.i("checkFirmware dfu recovery mode - packets received - using device info");
                mFirmwareChecker.forceCheckFirmwareUsingDeviceInfo(lastReadProductInfoPacket);
            } else {
                L.i("checkFirmware still waiting ProductInfoPacket");
            }

        } else {

            if ((lastFirmwareRevisionPacket != null) && (lastReadDeviceInfoPacket != null)) {
                final String firmwareVersion = lastFirmwareRevisionPacket.getFirmwareRevisionName();

                if (lastReadDeviceInfoPacket.successfull()) {
                    L.i("checkFirmware required packets received - using device info");
                    mFirmwareChecker.checkFirmwareUsingDeviceInfo(lastReadDeviceInfoPacket, firmwareVersion);
                } else {
                    L.i("checkFirmware required packets received - using device name");
                    mFirmwareChecker.checkFirmwareUsingProductType(firmwareVersion);
                }

            } else {
                L.i("checkFirmware still waiting firmwareRevisionPacket",
                        lastFirmwareRevisionPacket != null ? "rcvd" : "wait", "deviceInfoPacket",
                        lastReadDeviceInfoPacket != null ? "rcvd" : "wait");
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    public final void forgetFirmwareVersion() {
        // The firmwareVersions map keeps the last value; only the packet used by checkFirmware and
        // worker selection is cleared.
        synchronized (ML) {
            ML.lastFirmwareRevisionPacket = null;
        }
    }

    /**
     * Synchronized so callers on other threads see a worker assigned in processPacket; the
     * returned reference is then used outside the lock.
     */
    public final FCP_Helper getWorker() {
        synchronized (ML) {
            return ML.worker;
        }
    }

    /**
     * The set is checked on the caller's thread and iterated later on mCallbackHandler; if it
     * empties in between, the iterator is empty and nothing happens.
     */
    public final void notifyFirmwareUpgradeRequired(
            final String currentVersion,
            final String recommendedVersion) {
        L.v("notifyFirmwareUpgradeRequired", currentVersion, recommendedVersion);

        if (mFirmwareVersionListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mFirmwareVersionListeners.iterator();
                if (iterator.hasNext()) {
                    // Registered listeners have no usable type and cannot be notified
                    Object listener = iterator.next();
                    if (listener != null)
                        throw new ClassCastException();
                    throw new NullPointerException();
                }
            }
        });
    }

    /**
     * Called from processPacket with ML held; posting to mCallbackHandler keeps listener delivery
     * off the lock and off the packet thread.
     */
    public final void notifyFirmwareVersion(final String firmwareVersionName) {
        L.v("notifyFirmwareVersion", firmwareVersionName);

        if (mFirmwareVersionListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mFirmwareVersionListeners.iterator();
                if (iterator.hasNext()) {
                    // Registered listeners have no usable type and cannot be notified
                    Object listener = iterator.next();
                    if (listener != null)
                        throw new ClassCastException();
                    throw new NullPointerException();
                }
            }
        });
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean sendDFUInfoRequest() {
        // Writes to WAHOO_DFU_CONTROL_POINT explicitly and expects reply type 14, which
        // processPacket caches as DFU info. The result reports only whether the write succeeded.
        L.i("sendDFUInfoRequest");

        return executeWriteCommand(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT,
                DFU4CP_RequestDfuInfoPacket.encodeRequest(), 14).success();

    }

    public final boolean sendDeviceInfoRequest() {
        L.i("sendDeviceInfoRequest");

        // Uses the characteristic chosen in the constructor; the expected reply type 34 matches
        // the device-info case in processPacket.
        return executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(), 34).success();
    }

    public final boolean sendIdInfoRequest() {
        L.i("sendIdInfoRequest");

        // Reply type 308 has no case in processPacket's switch, so such a reply reaches only the
        // worker, if one exists.
        return executeWriteCommand(FCPR_ReadIdInfoPacket.encodeRequest(), 308).success();
    }

    public final boolean sendProductInfoRequest() {
        L.i("sendProductInfoRequest");

        return executeWriteCommand(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT,
                DFU4CP_RequestProductInfoPacket.encodeRequest(), 15).success();
    }

    /**
     * WAHOO_KICKR and STAGES_POWER count as legacy when the version parsed by
     * Convert.versionStrToInt is below their threshold. A version that cannot be parsed logs an
     * error and gives false. KINETIC_IN_RIDE is always legacy, and every other product type is
     * not.
     */
    public static boolean isCpmmLegacyDevice(ProductType productType,
            String firmwareVersionStr) {
        switch (productType) {
            case WAHOO_KICKR:
                Integer versionInt = Convert.versionStrToInt(firmwareVersionStr);
                if (versionInt != null)
                    return versionInt < 1003026;
                L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from",
                        firmwareVersionStr);
                return false;

            case STAGES_POWER:
                Integer stagesVersionInt = Convert.versionStrToInt(firmwareVersionStr);
                if (stagesVersionInt != null)
                    return stagesVersionInt < 2000022;
                L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from",
                        firmwareVersionStr);
                return false;

            case KINETIC_IN_RIDE:
                return true;

            default:
                break;
        }

        return false;
    }

}
