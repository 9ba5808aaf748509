/*
 * Drives a device firmware upgrade through the firmware control point as a state machine: it
 * downloads the firmware file unless it is already on disk, parses it for the A/B side opposite
 * the one now running, and then either flashes directly or waits for the device to restart and
 * reconnect before flashing. Every input (user calls, download callbacks, device packets,
 * connection changes, confirmation results and a one-second poller tick) becomes an Event passed
 * to handleEvent, which holds the ML lock and delegates to the current State. States move only
 * through setState, which also starts or stops the poller. The mutable data shared by states and
 * callbacks lives in MustLock and is read and written under that lock. prepareRestart must store
 * ML.firmware before sendInitTransferRequest or sendDataPacket run, since both read it.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Firmware upgrade state machine for the firmware control point.
 */
public class FCP_HelperGen2 extends FCP_Helper {

    /**
     * Inputs to the state machine. entry is sent by setState to each new state, timer_tick comes
     * from mPoller, and the rest come from the public callbacks, the download observer,
     * processPacket and the confirmation listener.
     */
    public enum Event {
        confirmation_accepted, confirmation_failed,
        data_packet_req_rsp,
        device_connected, device_disconnected,
        download_complete, download_failed, download_progress,
        end_transfer_req_rsp, init_transfer_req_rsp,
        timer_tick,
        user_cancel, user_upgrade,
        entry
    }

    /**
     * Each handleEvent runs with ML held, because it is only called from the outer handleEvent and
     * setState. States are inner classes, so they call the outer helpers directly. The private
     * constructors mean only this class creates them.
     */
    public abstract class State {

        private State() {}

        public abstract FirmwareUpgradeResult handleEvent(Event event, Object... data);

        /**
         * Only READY returns false, so setState runs the poller in every other state and stops it
         * in READY.
         */
        public boolean isFirmwareUpgradeInProgress() {
            return true;
        }

        /**
         * Each state returns a short label, which setState uses in the log line and as the logger
         * prefix.
         */
        @Override
        public abstract String toString();
    }

    /**
     * User can initiate firmware upgrade
     */
    public class State_READY extends State {

        private State_READY() {}

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object... data) {
            // Every Event constant has a case here that returns, so the throw after the switch is
            // reached only if Event gains a constant with no case.
            switch (event) {
            case user_upgrade:
                // Exclusive mode is requested without asserting, so a refusal returns BUSY and
                // leaves the state at READY.
                if (FCP_HelperGen2.this.requestExclusiveMode(false)) {
                    FirmwareVersion firmwareVersion = (FirmwareVersion) data[0];

                    // If the file for this version already exists on disk, the download is skipped
                    // and the upgrade continues straight to prepareRestart.
                    File downloadedFile = firmwareVersion.getDownloadFile(mContext,
                            FirmwareVersion.FirmwareFileType.WFFIRMWARE);

                    if (downloadedFile.isFile()) {
                        // prepareRestart parses the file and claims ML.firmware. Download progress
                        // is then reported as 100 and finished, so observers see the same sequence
                        // whether or not a download took place.
                        FirmwareUpgradeResult result = prepareRestart(downloadedFile);
                        if (result.success()) {
                            notifyFirmwareDownloadProgressChanged(100, true);

                            // Non-Rflkt products get postInterupt and then wait in RESTARTING
                            // until device_connected arrives.
                            if (getObserver().getProductType().isRflkt()) {
                                // Rflkt is flashed without a restart
                                sendInitTransferRequest();
                                setState(new State_INITIALIZING_FLASH());
                            } else {
                                postInterupt("FCP_HelperGen2 DOWNLOAD NOT NEEDED");
                                notifyFirmwareFlashProgressChanged(0, false); // so user knows that device is now flashing
                                setState(new State_RESTARTING());
                            }
                        } else {
                            L.e("prepareRestart FAILED", result);
                            // On this path the failure goes back to the caller as the return
                            // value; notifyFirmwareUpgradeFailed is not called.
                            gotoReadyState(result);
                        }

                        return result;

                    } else {
                        // The download writes into the same file that was checked above, so on the
                        // next attempt isFile() finds it and the download is skipped.
                        String downloadURL = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);

                        FirmwareUpgradeResult result = startDownload(downloadURL, downloadedFile);
                        if (result.success()) {
                            setState(new State_DOWNLOADING());
                        } else {
                            L.e("startDownload FAILED", result);
                            gotoReadyState(result);
                        }
                        return result;
                    }

                } else {
                    return FirmwareUpgradeResult.BUSY;
                }
            // These events leave READY unchanged and are logged at debug level only.
            case user_cancel:
            case device_connected:
            case device_disconnected:
            case confirmation_accepted:
                L.d("Ignoring event", event, "in state", this);
                return null;
            case entry:
                return null;
            // These events are logged as errors, but READY stays as it is and null is returned.
            case download_progress:
            case download_complete:
            case download_failed:
            case timer_tick:
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case confirmation_failed:
                L.e("Unexpected event", event, "in state", this);
                return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "READY";
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }
    }

    /**
     * Downloading firmware
     */
    public class State_DOWNLOADING extends State {

        /**
         * Last download percent sent to the observer. It is compared with each callback so that
         * repeated values are not reported again.
         */
        public int progressPercent = 0;

        private State_DOWNLOADING() {}

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object... data) {
            switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                // ML.firmwareDownload is read under the lock before it is cancelled. If the
                // download then reports CANCELLED, the observer in startDownload ignores it, so
                // the cancellation is reported here instead.
                synchronized (ML) {
                    AsyncFileDownload firmwareDownload = ML.firmwareDownload;
                    firmwareDownload.cancel();
                }
                FirmwareUpgradeResult result = FirmwareUpgradeResult.USER_CANCELLED;
                notifyFirmwareUpgradeFailed(result);
                gotoReadyState(result);
                return result;
            case download_progress:
                // Only a change is reported. For example, callbacks of 10, 10 and 11 produce two
                // notifications: 10 and 11.
                int percent = (Integer) data[0];
                if (percent != progressPercent) {
                    progressPercent = percent;
                    notifyFirmwareDownloadProgressChanged(percent, false);
                }
                return null;

            case device_connected:
                L.d("Ignoring event", event, "in state", this);
                return null;

            case entry:
                return null;

            case download_complete:
                // The finished download is cleared from ML before anything else, so the
                // gotoReadyState on a later failure has no download to cancel.
                File downloadedFile = (File) data[0];

                synchronized (ML) {
                    ML.firmwareDownload = null;
                }

                // The same path READY takes when the file already exists, so both routes reach
                // RESTARTING or INITIALIZING_FLASH the same way.
                FirmwareUpgradeResult prepareRestartResult = prepareRestart(downloadedFile);

                if (prepareRestartResult.success()) {
                    progressPercent = 100;
                    notifyFirmwareDownloadProgressChanged(100, true);

                    if (getObserver().getProductType().isRflkt()) {
                        // Rflkt is flashed without a restart
                        sendInitTransferRequest();
                        setState(new State_INITIALIZING_FLASH());
                    } else {
                        postInterupt("FCP_HelperGen2 DOWNLOAD COMPLETE");
                        notifyFirmwareFlashProgressChanged(0, false); // so user knows that device is now flashing
                        setState(new State_RESTARTING());
                    }
                } else {
                    L.e("prepareRestart FAILED", prepareRestartResult);

                    notifyFirmwareUpgradeFailed(prepareRestartResult);
                    gotoReadyState(prepareRestartResult);
                }
                // The result here reaches the user through the notify calls, because this runs
                // from a download callback and no caller uses the return value.
                return null;

            case download_failed:
                FirmwareUpgradeResult failureReason = (FirmwareUpgradeResult) data[0];
                notifyFirmwareUpgradeFailed(failureReason);
                gotoReadyState(failureReason);
                return null;

            case timer_tick:
                // mPoller is restarted when the state is entered, so pollCount is the number of
                // seconds spent in DOWNLOADING. A line is logged at 5, 10, 15 and so on.
                long pollCount = mPoller.getPollCountSec();
                if (pollCount % 5 == 0) {
                    L.i("Still DOWNLOADING...");
                }
                return null;
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case confirmation_accepted:
            case confirmation_failed:
                L.e("Unexpected event", event, "in state", this);
                return null;

            // ML.firmwareDownload is still set at this point, so gotoReadyState cancels the
            // running download as well as resetting.
            case device_disconnected:
                FirmwareUpgradeResult disconnectResult = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                notifyFirmwareUpgradeFailed(disconnectResult);
                gotoReadyState(disconnectResult);
                return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "DOWNLOAD";
        }
    }

    /**
     * Entered from RESTARTING after the reconnected device offers a ConfirmConnection capability.
     * It waits for mConfirmConnectionListener to turn ACCEPTED into confirmation_accepted, or
     * FAILED or REJECTED into confirmation_failed.
     */
    public class State_RECONFIRMING_CONNECTION extends State {

        private State_RECONFIRMING_CONNECTION() {}

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object... data) {
            switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                // The device has already restarted for the upgrade, so cancelling also sends the
                // reboot request before going back to READY.
                sendRebootRequest();
                FirmwareUpgradeResult result = FirmwareUpgradeResult.USER_CANCELLED;
                notifyFirmwareUpgradeFailed(result);
                gotoReadyState(result);
                return null;
            case confirmation_accepted:
                // RESTARTING released exclusive mode before asking for reconfirmation, so it is
                // taken again here with the assert on. A refusal throws AssertionError rather than
                // flashing without exclusive access.
                requestExclusiveMode(true);
                sendInitTransferRequest();
                setState(new State_INITIALIZING_FLASH());
                return null;
            case confirmation_failed:
                FirmwareUpgradeResult confResult = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                notifyFirmwareUpgradeFailed(confResult);
                gotoReadyState(confResult);
                return null;
            case device_disconnected:
                FirmwareUpgradeResult disconnectResult = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                notifyFirmwareUpgradeFailed(disconnectResult);
                gotoReadyState(disconnectResult);
                return null;
            case entry:
                return null;
            case timer_tick:
                long pollCount = mPoller.getPollCountSec();
                if (pollCount % 5 == 0) {
                    L.i("Still RECONFIRMING_CONNECTION...");
                }
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
            case device_connected:
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
                L.e("Unexpected event", event, "in state", this);
                return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "CONF_CONN";
        }
    }

    /**
     * Waits for the device's reply to sendInitTransferRequest, which processPacket delivers as
     * init_transfer_req_rsp with the reply packet in data[0].
     */
    public class State_INITIALIZING_FLASH extends State {

        private State_INITIALIZING_FLASH() {}

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object... data) {
            switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                sendRebootRequest();
                FirmwareUpgradeResult result = FirmwareUpgradeResult.USER_CANCELLED;
                notifyFirmwareUpgradeFailed(result);
                gotoReadyState(result);
                return null;

            case device_disconnected:
                FirmwareUpgradeResult disconnectResult = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                notifyFirmwareUpgradeFailed(disconnectResult);
                gotoReadyState(disconnectResult);
                return null;

            case entry:
                return null;

            case init_transfer_req_rsp:
                FCPR_InitDataTansferPacket initDataTansferPacket = (FCPR_InitDataTansferPacket) data[0];
                WBFirmware firmware;
                synchronized (ML) {
                    // ML.firmware was set by prepareRestart before any init request was sent, and
                    // it stays set until gotoReadyState.
                    firmware = ML.firmware;
                }

                if (initDataTansferPacket.successfull()) {
                    L.i("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");

                    // Both device fields are optional. The bootloader command version is stored on
                    // the firmware, narrowed to a byte, before the first data packet is encoded.
                    if (initDataTansferPacket.isBootloaderCommandVersionKnown()) {
                        int bootloadCommandVersion = initDataTansferPacket.getBootloaderCommandVersion();
                        L.i("setBootloadCommandVersion", bootloadCommandVersion);
                        firmware.setBootloadCommandVersion((byte) bootloadCommandVersion);
                    }

                    // The upgrade is aborted only when the device states that it does not support
                    // encryption. If that field is unknown, flashing goes ahead with whichever
                    // image prepareRestart picked, and that is the encrypted one whenever the
                    // package has it.
                    if (initDataTansferPacket.isSupportsEncryptionKnown()) {
                        if (!initDataTansferPacket.isSupportsEncryption()) {
                            L.e("device does not support encrypted firmware");

                            postInterupt("FCP_HelperGen2 ENCRYPTED_NOT_SUPPORTED");

                            FirmwareUpgradeResult fcpFailResult = FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED;
                            notifyFirmwareUpgradeFailed(fcpFailResult);
                            gotoReadyState(fcpFailResult);

                            return null;
                        }
                    }

                    // The first data packet is sent here. Each later packet is sent only when the
                    // device's data_packet_req_rsp arrives in FLASHING, so the device sets the
                    // pace of the transfer.
                    sendDataPacket(firmware);
                    setState(new State_FLASHING());
                } else {
                    // The counter lives in ML and gotoReadyState resets it. Traced: the first
                    // failed reply gives 1 and retries, the second gives 2 and retries, the third
                    // gives 3, which is above 2, and ends with DEVICE_ERROR.
                    int attempts = 0;
                    synchronized (ML) {
                        attempts = ++ML.initTransferReqAttempts;
                    }
                    if (attempts > 2) {
                        L.e("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                        FirmwareUpgradeResult fcpFailResult = FirmwareUpgradeResult.DEVICE_ERROR;
                        notifyFirmwareUpgradeFailed(fcpFailResult);
                        gotoReadyState(fcpFailResult);
                    } else {
                        L.w("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                        sendInitTransferRequest();
                        // Restarting the poller resets the per-state second count for the new
                        // attempt.
                        mPoller.restart();
                    }
                }
                return null;

            case timer_tick:
                long pollCount = mPoller.getPollCountSec();
                if (pollCount % 5 == 0) {
                    L.i("Still INITIALIZING FLASH...");
                }
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
            case device_connected:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case confirmation_accepted:
            case confirmation_failed:
                L.e("Unexpected event", event, "in state", this);
                return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "INIT_FLASH";
        }
    }

    /**
     * Sends one data packet for each data_packet_req_rsp until the device answers the end of the
     * transfer with end_transfer_req_rsp.
     */
    public class State_FLASHING extends State {

        /**
         * Last flash percent reported, used the same way as the download percent in DOWNLOADING.
         */
        public int progressPercent = 0;

        private State_FLASHING() {}

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object... data) {
            switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                sendRebootRequest();
                FirmwareUpgradeResult result = FirmwareUpgradeResult.USER_CANCELLED;
                notifyFirmwareUpgradeFailed(result);
                gotoReadyState(result);
                return null;

            case device_disconnected:
                FirmwareUpgradeResult disconnectResult = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                notifyFirmwareUpgradeFailed(disconnectResult);
                gotoReadyState(disconnectResult);
                return null;

            case entry:
                return null;

            case data_packet_req_rsp:
                WBFirmware firmware;
                synchronized (ML) {
                    firmware = ML.firmware;
                }

                if (firmware.hasDataToSend()) {
                    // sendDataPacket returns a percent only for opcode 5 and null otherwise, so
                    // most replies move the transfer forward without any progress notification.
                    Integer percent = sendDataPacket(firmware);

                    if (percent != null) {
                        if (percent != progressPercent) {
                            progressPercent = percent;
                            notifyFirmwareFlashProgressChanged(percent, false);
                        }
                    }
                } else {
                    // not expected but we can keep listening for end_transfer_req_rsp
                    L.i("firmware has no more data");
                }
                return null;

            case end_transfer_req_rsp:
                FCPR_EndTransferPacket endTransferPacket = (FCPR_EndTransferPacket) data[0];

                // The reboot request is sent whether or not the device accepted the end of the
                // transfer.
                sendRebootRequest();

                if (endTransferPacket.successfull()) {
                    // The poller was restarted when FLASHING was entered, so this counts
                    // milliseconds from the first data packet's reply onward.
                    long flashTimeMs = mPoller.getPollCountMs();
                    GoogleAnalytics.firmwareUpgradeTime(mContext, getObserver().getProductType(), flashTimeMs);

                    notifyFirmwareFlashProgressChanged(100, true);

                    // Bluetooth is toggled off and on with 1000 passed to the toggler, which was
                    // itself built with 1000 in the constructor.
                    mBtleToggler.toggleOffOn(1000);

                    gotoReadyState(FirmwareUpgradeResult.SUCCESS);
                } else {
                    L.e("FCPR_EndTransferPacket failed");
                    FirmwareUpgradeResult fcpFailResult = FirmwareUpgradeResult.DEVICE_ERROR;
                    notifyFirmwareUpgradeFailed(fcpFailResult);
                    gotoReadyState(fcpFailResult);
                }
                return null;

            case timer_tick:
                long pollCount = mPoller.getPollCountSec();
                if (pollCount % 5 == 0) {
                    L.i("Still FLASHING...");
                }
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
            case device_connected:
            case init_transfer_req_rsp:
            case confirmation_accepted:
            case confirmation_failed:
                L.e("Unexpected event", event, "in state", this);
                return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "FLASH";
        }
    }

    /**
     * Waiting for the device to restart and reconnect.
     */
    public class State_RESTARTING extends State {

        private State_RESTARTING() {}

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object... data) {
            switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                FirmwareUpgradeResult result = FirmwareUpgradeResult.USER_CANCELLED;
                notifyFirmwareUpgradeFailed(result);
                gotoReadyState(result);
                return null;

            case device_connected:
                // After the device has rebooted, a ConfirmConnection capability decides the path.
                // With one, exclusive mode is released (asserted) and reconfirmation is requested;
                // without one, flashing starts right away.
                ConfirmConnection conf = (ConfirmConnection) getObserver().getCurrentCapability(
                        Capability.CapabilityType.ConfirmConnection);

                if (conf != null) {
                    releaseExclusiveMode(true);

                    // The listener is added on each pass through here, and nothing in this class
                    // removes it.
                    conf.addListener(mConfirmConnectionListener);
                    conf.requestReconfirmation();
                    setState(new State_RECONFIRMING_CONNECTION());
                } else {
                    sendInitTransferRequest();
                    setState(new State_INITIALIZING_FLASH());
                }
                return null;

            case device_disconnected:
                // A disconnect is expected while the device restarts, so only the 30-second
                // timeout below ends this wait.
                L.d("Ignoring event", event, "in state", this);
                return null;

            case entry:
                return null;

            case timer_tick:
                long pollCount = mPoller.getPollCountSec();
                if (pollCount % 5 == 0) {
                    L.i("Still RESTARTING...");
                }
                // The poller restarts on entry, so pollCount counts seconds since RESTARTING
                // began. If no device_connected arrives within 30 ticks, the upgrade fails with
                // DEVICE_CONNECTION_ERROR.
                if (pollCount >= 30) {
                    L.e("TIMEOUT");
                    FirmwareUpgradeResult timeoutFailResult = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
                    notifyFirmwareUpgradeFailed(timeoutFailResult);
                    gotoReadyState(timeoutFailResult);
                }
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case confirmation_accepted:
            case confirmation_failed:
                L.e("Unexpected event", event, "in state", this);
                return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "RESTART";
        }
    }

    /**
     * Holds the data that the states, the callbacks and the public methods share. Every access to
     * these fields in this class is wrapped in synchronized (ML), and ML itself is the lock
     * object.
     */
    public class MustLock {

        /**
         * This MUST be locked when changing state
         */
        public State state = new State_READY();

        /**
         * Set by the constructor and replaced by processPacket. sendInitTransferRequest passes it
         * to the init request encoder.
         */
        public FCPR_ReadDeviceInfoPacket readDeviceInfoPacket = null;

        /**
         * Also set by the constructor and replaced by processPacket. getCurrentFirmwareLocation
         * reads it to find the side that is running now.
         */
        public FirmwareRevisionPacket firmwareRevisionPacket = null;

        /**
         * The downloaded firmware
         */
        public WBFirmware firmware = null;

        /**
         * The AsyncFileDownload downloading the firmware
         */
        public AsyncFileDownload firmwareDownload = null;

        /**
         * The result of the last upgrade
         */
        public FirmwareUpgradeResult lastResult = null;

        /**
         * Number of init transfer req attempts
         */
        public int initTransferReqAttempts = 0;

        private MustLock() {}
    }

    /**
     * setState changes this logger's prefix to the new state's label, so log lines show the
     * current state.
     */
    public final Logger L = new Logger("FCP_HelperGen2");

    public final MustLock ML = new MustLock();

    public final Context mContext;

    public final BTLEToggler mBtleToggler;

    /**
     * Created with 1000 and a task that feeds timer_tick into handleEvent. setState restarts it on
     * entering any in-progress state and stops it in READY, so its counts measure time in the
     * current state.
     */
    public final RunPoller mPoller = RunPoller.main(1000, "FCP_HelperGen2", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    /**
     * Registered on the ConfirmConnection capability in RESTARTING. It maps ACCEPTED to
     * confirmation_accepted, and both FAILED and REJECTED to confirmation_failed; the other
     * confirmation states are ignored.
     */
    public final ConfirmConnection.Listener mConfirmConnectionListener = new ConfirmConnection.Listener() {

        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State state, ConfirmConnection.Error error) {
            L.i("onConfirmationProcedureStateChange", state, error);
            switch (state) {
                case READY:
                case WAITING_SETUP:
                    // no need to do anything
                    break;
                case WAITING_USER_CONFIRMATION:
                    // no need to do anything
                    break;
                case ACCEPTED:
                    handleEvent(Event.confirmation_accepted);
                    break;
                case FAILED:
                    handleEvent(Event.confirmation_failed);
                    break;
                case REJECTED:
                    handleEvent(Event.confirmation_failed);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }

        @Override
        public void onUserAccept() {
            // no need to do anything
        }
    };

    /**
     * The cached packets are stored first. ML.state already starts as READY, so setState finds the
     * same class there, makes no transition, leaves the poller alone and only sends entry.
     */
    public FCP_HelperGen2(Context context, FCP_Helper.Observer observer,
            FCPR_ReadDeviceInfoPacket readDeviceInfoPacket, FirmwareRevisionPacket firmwareRevisionPacket) {

        super(observer, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);

        mContext = context;
        mBtleToggler = new BTLEToggler(context, 1000, "FCP_HelperGen2");

        synchronized (ML) {
            ML.readDeviceInfoPacket = readDeviceInfoPacket;
            ML.firmwareRevisionPacket = firmwareRevisionPacket;
        }

        setState(new State_READY());
    }

    @Override
    public void clearListeners() {
        // nothing to do
    }

    /**
     * Cancelling is an event, so what it does depends on the state. In READY it is ignored; in
     * later states it may also send a reboot request.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    /**
     * Reads the state under the lock. It returns true in every state except READY.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        boolean rv = false;
        synchronized (ML) {
            rv = ML.state.isFirmwareUpgradeInProgress();
        }
        return rv;
    }

    @Override
    public void onDeviceConnected() {
        L.i("onDeviceConnected");
        handleEvent(Event.device_connected);
    }

    @Override
    public void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    /**
     * Revision and device-info packets only refresh the cache in ML. The three response types
     * become events with the packet as data[0], and the states cast that packet to the type they
     * expect. Any other packet type is dropped.
     */
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
        case 37: // firmware revision
            synchronized (ML) {
                ML.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
            }
            break;

        case 34: // read device info response
            synchronized (ML) {
                ML.readDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
            }
            break;
        case 31: // end transfer response
            L.v("processPacket", packet);
            handleEvent(Event.end_transfer_req_rsp, packet);
            break;
        case 33: // init transfer response
            L.v("processPacket", packet);
            handleEvent(Event.init_transfer_req_rsp, packet);
            break;
        case 23: // data packet response
            L.v("processPacket", packet);
            handleEvent(Event.data_packet_req_rsp, packet);
            break;
        default:
            break;
        }
    }

    /**
     * Returns UNKNOWN when no revision packet has been cached yet. prepareRestart then refuses any
     * target that is not A_SIDE or B_SIDE.
     */
    public final FirmwareLocation getCurrentFirmwareLocation() {
        synchronized (ML) {
            FirmwareRevisionPacket firmwareRevisionPacket = ML.firmwareRevisionPacket;

            if (firmwareRevisionPacket == null) {
                L.e("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return FirmwareLocation.UNKNOWN;
            }

            return firmwareRevisionPacket.getCurrentFirmwareLocation();

        }
    }

    public final FCP_Helper.Observer getFcpObserver() {
        return getObserver();
    }

    /**
     * Every success and failure path ends here. Switching to READY stops the poller. The shared
     * fields are cleared under the lock so that the next prepareRestart can claim ML.firmware and
     * retries start again from zero. The download is cancelled outside the lock. Exclusive mode is
     * released without the assert, so releasing when it is not held only logs.
     */
    public final void gotoReadyState(FirmwareUpgradeResult result) {
        L.ie(result.success(), "gotoReadyState", result);

        setState(new State_READY());

        AsyncFileDownload firmwareDownload = null;

        synchronized (ML) {
            ML.firmware = null;
            firmwareDownload = ML.firmwareDownload;
            ML.firmwareDownload = null;
            ML.lastResult = result;
            ML.initTransferReqAttempts = 0;
        }
        if (firmwareDownload != null) {
            firmwareDownload.cancel();
        }

        GoogleAnalytics.firmwareUpgradeResultCp(mContext, getObserver().getProductType(), result.name());

        releaseExclusiveMode(false);
    }

    /**
     * Passes the event to the current state while holding the lock.
     */
    public final FirmwareUpgradeResult handleEvent(Event event, Object... data) {
        // The whole state handler runs with ML held, and a nested setState takes the same monitor
        // again, which Java allows. So a transition and its entry event are never interleaved with
        // another event. The tick is left out of the verbose log because it comes every second.
        synchronized (ML) {
            if (event != Event.timer_tick) {
                L.v("handleEvent", event, "in", ML.state);
            }
            return ML.state.handleEvent(event, data);
        }
    }

    /**
     * Called when 1) user has started 1st upgrade or 2) when firmware download is complete.
     * @return SUCCESS if upgrade will proceed.
     */
    public final FirmwareUpgradeResult prepareRestart(File firmwareFile) {
        // Called with the downloaded or cached file, in READY or DOWNLOADING. On SUCCESS,
        // ML.firmware holds the image and its code pointer is back at the start.
        L.i("prepareRestart", firmwareFile);

        // Checked before parsing, so a disconnected device fails fast with DEVICE_CONNECTION_ERROR
        // and ML.firmware stays unclaimed.
        if (!getFcpObserver().isConnected()) {
            L.e("prepareRestart device is not connected");
            return FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        final FirmwareLocation currentFirmwareLocation = getCurrentFirmwareLocation();
        // The image is built for the side that is not running. For example, if opposite() yields
        // A_SIDE, aSide is true and the package is read for the A side.
        final FirmwareLocation targetFirmwareLocation = currentFirmwareLocation.opposite();

        if (targetFirmwareLocation != FirmwareLocation.A_SIDE && targetFirmwareLocation != FirmwareLocation.B_SIDE) {
            L.e("prepareRestart invalid target firmware location", targetFirmwareLocation);
            return FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;

        }

        boolean aSide = targetFirmwareLocation == FirmwareLocation.A_SIDE;

        // A null package means the file could not be parsed for that side, which gives
        // FIRMWARE_PARSE_ERROR.
        final WBFirmwarePackage wbfp = WBFirmwarePackage.fromFile(firmwareFile, aSide);

        if (wbfp != null) {
            L.i("upgradeFirmware package creation from file OK", targetFirmwareLocation);

            WBFirmware firmware = wbfp.getFirmwareEncrypted(); // try preferred package first

            if (firmware == null) {
                L.e("prepareRestart encrypted not found, using plain");

                firmware = wbfp.getFirmwarePlain();
            }

            if (firmware != null) {
                // ML.firmware works as the claim on the upgrade. Only a caller that finds it null
                // stores its image and gets SUCCESS; a second caller gets
                // UPGRADE_ALREADY_IN_PROGRESS.
                boolean startDownload = false;
                synchronized (ML) {
                    if (ML.firmware == null) {
                        ML.firmware = firmware;
                        startDownload = true;
                    }
                }
                if (startDownload) {
                    firmware.resetCodePointer(); // make sure starting at 0
                    return FirmwareUpgradeResult.SUCCESS;
                } else {
                    L.e("prepareRestart firmware procedure already in progress");
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                }
            } else {
                L.e("prepareRestart neither encrypted not plain firmware found");
                return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
            }
        } else {
            L.e("prepareRestart package creation from file FAILED", firmwareFile);
            return FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
        }
    }

    /**
     * @return true if released
     */
    private boolean releaseExclusiveMode(boolean assertOk) {
        // Releases under the owner tag "FCP_HelperGen2". With assertOk true, as in RESTARTING, a
        // failed release throws AssertionError; gotoReadyState passes false and only logs.
        final boolean ok = releaseExclusiveMode("FCP_HelperGen2");
        L.ie(ok, "releaseExclusiveMode assert=", assertOk, "ok=", ok);
        if (assertOk && !ok)
            throw new AssertionError();

        return ok;
    }

    /**
     * @return true if requested
     */
    private boolean requestExclusiveMode(boolean assertOk) {

        final boolean ok;
        // For Rflkt, which is flashed without a restart, the display control point is claimed
        // together with the firmware control point. Other products claim the firmware control
        // point only.
        if (getFcpObserver().getProductType().isRflkt()) {
            ok = requestExclusiveMode("FCP_HelperGen2", BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT,
                    BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
        } else {
            ok = requestExclusiveMode("FCP_HelperGen2", BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        }

        L.ie(ok, "requestExclusiveMode assert=", assertOk, "ok=", ok);
        if (assertOk && !ok)
            throw new AssertionError();

        return ok;
    }

    /**
     * @return % of block or null
     */
    public final Integer sendDataPacket(WBFirmware firmware) {
        // The firmware encodes its next packet into a 20-byte buffer and returns the opcode. An
        // opcode outside 4–7 gets null, and nothing is written to the device.
        ByteBuffer buf = ByteBuffer.allocate(20);
        byte opcode = firmware.encodeDataPacket(buf);

        // expected data packet opcodes
        if (opcode != 4 && opcode != 5 && opcode != 6 && opcode != 7) {

            L.e("sendDataPacket unexpected opcode", (int) opcode, opcode);
            return null;
        }

        Integer percent = null;

        // block progress is reported for this opcode
        if (opcode == 5) {
            percent = firmware.blockPercent();
        }

        // The encoder advances the buffer's position, so the position is the number of bytes
        // written. For example, an encode that writes 12 bytes leaves position 12, and those 12
        // bytes are copied out and sent.
        final int packetLength = buf.position();

        final byte[] packet = new byte[packetLength];
        ((Buffer) buf).position(0);
        for (int i = 0; i < packetLength; i++)
            packet[i] = buf.get();

        // The command is written with 106 as its second argument, unlike the 33 used for the init
        // request and the 105 used for reboot.
        executeWriteCommand(packet, 106);

        return percent;
    }

    /**
     * Initiate a firmware transfer to start the upgrade procedure.
     * <p>
     * A FCPR_InitDataTansferPacket will be received in response.
     */
    public final void sendInitTransferRequest() {
        // The device-info packet and the firmware are read under the lock. ML.firmware must
        // already be set by prepareRestart, because its base address and encrypted byte go into
        // the request.
        L.i("sendInitTransferRequest");

        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;
        WBFirmware firmware;
        synchronized (ML) {
            readDeviceInfoPacket = ML.readDeviceInfoPacket;
            firmware = ML.firmware;
        }

        byte[] packet = FCPR_InitDataTansferPacket.encodeRequest(
                firmware.ulBaseAddress(),
                firmware.getEncryptedByte(),
                readDeviceInfoPacket);

        executeWriteCommand(packet, 33);
    }

    /**
     * Transmit a reboot request to the device.
     */
    public final void sendRebootRequest() {
        // A one-byte command, 8, written with 105. It is called when the user cancels after the
        // restart and after every end-transfer reply.
        L.i("sendRebootRequest");

        executeWriteCommand((byte) 8, 105);
    }

    public final void setState(State newState) {
        // A transition happens only when the class changes, so asking for the current state again
        // keeps the existing object and its progressPercent. entry goes to newState in both cases,
        // and every state returns null for it.
        synchronized (ML) {
            State oldState = ML.state;
            if (!oldState.getClass().equals(newState.getClass())) {
                ML.state = newState;
                L.i("setState", oldState, ">>", newState);
                L.setPrefix(newState.toString());

                // Entering any in-progress state restarts the poller from zero, which the
                // per-state timeouts and flash timing rely on. READY stops it.
                if (newState.isFirmwareUpgradeInProgress()) {
                    mPoller.restart();
                } else {
                    mPoller.stop();
                }
            }
            newState.handleEvent(Event.entry);
        }
    }

    /**
     * Starts downloading the firmware file to the given local file.
     * 
     * @return SUCCESS if download started/OK
     */
    public final FirmwareUpgradeResult startDownload(String firmwareDownloadURL, File localFile) {
        // The observer sends every callback through handleEvent, so the state that is current when
        // the callback arrives decides what it means. CANCELLED is dropped because the code that
        // cancelled has already reported the failure. Connection errors and timeouts map to
        // DOWNLOAD_CONNECTION_ERROR, and server errors to DOWNLOAD_SERVER_ERROR.
        L.i("startDownload", firmwareDownloadURL, localFile);

        final AsyncFileDownload afd = new AsyncFileDownload(firmwareDownloadURL, localFile, mContext,
                new AsyncFileDownload.Observer() {

                    @Override
                    public void onDownloadComplete(AsyncFileDownload afd, File localfile) {
                        L.i("onDownloadComplete", localfile);
                        handleEvent(Event.download_complete, localfile);
                    }

                    @Override
                    public void onDownloadFailed(AsyncFileDownload afd, AsyncDownload.AsyncDownloadError error) {
                        L.i("onDownloadFailed", error);
                        switch (error) {
                        case CANCELLED:
                            // user cancelled, nothing to do
                            break;
                        case CONNECTION_ERROR:
                        case CONNECTION_TIMEOUT:
                            handleEvent(Event.download_failed, FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                            break;
                        case SERVER_ERROR:
                            handleEvent(Event.download_failed, FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                            break;
                        default:
                            throw new AssertionError("Unexpected enum constant " + error);
                        }

                    }

                    @Override
                    public void onDownloadProgressChanged(AsyncFileDownload afd, int percent) {
                        L.i("onDownloadProgressChanged", percent);
                        handleEvent(Event.download_progress, percent);
                    }
                });

        boolean addOk = false;
        // The download is registered only when ML has none, so at most one download is stored at a
        // time. A second call gets UPGRADE_ALREADY_IN_PROGRESS without starting anything.
        synchronized (ML) {
            if (ML.firmwareDownload == null) {
                ML.firmwareDownload = afd;
                addOk = true;
            }
        }
        if (addOk) {
            // begin() is called outside the lock. A failed start is returned as
            // DOWNLOAD_SERVER_ERROR, and READY then calls gotoReadyState.
            final boolean ok = afd.begin().success();
            if (ok) {
                return FirmwareUpgradeResult.SUCCESS;
            } else {
                L.e("startDownload the request to start download FAILED");
                return FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            L.e("startDownload download already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }
}
