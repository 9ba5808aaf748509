/*
 * Runs a firmware upgrade of a Bluetooth LE device as an event-driven state machine. It loads or
 * downloads the image, asks the device to enter DFU mode and restart, starts DFU, sends init
 * parameters, streams the image in 20-byte packets, validates it, then activates it or recovers.
 * Packet responses, connection changes, download callbacks, user requests and a poller tick all
 * enter through handleEvent, which runs the current State's handler while holding the lock on ML.
 * Handlers move forward by calling setState with a new State, whose constructor sends that step's
 * command and restarts the poller. Data for one attempt lives in a StateData that is handed from
 * state to state.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Commands leave through executeWriteCommand from FCP_Helper. The number after the payload is the
 * tag the write queue knows the packet by; data packets use 109, the same tag FLASHING polls with
 * isPacketTypeQueued before sending the next chunk.
 */
public class FCP_HelperGen4 extends FCP_Helper {

    /**
     * The State constructor sets this logger's prefix to the state name, so each log line shows
     * the state that wrote it.
     */
    public static final Logger L = new Logger("FCP_HelperGen4");
    
    /**
     * Longest wait for any command response in State7_WAIT_COMMAND_RSP. Divided by 1000 it gives
     * the 30-second limit that is compared with the poll count.
     */
    private final static int SINGLE_BANK_RESPONSE_TIME_MS = 30000;
    /**
     * Control-point characteristic for DFU commands, and the base-class characteristic in recovery
     * mode.
     */
    public static final BTLECharacteristic.Type DFU_CONTROL_POINT = BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT;
    /**
     * Data characteristic for the init-params packet, the image-size triple and every image chunk.
     */
    public static final BTLECharacteristic.Type DFU_PACKET = BTLECharacteristic.Type.WAHOO_DFU_PACKET;

    /**
     * Per-attempt data. The same instance is passed from each state to the next, so counters and
     * the loaded image carry over. Entering READY with a result swaps in a fresh one.
     */
    public static class StateData {
        /**
         * Counts device_connected events in WAIT_DFU_CHARS that arrive before any DFU
         * characteristics. After the fifth miss the attempt fails, and READY reports the count to
         * analytics.
         */
        public int dfuMisses;
        /**
         * Set by startDownload only if still null, cleared once the downloaded file is parsed, and
         * cancelled by READY if it is still set when an attempt ends.
         */
        public AsyncFileDownload downloader;
        /**
         * Image and CRC, null until a file is read. FLASHING checks for null; WAIT_DFU_CHARS,
         * DOWNLOADING, READY and the start-DFU response read it directly.
         */
        public FlashHelper flashHelper;

        private StateData() {
            dfuMisses = 0;
        }
    }

    /**
     * Fields shared between threads; every access in this class holds the monitor of ML. This is
     * an inner class because its constructor builds a State1_READY, which needs the enclosing
     * helper.
     */
    public class MustLock {

        /**
         * Current state, replaced only through setState.
         */
        public State state;
        /**
         * Set when DFU characteristics show up during WAIT_DFU_CHARS. That state reads it on
         * reconnect, and RECOVERING reads it to choose between exit-DFU and reboot. READY clears
         * it except in recovery mode.
         */
        public boolean dfuCharsRcvd;
        /**
         * Public result of the last finished attempt, written each time READY is entered with a
         * Result.
         */
        public FirmwareUpgradeResult lastResult;

        /**
         * Starts in READY through the constructor without a Result, so creating the helper sends
         * no analytics and no failure notification.
         */
        private MustLock() {
            dfuCharsRcvd = false;
            state = new State1_READY(new StateData());
        }
    }

    /**
     * Image bytes, without the trailing CRC, plus send counters. FLASHING keeps bytesSent +
     * bytesRemaining equal to data.length after every chunk.
     */
    public static class FlashHelper {

        public byte[] data;
        public int bytesSent;
        public int bytesRemaining;
        public byte[] crc;

        /**
         * Starts with nothing sent and the whole array remaining; an empty array would leave
         * FLASHING nothing to send.
         */
        public FlashHelper(byte[] data, byte[] crc) {
            this.bytesSent = 0;
            this.data = data;
            this.bytesRemaining = data.length;
            this.crc = crc;
        }
    }

    /**
     * Internal outcome that records the state and step that ended an attempt. Several values map
     * to one public result; for example, all five CANCEL_ values become USER_CANCELLED. READY
     * sends the name to analytics and the mapped value to the observer.
     */
    public enum Result {

        CANCEL_DOWNLOADING(
                FirmwareUpgradeResult.USER_CANCELLED),

        CANCEL_FLASHING(
                FirmwareUpgradeResult.USER_CANCELLED),

        CANCEL_RESTARTING(
                FirmwareUpgradeResult.USER_CANCELLED),

        CANCEL_WAITING_DFU(
                FirmwareUpgradeResult.USER_CANCELLED),

        CANCEL_WAITING_RSP(
                FirmwareUpgradeResult.USER_CANCELLED),

        CMD_GOTODFU_FAILED(
                FirmwareUpgradeResult.DEVICE_ERROR),

        CMD_GOTODFU_TIMEOUT(
                FirmwareUpgradeResult.DEVICE_TIMEOUT),

        CMD_INITDFU_FAILED(
                FirmwareUpgradeResult.DEVICE_ERROR),

        CMD_INITDFU_TIMEOUT(
                FirmwareUpgradeResult.DEVICE_TIMEOUT),

        CMD_RECFWIMG_FAILED(
                FirmwareUpgradeResult.DEVICE_ERROR),
        
        CMD_RECFWIMG_FAILED_FLASH(
                FirmwareUpgradeResult.DEVICE_ERROR),

        CMD_RECFWIMG_TIMEOUT(
                FirmwareUpgradeResult.DEVICE_TIMEOUT),

        CMD_REPORTSIZE_TIMEOUT(
                FirmwareUpgradeResult.DEVICE_TIMEOUT),

        CMD_STARTDFU_FAILED(
                FirmwareUpgradeResult.DEVICE_ERROR),

        CMD_STARTDFU_FAILED_FLASH(
                FirmwareUpgradeResult.DEVICE_ERROR),

        CMD_STARTDFU_TIMEOUT(
                FirmwareUpgradeResult.DEVICE_TIMEOUT),

        CMD_VALIDATE_CRC_FAILED(
                FirmwareUpgradeResult.DEVICE_ERROR),

        CMD_VALIDATE_FAILED(
                FirmwareUpgradeResult.DEVICE_ERROR),

        CMD_VALIDATE_TIMEOUT(
                FirmwareUpgradeResult.DEVICE_TIMEOUT),

        DFU_MODE_FAILED(
                FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),

        DFU_MODE_TIMEOUT(
                FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),

        DISCON_DOWNLOADING(
                FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),

        DISCON_FLASHING(
                FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),

        DISCON_WAITING_RSP(
                FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),

        DOWNLOAD_CONNECTION_ERR(
                FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),

        DOWNLOAD_SERVER_ERR(
                FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),

        DOWNLOAD_START_FAILED(
                FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),

        FW_FILE_ERROR(
                FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),

        SUCCESS(
                FirmwareUpgradeResult.SUCCESS),

        INSUFFICIENT_BATTERY(
                FirmwareUpgradeResult.INSUFFICIENT_BATTERY);

        private final FirmwareUpgradeResult firmwareUpgradeResult;

        private Result(FirmwareUpgradeResult firmwareUpgradeResult) {
            this.firmwareUpgradeResult = firmwareUpgradeResult;
        }

        public FirmwareUpgradeResult asFirmwareUpgradeResult() {
            return firmwareUpgradeResult;
        }

        /**
         * Only SUCCESS counts as success; callers use this to choose between a progress-complete
         * and a failure notification, and to decide whether a download started.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Inputs to the state machine. command_response_received carries a Packet, download_complete a
     * File, download_failed a Result, download_progress an Integer and user_upgrade a
     * FirmwareVersion, each as params[0]; the others carry nothing.
     */
    public enum Event {
        command_response_received,
        device_connected,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        dfu_characteristics_received,
        timer_tick,
        user_cancel,
        user_upgrade
    } 

    /**
     * Used to find the local firmware file, to run downloads and for analytics.
     */
    public final Context mContext;
    /**
     * When true, commands use the DFU control point from the start, and the go-to-DFU and restart
     * steps are skipped. Once the image is loaded, start-DFU and the image size are sent straight
     * away.
     */
    public final boolean mIsDfuRecoveryMode;
    /**
     * Each tick raises timer_tick through handleEvent. Every State constructor restarts it at 1000
     * ms, FLASHING lowers it to 8 ms and READY stops it, so state timeouts count from the moment
     * the state was entered.
     */
    public final RunPoller mPoller = RunPoller.main(1000, "FCP_HelperGen4", new Runnable() {
        public void run() { handleEvent(Event.timer_tick); }
    });
    
    /**
     * Incremented before each data packet, so the first data packet carries 1 and later ones count
     * up across the attempt.
     */
    public final AtomicInteger mSequence = new AtomicInteger(0);
    
    /**
     * The lock on ML is reentrant. setState and the State6 constructor lock it again while
     * handleEvent already holds it, and this does not deadlock.
     */
    public final MustLock ML; // Access must be synchronized on ML

    /**
     * The base class gets the DFU control point in recovery mode and the regular firmware control
     * point otherwise. ML is built here and starts in READY.
     */
    public FCP_HelperGen4(Context context, 
                          boolean isDfuRecoveryMode, 
                          FCP_Helper.Observer observer) {
        super(observer, isDfuRecoveryMode ? DFU_CONTROL_POINT : BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        mContext = context;
        ML = new MustLock();
        mIsDfuRecoveryMode = isDfuRecoveryMode;
    }

    @Override
    public void clearListeners() {
    }

    /**
     * The effect depends on the state. READY and RECOVERING ignore it, and RESTARTING and
     * DOWNLOADING go straight to READY. FLASHING, WAIT_DFU_CHARS and WAIT_COMMAND_RSP go through
     * RECOVERING so the device is told to leave DFU or reboot.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    /**
     * False only in READY; every other state inherits true from State.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (ML) {
            return ML.state.isFirmwareUpgradeInProgress(); 
        }
    }

    /**
     * Only the six response types below become events, with the packet as params[0]; every other
     * packet is dropped here.
     */
    @Override
    public void processPacket(Packet packet) {
        int packetType = packet.getPacketType();
        switch (packetType) {
        case 21: // validate firmware response
        case 18: // receive firmware image response
        case 19: // report received size response
        case 20: // start DFU response
        case 16: // init DFU params response
        case 32: // go to DFU mode response
            L.i("processPacket", packet);
            handleEvent(Event.command_response_received, packet);
            break;
        default:
            break;
        }
    }

    /**
     * Only WAIT_DFU_CHARS records this, by setting ML.dfuCharsRcvd. READY outside recovery mode,
     * DOWNLOADING and RECOVERING answer it with an exit-DFU command.
     */
    public void setDfuCharacteristicsRcvd() {
        L.i("setDfuCharacteristicsRcvd");
        handleEvent(Event.dfu_characteristics_received);
    }

    @Override
    public void onDeviceConnected() {
        // WAIT_DFU_CHARS acts on reconnection, RECOVERING treats it as the end of recovery, and
        // most other states log it.
        handleEvent(Event.device_connected);
    }

    @Override
    public void onDeviceNotConnected() {
        // Ends DOWNLOADING and WAIT_COMMAND_RSP early, aborts FLASHING into RECOVERING, and in
        // RESTARTING signals that the reboot happened.
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }
    
    /**
     * Base of the seven states. States are inner classes, so they send commands and change state
     * through the enclosing helper.
     */
    public abstract class State {
        
        public final StateData stateData;
        
        /**
         * Runs before setState installs the new state, usually inside handleEvent with ML held.
         * Restarting the poller here makes every state's poll count start from its own entry.
         */
        public State(StateData stateData, String name) {
            L.i("goto", name);
            L.setPrefix(name);
            this.stateData = stateData;
            mPoller.restart();
            // Resets the interval to one second for each new state; FLASHING lowers it after this
            // constructor has run.
            mPoller.setPollTimeMs(1000);
        }
        
        /**
         * Returns a value only for user_upgrade, which is UPGRADE_ALREADY_IN_PROGRESS outside
         * READY or the start result in READY. Every other event returns null.
         */
        public abstract FirmwareUpgradeResult handleEvent(Event event, Object[] params);
        
        public boolean isFirmwareUpgradeInProgress() {
            return true;
        }
    }
    
    /**
     * Waits for one response type. Creators pass 32 after go-to-DFU, 20 after start-DFU and image
     * size, 17 after the init-params data packet, 16 after end-init, 18 after the last image chunk
     * and 21 after validate.
     */
    public class State7_WAIT_COMMAND_RSP extends State {

        public final int expectedCommandResponse;

        public State7_WAIT_COMMAND_RSP(int expectedCommandResponse, StateData stateData) {
            super(stateData, "WAIT_COMMAND_RSP-" + expectedCommandResponse);
            this.expectedCommandResponse = expectedCommandResponse;
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] params) {
            switch (event) {

                case device_connected:
                    error(event);
                    return null;

                // A drop while waiting goes straight to READY with DISCON_WAITING_RSP and skips
                // RECOVERING's reset commands.
                case device_disconnected: {
                    switch (expectedCommandResponse) {
                        case 16:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 32:
                            setState(new State1_READY(Result.DISCON_WAITING_RSP, stateData));
                            break;
                        default:
                            Log.assert_("Unexpected command response");
                            break;

                    }
                    return null;
                }


                case dfu_characteristics_received:
                    error(event);
                    return null;

                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    return null;

                // Poll count in seconds since this state was entered, used for the intermediate
                // step, periodic logging and the timeout.
                case timer_tick: {
                    final long pollCountSec = mPoller.getPollCountSec();

                    // 17 is the intermediate wait after the init data packet; end the init DFU params on an even second
                    if (expectedCommandResponse == 17) {
                        L.i("Waiting in intermediate state");
                        if (pollCountSec % 2L == 0L) {
                            L.i("Transitioned from intermediate state");
                            sendEndInitDfuParams();
                            setState(new State7_WAIT_COMMAND_RSP(16, stateData));
                        }
                    }

                    // Every fifth second it logs, and while waiting for the receive-image response
                    // it resends that request, at seconds 5, 10, 15 and so on until the response
                    // or the timeout arrives.
                    if (pollCountSec % 5L == 0L) {
                        L.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");
                        if (expectedCommandResponse == 18) {
                            sendReceiveFirmwareImage();
                        }
                    }
                    // 30000 / 1000 = 30, so from the 30th second the wait is abandoned. Every
                    // expected type except 32 leads to RECOVERING, so the device is told to exit
                    // DFU or reboot.
                    if (pollCountSec >= SINGLE_BANK_RESPONSE_TIME_MS / 1000) {
                        L.e("TIMEOUT");

                        switch (expectedCommandResponse) {

                            case 32: {
                                if (mIsDfuRecoveryMode) {
                                    Log.assert_("FCPR not valid in single bank");
                                } else {
                                    setState(new State6_RECOVERING(Result.CMD_GOTODFU_TIMEOUT, stateData));
                                }
                                break;
                            }

                            case 16: {
                                setState(new State6_RECOVERING(Result.CMD_INITDFU_TIMEOUT, stateData));
                                break;
                            }

                            case 18: {
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_TIMEOUT, stateData));
                                break;
                            }

                            case 19: {
                                setState(new State6_RECOVERING(Result.CMD_REPORTSIZE_TIMEOUT, stateData));
                                break;
                            }

                            case 20: {
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_TIMEOUT, stateData));
                                break;
                            }

                            case 21: {
                                setState(new State6_RECOVERING(Result.CMD_VALIDATE_TIMEOUT, stateData));
                                break;
                            }
                            
                            default: {
                                Log.assert_("Unexpected command response");
                                break;
                            }

                        }
                    }

                    return null;
                }

                // Cancelling a wait goes through RECOVERING, which sends exit-DFU or reboot before
                // READY reports CANCEL_WAITING_RSP.
                case user_cancel:
                    switch (expectedCommandResponse) {
                        case 16:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 32:
                            setState(new State6_RECOVERING(Result.CANCEL_WAITING_RSP, stateData));
                            break;
                        default:
                            Log.assert_("Unexpected command response");
                            break;

                    }
                    return null;

                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case command_response_received: {

                    // isType compares the response with the awaited type; a response of another
                    // type is only logged, and the wait and its timeout go on.
                    final Packet packet = (Packet) params[0];
                    
                    if (packet.isType(expectedCommandResponse)) { // correct command response arrived...
                                                
                        switch (expectedCommandResponse) {
                            // Params accepted: ask the device to receive the image, then FLASHING
                            // streams the bytes.
                            case 16: { // init DFU params
                                final DFU4CPR_InitDfuParamsPacket initDfuParamsPacket = (DFU4CPR_InitDfuParamsPacket) packet;
                                if (initDfuParamsPacket.successfull()) {
                                    sendReceiveFirmwareImage();
                                    setState(new State5_FLASHING(stateData));
                                } else {
                                    L.e("initDfuParamsPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_INITDFU_FAILED, stateData));
                                }
                                break;
                            }

                            // The device confirmed the whole image, so validation is requested and
                            // the state waits for 21.
                            case 18: { // receive firmware image
                                final DFU4CPR_RecieveFirmwareImagePacket receiveFirmwarePacket = (DFU4CPR_RecieveFirmwareImagePacket) packet;
                                if (receiveFirmwarePacket.successfull()) {
                                    L.i("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new State7_WAIT_COMMAND_RSP(21, stateData));
                                } else { // UNEXPECTED
                                    L.e("receiveFirmwarePacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED, stateData));
                                }
                                break;
                            }

                            // Only logged; the state does not change, so the 30-second timeout
                            // still applies.
                            case 19: { // report received size
                                final DFU4CPR_ReportReceivedSizePacket reportReceivedDfuSize = (DFU4CPR_ReportReceivedSizePacket) packet;
                                L.e("Unexpected", reportReceivedDfuSize);
                                break;
                            }

                            case 20: { // start DFU
                                // params[0] is the same object as packet, cast to the start-DFU
                                // response type.
                                final DFU4CPR_StartDfuPacket startDfuResponse = (DFU4CPR_StartDfuPacket) params[0];
                                if (startDfuResponse.successfull()) {
                                    // Order matters: the start-init command goes to the control
                                    // point first, then the params packet on DFU_PACKET. The wait
                                    // for 17 then sends end-init on the next even poll second.
                                    sendStartInitDfuParams();
                                    
                                    // build the init DFU params data packet
                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                    
                                    // The packet is six blocks written in this order, 2+2+4+2+2+2
                                    // = 14 bytes. The last two are the CRC taken from the end of
                                    // the firmware file.
                                    byte[] flow_ctrl = new byte[] {-1,-1};
                                    byte[] fw_size = new byte[] {-1,-1,-1,-1};
                                    byte[] hw_version = new byte[] {1,0};
                                    byte[] fw_version = new byte[] {-2,-1};
                                    byte[] crc_bytes = stateData.flashHelper.crc;
                                    
                                    // ByteArrayOutputStream does not actually throw here; the
                                    // catches exist only because OutputStream.write(byte[])
                                    // declares IOException.
                                    try {
                                        outputStream.write(new byte[] {-1,-1});
                                    } catch (IOException e) {}
                                    
                                    try {
                                        outputStream.write(flow_ctrl);
                                    } catch (IOException e) {}
                                    
                                    try {
                                        outputStream.write(fw_size);
                                    } catch (IOException e) {}
                                    
                                    try {
                                        outputStream.write(hw_version);
                                    } catch (IOException e) {}
                                    
                                    try {
                                        outputStream.write(fw_version);
                                    } catch (IOException e) {}
                                    
                                    try {
                                        outputStream.write(crc_bytes);
                                    } catch (IOException e) {}
                                    
                                    byte[] resultant_bytes = outputStream.toByteArray();
                                    
                                    // Goes out like an image chunk, tagged 109 with the next
                                    // sequence number.
                                    sendDfuDataPacket(resultant_bytes);
                                    
                                    setState(new State7_WAIT_COMMAND_RSP(17, stateData));
                                } else {
                                    L.e("startDfuPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED, stateData));
                                }

                                break;
                            }

                            case 21: { // validate firmware
                                final DFU4CPR_ValidateFirmwarePacket validateFirmwareResponse = (DFU4CPR_ValidateFirmwarePacket) packet;
                                // Success still goes through RECOVERING, whose constructor sends
                                // activate-and-reset, and READY then reports SUCCESS after the
                                // link drops or reconnects.
                                if (validateFirmwareResponse.successfull()) {
                                    setState(new State6_RECOVERING(Result.SUCCESS, stateData));
                                } else { // UNEXPECTED
                                    L.e(validateFirmwareResponse);
                                    // A CRC error gets its own Result, so analytics can tell a
                                    // corrupt transfer from other validation failures.
                                    if (validateFirmwareResponse.getRspCode() == DFU4CPR_Packet.DFU4CPR_RspCode.CRC_ERROR) {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_CRC_FAILED, stateData));
                                    } else {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_FAILED, stateData));
                                    }
                                }
                                break;
                            }

                            case 32: { // go to DFU mode
                                final FCPR_GoToDfuModePacket firmwareResponsePacket = (FCPR_GoToDfuModePacket) params[0];
                                // The device accepted go-to-DFU, so RESTARTING sends a reboot and
                                // waits for the disconnect. A refusal goes to READY without
                                // recovery, since DFU was never entered.
                                if (firmwareResponsePacket.successfull()) {
                                    setState(new State3_RESTARTING(stateData));
                                } else { // UNEXPECTED
                                    setState(new State1_READY(Result.CMD_GOTODFU_FAILED, stateData));
                                }
                                break;
                            }

                            default: {
                                Log.assert_("Unexpected command response");
                                break;
                            }

                        }
                    } else { // UNEXPECTED - incorrect command response arrived
                        error(packet);
                    }
                    return null;
                }

                default:
                    Log.assert_("Unexpected enum constant " + event);
                    return null;
            }
        }
    }
    
    /**
     * Final state before READY for successes and for failures once DFU commands are under way. The
     * constructor sends one closing command, then the state waits for the link to drop or
     * reconnect and carries upgradeResult into READY.
     */
    public class State6_RECOVERING extends State {
        
        public final Result upgradeResult;
        
        public State6_RECOVERING(Result upgradeResult, StateData stateData) {
            super(stateData, "RECOVERING-" + upgradeResult);
            this.upgradeResult = upgradeResult;

            L.i("State6_RECOVERING setCharChangeImminent");
            // The device is marked as about to change its characteristics before the reset command
            // that causes the change is sent.
            getObserver().getBtleDevice().setCharChangeImminent("FWU COMPLETE");

            // SUCCESS sends activate-and-reset. A failure sends exit-DFU when DFU characteristics
            // were seen and a plain reboot otherwise; for example, DFU_MODE_TIMEOUT without DFU
            // characteristics sends a reboot.
            if (upgradeResult.success()) {
                L.i("State6_RECOVERING", upgradeResult, "sendActivateAndReset");
                sendActivateAndReset();
            } else {

                final boolean dfuCharsRcvd;
                // The flag is copied under ML so the choice uses one consistent value.
                synchronized (ML) {
                    dfuCharsRcvd = ML.dfuCharsRcvd;
                }

                if (dfuCharsRcvd) {
                    L.w("State6_RECOVERING", upgradeResult, "DFU chars rcvd, sendExitDfu");
                    sendExitDfu(); // force remote to exit DFU
                } else {
                    L.w("State6_RECOVERING", upgradeResult, "no DFU chars, sendRebootRequest");
                    sendRebootRequest(); // NOT in DFU
                }

            }
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] params) {
            switch (event) {

                case device_connected:
                    setState(new State1_READY(upgradeResult, stateData));
                    break;

                case device_disconnected:
                    setState(new State1_READY(upgradeResult, stateData));
                    break;

                case command_response_received:
                    error(event);
                    break;

                // DFU characteristics appearing during recovery mean the device is still in DFU,
                // so exit-DFU is sent again.
                case dfu_characteristics_received:
                    error(event);
                    sendExitDfu(); // force remote to exit DFU
                    break;

                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    break;

                case timer_tick:
                    final long pollCountSec = mPoller.getPollCountSec();
                    // Exact comparisons fire each action once: at 20 seconds the link is
                    // interrupted to force the awaited disconnect, and at 60 seconds READY is
                    // entered with the stored result anyway.
                    if (pollCountSec == 60) {
                        L.e("TIMEOUT, recovering");
                        setState(new State1_READY(upgradeResult, stateData));
                    } else if (pollCountSec == 20) {
                        L.e("TIMEOUT waiting for disconnect, interrupt", pollCountSec);
                        getObserver().getBtleDevice().interrupt("FWU RECOVERY TIMEOUT");
                    } else if (pollCountSec % 5 == 0) {
                        L.v("still waiting for disconnect");
                    }
                    break;

                case user_cancel:
                    // Cancelling is ignored so the closing command and the wait run to completion.
                    ignore(event);
                    break;

                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                default:
                    Log.assert_("Unexpected enum constant " + event);
                    break;
            }

            return null;
        }
    }
    
    /**
     * Streams flashHelper.data to the device in chunks of at most 20 bytes, one chunk per poller
     * tick. It raises flash progress only when the whole-number percentage changes.
     */
    public class State5_FLASHING extends State {

        public int progressPercent;

        public State5_FLASHING(StateData stateData) {
            super(stateData, "FLASHING");

            L.i("setPollTimeMs", 8);
            // Raises the tick rate from 1000 ms to 8 ms, about 125 ticks per second, so chunks go
            // out about as fast as the write queue empties.
            mPoller.setPollTimeMs(8);
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] params) {
            switch (event) {
                case device_connected:
                    error(event);
                    return null;

                case device_disconnected:
                    setState(new State6_RECOVERING(Result.DISCON_FLASHING, stateData));
                    return null;

                case dfu_characteristics_received:
                    error(event);

                    return null;

                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    return null;

                case timer_tick: {
                    // null only if FLASHING is entered without an image; the tick then does
                    // nothing.
                    final FlashHelper flashHelper = stateData.flashHelper;
                    if (flashHelper == null) {
                        L.e("handleEvent", event, "no flashHelper");
                        return null;
                    }

                    // 109 is the packet type of queued DFU data packets
                    if (getObserver().getBtleDevice().isPacketTypeQueued(109)) {
                        // The tick skips sending while an earlier data packet is still queued, so
                        // chunks never pile up in the queue and bytesSent advances only as the
                        // link drains.
                        L.v("handleEvent wait for DFU_DataPacket send");
                        return null;
                    }

                    int bytesRemaining = flashHelper.bytesRemaining;
                    if (bytesRemaining > 0) {
                        // Example: a 45-byte image is sent as chunks of 20, 20 and 5. On the third
                        // tick bytesRemaining is 5, which is at most 20, so the chunk shrinks to
                        // 5.
                        int chunkSize = 20;
                        if (bytesRemaining <= chunkSize) {
                            chunkSize = bytesRemaining;
                        }

                        // chunkSize never exceeds bytesRemaining, so the range end bytesSent +
                        // chunkSize stays within data.length.
                        final byte[] buffer = Arrays.copyOfRange(flashHelper.data, flashHelper.bytesSent, flashHelper.bytesSent + chunkSize);
                        flashHelper.bytesSent += chunkSize;
                        flashHelper.bytesRemaining -= chunkSize;

                        sendDfuDataPacket(buffer);

                        // For the 45-byte example: 20*100/45 = 44, 40*100/45 = 88, 45*100/45 =
                        // 100. Integer division rounds down, and equal percentages are not sent
                        // twice.
                        final int percent = flashHelper.bytesSent * 100 / flashHelper.data.length;
                        if (percent != progressPercent) {
                            progressPercent = percent;
                            notifyFirmwareFlashProgressChanged(percent, false);
                        }
                    }

                    // This is checked in the same tick as the last chunk, so the wait for the
                    // receive-image response begins at once.
                    if (flashHelper.bytesRemaining == 0) {
                        setState(new State7_WAIT_COMMAND_RSP(18, stateData));
                    }

                    return null;
                }

                // A successful start-DFU or receive-image response is not expected during
                // streaming and is only logged. A failed one aborts into RECOVERING with a
                // FLASH-specific Result.
                case command_response_received: {
                    Packet packet = (Packet) params[0];
                    switch (packet.getPacketType()) {
                        case 20: // start DFU
                            DFU4CPR_StartDfuPacket startDfuPacket = (DFU4CPR_StartDfuPacket) params[0];
                            if (startDfuPacket.successfull()) {
                                error(packet);
                            } else { // UNEXPECTED
                                L.e("startDfuPacket failed");
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED_FLASH, stateData));
                            }
                            break;

                        case 18: // receive firmware image
                            DFU4CPR_RecieveFirmwareImagePacket receiveFirmwarePacket = (DFU4CPR_RecieveFirmwareImagePacket) packet;
                            if (receiveFirmwarePacket.successfull()) {
                                error(packet);
                            } else { // UNEXPECTED
                                L.e("recieveFirmwareImage failed");
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED_FLASH, stateData));
                            }
                            break;
                        default:
                            error(packet);
                            break;
                    }
                    return null;
                }

                case user_cancel:
                    setState(new State6_RECOVERING(Result.CANCEL_FLASHING, stateData));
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
     * Entered after RESTARTING sees the disconnect. It records whether DFU characteristics arrive
     * and decides what to do when the device reconnects.
     */
    public class State4_WAIT_DFU_CHARS extends State {
        
        public State4_WAIT_DFU_CHARS(StateData stateData) {
            super(stateData, "WAIT_DFU_CHARS");
            
            if (mIsDfuRecoveryMode) {
                Log.assert_("Unexpected wait wahoo char state");
            }
        }
        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] params) {
            switch (event) {

                // Flag and image length are read together under ML, then either DFU starts or
                // go-to-DFU is retried.
                case device_connected: {
                    final boolean dfuCharsDelivered;
                    final long imageLength;
                    synchronized (ML) {
                        dfuCharsDelivered = ML.dfuCharsRcvd;
                        imageLength = stateData.flashHelper.data.length;
                    }
                    
                    L.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);

                    if (dfuCharsDelivered) {
                        // Start-DFU goes to the control point, then the image size with
                        // flow-control and manufacturer IDs of 0 goes to the data characteristic,
                        // and the state waits for the start response.
                        sendStartDFU();
                        sendImageSize(imageLength, 0, 0);
                        setState(new State7_WAIT_COMMAND_RSP(20, stateData));
                    } else {
                        stateData.dfuMisses++;
                        // Misses 1 to 5 resend go-to-DFU and wait for 32, which can cycle back
                        // here through RESTARTING. The sixth miss ends the attempt with
                        // DFU_MODE_FAILED.
                        if (stateData.dfuMisses <= 5) {
                            L.e("not in DFU mode, restart procedure", stateData.dfuMisses);
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(32, stateData));
                        } else {
                            L.e("not in DFU mode, max retries reached", stateData.dfuMisses);
                            setState(new State1_READY(Result.DFU_MODE_FAILED, stateData));
                        }
                    }
                    return null;
                }

                case device_disconnected:
                    ignore(event);
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received:
                    // Only records the flag; the next device_connected acts on it.
                    synchronized (ML) {
                        ML.dfuCharsRcvd = true;
                    }
                    L.i("handleEvent", event, "wait for device_connected");
                    return null;

                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    return null;

                case timer_tick:
                    final long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec % 5 == 0) {
                        L.i("Still waiting...");
                    }
                    // No reconnection with a decision within 60 seconds of entry ends in
                    // RECOVERING with DFU_MODE_TIMEOUT.
                    if (pollCountSec >= 60) {
                        L.e("TIMEOUT");
                        setState(new State6_RECOVERING(Result.DFU_MODE_TIMEOUT, stateData));
                    }
                    return null;

                case user_cancel:
                    setState(new State6_RECOVERING(Result.CANCEL_WAITING_DFU, stateData));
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
     * Entered once the device accepts go-to-DFU. The constructor marks a characteristic change and
     * sends the reboot; the resulting disconnect moves on to WAIT_DFU_CHARS.
     */
    public class State3_RESTARTING extends State {
        
        public State3_RESTARTING(StateData stateData) {
            super(stateData, "RESTARTING");

            L.i("State3_RESTARTING setCharChangeImminent");
            getObserver().getBtleDevice().setCharChangeImminent("FWU STARTING");

            L.i("State3_RESTARTING sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] params) {
            switch (event) {
                case device_connected:
                    ignore(event);
                    return null;

                case device_disconnected:
                    // The disconnect is the sign that the reboot happened; reconnection is awaited
                    // in the next state.
                    setState(new State4_WAIT_DFU_CHARS(stateData));
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received:
                    error(event);
                    return null;

                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    return null;

                case timer_tick:
                    final long pollCountSec = mPoller.getPollCountSec();
                    // At 20 seconds without a disconnect the link is interrupted. At 60 seconds it
                    // gives up through RECOVERING with DFU_MODE_FAILED.
                    if (pollCountSec == 60) {
                        L.e("TIMEOUT, recovering");
                        setState(new State6_RECOVERING(Result.DFU_MODE_FAILED, stateData));
                    } else if (pollCountSec == 20) {
                        L.e("TIMEOUT waiting for disconnect, interrupt", pollCountSec);
                        getObserver().getBtleDevice().interrupt("FWU RESTART TIMEOUT");
                    } else if (pollCountSec % 5 == 0) {
                        L.v("still waiting for disconnect");
                    }
                    return null;

                case user_cancel:
                    // A second reboot request is sent before going to READY with
                    // CANCEL_RESTARTING.
                    sendRebootRequest();
                    setState(new State1_READY(Result.CANCEL_RESTARTING, stateData));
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
     * Waits for the AsyncFileDownload started in READY. Progress, completion and failure reach it
     * as events raised from the downloader's callbacks.
     */
    public class State2_DOWNLOADING extends State {
        
        public int progressPercent;

        public State2_DOWNLOADING(StateData stateData) {
            super(stateData, "DOWNLOADING");
            this.progressPercent = 0;
        }
        
        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] params) {
            switch (event) {
                case device_connected:
                    error(event);
                    return null;

                case device_disconnected:
                    setState(new State1_READY(Result.DISCON_DOWNLOADING, stateData));
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received:
                    error(event);
                    sendExitDfu(); // force remote to exit DFU
                    return null;

                case download_complete: {
                    final File file = (File) params[0];
                    // A null result means the file was missing, unreadable or no longer than its
                    // two CRC bytes, which ends the attempt with FW_FILE_ERROR.
                    final FlashHelper flashHelper = readFirmwareData(file);
                    if (flashHelper != null) {
                        // Clearing the downloader keeps READY from cancelling a download that has
                        // already finished.
                        stateData.downloader = null;
                        stateData.flashHelper = flashHelper;
                        
                        // Download progress is reported complete, and flash progress starts at 0
                        // before DFU commands go out.
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);

                        // Recovery mode starts DFU at once; otherwise the device is first asked to
                        // enter DFU mode, which leads to RESTARTING.
                        if (mIsDfuRecoveryMode) {
                            final long imageLength;
                            synchronized (ML) {
                                imageLength = stateData.flashHelper.data.length;
                            }

                            sendStartDFU();
                            sendImageSize(imageLength, 0, 0);
                            setState(new State7_WAIT_COMMAND_RSP(20, stateData));

                        } else {
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(32, stateData));
                        }

                    } else {
                        L.e("failed to read bytes from", file);
                        setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                    }
                    return null;
                }

                case download_failed: {
                    // The callback maps the download error to a Result before raising this event,
                    // so it is passed on to READY unchanged.
                    final Result result = (Result) params[0];
                    setState(new State1_READY(result, stateData));
                    return null;
                }

                case download_progress: {
                    final Integer progressPercent = (Integer) params[0];
                    // The Integer is unboxed for the comparison, so only a changed percentage
                    // reaches the observer.
                    if (progressPercent != this.progressPercent) {
                        this.progressPercent = progressPercent;
                        notifyFirmwareDownloadProgressChanged(this.progressPercent, false);
                    }
                    return null;
                }

                case timer_tick:
                    final long pollCountSec = mPoller.getPollCountSec();
                    if (pollCountSec % 5 == 0) {
                        L.i("Still DOWNLOADING...");
                    }
                    return null;

                case user_cancel:
                    setState(new State1_READY(Result.CANCEL_DOWNLOADING, stateData));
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
     * Idle state, and the state that closes an attempt. It reports the result, resets per-attempt
     * data, stops the poller and starts new upgrades on user_upgrade.
     */
    public class State1_READY extends State {
        
        public State1_READY(Result lastResult, StateData pastStateData) {
            // pastStateData stays in use below to cancel its downloader and report its miss count.
            super(new StateData(), "READY"); // reset state data after each upgrade/recovery

            L.ie(lastResult.success(), "goto READY", lastResult);

            synchronized (ML) {
                ML.lastResult = lastResult.asFirmwareUpgradeResult();
                // Recovery mode keeps dfuCharsRcvd, while a normal upgrade must see DFU
                // characteristics again next time.
                if (!mIsDfuRecoveryMode)
                ML.dfuCharsRcvd = false;
            }

            if (pastStateData.downloader != null) {
                // Cancelling a running download leads to a CANCELLED callback, which raises no
                // event.
                pastStateData.downloader.cancel();
            }

            String resultName = lastResult.name();

            L.i("goto READY dfuMisses=", pastStateData.dfuMisses);

            // Reports the Result name, not the broader public result, together with the number of
            // DFU misses.
            GoogleAnalytics.firmwareUpgradeResultDfu(mContext, 
                                                     getObserver().getProductType(), 
                                                     resultName, 
                                                     pastStateData.dfuMisses, 
                                                     0);

            // With the poller stopped no ticks should arrive, so a timer_tick in READY is logged
            // as unexpected.
            mPoller.stop();

            if (lastResult.success()) {
                // Success completes flash progress; a failure notifies the observer with the
                // mapped public result.
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(lastResult.asFirmwareUpgradeResult());
            }
        }
        
        /**
         * Used only when ML is created: no result to report, and the poller is stopped from the
         * start.
         */
        public State1_READY(StateData stateData) {
            super(stateData, "READY");
            mPoller.stop();
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }

        @Override
        public FirmwareUpgradeResult handleEvent(Event event, Object[] params) {
            switch (event) {
                case device_connected:
                    ignore(event);
                    return null;

                case device_disconnected:
                    ignore(event);
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                case dfu_characteristics_received: {
                    // Recovery mode starts in DFU, so these characteristics are expected there.
                    // Otherwise the device is told to leave DFU.
                    if (mIsDfuRecoveryMode) {
                        L.v("handleEvent", event, "recovery mode, ignore");
                        return null;
                    } else { // UNEXPECTED
                        error(event);
                        sendExitDfu(); // force remote to exit DFU
                        return null;
                    }
                } 

                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    return null;

                case timer_tick:
                    
                    error(event);
                    return null;

                case user_cancel:
                    ignore(event);
                    return null;

                case user_upgrade: {
                    // Battery is checked first; a low battery ends the attempt before any file or
                    // device work.
                    final ProductType productType = getFcpObserver().getProductType();
                    if (isSufficientBattery(productType)) {
                        final FirmwareVersion fwVersion = (FirmwareVersion) params[0];
                        final File file = fwVersion.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.BIN);
                        // A firmware file already on disk is used without downloading.
                        if (file.isFile()) {
                            final FlashHelper flashHelper = readFirmwareData(file);
                            if (flashHelper != null) {
                                stateData.flashHelper = flashHelper;
                                
                                notifyFirmwareDownloadProgressChanged(100, true);
                                notifyFirmwareFlashProgressChanged(0, false);

                                if (mIsDfuRecoveryMode) {
                                    final long imageLength;
                                    synchronized (ML) {
                                        imageLength = stateData.flashHelper.data.length;
                                    }
                                    
                                    sendStartDFU();
                                    sendImageSize(imageLength, 0, 0);
                                    setState(new State7_WAIT_COMMAND_RSP(20, stateData));

                                } else {
                                    sendGoToDfuModeRequest();
                                    setState(new State7_WAIT_COMMAND_RSP(32, stateData));
                                }
                                // SUCCESS here means the upgrade started, not that it finished.
                                return FirmwareUpgradeResult.SUCCESS;

                            } else {
                                L.e("failed to read bytes from", file);
                                setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                                // The unreadable file is both reported through READY and returned
                                // to the caller.
                                return FirmwareUpgradeResult.FILE_ERROR;
                            }
                        } else {
                            final String url = fwVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
                            // The download is handed the fresh StateData so the downloader is
                            // stored on it. A start failure goes straight back to READY with
                            // DOWNLOAD_START_FAILED.
                            final Result downloadResult = startDownload(url, file, stateData);
                            if (downloadResult.success()) {
                                setState(new State2_DOWNLOADING(stateData));

                            } else {
                                L.e("startDownload FAILED", downloadResult);
                                setState(new State1_READY(downloadResult, stateData));
                            }
                            // The returned value is SUCCESS when the download has started, or
                            // DOWNLOAD_CONNECTION_ERROR from the start failure.
                            return downloadResult.asFirmwareUpgradeResult();
                        }
                    } else {
                        L.w("upgradeFirmware insufficient battery", productType);
                        setState(new State1_READY(Result.INSUFFICIENT_BATTERY, stateData));
                        return FirmwareUpgradeResult.INSUFFICIENT_BATTERY;
                    }
                }

                default:
                    Log.assert_("Unexpected enum constant " + event);
                    return null;
            }
        }
    }
    
    /**
     * Unexpected events are only logged; the state does not change.
     */
    public final void error(Event event) {
        L.e("Unexpected event", event);
    }
    
    private void error(Packet packet) {
        L.e("Unexpected packet", packet);
    }
    
    private FCP_Helper.Observer getFcpObserver() {
        return getObserver();
    }
    
    /**
     * Single entry point for all events. A caller raising user_upgrade must pass a FirmwareVersion
     * as params[0].
     */
    public final FirmwareUpgradeResult handleEvent(Event event, Object... params) {
        // Ticks are left out of the log because FLASHING raises about 125 of them per second.
        if (event != Event.timer_tick)
            L.v("handleEvent", event);
        // The handler runs entirely under ML, so events from the poller, BLE callbacks and
        // download threads are handled one at a time.
        synchronized (ML) {
            return ML.state.handleEvent(event, params);
        }
    }

    public final void ignore(Event event) {
        L.d("Ignoring event", event);
    }
    
    /**
     * Creates a downloader whose callbacks become download events, records it in stateData, and
     * reports whether the request to start succeeded.
     */
    public final Result startDownload(final String url, final File file, final StateData stateData) {
        L.i("startDownload", url, file);

        final AsyncFileDownload downloader = new AsyncFileDownload(url, file, mContext, new AsyncFileDownload.Observer() {
            public void onDownloadComplete(AsyncFileDownload downloader, File file) {
                L.i("onDownloadComplete", file);
                handleEvent(Event.download_complete, file);
            }
            public void onDownloadProgressChanged(AsyncFileDownload downloader, int progressPct) {
                L.i("onDownloadProgressChanged", progressPct);
                handleEvent(Event.download_progress, progressPct);
            }
            public void onDownloadFailed(AsyncFileDownload downloader, AsyncDownload.AsyncDownloadError error) {
                L.i("onDownloadFailed", error);

                switch (error) {
                    // A cancel comes from READY cancelling the downloader after it has already
                    // chosen the result, so no further event is raised.
                    case CANCELLED:
                        // nothing to do
                        break;
                    // Connection errors and timeouts both map to DOWNLOAD_CONNECTION_ERR.
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
                        break;
                    case SERVER_ERROR:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
                        break;
                    default:
                        Log.assert_("Unexpected enum constant " + error);
                        break;
                }
            }
        });
        
        // An existing downloader is kept; only the first one is recorded for READY to cancel.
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
    
    /**
     * Splits a firmware file into image bytes and a two-byte CRC taken from its end.
     */
    public static FlashHelper readFirmwareData(final File firmwareFile) {
        L.i("readFirmwareData", firmwareFile);
        byte[] data = FileHelper.readBytes(firmwareFile);
        
        // More than two bytes are needed so at least one image byte remains. Example: a 10-byte
        // file gives 8 image bytes and a CRC of bytes 8 and 9.
        if (data != null && data.length > 2) {

            // the last two bytes of the file are the CRC
            int dataSize = data.length;
            byte[] crc_bytes = new byte[2];
            crc_bytes[0] = data[dataSize - 2];
            crc_bytes[1] = data[dataSize - 1];
            
            L.i("readFirmwareData CRC", Convert.bytesToHexString(crc_bytes));
            
            byte[] firmwareBytes = Arrays.copyOfRange(data, 0, data.length - 2);
            
            return new FlashHelper(firmwareBytes, crc_bytes);
        }
        
        // Reached both when readBytes returns null and when the file has two bytes or fewer.
        L.e("readFirmwareData file read failed or file empty");
        return null;
    }
    
    public final boolean isBatteryPercentAbove(int requiredPercentAbove) {
        // Battery level comes from the device's current BatteryPercent capability.
        final BatteryPercent cap = (BatteryPercent) getFcpObserver().getCurrentCapability(Capability.CapabilityType.BatteryPercent);
        
        // A missing capability or missing data counts as too low, which blocks the upgrade.
        if (cap == null) {
            L.v("isBatteryPercentAbove no cap");
            return false;
        }

        final BatteryPercent.Data data = cap.getBatteryPercentData();
        if (data == null) {
            L.v("isBatteryPercentAbove no data");
            return false;
        }

        final int actualPercent = data.getBatteryPercent();

        L.v("isBatteryPercentAbove actual=" + actualPercent, "required=" + requiredPercentAbove);

        // The comparison includes the limit: with 20 required, 20 passes and 19 fails.
        return actualPercent >= requiredPercentAbove;
    }
    
    /**
     * Only WAIT_TICKR_FIT-style product checks apply: that one product type needs at least 20
     * percent, and every other product type passes without a battery reading.
     */
    public final boolean isSufficientBattery(ProductType productType) {
        switch (productType) {
            
            case WAHOO_TICKR_FIT:
                return isBatteryPercentAbove(20);

            default:
                return true;
        }
    }
    
    private boolean sendActivateAndReset() {
        L.i("sendActivateAndReset");
        // Sent only by RECOVERING on success, after the device validated the image.
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, DFU4CP_Packet.DFU4CP_OpCode.ACTIVATE_AND_RESET.getCode(), 111);
        final boolean success = result.success();
        L.ve(success, "sendActivateAndReset", result);
        return success;
    }

    private boolean sendDfuDataPacket(byte[] buffer) {
        // Each chunk, and the init-params packet, is tagged 109, which FLASHING checks with
        // isPacketTypeQueued, and carries the next sequence number.
        final BTLEQueueResult result = executeWriteCommand(DFU_PACKET, buffer, 109, mSequence.incrementAndGet());
        final boolean success = result.success();
        L.ve(success, "sendDfuDataPacket", result);
        return success;
    }
    
    public final boolean sendEndInitDfuParams() {
        L.i("sendEndInitDfuParams");
        // Argument 1 builds the end form of the init-params command; sendStartInitDfuParams sends
        // the same command with 0 before the params data.
        final byte[] command = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 1);
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, command, 16);
        final boolean success = result.success();
        L.ve(success, "sendEndInitDfuParams", result);
        return success;
    }
    
    private boolean sendExitDfu() {
        L.i("sendExitDfu");
        // Resets the device out of DFU. RECOVERING, DOWNLOADING and READY use it when DFU must be
        // abandoned.
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, DFU4CP_Packet.DFU4CP_OpCode.RESET_SYSTEM.getCode(), 110);
        final boolean success = result.success();
        L.ve(success, "sendExitDfu", result);
        return success;
    }
    
    private boolean sendGoToDfuModeRequest() {
        L.i("sendGoToDfuModeRequest");
        
        // A one-byte command on the base control point rather than the DFU control point; its
        // response is packet type 32.
        return executeWriteCommand((byte) -128, 113).success();
    }
    
    /**
     * Sends three 32-bit values in little-endian order: flow-control ID, manufacturer ID and image
     * size. Example: size 70000 = 0x11170 becomes 0x70, 0x11, 0x01, 0x00 after eight zero bytes,
     * since callers pass 0 for both IDs.
     */
    public final boolean sendImageSize(final long size, final long flowCtrlId, final long manufactId) {
        L.i("sendImageSize", size);
        
        // three little-endian 32-bit values
        byte[] data = new byte[] {
                (byte) (flowCtrlId & 0xFF), (byte) ((flowCtrlId >> 8) & 0xFF), (byte) ((flowCtrlId >> 16) & 0xFF), (byte) ((flowCtrlId >> 24) & 0xFF),
                (byte) (manufactId & 0xFF), (byte) ((manufactId >> 8) & 0xFF), (byte) ((manufactId >> 16) & 0xFF), (byte) ((manufactId >> 24) & 0xFF),
                (byte) (size & 0xFF), (byte) ((size >> 8) & 0xFF), (byte) ((size >> 16) & 0xFF), (byte) ((size >> 24) & 0xFF)
        };
        
        return executeWriteCommand(DFU_PACKET, data, 140).success();
    }
    
    private boolean sendRebootRequest() {
        L.i("sendRebootRequest");
        // A one-byte command on the base control point. RESTARTING sends it on entry and on
        // cancel, and RECOVERING sends it when DFU was not reached.
        final BTLEQueueResult result = executeWriteCommand((byte) 8, 105);
        final boolean success = result.success();
        L.ve(success, "sendRebootRequest", result);
        return success;
        
    }
    private boolean sendReceiveFirmwareImage() {
        L.i("sendReceiveFirmwareImage");
        // Sent when init params are accepted and again every five seconds while waiting for
        // response 18.
        final byte command = DFU4CPR_RecieveFirmwareImagePacket.encodeRequest();
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, command, 18);
        final boolean success = result.success();
        L.ve(success, "sendReceiveFirmwareImage", result);
        return success;
    }

    private boolean sendStartDFU() {
        L.i("sendStartDFU");
        // Asks the device to start DFU for an application image; its response is type 20.
        final byte[] command = DFU4CPR_StartDfuPacket.encodeRequest(DFU4CP_Packet.DFU4CP_ReqCode.REQ_OP_CODE_APP);
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, command, 20);
        final boolean success = result.success();
        L.ve(success, "sendStartDFU", result);
        return success;
    }

    public final boolean sendStartInitDfuParams() {
        L.i("sendStartInitDfuParams");
        // Argument 0 builds the start form. It must reach the device before the init-params data
        // packet that follows it.
        final byte[] command = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0);
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, command, 16);
        final boolean success = result.success();
        L.ve(success, "sendStartInitDfuParams", result);
        return success;
    }

    private boolean sendValidateFirmware() {
        L.i("sendValidateFirmware");
        // Sent after the device confirms the whole image; the result is decided by response 21.
        final byte command = DFU4CPR_ValidateFirmwarePacket.encodeRequest();
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, command, 21);
        final boolean success = result.success();
        L.ve(success, "sendValidateFirmware", result);
        return success;
    }
    
    /**
     * Only swaps the reference. The new state has already been built, and its entry commands sent,
     * by the time this runs. Called from within handleEvent, it relies on ML being reentrant.
     */
    public final void setState(State state) {
        synchronized (ML) {
            ML.state = state;
        }
    }

}
