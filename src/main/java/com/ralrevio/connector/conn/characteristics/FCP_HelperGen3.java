/*
 * Drives a BLE firmware upgrade as a state machine. Each input is turned into an Event and passed
 * through handleEvent, which locks ML and hands it to the current State: device connection
 * changes, control-point responses, download callbacks, poller ticks and user requests. Each State
 * writes commands to the device and installs the next State with setState. The usual run goes
 * READY, optionally DOWNLOADING, the GoToDfuMode response, RESTARTING, WAIT_DFU_CHARS, the
 * StartDfu and InitDfuParams responses, FLASHING, the ReceiveFirmwareImage and ValidateFirmware
 * responses, then RECOVERING and back to READY. StateData carries the downloader, the image with
 * its CRC and the DFU retry count from state to state, while MustLock holds the current state, the
 * last result and the DFU characteristics flag. Failures and cancels pass through RECOVERING or go
 * straight to READY, whose result constructor reports the outcome to the observer and to
 * analytics.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_NO_DFU_MODE;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_TIMEOUT;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
import static com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED;

import android.content.Context;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Analyze the state of the firmware control point and process incoming command responses.
 * 
 * handleEvent is the main entry which will call a given State's handler.
 * 
 * state must only be accessed within a synchronized(ML) {}
 */
public class FCP_HelperGen3 extends FCP_Helper {

    /**
     * Shared logger; the State constructor also sets its prefix to the name of each state entered,
     * so log lines carry the current state.
     */
    public final static Logger L = new Logger("FCP_HelperGen3");

    /**
     * Internal outcome of an attempt, finer than the public FirmwareUpgradeResult each constant
     * maps to; for example all five CANCEL_* values map to USER_CANCELLED. READY sends the
     * constant's name() to analytics when entered with a result, so renaming a constant changes
     * what is reported.
     */
    public enum Result {
        CANCEL_DOWNLOADING(USER_CANCELLED), //
        CANCEL_FLASHING(USER_CANCELLED), //
        CANCEL_RESTARTING(USER_CANCELLED), //
        CANCEL_WAITING_DFU(USER_CANCELLED), //
        CANCEL_WAITING_RSP(USER_CANCELLED), //
        CMD_GOTODFU_FAILED(DEVICE_ERROR), //
        CMD_GOTODFU_TIMEOUT(DEVICE_TIMEOUT), //
        CMD_INITDFU_FAILED(DEVICE_ERROR), //
        CMD_INITDFU_TIMEOUT(DEVICE_TIMEOUT), //
        CMD_RECFWIMG_FAILED(DEVICE_ERROR), //
        CMD_RECFWIMG_FAILED_FLASH(DEVICE_ERROR), //
        CMD_RECFWIMG_TIMEOUT(DEVICE_TIMEOUT), //
        CMD_REPORTSIZE_TIMEOUT(DEVICE_TIMEOUT), //
        CMD_STARTDFU_FAILED(DEVICE_ERROR), //
        CMD_STARTDFU_FAILED_FLASH(DEVICE_ERROR), //
        CMD_STARTDFU_TIMEOUT(DEVICE_TIMEOUT), //
        CMD_VALIDATE_CRC_FAILED(DEVICE_ERROR), //
        CMD_VALIDATE_FAILED(DEVICE_ERROR), //
        CMD_VALIDATE_TIMEOUT(DEVICE_TIMEOUT), //
        DFU_MODE_FAILED(DEVICE_NO_DFU_MODE), //
        DFU_MODE_TIMEOUT(DEVICE_NO_DFU_MODE), //
        DISCON_DOWNLOADING(DEVICE_CONNECTION_ERROR), //
        DISCON_FLASHING(DEVICE_CONNECTION_ERROR), //
        DISCON_WAITING_RSP(DEVICE_CONNECTION_ERROR), //
        DOWNLOAD_CONNECTION_ERR(DOWNLOAD_CONNECTION_ERROR), //
        DOWNLOAD_SERVER_ERR(DOWNLOAD_SERVER_ERROR), //
        DOWNLOAD_START_FAILED(DOWNLOAD_CONNECTION_ERROR), //
        FW_FILE_ERROR(FIRMWARE_PARSE_ERROR), //
        SUCCESS(FirmwareUpgradeResult.SUCCESS); //

        private final FirmwareUpgradeResult firmwareUpgradeResult;

        private Result(FirmwareUpgradeResult firmwareUpgradeResult) {
            this.firmwareUpgradeResult = firmwareUpgradeResult;
        }

        /**
         * Only SUCCESS counts; the READY and RECOVERING constructors use this to choose the
         * success path (flash progress 100, activate and reset) over the failure path.
         */
        public boolean success() {
            return this == SUCCESS;
        }

        public FirmwareUpgradeResult asFirmwareUpgradeResult() {
            return firmwareUpgradeResult;
        }
    }

    /**
     * Control-point characteristic: StartDfu, InitDfuParams, ReceiveFirmwareImage,
     * ValidateFirmware, exit DFU and activate-and-reset are written here.
     */
    public final static BTLECharacteristic.Type DFU_CONTROL_POINT = BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT;

    /**
     * Bulk data characteristic: the image size, the two CRC bytes and the firmware chunks of up to
     * 20 bytes are written here.
     */
    public final static BTLECharacteristic.Type DFU_PACKET = BTLECharacteristic.Type.NORDIC_DFU_PACKET;

    /**
     * Inputs to the state machine; every State's switch answers each constant, and anything
     * unlisted falls to a default that asserts.
     */
    public enum Event {

        /** Expected firmware control point command response characteristics. */
        command_response_received,

        /** Device connected. */
        device_connected,

        /** Device disconnected. */
        device_disconnected,

        /** Downloader complete and success. */
        download_complete,

        /** Downloader complete and error. */
        download_failed,

        /** Downloader progress. */
        download_progress,

        /** NORDIC_DFU_CONTROL_POINT and NORDIC_DFU_PACKET characteristics received. */
        dfu_characteristics_received,

        /** Periodically called. */
        timer_tick,

        /** User called cancelFirmwareUpgrade(). */
        user_cancel,

        /** User called upgradeFirmware(). */
        user_upgrade,
    }

    /**
     * Tick source: timer_tick every 1000 ms by default. Every State constructor restarts it,
     * FLASHING shortens the period to 8 ms and READY stops it. It must stay declared above ML,
     * because ML's initializer builds the first State, whose constructor already calls restart on
     * this field.
     */
    public final RunPoller mPoller = RunPoller.main(1000, "FCP_HelperGen4", new Runnable() {

        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    /**
     * Lock and holder of the state shared between threads; handleEvent, setState and the readers
     * of dfuCharsRcvd synchronize on it, and Java monitors are reentrant, so a State may call
     * setState while handleEvent already holds the lock.
     */
    public final MustLock ML = new MustLock();

    /**
     * Incremented before each data-packet write, so the first chunk or CRC written gets 1; nothing
     * in this class resets it, so numbering continues from one attempt to the next.
     */
    public final AtomicInteger mSequence = new AtomicInteger(0); // Sequence number of DFU data packets sent

    public final Context mContext;

    /**
     * Registers with the base helper for the FIRMWARE_CONTROL_POINT characteristic; the context is
     * kept for file lookup, downloads and analytics.
     */
    public FCP_HelperGen3(Context context, Observer observer) {
        super(observer, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        mContext = context;
    }

    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        // Cancelling is only an event: each state decides what to send and where to go, and READY
        // and RECOVERING ignore it.
        handleEvent(Event.user_cancel);
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (ML) {
            // Only READY overrides this to false; every other State inherits true.
            return ML.state.isFirmwareUpgradeInProgress();
        }
    }

    @Override
    public void onDeviceConnected() {
        handleEvent(Event.device_connected);
    }

    @Override
    public void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    @Override
    public void processPacket(Packet packet) {

        // Forwards only the five DFU command responses and the GoToDfuMode response; any other
        // packet type is dropped here and never reaches a State.
        switch (packet.getPacketType()) {

        case 8: // InitDfuParams
        case 9: // RecieveFirmwareImage
        case 10: // ReportReceivedSize
        case 11: // StartDfu
        case 12: // ValidateFirmware
        case 32: // GoToDfuMode
            L.i("processPacket", packet);
            handleEvent(Event.command_response_received, packet);
            break;

        default:
            break;
        }
    }

    /**
     * Only WAIT_DFU_CHARS records this in ML.dfuCharsRcvd; READY, DOWNLOADING and RECOVERING
     * answer it by sending exit DFU, and the remaining states just log it.
     */
    public void setDfuCharacteristicsRcvd() {
        L.i("setDfuCharacteristicsRcvd");
        handleEvent(Event.dfu_characteristics_received);
    }

    @Override
    public void clearListeners() {
    }

    // ///////////////////////////////////////////////////////////////////////
    // INTERNALS
    // ///////////////////////////////////////////////////////////////////////

    public final void error(Event event) {
        L.e("Unexpected event", event);
    }

    public final void error(Packet packet) {
        L.e("Unexpected packet", packet);
    }

    /**
     * Serializes events from the poller, the downloader and BLE callbacks by handling them one at
     * a time under ML. The return value is non-null only for user_upgrade, and timer_tick is not
     * logged because it fires every second, or every 8 ms while flashing.
     */
    public final FirmwareUpgradeResult handleEvent(Event event, Object ... args) {
        if (event != Event.timer_tick) L.v("handleEvent", event);
        synchronized (ML) {
            return ML.state.handleEvent(event, args);
        }
    }

    public final void ignore(Event event) {
        L.d("Ignoring event", event);
    }

    /**
     * Sent by RECOVERING only when it is entered with SUCCESS, that is after the ValidateFirmware
     * response reported success.
     */
    public final boolean sendActivateAndReset() {
        L.i("sendActivateAndReset");
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, (byte) 5, 108);
        L.ve(result.success(), "sendActivateAndReset", result);
        return result.success();
    }

    /**
     * Each chunk is written with queue tag 109, the same tag FLASHING checks with
     * isPacketTypeQueued before taking the next chunk, and carries the next sequence number.
     */
    public final boolean sendDfuDataPacket(byte[] data) {
        final BTLEQueueResult result = executeWriteCommand(DFU_PACKET, data, 109, mSequence.incrementAndGet());
        L.ve(result.success(), "sendDfuDataPacket", result);
        return result.success();
    }

    /**
     * Used by RECOVERING on failure when DFU characteristics were seen, and when DFU
     * characteristics arrive in READY, DOWNLOADING or RECOVERING.
     */
    public final boolean sendExitDfu() {
        L.i("sendExitDfu");
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, (byte) 49, 107);
        return result.success();
    }

    /**
     * The reply arrives as a GoToDfuMode packet (type 32), which WAIT_COMMAND_RSP(32) waits for;
     * callers send this and then install that state.
     */
    public final boolean sendGoToDfuModeRequest() {
        L.i("sendGoToDfuModeRequest");
        final BTLEQueueResult result = executeWriteCommand((byte) -128, 113);
        return result.success();
    }

    /**
     * Encodes the low 32 bits little-endian: a size of 70000 (0x11170) goes out as 0x70, 0x11,
     * 0x01, 0x00, and any bits above 32 are dropped.
     */
    public final boolean sendImageSize(long value) {
        L.i("sendImageSize", value);
        final byte[] data = new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
        final BTLEQueueResult result = executeWriteCommand(DFU_PACKET, data, 140);
        return result.success();
    }

    /**
     * Sent once StartDfu succeeds, followed at once by the CRC on the packet characteristic; the
     * device answers with an InitDfuParams response (type 8).
     */
    public final boolean sendInitDfuParams() {
        L.i("sendInitDfuParams");
        final byte encodeRequest = DFUCPR_InitDfuParamsPacket.encodeRequest();
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, encodeRequest, 8);
        L.ve(result.success(), "sendEndInitDfuParams", result);
        return result.success();
    }

    /**
     * RESTARTING sends this on entry and then waits for the disconnect; RECOVERING sends it on
     * failure when no DFU characteristics were seen, and a cancel in RESTARTING sends it again.
     */
    public final boolean sendRebootRequest() {
        L.i("sendRebootRequest");
        final BTLEQueueResult result = executeWriteCommand((byte) 8, 105);
        L.ve(result.success(), "sendRebootRequest", result);
        return result.success();
    }

    /**
     * Sent after InitDfuParams succeeds; WAIT_COMMAND_RSP(9) repeats it every fifth second while
     * the transfer response is outstanding.
     */
    public final boolean sendReceiveFirmwareImage() {
        L.i("sendReceiveFirmwareImage");
        final byte encodeRequest = DFUCPR_RecieveFirmwareImagePacket.encodeRequest();
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, encodeRequest, 9);
        L.ve(result.success(), "sendReceiveFirmwareImage", result);
        return result.success();
    }

    /**
     * WAIT_DFU_CHARS writes the image size right after this request, and then waits for the
     * StartDfu response (type 11).
     */
    public final boolean sendStartDFU() {
        L.i("sendStartDFU");
        final byte encodeRequest = DFUCPR_StartDfuPacket.encodeRequest();
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, encodeRequest, 11);
        L.ve(result.success(), "sendStartDFU", result);
        return result.success();
    }

    /**
     * Sent once the ReceiveFirmwareImage response reports success; a CRC_ERROR reply becomes
     * CMD_VALIDATE_CRC_FAILED and any other failure becomes CMD_VALIDATE_FAILED.
     */
    public final boolean sendValidateFirmware() {
        L.i("sendValidateFirmware");
        final byte encodeRequest = DFUCPR_ValidateFirmwarePacket.encodeRequest();
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, encodeRequest, 12);
        L.ve(result.success(), "sendValidateFirmware", result);
        return result.success();
    }
    
    /**
     * The new State has already run its constructor before it becomes current, so it has restarted
     * the poller and may have written commands.
     */
    public final void setState(State state) {
        synchronized (ML) {
            ML.state = state;
        }
    }

    /**
     * Builds a file download whose callbacks re-enter the state machine: progress and completion
     * become download_progress and download_complete. Connection errors and timeouts become
     * download_failed with DOWNLOAD_CONNECTION_ERR, and server errors become download_failed with
     * DOWNLOAD_SERVER_ERR. Returns DOWNLOAD_START_FAILED when begin() fails, otherwise SUCCESS.
     */
    public final Result startDownload(String url, File file, StateData stateData) {
        L.i("startDownload", url, file);
        
        final AsyncFileDownload downloader = new AsyncFileDownload(url, file, mContext, new AsyncFileDownload.Observer() {

            @Override
            public void onDownloadProgressChanged(AsyncFileDownload downloader, int progressPercent) {
                L.i("onDownloadProgressChanged", progressPercent);
                handleEvent(Event.download_progress, progressPercent);
            }

            @Override
            public void onDownloadFailed(AsyncFileDownload downloader, AsyncDownload.AsyncDownloadError asyncDownloadError) {
                L.i("onDownloadFailed", asyncDownloadError);
                switch (asyncDownloadError) {
                // A cancelled download raises no event, so a cancel issued by READY on entry
                // cannot feed a download_failed into the next attempt.
                case CANCELLED:
                    break;

                case CONNECTION_ERROR:
                case CONNECTION_TIMEOUT:
                    handleEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
                    break;

                case SERVER_ERROR:
                    handleEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
                    break;

                default:
                    Log.assert_("Unexpected enum constant " + asyncDownloadError);
                    break;
                }
            }

            @Override
            public void onDownloadComplete(AsyncFileDownload downloader, File file) {
                L.i("onDownloadComplete", file);
                handleEvent(Event.download_complete, file);
            }
        });

        // The downloader is stored only when none is held yet, so one already kept in stateData is
        // not replaced; READY cancels the stored one when entered with a result.
        if (stateData.downloader == null) {
            stateData.downloader = downloader;
        }

        if (downloader.begin().success()) {
            return Result.SUCCESS;
        } else {
            L.e("startDownload the request to start download FAILED");
            return Result.DOWNLOAD_START_FAILED;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Data wrappers
    // ///////////////////////////////////////////////////////////////////////

    public static class FlashHelper {
        /**
         * Image without the two trailing CRC bytes; when built by readFirmwareData it holds at
         * least one byte, which keeps the progress division in FLASHING off zero.
         */
        public byte[] data; // The actual data
        /**
         * Two bytes taken from the end of the file and sent as a data packet right after
         * InitDfuParams.
         */
        public byte[] crc; // The CRC value
        /**
         * FLASHING keeps bytesSent plus bytesRemaining equal to data.length by moving the same
         * count, at most 20, from one to the other on each send.
         */
        public int bytesRemaining; // Number of bytes remaing to flash
        public int bytesSent; // Current flash pointer

        public FlashHelper(byte[] data, byte[] crc) {
            this.data = data;
            this.bytesRemaining = data.length;
            this.bytesSent = 0;
            this.crc = crc;
        }
    }

    /**
     * Encapsulate the data that is shared between state transitions.
     */
    public static class StateData {
        /**
         * Set by startDownload, cleared by DOWNLOADING once the file has been read, and cancelled
         * by READY if still set when an attempt ends.
         */
        public AsyncFileDownload downloader = null;
        /**
         * Filled before GoToDfuMode is sent; WAIT_DFU_CHARS reads its length, WAIT_COMMAND_RSP(11)
         * its CRC and FLASHING its data.
         */
        public FlashHelper flashHelper = null;
        /**
         * Counts device_connected events in WAIT_DFU_CHARS that came without DFU characteristics;
         * carried through retries and reported to analytics by READY.
         */
        public int dfuMisses = 0;

        /**
         * Private, so StateData is created only inside this class: once for the initial READY and
         * again each time READY is entered with a result.
         */
        private StateData() {
        }
    }

    public class MustLock {

        /**
         * Initial state, built while the helper is constructed; its constructor restarts and then
         * stops the poller, so no ticks run until the next state is entered.
         */
        public State state = new State1_READY(new StateData());

        /**
         * Set each time READY is entered with a result.
         */
        public FirmwareUpgradeResult lastResult;

        /**
         * Set only in WAIT_DFU_CHARS and cleared when READY is entered with a result;
         * WAIT_DFU_CHARS checks it on device_connected, and RECOVERING uses it to choose exit DFU
         * over a reboot request.
         */
        public boolean dfuCharsRcvd = false;

        private MustLock() {
        }

    }

    // ///////////////////////////////////////////////////////////////////////
    // State objects - encapsulate state specific knowledge and behaviour
    // ///////////////////////////////////////////////////////////////////////

    public abstract class State {

        /**
         * Passed by reference along the chain of states, so changes one state makes, such as
         * flashHelper or dfuMisses, are seen by the next; only READY with a result starts a new
         * instance.
         */
        public final StateData stateData;

        /**
         * Every state entry logs, renames the log prefix and restarts the poller at 1000 ms;
         * FLASHING and READY change the rate or stop the poller after this call returns.
         */
        public State(StateData stateData, String name) {
            L.i("goto", name);
            L.setPrefix(name);
            this.stateData = stateData;
            mPoller.restart();
            mPoller.setPollTimeMs(1000);
        }

        /**
         * Handle an event.
         * 
         * For user_upgrade, returns the result of the upgrade request; for other events, returns null.
         */
        public abstract FirmwareUpgradeResult handleEvent(Event event, Object[] args);

        /** By default states cause isFirmwareUpgradeInProgress() to return true */
        public boolean isFirmwareUpgradeInProgress() {
            return true;
        }

    }

    /**
     * State when ready to service user upgrade request.
     */
    public class State1_READY extends State {

        /**
         * Entered when an attempt ends. It starts a fresh StateData for the next attempt, but
         * reads dfuMisses and the downloader from the finished one. It records the result in ML,
         * clears dfuCharsRcvd and reports to analytics, then stops the poller. Finally it sends
         * the observer flash progress 100 on success, or an upgrade failure otherwise.
         */
        public State1_READY(Result result, StateData stateData) {
            super(new StateData(), "READY");

            L.ie(result.success(), "goto READY", result);

            synchronized (ML) {
                ML.lastResult = result.asFirmwareUpgradeResult();
                ML.dfuCharsRcvd = false;
            }

            if (stateData.downloader != null) {
                stateData.downloader.cancel();
            }

            final String goCDResult = result.name();
            L.i("goto READY dfuMisses=", stateData.dfuMisses);
            GoogleAnalytics.firmwareUpgradeResultDfu(mContext, getObserver().getProductType(), goCDResult, stateData.dfuMisses, 0);

            mPoller.stop();
            if (result.success()) {
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
            }
        }

        /** When expecting user to start upgrade */
        public State1_READY(StateData stateData) {
            super(stateData, "READY");
            // Stops the poller right after super restarted it, so the idle state gets no ticks; a
            // stray tick here is logged as an error.
            mPoller.stop();
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
            case command_response_received:
                error(event);
                return null;
            case user_upgrade:
                // args[0] must be the FirmwareVersion to install; a missing argument or one of
                // another type throws here.
                final FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
                final File downloadFile = firmwareVersion.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.BIN);

                // When the BIN file is already on disk, downloading is skipped: download progress
                // 100 and flash progress 0 are reported and GoToDfuMode is sent at once. Otherwise
                // a download starts and its result is returned to the caller.
                if (downloadFile.isFile()) {
                    final FlashHelper flashHelper = readFirmwareData(downloadFile);
                    if (flashHelper != null) {
                        stateData.flashHelper = flashHelper;
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);

                        // The request goes out before the state switch; handleEvent holds ML, so a
                        // response raised on another thread waits on the lock until
                        // WAIT_COMMAND_RSP(32) is current.
                        sendGoToDfuModeRequest();
                        setState(new State7_WAIT_COMMAND_RSP(32, stateData)); // GoToDfuMode response
                        return FirmwareUpgradeResult.SUCCESS;
                    } else {
                        L.e("failed to read bytes from", downloadFile);
                        // The caller gets FILE_ERROR, while READY records FW_FILE_ERROR, which
                        // observers see as FIRMWARE_PARSE_ERROR.
                        setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                        return FirmwareUpgradeResult.FILE_ERROR;
                    }
                } else {
                    final String downloadUrl = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
                    final Result result = startDownload(downloadUrl, downloadFile, stateData);
                    if (result.success()) {
                        setState(new State2_DOWNLOADING(stateData));
                    } else {
                        L.e("startDownload FAILED", result);
                        setState(new State1_READY(result, stateData));
                    }
                    return result.asFirmwareUpgradeResult();
                }
            case user_cancel:
                ignore(event);
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
                error(event);
                return null;
            case device_disconnected:
                ignore(event);
                return null;
            case timer_tick:
                error(event);
                return null;
            case device_connected:
                ignore(event);
                return null;
            case dfu_characteristics_received:
                error(event);
                sendExitDfu();
                return null;
            default:
                Log.assert_("Unexpected enum constant " + event);
                return null;
            }
        }

    }

    /**
     * State when waiting for the download to complete and flash to be prepared.
     */
    public class State2_DOWNLOADING extends State {

        /**
         * Last percentage sent to the observer; repeated callbacks with the same value are not
         * forwarded.
         */
        public int progressPercent = 0;

        public State2_DOWNLOADING(StateData stateData) {
            super(stateData, "DOWNLOADING");
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
            case download_progress:
                final Integer downloadProgress = (Integer) args[0];
                if (downloadProgress.intValue() != progressPercent) {
                    progressPercent = downloadProgress.intValue();
                    notifyFirmwareDownloadProgressChanged(progressPercent, false);
                }
                return null;
            case download_complete:
                final File downloadFile = (File) args[0];

                final FlashHelper flashHelper = readFirmwareData(downloadFile);
                if (flashHelper != null) {
                    // Clearing the downloader here keeps the READY that ends this attempt from
                    // cancelling a download that already finished.
                    stateData.downloader = null; // Download is complete
                    stateData.flashHelper = flashHelper;
                    notifyFirmwareDownloadProgressChanged(100, true);
                    notifyFirmwareFlashProgressChanged(0, false);

                    sendGoToDfuModeRequest();
                    setState(new State7_WAIT_COMMAND_RSP(32, stateData)); // GoToDfuMode response
                    return null;
                } else {
                    L.e("failed to read bytes from", downloadFile);
                    setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                    return null;
                }
            case download_failed:
                // The Result chosen in startDownload's failure callback travels as args[0] and
                // becomes READY's result.
                final Result downloadFailed = (Result) args[0];
                setState(new State1_READY(downloadFailed, stateData));
                return null;

            case timer_tick:
                // Downloads have no timeout in this state; only completion, failure, a cancel or a
                // disconnect leave it, and ticks just log every fifth second.
                if (mPoller.getPollCountSec() % 5 == 0) {
                    L.i("Still DOWNLOADING...");
                }
                return null;
            case user_cancel:
                setState(new State1_READY(Result.CANCEL_DOWNLOADING, stateData));
                return null;
            case command_response_received:
                error(event);
                return null;
            case device_connected:
                error(event);
                return null;
            case dfu_characteristics_received:
                error(event);
                sendExitDfu();
                return null;
            case device_disconnected:
                setState(new State1_READY(Result.DISCON_DOWNLOADING, stateData));
                return null;
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            default:
                Log.assert_("Unexpected enum constant " + event);
                return null;
            }
        }
    }

    /**
     * Waiting for DFU characteristics to be delivered.
     */
    public class State4_WAIT_DFU_CHARS extends State {

        public State4_WAIT_DFU_CHARS(StateData stateData) {
            super(stateData, "WAIT_DFU_CHARS");
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
            case command_response_received:
                error(event);
                return null;
            case device_connected:
                final boolean dfuCharsDelivered;
                final long imageSize;
                synchronized (ML) {
                    // DFU characteristics must have been recorded before this reconnect for the
                    // transfer to start; the image length is taken now for the size write.
                    dfuCharsDelivered = ML.dfuCharsRcvd;
                    imageSize = stateData.flashHelper.data.length;
                }
                L.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);

                // StartDfu and the image size go out together, and the state then waits for the
                // StartDfu response (type 11).
                if (dfuCharsDelivered) { // DFU char delivery OK
                    sendStartDFU();
                    sendImageSize(imageSize);
                    setState(new State7_WAIT_COMMAND_RSP(11, stateData)); // StartDfu response
                    return null;
                }

                // Each reconnect without DFU characteristics counts one miss. Misses 1 to 5
                // restart from GoToDfuMode, and the sixth miss ends the attempt with
                // DFU_MODE_FAILED.
                stateData.dfuMisses++;
                if (stateData.dfuMisses <= 5) {

                    L.e("not in DFU mode, restart procedure", stateData.dfuMisses);
                    sendGoToDfuModeRequest();
                    setState(new State7_WAIT_COMMAND_RSP(32, stateData)); // GoToDfuMode response
                } else {
                    L.e("not in DFU mode, max retries reached", stateData.dfuMisses);

                    setState(new State1_READY(Result.DFU_MODE_FAILED, stateData));
                }
                return null;
            case device_disconnected:
                ignore(event);
                return null;
            case timer_tick: {
                final long pollCountSec = mPoller.getPollCountSec();

                if (pollCountSec % 5 == 0) {
                    L.i("Still waiting...");
                }

                // Sixty seconds in this state without a successful reconnect hands the attempt to
                // RECOVERING with DFU_MODE_TIMEOUT.
                if (pollCountSec >= 60) {
                    L.e("TIMEOUT");
                    setState(new State6_RECOVERING(Result.DFU_MODE_TIMEOUT, stateData));
                }
                return null;
            }
            case user_cancel:
                setState(new State6_RECOVERING(Result.CANCEL_WAITING_DFU, stateData));
                return null;
            case dfu_characteristics_received:
                synchronized (ML) {
                    // Only recorded here; the transfer itself starts on the device_connected that
                    // follows.
                    ML.dfuCharsRcvd = true;
                    L.i("handleEvent", event, "wait for device_connected");
                }
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
                error(event);
                return null;
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            default:
                Log.assert_("Unexpected enum constant " + event);
                return null;
            }
        }
    }

    /**
     * After the goToDfuMode response, sends a reboot request and waits for device_disconnected.
     */
    public class State3_RESTARTING extends State {

        public State3_RESTARTING(StateData stateData) {
            super(stateData, "RESTARTING");

            L.i("State3_RESTARTING setCharChangeImminent");
            // The BLE device is told its characteristics are about to change before the reboot
            // request is written; RECOVERING does the same before ending DFU.
            getObserver().getBtleDevice().setCharChangeImminent("FWU STARTING");

            L.i("State3_RESTARTING sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
            case download_progress:
            case download_complete:
            case download_failed:
                error(event);
                return null;
            case device_disconnected:
                // The disconnect after the reboot request is what moves the flow on;
                // WAIT_DFU_CHARS then waits for the reconnect.
                setState(new State4_WAIT_DFU_CHARS(stateData));
                return null;
            case timer_tick: {
                final long pollCountSec = mPoller.getPollCountSec();
                // Exact values, so each action fires on a single tick: at 20 seconds the BLE
                // device is interrupted, and at 60 the attempt goes to RECOVERING with
                // DFU_MODE_FAILED.
                if (pollCountSec == 60) { // Stuck waiting for device to disconnect ?
                    L.e("TIMEOUT, recovering");
                    setState(new State6_RECOVERING(Result.DFU_MODE_FAILED, stateData));
                } else if (pollCountSec == 20) { // Stuck waiting for device to disconnect ?
                    L.e("TIMEOUT waiting for disconnect, interrupt", pollCountSec);
                    getObserver().getBtleDevice().interrupt("FWU RESTART TIMEOUT");
                } else if (pollCountSec % 5 == 0) { // Waiting for device to disconnect ?
                    L.v("still waiting for disconnect");
                }
                return null;
            }
            case user_cancel:
                // A cancel sends another reboot request and goes straight to READY without waiting
                // for the disconnect.
                sendRebootRequest();
                setState(new State1_READY(Result.CANCEL_RESTARTING, stateData));
                return null;
            case device_connected:
                ignore(event);
                return null;
            case command_response_received:
                error(event);
                return null;
            case dfu_characteristics_received:
                error(event);
                return null;
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            default:
                Log.assert_("Unexpected enum constant " + event);
                return null;
            }
        }
    }

    /**
     * Sending the firmware image in DFU data packets.
     */
    public class State5_FLASHING extends State {

        /**
         * Last flash percentage sent to the observer; only changes are forwarded.
         */
        public int progressPercent;

        public State5_FLASHING(StateData stateData) {
            super(stateData, "FLASHING");

            L.i("setPollTimeMs", 8);
            // Runs after super set 1000 ms, so ticks now come every 8 ms, each sending at most one
            // chunk.
            mPoller.setPollTimeMs(8);
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
            case command_response_received:
                final Packet packet = (Packet) args[0];
                switch (packet.getPacketType()) {
                // A successful ReceiveFirmwareImage or StartDfu response while chunks are still
                // going out is only logged; a failed one aborts to RECOVERING with the matching
                // *_FLASH result.
                case 9: // Got command response for last flash data packet ?
                    final DFUCPR_RecieveFirmwareImagePacket firmwareImagePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                    if (firmwareImagePacket.successfull()) {
                        error(packet);
                    } else {
                        L.e("recieveFirmwareImage failed");
                        setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED_FLASH, stateData));
                    }
                    return null;
                case 11: // StartDfu
                    final DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                    if (startDfuPacket.successfull()) {
                        error(packet);
                    } else {
                        L.e("startDfuPacket failed");
                        setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED_FLASH, stateData));
                    }
                    return null;
                default:
                    error(packet);
                    return null;
                }
            case user_cancel:
                setState(new State6_RECOVERING(Result.CANCEL_FLASHING, stateData));
                return null;
            case dfu_characteristics_received:
                error(event);
                return null;
            case device_disconnected:
                setState(new State6_RECOVERING(Result.DISCON_FLASHING, stateData));
                return null;
            case timer_tick:
                if (stateData.flashHelper == null) {
                    L.e("handleEvent", event, "no flashHelper");
                    return null;
                }

                // No new chunk is taken while the previous one (tag 109) is still queued, so the
                // transfer moves at the pace the BLE queue drains rather than the 8 ms tick.
                if (getObserver().getBtleDevice().isPacketTypeQueued(109)) {
                    L.v("handleEvent wait for DFU_DataPacket send");
                    return null;
                }

                // A 45-byte image goes out as 20, 20 and 5 bytes over three sends, reporting 44,
                // 88 and 100 percent (bytesSent * 100 / length, integer division).
                if (stateData.flashHelper.bytesRemaining > 0) {
                    // Get min value of bytes remaining or max packet size (20 bytes)
                    final int bytesToSend = (stateData.flashHelper.bytesRemaining > 20) ?
                            20 : stateData.flashHelper.bytesRemaining;

                    final byte[] fwImageBytes = Arrays.copyOfRange(stateData.flashHelper.data, stateData.flashHelper.bytesSent, stateData.flashHelper.bytesSent
                            + bytesToSend);
                    stateData.flashHelper.bytesSent += bytesToSend;
                    stateData.flashHelper.bytesRemaining -= bytesToSend;

                    sendDfuDataPacket( fwImageBytes);

                    final int newProgressPercent = stateData.flashHelper.bytesSent * 100 / stateData.flashHelper.data.length; 
                    if (newProgressPercent != progressPercent) {
                        progressPercent = newProgressPercent;
                        notifyFirmwareFlashProgressChanged(progressPercent, false);
                    }
                }

                // Checked after sending, so the tick that sends the last chunk also switches to
                // waiting for the ReceiveFirmwareImage response (type 9).
                if (stateData.flashHelper.bytesRemaining == 0) {
                    setState(new State7_WAIT_COMMAND_RSP(9, stateData)); // RecieveFirmwareImage response
                }
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
                error(event);
                return null;
            case device_connected:
                error(event);
                return null;
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            default:
                Log.assert_("Unexpected enum constant " + event);
                return null;
            }
        }
    }

    /**
     * Ending the DFU procedure and waiting for the device to disconnect or reconnect.
     */
    public class State6_RECOVERING extends State {

        /**
         * Result fixed on entry; every exit from this state passes it unchanged to READY.
         */
        public final Result upgradeResult;

        /**
         * On success the device is told to activate and reset. Otherwise exit DFU is sent if DFU
         * characteristics were seen, or a reboot request if not. The state then waits for the link
         * to drop or come back.
         */
        public State6_RECOVERING(Result upgradeResult, StateData stateData) {
            super(stateData, "RECOVERING-" + upgradeResult);
            this.upgradeResult = upgradeResult;

            L.i("State6_RECOVERING setCharChangeImminent");
            getObserver().getBtleDevice().setCharChangeImminent("FWU COMPLETE");

            if (upgradeResult.success()) {
                L.i("State6_RECOVERING", upgradeResult, "sendActivateAndReset");
                sendActivateAndReset();
            } else {
                synchronized (ML) {
                    if (ML.dfuCharsRcvd) {
                        L.w("State6_RECOVERING", upgradeResult, "DFU chars rcvd, sendExitDfu");
                        sendExitDfu();
                    } else {
                        L.w("State6_RECOVERING", upgradeResult, "no DFU chars, sendRebootRequest");
                        sendRebootRequest();    
                    }
                }
            }
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
            case command_response_received:
                error(event);
                return null;
            case device_disconnected:
                // A disconnect, a connect and the 60-second tick all end recovery the same way, by
                // handing the stored result to READY.
                setState(new State1_READY(upgradeResult, stateData));
                return null;
            case timer_tick: {
                final long pollCountSec = mPoller.getPollCountSec();
                // Exact values, so each fires once: at 20 seconds the BLE device is interrupted,
                // at 60 recovery gives up and goes to READY.
                if (pollCountSec == 60) { // Give up ?
                    L.e("TIMEOUT, recovering");
                    setState(new State1_READY(upgradeResult, stateData));
                } else if (pollCountSec == 20) { // Stuck waiting for device to disconnect ?
                    L.e("TIMEOUT waiting for disconnect, interrupt", pollCountSec);
                    getObserver().getBtleDevice().interrupt("FWU RECOVERY TIMEOUT");
                } else if (pollCountSec % 5 == 0) { // Waiting for device to disconnect ?
                    L.v("still waiting for disconnect");
                }
                return null;
            }
            case user_cancel:
                // A cancel during recovery changes nothing; the result chosen on entry stands.
                ignore(event);
                return null;
            case device_connected:
                setState(new State1_READY(upgradeResult, stateData));
                return null;
            case dfu_characteristics_received:
                error(event);
                sendExitDfu();
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
                error(event);
                return null;
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            default:
                Log.assert_("Unexpected enum constant " + event);
                return null;
            }
        }
    }

    /**
     * After sending firmware control command, waiting for an expected firmware control response.
     */
    public class State7_WAIT_COMMAND_RSP extends State {

        /**
         * Packet type awaited: 32 GoToDfuMode, 11 StartDfu, 8 InitDfuParams, 9
         * ReceiveFirmwareImage or 12 ValidateFirmware; a response of another type is logged and
         * the state keeps waiting.
         */
        public final int expectedCommandResponse;

        public State7_WAIT_COMMAND_RSP(int expectedCommandResponse, StateData stateData) {
            super(stateData, "WAIT_COMMAND_RSP-" + expectedCommandResponse);
            this.expectedCommandResponse = expectedCommandResponse;
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] args) {
            switch (event) {
            case command_response_received:
                final Packet packet = (Packet) args[0];
                if (packet.isType(expectedCommandResponse)) {
                    switch (expectedCommandResponse) {
                    case 32: // GoToDfuMode
                        final FCPR_GoToDfuModePacket goToDfuModePacket = (FCPR_GoToDfuModePacket) args[0];
                        if (goToDfuModePacket.successfull()) {
                            // GoToDfuMode success moves to RESTARTING, whose constructor sends the
                            // reboot request; failure goes straight to READY with no recovery
                            // command.
                            setState(new State3_RESTARTING(stateData));
                        } else {
                            setState(new State1_READY(Result.CMD_GOTODFU_FAILED, stateData));
                        }
                        return null;
                    case 12: // ValidateFirmware
                        final DFUCPR_ValidateFirmwarePacket validatePacket = (DFUCPR_ValidateFirmwarePacket) packet;
                        if (validatePacket.successfull()) {
                            setState(new State6_RECOVERING(Result.SUCCESS, stateData));
                        } else {
                            L.e(validatePacket);
                            if (validatePacket.getRspCode() == DFUCPR_Packet.DFUCPR_RspCode.CRC_ERROR) {
                                setState(new State6_RECOVERING(Result.CMD_VALIDATE_CRC_FAILED, stateData));
                            } else {
                                setState(new State6_RECOVERING(Result.CMD_VALIDATE_FAILED, stateData));
                            }
                        }
                        return null;

                    case 9: // RecieveFirmwareImage
                        final DFUCPR_RecieveFirmwareImagePacket firmwareImagePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                        if (firmwareImagePacket.successfull()) {
                            L.i("receiveFirmwarePacket OK");
                            sendValidateFirmware();
                            setState(new State7_WAIT_COMMAND_RSP(12, stateData)); // ValidateFirmware response
                        } else {
                            L.e("receiveFirmwarePacket failed");
                            setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED, stateData));
                        }
                        return null;

                    case 8: // InitDfuParams
                        final DFUCPR_InitDfuParamsPacket initDfuParamsPacket = (DFUCPR_InitDfuParamsPacket) packet;
                        if (initDfuParamsPacket.successfull()) {
                            sendReceiveFirmwareImage();
                            setState(new State5_FLASHING(stateData));
                        } else {
                            L.e("initDfuParamsPacket failed");
                            setState(new State6_RECOVERING(Result.CMD_INITDFU_FAILED, stateData));
                        }
                        return null;

                    case 10: // ReportReceivedSize
                        final DFUCPR_ReportReceivedSizePacket reportReceivedSizePacket = (DFUCPR_ReportReceivedSizePacket) packet;
                        // Only logged; the state keeps waiting and the timeout still applies.
                        L.i(reportReceivedSizePacket);
                        return null;

                    case 11: // StartDfu
                        final DFUCPR_StartDfuPacket dfuCpStartDfuPacket = (DFUCPR_StartDfuPacket) args[0];
                        if (dfuCpStartDfuPacket.successfull()) {
                            // InitDfuParams goes to the control point and the CRC to the packet
                            // characteristic in that order, before the InitDfuParams response
                            // (type 8) is awaited.
                            sendInitDfuParams();
                            // The init packet carries the firmware CRC
                            final byte[] crc = stateData.flashHelper.crc;
                            sendDfuDataPacket(crc);
                            setState(new State7_WAIT_COMMAND_RSP(8, stateData)); // InitDfuParams response
                        } else {
                            L.e("startDfuPacket failed");
                            setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED, stateData));
                        }
                        return null;
                    default:
                        Log.assert_("Unexpected command response");
                        return null;
                    }
                } else {
                    error(packet);
                    return null;
                }
            case timer_tick: {
                final long pollCountSec = mPoller.getPollCountSec();

                // Every fifth second this logs and, while the transfer response (type 9) is
                // outstanding, sends ReceiveFirmwareImage again.
                if (pollCountSec % 5 == 0) {
                    L.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");
                    if (expectedCommandResponse == 9) { // RecieveFirmwareImage
                        sendReceiveFirmwareImage();
                    }
                }

                // After 30 seconds each awaited type maps to its own timeout result for
                // RECOVERING; for example a missing StartDfu response gives CMD_STARTDFU_TIMEOUT.
                if (pollCountSec >= 30) {
                    L.e("TIMEOUT");
                    switch (expectedCommandResponse) {
                    case 32: // GoToDfuMode
                        setState(new State6_RECOVERING(Result.CMD_GOTODFU_TIMEOUT, stateData));
                        break;
                    case 11: // StartDfu
                        setState(new State6_RECOVERING(Result.CMD_STARTDFU_TIMEOUT, stateData));
                        break;
                    case 8: // InitDfuParams
                        setState(new State6_RECOVERING(Result.CMD_INITDFU_TIMEOUT, stateData));
                        break;
                    case 10: // ReportReceivedSize
                        setState(new State6_RECOVERING(Result.CMD_REPORTSIZE_TIMEOUT, stateData));
                        break;
                    case 9: // RecieveFirmwareImage
                        setState(new State6_RECOVERING(Result.CMD_RECFWIMG_TIMEOUT, stateData));
                        break;
                    case 12: // ValidateFirmware
                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_TIMEOUT, stateData));
                        break;
                    default:
                        Log.assert_("Unexpected command response");
                        break;
                    }
                }
                return null;
            }
            case user_cancel:
                // Any awaited type ends in RECOVERING with CANCEL_WAITING_RSP, so the device still
                // gets exit DFU or a reboot request.
                switch (expectedCommandResponse) {
                case 32: // GoToDfuMode
                case 12: // ValidateFirmware
                case 11: // StartDfu
                case 8: // InitDfuParams
                case 10: // ReportReceivedSize
                case 9: // RecieveFirmwareImage
                    setState(new State6_RECOVERING(Result.CANCEL_WAITING_RSP, stateData));
                    break;
                default:
                    Log.assert_("Unexpected command response");
                    break;
                }
                return null;
            case device_connected:
                error(event);
                return null;
            case device_disconnected:
                // A disconnect goes straight to READY with DISCON_WAITING_RSP; no recovery command
                // is written, since RECOVERING is skipped.
                switch (expectedCommandResponse) {
                case 32: // GoToDfuMode
                case 12: // ValidateFirmware
                case 11: // StartDfu
                case 8: // InitDfuParams
                case 10: // ReportReceivedSize
                case 9: // RecieveFirmwareImage
                    setState(new State1_READY(Result.DISCON_WAITING_RSP, stateData));
                    break;
                default:
                    Log.assert_("Unexpected command response");
                    break;
                }
                return null;
            case download_progress:
            case download_complete:
            case download_failed:
                error(event);
                return null;
            case dfu_characteristics_received:
                error(event);
                return null;
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            default:
                Log.assert_("Unexpected enum constant " + event);
                return null;
            }
        }
    }

    /**
     * Reads the whole file and splits off the last two bytes as the CRC: a 1000-byte file gives a
     * 998-byte image and the CRC from bytes 998 and 999. A null read or a file of two bytes or
     * fewer returns null, which callers turn into FW_FILE_ERROR.
     */
    public static FlashHelper readFirmwareData(File file) {
        L.i("readFirmwareData", file);

        final byte[] data = FileHelper.readBytes(file);
        if (data == null || data.length <= 2) {
            L.e("readFirmwareData file read failed or file empty");
            return null;
        }

        // The last two bytes of the file are the CRC value
        final int dataLen = data.length;
        final byte[] crc = new byte[] { data[dataLen - 2], data[dataLen - 1] };

        L.i("readFirmwareData CRC", Convert.bytesToHexString(crc));

        final byte[] fwImage = Arrays.copyOfRange(data, 0, data.length - 2);
        return new FlashHelper(fwImage, crc);
    }
}
