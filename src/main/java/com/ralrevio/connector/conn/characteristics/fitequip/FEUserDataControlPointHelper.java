/*
 * Runs a user data control point over a Bluetooth LE characteristic as a state machine that
 * handles one request at a time: sending user data, querying supported workouts, listing upload
 * issues or uploading an item. Requests enter as events through the current State's handleEvent,
 * and replies arrive through processPacket, which maps each packet type to a response event. A
 * poller feeds poll events that time out the busy states. The current state and the packet id
 * counter live in the MustLock object ML and are touched only while holding its monitor. Each
 * outcome is reported by a notify method that posts a callback to the registered listeners on the
 * callback handler.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadItem;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadItemIssue;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_RequestSupportedWorkoutPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UserDataInputPacket;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class FEUserDataControlPointHelper extends ControlPointHelper implements Capability {

    /**
     * setState changes this logger's prefix to the new state's name, so every later log line shows
     * which state produced it.
     */
    public final Logger L = new Logger("FEUserDataControlPointHelper");

    /**
     * Serves both as the monitor and as the holder of shared state; every handleEvent call in this
     * class runs inside synchronized (ML), so poller ticks, incoming packets and app requests are
     * handled one at a time.
     */
    public final MustLock ML = new MustLock();

    /**
     * Request events start an operation and cancel events abandon it. The response events and
     * send_item_event carry the incoming packet as args[0], and poll carries the poll count as
     * args[0]. on_app_disconnect ends whatever request is active.
     */
    public enum Event {
        poll,

        send_user_data_cancel,
        send_user_data_rsp,

        get_supported_workouts_req,
        get_supported_workouts_rsp,

        get_issues_req,
        get_issues_cancel,
        get_issues_rsp,

        send_item_req,
        send_item_cancel,
        send_item_event,
        send_item_rsp,

        send_user_data_req,

        on_app_disconnect,
    }

    /**
     * The callback runnables iterate this set when they run on the callback handler; copy-on-write
     * iteration works on a snapshot, so changing the set from another thread does not disturb a
     * loop already in progress.
     */
    public final CopyOnWriteArraySet<FEUserDataControlPoint.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Only setState starts or stops this poller, so it ticks only while a request is in progress.
     */
    public final Poller mPoller = new Poller(1000, "FEUserDataControlPointHelper") {
        @Override
        public void onPoll() {
            synchronized (ML) {
                long pollCountSec = mPoller.getPollCountSec();
                // Logs only on counts divisible by 5, such as 5, 10 or 15, to keep the log short;
                // the state still receives every tick.
                if (pollCountSec % 5 == 0) {
                    L.v("onPoll");
                }
                // The count is boxed into the varargs array; each busy state unboxes args[0] back
                // to a long to compare it against its timeout.
                ML.state.handleEvent(Event.poll, pollCountSec);
            }
        }
    };

    public FEUserDataControlPointHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type characteristicType) {
        super(observer, characteristicType);

        // Goes through setState rather than relying on ML's initial Ready so that the poller is
        // stopped and the log prefix is set from the start.
        setState(new State_Ready());
    }

    @Override
    public void clearListeners() {
        // Callbacks already posted read mListeners only when they run, so clearing the set first
        // drops their notifications.
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Registers the capability only after the base class has done its own connect handling.
        registerCapability(Capability.CapabilityType.FEUserDataControlPoint);
    }

    @Override
    public void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        synchronized (ML) {
            // Lets the active state report result 7 to listeners and fall back to Ready; Ready
            // itself ignores this event.
            ML.state.handleEvent(Event.on_app_disconnect);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Each packet type is turned into the response event that the matching request state
        // expects; any type not listed here is dropped without effect.
        switch (packet.getPacketType()) {
            case 201:
                synchronized (ML) {
                    ML.state.handleEvent(Event.send_user_data_rsp, packet);
                }
                break;
            case 203:
                // Goes straight to listeners, without the lock or the state machine, so it is
                // reported whatever request is in progress.
                notifyUserDataInEffect();
                break;
            case 202:
                synchronized (ML) {
                    ML.state.handleEvent(Event.get_supported_workouts_rsp, packet);
                }
                break;
            case 205:
                synchronized (ML) {
                    ML.state.handleEvent(Event.get_issues_rsp, packet);
                }
                break;
            case 204:
                synchronized (ML) {
                    ML.state.handleEvent(Event.send_item_event, packet);
                }
                break;
            case 199:
                synchronized (ML) {
                    ML.state.handleEvent(Event.send_item_rsp, packet);
                }
                break;
        }
    }

    // handleEvent results: 0 ok, 1 unexpected, 2 busy, 4 request could not be sent
    public abstract class State {

        /**
         * The private constructor keeps every state subclass inside this helper class.
         */
        private State() {
        }

        /**
         * Callers must hold ML. Which positions in args are filled, and with what types, depends
         * on the event, as set out for Event; a wrong type fails with a ClassCastException.
         */
        public abstract int handleEvent(@NonNull Event event, @Nullable Object... args);

        /**
         * Only Ready returns true; setState uses this to decide whether to stop or restart the
         * poller.
         */
        public boolean isReady() {
            return false;
        }

        @NonNull
        @Override
        public abstract String toString();

        /**
         * Logs at error level and returns 1 for an event that makes no sense in the current state.
         */
        public int unexpected(@NonNull Event event) {
            L.e("handleEvent", event, "unexpected");
            return 1;
        }

        /**
         * Returns 2 when a new request arrives while another is still in progress; the running
         * request carries on.
         */
        public int busy(@NonNull Event event) {
            L.w("handleEvent", event, "busy");
            return 2;
        }

        /**
         * Returns 0, the same as success, so a caller cannot tell an ignored event from a handled
         * one.
         */
        public int ignore(@NonNull Event event) {
            L.v("handleEvent", event, "ignored");
            return 0;
        }
    }

    public class State_Ready extends State {

        private State_Ready() {
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        public int handleEvent(@NonNull Event event, @Nullable Object... args) {
            switch (event) {
                // setState stops the poller when entering Ready, so a tick reaching this state is
                // reported as unexpected.
                case poll:
                    return unexpected(event);
                // Events
                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);
                // No request is outstanding in Ready, so any response or upload event arriving
                // here is unexpected.
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);
                // Commands
                case get_supported_workouts_req:
                    // The state changes only after the write succeeds; on failure the helper stays
                    // in Ready and returns 4.
                    if (sendGetSupportedWorkoutsReq()) {
                        L.i("handleEvent", event, "sendGetSupportedWorkoutsReq OK");
                        setState(new State_GettingSupportedWorkouts());
                        return 0;
                    } else {
                        L.e("handleEvent", event, "sendGetSupportedWorkoutsReq FAILED");
                        return 4;
                    }
                case get_issues_req:
                    if (sendGetAllIssuesReq()) {
                        L.i("handleEvent", event, "sendGetAllIssuesReq OK");
                        setState(new State_GettingIssues());
                        return 0;
                    } else {
                        L.e("handleEvent", event, "sendGetAllIssuesReq FAILED");
                        return 4;
                    }
                case send_item_req: {
                    // send_item_req requires the FEUploadItem in args[0].
                    FEUserDataControlPoint.FEUploadItem uploadItem = (FEUserDataControlPoint.FEUploadItem) args[0];
                    if (sendBeginUploadReq(uploadItem)) {
                        L.i("sendUploadItem sendItemUploadPacket OK");
                        setState(new State_UploadingItem(uploadItem));
                        return 0;
                    } else {
                        L.e("sendUploadItem sendItemUploadPacket FAILED");
                        return 4;
                    }
                }
                case send_user_data_req: {
                    // send_user_data_req requires four arguments in this exact order: weight,
                    // height in centimetres (may be null), gender and user name (may be null).
                    Weight weight = (Weight) args[0];
                    Integer heightCm = (Integer) args[1];
                    GymConnUserData.FEGender gender = (GymConnUserData.FEGender) args[2];
                    String userName = (String) args[3];
                    if (sendUserDataReq(weight, heightCm, gender, userName)) {
                        setState(new State_SendingUserData());
                        return 0;
                    } else {
                        return 4;
                    }
                }
                case on_app_disconnect:
                    return ignore(event);
            }
            // Reached only by an Event constant that has no case in the switch above.
            Log.assert_(event);
            return unexpected(event);
        }
    }

    public class State_SendingUserData extends State {

        private State_SendingUserData() {
        }

        @NonNull
        @Override
        public String toString() {
            return "SendingUserData";
        }

        @Override
        public int handleEvent(@NonNull Event event, @Nullable Object... args) {
            switch (event) {
                case poll:
                    // The timeout fires on the first count above 3: counts 1 to 3 do nothing,
                    // count 4 reports result 6 and returns to Ready.
                    long pollCountSec = (long) args[0];
                    if (pollCountSec > 3) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifySendUserDataResult(6);
                        setState(new State_Ready());
                    }
                    return 0;
                // Events
                case send_user_data_rsp:
                    GCUDCPR_UserDataInputPacket userDataInputPacket = (GCUDCPR_UserDataInputPacket) args[0];
                    // Finish codes 0 and 2 both report result 1, code 1 reports 0 and code 3
                    // reports 5. Any other finish code reports no result but still returns to
                    // Ready.
                    int finishCode = userDataInputPacket.getFinishCode();
                    switch (finishCode) {
                        case 0:
                            notifySendUserDataResult(1);
                            break;
                        case 1:
                            notifySendUserDataResult(0);
                            break;
                        case 2:
                            notifySendUserDataResult(1);
                            break;
                        case 3:
                            notifySendUserDataResult(5);
                            break;
                    }
                    setState(new State_Ready());
                    return 0;
                // Commands
                case send_user_data_cancel:
                    // Returns to Ready without sending anything to the device and without
                    // notifying listeners.
                    L.w("handleEvent", event, "go to ready");
                    setState(new State_Ready());
                    return 0;
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);
                // A new request is refused with 2 while user data is still being sent.
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return busy(event);
                case on_app_disconnect:
                    // Listeners get result 7 before the state drops back to Ready.
                    notifySendUserDataResult(7);
                    setState(new State_Ready());
                    return 0;
            }
            Log.assert_(event);
            return unexpected(event);
        }
    }

    public class State_GettingIssues extends State {

        /**
         * Collects issues as they arrive; this same array is handed to listeners with the final
         * result and is dropped together with the state once the state is replaced.
         */
        public final Array<FEUserDataControlPoint.FEUploadItemIssue> issues = new Array<FEUserDataControlPoint.FEUploadItemIssue>();

        private State_GettingIssues() {
        }

        @NonNull
        @Override
        public String toString() {
            return "GettingIssues";
        }

        @Override
        public int handleEvent(@NonNull Event event, @Nullable Object... args) {
            switch (event) {
                case poll:
                    long pollCountSec = (long) args[0];
                    // Issue listing allows counts up to 16 before timing out with result 6, and it
                    // reports the issues gathered so far.
                    if (pollCountSec > 16) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifyGetIssuesResult(6, issues);
                        setState(new State_Ready());
                    }
                    return 0;
                // Events
                case get_issues_rsp:
                    GCUDCPE_UploadIssuesPacket uploadIssuesPacket = (GCUDCPE_UploadIssuesPacket) args[0];
                    // Type 0 ends the request with result 0 and type 1 ends it with result 1. Type
                    // 2 adds one issue and stays in this state. For example, three type 2 packets
                    // followed by a type 0 packet report progress 1, 2 and 3, then result 0 with
                    // three issues. Any other type is ignored.
                    int packetType = uploadIssuesPacket.getUploadIssuesPacketType();

                    switch (packetType) {
                        case 0:
                            L.i("handleEvent", event, packetType);
                            notifyGetIssuesResult(0, issues);
                            setState(new State_Ready());
                            break;
                        case 1:
                            L.e("handleEvent", event, packetType);
                            notifyGetIssuesResult(1, issues);
                            setState(new State_Ready());
                            break;
                        case 2:
                            FEUserDataControlPoint.FEUploadItemIssue uploadItemIssue = uploadIssuesPacket.getUploadItemIssue();
                            if (uploadItemIssue != null) {
                                issues.add(uploadItemIssue);
                                notifyGetIssuesProgress(issues.size());
                            } else {
                                Log.assert_("UploadIssuesPacketType type ISSUE had null issue");
                            }
                            break;
                    }

                    return 0;
                // Commands
                case get_issues_cancel:
                    // Result 3 is reported and Ready is entered whether or not the cancel write
                    // succeeds; the outcome only chooses the log level.
                    boolean cancelSent = sendCancelGetAllIssuesReq();
                    L.ie(cancelSent, "handleEvent", event, "sendCancelGetAllIssuesReq", ToString.ok(cancelSent));
                    notifyGetIssuesResult(3, issues);
                    setState(new State_Ready());
                    return 0;
                // Here upload packets and other cancels are ignored rather than reported as
                // unexpected.
                case send_user_data_cancel:
                case send_item_cancel:
                case send_item_rsp:
                case send_item_event:
                    return ignore(event);
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                    return unexpected(event);
                case send_user_data_req:
                case get_supported_workouts_req:
                case get_issues_req:
                case send_item_req:
                    return busy(event);
                case on_app_disconnect:
                    // Listeners get result 7 together with the issues gathered so far.
                    notifyGetIssuesResult(7, issues);
                    setState(new State_Ready());
                    return 0;
            }
            Log.assert_(event);
            return unexpected(event);
        }
    }

    public class State_GettingSupportedWorkouts extends State {

        private State_GettingSupportedWorkouts() {
        }

        @NonNull
        @Override
        public String toString() {
            return "GettingSupportedWorkouts";
        }

        @Override
        public int handleEvent(@NonNull Event event, @Nullable Object... args) {
            switch (event) {
                case poll:
                    long pollCountSec = (long) args[0];
                    // This query times out on the first count above 12 with result 6, and vendor
                    // and the workout list are both null.
                    if (pollCountSec > 12) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifyGetSupportedWorkouts(6, null, null);
                        setState(new State_Ready());
                    }
                    return 0;
                // Events
                case get_supported_workouts_rsp:
                    GCUDCPR_RequestSupportedWorkoutPacket workoutPacket = (GCUDCPR_RequestSupportedWorkoutPacket) args[0];
                    // Vendor and the workout list are passed only when the response code counts as
                    // success; otherwise result 1 is reported with both null.
                    if (GCUDCPR_Packet.GCUDCP_RspCode.success(workoutPacket.getRspCode())) {
                        notifyGetSupportedWorkouts(0, workoutPacket.getVendor(), workoutPacket.getSupportedWorkouts());
                    } else {
                        notifyGetSupportedWorkouts(1, null, null);
                    }
                    setState(new State_Ready());
                    return 0;
                // Commands
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return busy(event);
                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);
                case send_user_data_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);
                case on_app_disconnect:
                    notifyGetSupportedWorkouts(7, null, null);
                    setState(new State_Ready());
                    return 0;
            }
            Log.assert_(event);
            return unexpected(event);
        }
    }

    public class State_UploadingItem extends State {

        /**
         * Sequence number expected in the next chunk acknowledgement (opcode 32); it starts at 0
         * and goes up by one for each matching acknowledgement.
         */
        public int chunkSequenceNumber = 0;

        /**
         * Bytes in the chunk waiting for acknowledgement; they are added into bytesSent once that
         * chunk is acknowledged.
         */
        public int bytesSentInLastChunk = 0;

        /**
         * Running total of acknowledged bytes.
         */
        public int bytesSent = 0;

        public State_UploadingItem(@NonNull FEUserDataControlPoint.FEUploadItem uploadItem) {
        }

        @NonNull
        @Override
        public String toString() {
            return "UploadingItem";
        }

        @Override
        public int handleEvent(@NonNull Event event, @Nullable Object... args) {
            switch (event) {
                case poll:
                    long pollCountSec = (long) args[0];
                    // Times out on the first count above 16 with result 6.
                    if (pollCountSec > 16) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifySendUploadItemResult(6, null);
                        setState(new State_Ready());
                    } else if (pollCountSec % 3 == 0) {
                        sendGetUploadProcessingStatus();
                    }
                    return 0;
                // Commands
                case send_item_cancel:
                    // Like issue listing, this reports result 3 and returns to Ready whether or
                    // not the cancel write succeeds.
                    boolean cancelSent = sendCancelUploadItemReq();
                    L.ie(cancelSent, "handleEvent", event, "sendCancelUploadItemReq", ToString.ok(cancelSent));
                    notifySendUploadItemResult(3, null);
                    setState(new State_Ready());
                    return 0;
                // Cancels for other requests are ignored while an item uploads.
                case send_user_data_cancel:
                case get_issues_cancel:
                    return ignore(event);
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                    return unexpected(event);
                case send_user_data_req:
                case get_supported_workouts_req:
                case get_issues_req:
                case send_item_req:
                    return busy(event);
                // Events
                case send_item_event:
                    GCUDCPE_ItemUploadPacket itemUploadPacket = (GCUDCPE_ItemUploadPacket) args[0];
                    int eventCode = itemUploadPacket.getEventCode();

                    // Event code 11 reports failure, 12 reports success and 13 reports upload
                    // progress. Failure and success return the state to Ready.
                    switch (eventCode) {
                        case 11:
                            notifySendUploadItemResult(1, null);
                            setState(new State_Ready());
                            break;
                        case 12:
                            notifySendUploadItemResult(0, null);
                            setState(new State_Ready());
                            break;
                        case 13:
                            // Values outside 0 to 100 are logged and dropped by
                            // notifySendUploadItemProgress.
                            int uploadProgress = itemUploadPacket.getUploadProgress();
                            notifySendUploadItemProgress(uploadProgress);
                            break;
                        default:
                            L.e("handleEvent", event, "unexpected eventCode", eventCode);
                            break;
                    }
                    return 0;
                case on_app_disconnect:
                    notifySendUploadItemResult(7, null);
                    setState(new State_Ready());
                    return 0;
                case send_item_rsp:
                    // The item upload responses are told apart by opcode; rspCode and the error
                    // field are checked only for opcodes 31, 32 and 33.
                    GCUDCPR_ItemUploadPacket uploadPacket = (GCUDCPR_ItemUploadPacket) args[0];
                    int rspCode = uploadPacket.getRspCode();

                    int opCode = uploadPacket.getOpCode();

                    switch (opCode) {
                        // These opcodes are logged and ignored without leaving the upload state.
                        case 0:
                        case 1:
                        case 11:
                        case 35:
                        case 51:
                        case 52:
                            L.v("handleEvent", event, "ignoring", opCode);
                            return 0;
                        // A success response code with error 0 keeps the upload going. A failing
                        // response code or any nonzero error reports result 1 and returns to
                        // Ready.
                        case 31: {
                            if (GCUDCPR_Packet.GCUDCP_RspCode.success(rspCode)) {
                                int error = uploadPacket.getError();

                                if (error == 0) {
                                    uploadPacket.getItemType();
                                    return 0;
                                } else {
                                    L.e("handleEvent", event, "errorCode", error);
                                    notifySendUploadItemResult(1, null);
                                    setState(new State_Ready());
                                }
                            } else {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(1, null);
                                setState(new State_Ready());
                            }
                            return 0;
                        }
                        // Processing status replies use the same progress callback as upload event
                        // 13, and they get the same range check.
                        case 36:
                            int processingProgress = uploadPacket.getProcessingProgress();
                            notifySendUploadItemProgress(processingProgress);
                            return 0;
                        // Handled the same way as opcode 31.
                        case 33: {
                            if (GCUDCPR_Packet.GCUDCP_RspCode.success(rspCode)) {
                                int error = uploadPacket.getError();

                                if (error == 0) {
                                    uploadPacket.getItemType();
                                    return 0;
                                } else {
                                    L.e("handleEvent", event, "errorCode", error);
                                    notifySendUploadItemResult(1, null);
                                    setState(new State_Ready());
                                }
                            } else {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(1, null);
                                setState(new State_Ready());
                            }
                            return 0;
                        }
                        // Chunk acknowledgement. A failing response code, a nonzero error or an
                        // unexpected sequence number each end the upload with result 1; the checks
                        // run in that order.
                        case 32: {
                            if (!GCUDCPR_Packet.GCUDCP_RspCode.success(rspCode)) {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(1, null);
                                setState(new State_Ready());
                                return 0;
                            }
                            int error = uploadPacket.getError();
                            if (error != 0) {
                                L.e("handleEvent", event, "errorCode", error);
                                notifySendUploadItemResult(1, null);
                                setState(new State_Ready());
                                return 0;
                            }
                            int seqNumber = uploadPacket.getSeqNumber();
                            // The acknowledgement must carry the expected number exactly: with
                            // chunkSequenceNumber at 0, only seqNumber 0 is accepted, and an
                            // acknowledgement with 1 ends the upload.
                            if (seqNumber != chunkSequenceNumber) {
                                L.e("handleEvent", error, "sequence number mismatch actual=" + seqNumber, "expected=" + chunkSequenceNumber);
                                notifySendUploadItemResult(1, null);
                                setState(new State_Ready());
                                return 0;
                            }
                            // Only a matching acknowledgement moves the counters on: the sequence
                            // goes up by one and the bytes of the last chunk are added into the
                            // total.
                            chunkSequenceNumber++;
                            bytesSent += bytesSentInLastChunk;
                            bytesSentInLastChunk = 0;

                            if (sendNextUploadChunk()) {
                                L.i("handleEvent", event, "OK");
                                // Resetting the poll count makes the 16 count timeout run from the
                                // latest acknowledged chunk rather than from the start of the
                                // upload.
                                mPoller.resetPollCount();
                            } else {
                                L.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                notifySendUploadItemResult(1, null);
                                setState(new State_Ready());
                            }
                            return 0;
                        }
                        default:
                            return 0;
                    }
            }
            Log.assert_(event);
            return unexpected(event);
        }

        public final boolean sendNextUploadChunk() {
            return false;
        }
    }

    /**
     * The lock is reentrant, so states can call this while already holding ML. Replacing the state
     * object drops that state's fields, such as the issues array and the chunk counters. Every
     * state except Ready restarts the poller.
     */
    public final void setState(@NonNull State state) {
        synchronized (ML) {
            L.i("setState", ML.state, "to", state);
            ML.state = state;
            L.setPrefix(state.toString());
            if (state.isReady()) {
                mPoller.stop();
            } else {
                mPoller.restart();
            }
        }
    }

    /**
     * Posting is skipped when there are no listeners. Otherwise each listener gets the result on
     * the callback handler, not on the thread that produced the event.
     */
    public final void notifySendUserDataResult(final int result) {
        L.i("notifySendUserDataResult", result);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onReportUserDataResult(result);
                }
            }
        });
    }

    /**
     * Vendor and supportedWorkouts are null except after a successful response.
     */
    public final void notifyGetSupportedWorkouts(final int result,
                                                 @Nullable final Integer vendor,
                                                 @Nullable final List<Integer> supportedWorkouts) {
        L.i("notifyGetSupportedWorkouts", result, vendor);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onReportSupportedWorkouts(result, vendor, supportedWorkouts);
                }
            }
        });
    }

    /**
     * Every call in this class passes null for uploadItem.
     */
    public final void notifySendUploadItemResult(final int result, @Nullable final FEUploadItem uploadItem) {
        L.i("notifySendUploadItemResult", result, uploadItem);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onReportUploadItemResult(result, uploadItem);
                }
            }
        });
    }

    public final void notifySendUploadItemProgress(final int progressPercent) {
        // Range check: for example, 101 or -1 is logged at error level and never reaches
        // listeners.
        if (progressPercent < 0 || progressPercent > 100) {
            L.e("notifySendUploadItemProgress invalid progressPercent", progressPercent);
            return;
        }
        L.v("notifySendUploadItemProgress", progressPercent);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onReportUploadItemProgress(progressPercent);
                }
            }
        });
    }

    /**
     * Listeners receive the state's own array rather than a copy; it stops growing once the state
     * is left, which happens in every path that calls this method.
     */
    public final void notifyGetIssuesResult(final int result, @NonNull final Collection<FEUploadItemIssue> issues) {
        L.i("notifyGetIssuesResult", result, issues.size());
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onReportIssuesResult(result, issues);
                }
            }
        });
    }

    /**
     * Sends the running total of issues received, not the number added by this packet.
     */
    public final void notifyGetIssuesProgress(final int issuesCount) {
        L.i("notifyGetIssuesProgress", issuesCount);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onReportIssuesProgress(issuesCount);
                }
            }
        });
    }

    /**
     * Signals that the device has put the user data into effect; called only for packet type 203
     * in processPacket.
     */
    public final void notifyUserDataInEffect() {
        L.i("notifyUserDataInEffect");
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FEUserDataControlPoint.Listener listener : mListeners) {
                    listener.onReportUserDataInEffect();
                }
            }
        });
    }

    /**
     * Everything in here must be read and written only while synchronized on this object.
     */
    public class MustLock {

        /**
         * Replaced only through setState.
         */
        public State state = new State_Ready();

        /**
         * Counter that nextPacketId hands out and wraps.
         */
        public int packetId = 0;

        private MustLock() {
        }
    }

    /**
     * Returns ids from 0 to 1000: when packetId is 1000 it returns 1000 and leaves 1001, and the
     * next call resets it and returns 0.
     */
    public final int nextPacketId() {
        synchronized (ML) {
            if (ML.packetId > 1000) {
                ML.packetId = 0;
            }
            return ML.packetId++;
        }
    }

    public final boolean sendUserDataReq(@NonNull Weight weight,
                                         @Nullable Integer heightCm,
                                         @NonNull GymConnUserData.FEGender gender,
                                         @Nullable String name) {
        // The request may be split into several packets, which are written in order.
        Collection<byte[]> packets = GCUDCPR_UserDataInputPacket.encodeRequest(weight, heightCm, gender, name);

        // An empty encoding counts as failure, so the state machine stays in Ready.
        if (packets.isEmpty()) {
            L.e("sendUserDataReq no packets");
            return false;
        }

        // Stops at the first failed write and returns false. Packets written before it have
        // already gone to the device.
        for (byte[] packet : packets) {
            if (!executeWriteCommand(packet, 201).success()) {
                return false;
            }
        }

        return true;
    }

    public final boolean sendGetSupportedWorkoutsReq() {
        L.i("sendGetSupportedWorkoutsReq");
        // This request and sendUserDataReq are written without a packet id; the other requests
        // take one from nextPacketId.
        return executeWriteCommand(GCUDCPR_RequestSupportedWorkoutPacket.encodeReq(), 202).success();
    }

    public final boolean sendGetAllIssuesReq() {
        L.i("sendGetAllIssuesReq");
        // Each call uses up one packet id, even if the write fails.
        return executeWriteCommand(GCUDCPR_UploadIssuesPacket.encodeGetAllIssuesReq(), 200, nextPacketId()).success();
    }

    public final boolean sendCancelGetAllIssuesReq() {
        L.i("sendCancelGetAllIssuesReq");
        // The cancel takes a fresh id rather than reusing the id of the original request.
        return executeWriteCommand(GCUDCPR_UploadIssuesPacket.encodeCancelReq(), 200, nextPacketId()).success();
    }

    public final boolean sendBeginUploadReq(@NonNull FEUploadItem uploadItem) {
        L.i("sendBeginUploadReq", uploadItem);
        // Only a true result moves Ready into State_UploadingItem.
        return executeWriteCommand(GCUDCPR_ItemUploadPacket.encodeBeginUploadReq(uploadItem), 199, nextPacketId()).success();
    }

    /**
     * Called only from the upload state's cancel handling, which ignores failure apart from the
     * log level.
     */
    public final boolean sendCancelUploadItemReq() {
        L.i("sendCancelUploadItemReq");
        return executeWriteCommand(GCUDCPR_ItemUploadPacket.encodeCancelReq(), 199, nextPacketId()).success();
    }

    /**
     * Sent on the poll schedule of the upload state, which ignores the returned value.
     */
    public final boolean sendGetUploadProcessingStatus() {
        L.i("sendGetUploadProcessingStatus");
        return executeWriteCommand(GCUDCPR_ItemUploadPacket.encodeGetUploadProcessingStatusReq(), 199,
                nextPacketId()).success();
    }
}
