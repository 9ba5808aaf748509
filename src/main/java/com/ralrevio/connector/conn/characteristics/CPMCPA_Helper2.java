/*
 * Sends power-meter commands to an ANT+ bike power sensor through a serial command queue, namely a
 * manual zero calibration and a crank-length read, and turns the sensor's replies into listener
 * callbacks. Each request is wrapped in a CmdQueue.Cmd whose sendReq calls the pcc. Two separate
 * pcc receivers, request-finished and the data receiver, each report into the command at the head
 * of the queue, and that command answers the queue once both have arrived, in either order. Shared
 * state lives in ML and is touched only inside synchronized (ML). The queue exists from
 * onDeviceConnected until a disconnect or disconnecting event, and setAntPlusBikePowerPcc must
 * supply the pcc before any queued command can be sent.
 */
package com.ralrevio.connector.conn.characteristics;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.ManualZeroCalibrationResultPacket;
import com.ralrevio.connector.util.CmdQueue;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper class to send CPM specific ANT Commands to the sensor.
 */
public class CPMCPA_Helper2 extends CharacteristicHelper implements ManualZeroCalibration, Capability {

    /**
     * Log tag carries the instance number given to the constructor, so several helpers can be told
     * apart in the log.
     */
    public final Logger L;

    /**
     * The same token is given when constructing every command here and again when reporting a
     * response with onCmdRsp.
     */
    public static final Object CLIENT_ID = new Object();

    /**
     * Passed to CmdQueue as the command kind; onCmdRsp repeats the same value for the response it
     * completes.
     */
    public enum CmdType {
        GET_CRANK, SET_CRANK, MAN_ZERO,
    }

    /**
     * Holds the state shared by caller threads, queue callbacks and pcc receivers; the private
     * constructor leaves ML as the only instance.
     */
    public static class MustLock {

        private MustLock() {
        }

        /**
         * Stays null until setAntPlusBikePowerPcc; while null, every sendReq returns
         * SEND_FAIL_DONE without touching the sensor.
         */
        public AntPlusBikePowerPcc pcc = null;

        /**
         * Created in onDeviceConnected and set back to null by stopQueue; each sender and receiver
         * checks it for null first.
         */
        public CmdQueue queue;

        /**
         * Last length from onNewCrankParameters, clamped to at least 0 mm; once non-null,
         * onCrankLengthSupportConfirmed skips scheduling a read.
         */
        public Distance crankLength;

        /**
         * Replaced on each zero-offset or general-success message and never cleared, so a later
         * failure can still see an earlier result.
         */
        public ManualZeroCalibrationResult manualZeroCalibrationResult;

        /**
         * Null means no crank status has settled it yet; statuses outside the handled cases leave
         * it as it was.
         */
        public Boolean isSetCrankLengthSupported = null;

        /**
         * Set by the first onCrankLengthSupportConfirmed call and never reset here, so that method
         * acts once per helper.
         */
        public boolean crankLengthConfirmationRcvd = false;
    }

    public final MustLock ML = new MustLock();

    public CPMCPA_Helper2(int instance, CharacteristicHelper.Observer nullableObserver) {
        super(nullableObserver);
        L = new Logger("CPMCPA_Helper2:" + instance);
    }

    // LISTENERS ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        mCrankLengthListeners.clear();
        mManualZeroCalibrationListeners.clear();
    }

    // Capability //////////////////////////////////////////////////////////////////////////////////

    public final Set<Object> mCrankLengthListeners = new CopyOnWriteArraySet<>();

    // ManualZeroCalibration ///////////////////////////////////////////////////////////////////////

    public final Set<ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<>();

    /**
     * Returns the latest stored result, which is null until a calibration message has arrived.
     */
    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (ML) {
            return ML.manualZeroCalibrationResult;
        }
    }

    /**
     * True only means the command was queued; the calibration outcome reaches listeners later
     * through ManualZeroCmd.
     */
    @Override
    public boolean sendStartManualZeroCalibration() {
        synchronized (ML) {
            if (ML.queue == null) {
                L.e("sendStartManualZeroCalibration no queue");
                return false;
            }

            L.i(">> QUEUE sendStartManualZeroCalibration");
            ML.queue.add(true, new ManualZeroCmd());
            return true;
        }
    }

    /**
     * Completes only after two callbacks: the request-finished status and a calibration message. A
     * null field means that half has not arrived yet.
     */
    public class ManualZeroCmd extends CmdQueue.Cmd {

        public Boolean response;

        public Boolean manualZero;

        public ManualZeroCmd() {
            super(CLIENT_ID, CmdType.MAN_ZERO, CmdType.MAN_ZERO, null, 10 * 1000, 1);
            response = null;
            manualZero = null;
        }

        @Override
        public CmdQueue.CmdSendResult sendReq() {
            // Start time is used only to log how long the pcc call took.
            long ts = TimePeriod.upTimeMs();

            synchronized (ML) {
                if (ML.pcc == null) {
                    L.e("ManualZeroCmd sendReq no pcc");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }

                L.i(">> PCC requestManualCalibration in ManualZeroCmd sendReq");
                // Calibration messages go to mCalibrationMessageReceiver; measurement output is
                // passed a receiver that discards its data.
                boolean requestManualCalibration = ML.pcc.requestManualCalibration(mRequestFinishedReceiver, mCalibrationMessageReceiver,
                        mMeasurementOutputDataReceiver);

                String ok = ToString.ok(requestManualCalibration);
                long elapsed = TimePeriod.upTimeElapsedMs(ts);
                L.ie(requestManualCalibration, "ManualZeroCmd sendReq requestManualCalibration", ok, "took", elapsed, "ms");

                // A false return from the pcc ends the command at once as SEND_FAIL_DONE.
                return requestManualCalibration ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
            }
        }

        /**
         * Reports success with the stored result, read under ML so it matches what checkComplete
         * saw.
         */
        @Override
        public void onCmdRspOk(Object response) {
            L.i("<< QUEUE ManualZeroCmd onCmdRspOk");
            synchronized (ML) {
                notifyManualZeroCalibrationResult(true, ML.manualZeroCalibrationResult);
            }
        }

        @Override
        public void onCmdFail() {
            L.e("<< QUEUE ManualZeroCmd onCmdFail");
            // The queue calls this holding its own lock, so ML is read later on the handler.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The result passed may be null or left over from an earlier calibration,
                    // since failure never clears it.
                    notifyManualZeroCalibrationResult(false, getManualZeroCalibrationResult());
                }
            });
        }

        /**
         * Callers in this class already hold ML, so the ML lock taken again in checkComplete is
         * reentrant on the same thread.
         */
        public synchronized void onRequestFinished(boolean isOK) {
            response = isOK;
            checkComplete();
        }

        public synchronized void onManualZeroRcvd(boolean isOk) {
            manualZero = isOk;
            checkComplete();
        }

        /**
         * Answers the queue only when both halves are present. Example: SUCCESS status, then
         * CTF_ZERO_OFFSET with offset 5 gives response=true, manualZero=true and a stored result,
         * so onCmdRsp gets true; a GENERAL_CALIBRATION_FAIL instead sets manualZero=false and
         * onCmdRsp gets false.
         */
        public synchronized void checkComplete() {
            synchronized (ML) {
                if (ML.queue == null) {
                    L.e("ManualZeroCmd checkComplete queue null");
                    return;
                } else if (response != null && manualZero != null) {
                    L.i("ManualZeroCmd checkComplete both response and manual zero result received");
                    // A missing stored result turns an otherwise successful pair into a failed
                    // response.
                    boolean all = response && manualZero && ML.manualZeroCalibrationResult != null;
                    ML.queue.onCmdRsp(CLIENT_ID, CmdType.MAN_ZERO, all);
                } else if (manualZero == null) {
                    L.i("ManualZeroCmd checkComplete waiting on manual zero result");
                } else {
                    L.i("ManualZeroCmd checkComplete waiting on response");
                }
            }
        }

        /**
         * Arguments are captured as finals at call time; the listener loop runs later on the
         * callback handler's thread.
         */
        public void notifyManualZeroCalibrationResult(final boolean success,
                final ManualZeroCalibrationResult manualZeroCalibrationResult) {
            L.ie(success, "notifyManualZeroCalibrationResult", manualZeroCalibrationResult);
            // With no listeners nothing is posted to the handler.
            if (mManualZeroCalibrationListeners.isEmpty()) return;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                        listener.onManualZeroCalibrationResult(success, manualZeroCalibrationResult);
                    }
                }
            });
        }

    }

    // Crank length ////////////////////////////////////////////////////////////////////////////////

    public boolean sendGetCrankLength() {
        // Returns false only when no queue exists; otherwise queues a GetCrankLengthCmd whose
        // outcome arrives through crank-length listeners.
        synchronized (ML) {
            if (ML.queue == null) {
                L.e("sendGetCrankLength no queue");
                return false;
            }

            L.i(">> QUEUE sendGetCrankLength");
            ML.queue.add(true, new GetCrankLengthCmd());
            return true;
        }
    }

    /**
     * Same two-part completion as ManualZeroCmd, with crank parameters as the second half.
     */
    public class GetCrankLengthCmd extends CmdQueue.Cmd {

        public Boolean response;

        public Boolean crankLength;

        public GetCrankLengthCmd() {
            super(CLIENT_ID, CmdType.GET_CRANK, null, null, 10 * 1000, 1);
            response = null;
            crankLength = null;
        }

        @Override
        public CmdQueue.CmdSendResult sendReq() {
            long ts = TimePeriod.upTimeMs();

            synchronized (ML) {
                if (ML.pcc == null) {
                    L.e("GetCrankLengthCmd sendReq no pcc");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }

                L.i(">> PCC requestCrankParameters in GetCrankLengthCmd sendReq");
                // Crank parameters arrive at mCrankParametersReceiver, which stores the length
                // before telling this command.
                boolean requestCrankParameters = ML.pcc.requestCrankParameters(mRequestFinishedReceiver, mCrankParametersReceiver);

                String ok = ToString.ok(requestCrankParameters);
                long elapsed = TimePeriod.upTimeElapsedMs(ts);
                L.ie(requestCrankParameters, "GetCrankLengthCmd sendReq requestCrankParameters", ok, "took", elapsed, "ms");

                return requestCrankParameters ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
            }
        }

        @Override
        public void onCmdRspOk(Object response) {
            L.i("<< QUEUE GetCrankLengthCmd onCmdRspOk");
            synchronized (ML) {
                // Passes the length that onNewCrankParameters stored, read under ML.
                notifyGetCrankLengthResponse(true, ML.crankLength);
            }
        }

        @Override
        public void onCmdFail() {
            L.e("<< QUEUE GetCrankLengthCmd onCmdFail");
            // Failure always carries a null length, unlike the manual zero path, which passes the
            // stored result.
            notifyGetCrankLengthResponse(false, null);
        }

        public synchronized void onRequestFinished(boolean isOK) {
            response = isOK;
            checkComplete();
        }

        public synchronized void onCrankLengthRcvd(boolean isOk) {
            crankLength = isOk;
            checkComplete();
        }

        /**
         * Example: status SUCCESS and crank parameters giving 172.5 mm make response and
         * crankLength true with ML.crankLength set, so onCmdRsp gets true; a non-SUCCESS status
         * makes it false.
         */
        public synchronized void checkComplete() {
            synchronized (ML) {
                if (ML.queue == null) {
                    L.e("GetCrankLengthCmd checkComplete queue null");
                    return;
                } else if (response != null && crankLength != null) {
                    L.i("GetCrankLengthCmd checkComplete both response and crank length received");
                    boolean all = response && crankLength && ML.crankLength != null;
                    ML.queue.onCmdRsp(CLIENT_ID, CmdType.GET_CRANK, all);
                } else if (crankLength == null) {
                    L.i("GetCrankLengthCmd checkComplete waiting on crank length");
                } else {
                    L.i("GetCrankLengthCmd checkComplete waiting on response");
                }
            }
        }

        /**
         * Every element of mCrankLengthListeners must be a CrankLength.Listener, because the set
         * is typed Object and each entry is cast.
         */
        public void notifyGetCrankLengthResponse(final boolean success, final Distance crankLength) {
            L.ie(success, "notifyGetCrankLengthResponse", ToString.ok(success), crankLength);
            if (mCrankLengthListeners.isEmpty()) return;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<Object> iterator = mCrankLengthListeners.iterator();
                    while (iterator.hasNext()) {
                        ((CrankLength.Listener) iterator.next()).onGetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }
    }

    /**
     * Runs from onNewCrankParameters while ML is held; listeners are called later on the handler,
     * outside that lock.
     */
    public final void notifySetCrankLengthSupport(final boolean isSupported) {
        L.v("notifySetCrankLengthSupport", isSupported);
        if (mCrankLengthListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = mCrankLengthListeners.iterator();
                while (iterator.hasNext()) {
                    ((CrankLength.Listener) iterator.next()).onSetCrankLengthSupported(isSupported);
                }
            }
        });
    }

    @Override
    public void processPacket(Packet packet) {
        // Only packet type 233 does anything: it queues a manual zero calibration. Every other
        // type returns at once.
        final int packetType = packet.getPacketType();
        switch (packetType) {
        case 233:
            L.w("processPacket", packetType);
            boolean manualZero = sendStartManualZeroCalibration();
            L.ve(manualZero, "processPacket sendStartManualZeroCalibration", ToString.obj(manualZero));
            break;
        default:
            return;
        }
    }

    // AntPlusBasePcc //////////////////////////////////////////////////////////////////////////////

    public void setAntPlusBikePowerPcc(AntPlusBikePowerPcc pcc) {
        // Stored under ML so a sendReq running on the queue sees either the old or the new pcc,
        // never a torn update.
        L.i("setAntPlusBikePowerPcc", pcc);
        synchronized (ML) {
            ML.pcc = pcc;
        }
    }

    /**
     * Routes each finished-request status to whichever command heads the queue; only
     * RequestStatus.SUCCESS counts as OK.
     */
    public final AntPlusCommonPcc.IRequestFinishedReceiver mRequestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
        @Override
        public void onNewRequestFinished(RequestStatus requestStatus) {
            synchronized (ML) {
                if (ML.queue == null) {
                    L.e("<< PCC onNewRequestFinished no queue", requestStatus);
                    return;
                }

                // Null here means no command is outstanding, so a late status is logged and
                // dropped.
                CmdQueue.Cmd cmd = ML.queue.getCmd();

                if (cmd == null) {
                    L.e("<< PCC onNewRequestFinished no outstanding cmd", requestStatus);
                    return;
                }

                boolean isOK = requestStatus == RequestStatus.SUCCESS;
                L.ie(isOK, "<< PCC onNewRequestFinished", cmd, requestStatus);

                if (cmd instanceof GetCrankLengthCmd) {
                    GetCrankLengthCmd getCrankLengthCmd = (GetCrankLengthCmd) cmd;
                    getCrankLengthCmd.onRequestFinished(isOK);
                    return;
                }

                if (cmd instanceof ManualZeroCmd) {
                    ManualZeroCmd manualZeroCmd = (ManualZeroCmd) cmd;
                    manualZeroCmd.onRequestFinished(isOK);
                    return;
                }

                L.e("onNewRequestFinished unexpected cmd", cmd);
            }
        }
    };

    /**
     * Needed as an argument to requestManualCalibration; the measurement data it receives is
     * ignored.
     */
    public final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver mMeasurementOutputDataReceiver = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
        @Override
        public void onNewMeasurementOutputData(long estTimestamp, EnumSet eventFlags, int instantaneousCalibrationId,
                int instantaneousCalibrationData, BigDecimal timeStampOfLastEstimatedAvgTorque, BigDecimal instantaneousCalibrationId2) {
        }
    };

    /**
     * Handles three calibration ids. Two store a result and mark the manual zero half as OK, one
     * marks it failed, and the rest are logged and ignored.
     */
    public final AntPlusBikePowerPcc.ICalibrationMessageReceiver mCalibrationMessageReceiver = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
        @Override
        public void onNewCalibrationMessage(long estTimestamp, EnumSet eventFlags,
                AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
            if (calibrationMessage == null || calibrationMessage.calibrationId == null) {
                L.e("<< PCC onNewCalibrationMessage calibrationMessage null");
                return;
            }

            switch (calibrationMessage.calibrationId) {
            case CTF_ZERO_OFFSET:
                Integer ctfOffset = calibrationMessage.ctfOffset;
                if (ctfOffset != null) {
                    L.i("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET data=" + ctfOffset);
                } else {
                    L.w("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET no ctfOffset, using 0");
                    // A missing offset is stored as 0 so a result always exists and the command
                    // can still complete as successful.
                    ctfOffset = 0;
                }
                synchronized (ML) {
                    // The result is stored before the command is told, so checkComplete finds it
                    // non-null.
                    ML.manualZeroCalibrationResult = new ManualZeroCalibrationResultPacket(ctfOffset);
                    if (ML.queue != null) {
                        CmdQueue.Cmd cmd = ML.queue.getCmd();
                        // Only a ManualZeroCmd at the head is completed; a message arriving while
                        // another command is outstanding is only logged.
                        if (cmd instanceof ManualZeroCmd) {
                            ManualZeroCmd manualZeroCmd = (ManualZeroCmd) cmd;
                            manualZeroCmd.onManualZeroRcvd(true);
                        } else {
                            L.e("onNewCalibrationMessage unexpected cmd", cmd);
                        }
                    } else {
                        L.e("onNewCalibrationMessage queue null");
                    }
                }
                break;

            case GENERAL_CALIBRATION_SUCCESS:
                // Handled like CTF_ZERO_OFFSET, but the result takes the general calibration data,
                // with 0 used when it is missing.
                Integer calibrationData = calibrationMessage.calibrationData;
                if (calibrationData != null) {
                    L.i("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS data=" + calibrationData);
                } else {
                    L.w("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS no calibrationData, using 0");
                    calibrationData = 0;
                }
                synchronized (ML) {
                    ML.manualZeroCalibrationResult = new ManualZeroCalibrationResultPacket(calibrationData);
                    if (ML.queue != null) {
                        CmdQueue.Cmd cmd = ML.queue.getCmd();
                        if (cmd instanceof ManualZeroCmd) {
                            ManualZeroCmd manualZeroCmd = (ManualZeroCmd) cmd;
                            manualZeroCmd.onManualZeroRcvd(true);
                        } else {
                            L.e("onNewCalibrationMessage unexpected cmd", cmd);
                        }
                    } else {
                        L.e("onNewCalibrationMessage queue null");
                    }
                }
                break;

            // The stored result is left unchanged, so only the manual zero flag records the
            // failure.
            case GENERAL_CALIBRATION_FAIL:
                L.e("<< PCC onNewCalibrationMessage FAILED", calibrationMessage.calibrationId);
                synchronized (ML) {
                    if (ML.queue != null) {
                        CmdQueue.Cmd cmd = ML.queue.getCmd();
                        if (cmd instanceof ManualZeroCmd) {
                            ManualZeroCmd manualZeroCmd = (ManualZeroCmd) cmd;
                            manualZeroCmd.onManualZeroRcvd(false);
                        } else {
                            L.e("onNewCalibrationMessage unexpected cmd", cmd);
                        }
                    } else {
                        L.e("onNewCalibrationMessage queue null");
                    }
                }
                break;

            default:
                L.i("<< PCC onNewCalibrationMessage not supported ignoring", calibrationMessage.calibrationId);
                break;
            }
        }
    };

    /**
     * Stores crank length and set-length support, registers the CrankLength capability, completes
     * a pending GetCrankLengthCmd and notifies support listeners. It also runs for parameters that
     * no queued command asked for.
     */
    public final AntPlusBikePowerPcc.ICrankParametersReceiver mCrankParametersReceiver = new AntPlusBikePowerPcc.ICrankParametersReceiver() {
        @Override
        public void onNewCrankParameters(long estTimestamp, EnumSet eventFlags, AntPlusBikePowerPcc.CrankParameters crankParameters) {
            // Any missing piece returns before ML is touched, so a partial message changes no
            // stored state.
            if (crankParameters == null) {
                L.e("<< PCC onNewCrankParameters crankParameters null");
                return;
            }

            AntPlusBikePowerPcc.CrankLengthStatus crankLengthStatus = crankParameters.getCrankLengthStatus();
            if (crankLengthStatus == null) {
                L.e("<< PCC onNewCrankParameters crankLengthStatus null");
                return;
            }

            BigDecimal crankLengthBigDec = crankParameters.getFullCrankLength();
            if (crankLengthBigDec == null) {
                L.e("<< PCC onNewCrankParameters crankLengthBigDec null");
                return;
            }

            synchronized (ML) {
                // Negative lengths are clamped: -1 becomes 0 mm, while 172.5 stays 172.5 mm.
                double mm = Math.max(0, crankLengthBigDec.doubleValue());
                ML.crankLength = Distance.fromMm(mm);

                // Other statuses keep the previously known support
                Boolean isSetCrankLengthSupported = ML.isSetCrankLengthSupported;
                // Invalid, default and manually set lengths all mark setting as supported; an
                // automatically set length takes the sensor's auto-support flag instead.
                switch (crankLengthStatus) {
                case INVALID_CRANK_LENGTH:
                    isSetCrankLengthSupported = true;
                    break;
                case DEFAULT_USED:
                    isSetCrankLengthSupported = true;
                    break;
                case SET_MANUALLY:
                    isSetCrankLengthSupported = true;
                    break;
                case SET_AUTOMATICALLY:
                    isSetCrankLengthSupported = crankParameters.isAutoCrankLengthSupported();
                    break;
                default:
                    break;
                }
                ML.isSetCrankLengthSupported = isSetCrankLengthSupported;

                L.i("<< PCC onNewCrankParameters", crankLengthStatus, "crankLength=" + ML.crankLength, "setAllowed=" + ML.isSetCrankLengthSupported);

                // Registered on every crank parameters message, not only on the first one.
                registerCapability(CapabilityType.CrankLength);

                if (ML.queue != null) {
                    CmdQueue.Cmd cmd = ML.queue.getCmd();
                    if (cmd instanceof GetCrankLengthCmd) {
                        GetCrankLengthCmd getCrankLengthCmd = (GetCrankLengthCmd) cmd;
                        // Passes whether a length is now stored; the ML.queue.onCmdRsp call inside
                        // checkComplete runs under the same ML lock.
                        getCrankLengthCmd.onCrankLengthRcvd(ML.crankLength != null);
                    } else {
                        L.e("onNewCrankParameters unexpected cmd", cmd);
                    }
                } else {
                    L.e("onNewCrankParameters no queue");
                }

                // Listeners hear the support flag on every parameters message, even when it has
                // not changed.
                notifySetCrankLengthSupport(ML.isSetCrankLengthSupported);
            }
        }
    };

    // CharacteristicHelper ////////////////////////////////////////////////////////////////////////

    @Override
    public void onDeviceConnected() {
        // Creates and starts the queue only when none exists, so a repeated connect keeps the
        // running queue. ManualZeroCalibration is registered on every call.
        super.onDeviceConnected();

        synchronized (ML) {
            if (ML.queue != null) {
                L.e("onDeviceConnected queue already exists");
            } else {
                L.i("onDeviceConnected creating queue");
                ML.queue = new CmdQueue(CPMCPA_Helper2.class.getSimpleName());
                ML.queue.start();
            }
            registerCapability(CapabilityType.ManualZeroCalibration);
        }
    }

    @Override
    public void onDeviceConnecting() {
        super.onDeviceConnecting();
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        // Disconnecting and disconnected both stop the queue; the second call finds it null and
        // does nothing.
        stopQueue("onDeviceDisconnected");
    }

    @Override
    public void onDeviceDisconnecting() {
        super.onDeviceDisconnecting();
        stopQueue("onDeviceDisconnecting");
    }

    /**
     * Stops the queue and drops it under ML, so later sends return false and receivers log "no
     * queue" until the next connect.
     */
    public final void stopQueue(String reason) {
        synchronized (ML) {
            if (ML.queue != null) {
                L.i("stopQueue cleaning up queue", reason);
                ML.queue.stop();
                ML.queue = null;
            }
        }
    }

    /**
     * Acts only on the first call. If no length is known, it schedules a crank-length read 2000 ms
     * later on the callback handler.
     */
    public void onCrankLengthSupportConfirmed() {
        synchronized (ML) {
            if (ML.crankLengthConfirmationRcvd) {
                return;
            }

            // The flag is set before the length check, so a later call never schedules a read,
            // even if the length is lost afterwards.
            ML.crankLengthConfirmationRcvd = true;

            if (ML.crankLength != null) {
                L.v("onCrankLengthSupportConfirmed crankLength already known");
                return;
            }

            L.v(">> HANDLER sendGetCrankLength in onCrankLengthSupportConfirmed");
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    L.v("<< HANDLER sendGetCrankLength in onCrankLengthSupportConfirmed");
                    // If the queue was stopped during the delay, this returns false and no read is
                    // made.
                    sendGetCrankLength();
                }
            }, 2000);
        }
    }
}
