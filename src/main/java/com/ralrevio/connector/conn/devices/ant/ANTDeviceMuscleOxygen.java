/*
 * Connects an ANT+ muscle oxygen sensor through ANTCustomPccMuscleOxygen and turns each
 * measurement page into a MuscleOxygenPacket for processPacket. It also runs a queue of
 * acknowledged commands and keeps at most one command in flight. sendCommand appends to the queue
 * and processCommand moves the head into processingCommandRequest and sends it. The PCC's result
 * callbacks then advance the queue on SUCCESS, resend on FAIL_NO_ACK, wait for
 * onCanSendAcknowledgedData after FAIL_BLOCKED, or empty the queue on CANCELLED. All queue state
 * sits in ML and is read and written only while holding ML's monitor.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.ANTPlusMuscleOxygenSessionStateControlHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.HemoglobinConcentrationHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.SaturatedHemoglobinHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.profiles.ANTCustomPccMuscleOxygen;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage;

import java.util.LinkedList;
import java.util.List;

public class ANTDeviceMuscleOxygen extends ANTDeviceCustom {

    private final Logger L;

    /**
     * Fields read and written only under synchronized (ML). A non-null processingCommandRequest
     * means one command has been sent and its result callback has not yet moved the queue on.
     */
    private class MustLock {
        CommandRequest processingCommandRequest = null;
        final List<CommandRequest> queuedCommandRequests = new LinkedList<>();
        boolean acknowledgedMessageBlocked = false; // Blocked by an ongoing PCC message
        /**
         * Set when sendCommand enqueues START_SESSION or STOP_SESSION, before the sensor
         * acknowledges it. Queuing START then STOP back to back leaves this false even though
         * START has not yet gone out.
         */
        boolean started = false;                    // as set in sendCommand (not from message)
    }

    /**
     * ML is both the state holder and the lock. The nested synchronized blocks in this class rely
     * on Java monitors being reentrant.
     */
    private final MustLock ML = new MustLock();

    //
    // Helpers
    //

    private final SaturatedHemoglobinHelper mSaturatedHemoglobinHelper;

    private final HemoglobinConcentrationHelper mHemoglobinConcentrationHelper;

    private final ANTPlusMuscleOxygenSessionStateControlHelper mSessionStateControlPointHelper;

    //
    // ANTCustomPccMuscleOxygen
    //

    private final ANTCustomPccMuscleOxygen mANTCustomPccMuscleOxygen;

    /**
     * Callback object handed to mANTCustomPccMuscleOxygen in the constructor. It receives decoded
     * pages and the outcome of each acknowledged send.
     */
    private final ANTCustomPccMuscleOxygen.Parent mANTCustomPccMuscleOxygenParent = new ANTCustomPccMuscleOxygen.Parent() {

        @Override
        public void onNewDataPage(ANTPlusMuscleOxygenDataPage page) {
            L.i("onNewDataPage", page);

            // Only measurement pages are acted on. Commands pages and any other page type are
            // logged and dropped.
            switch (page.getPageType()) {
                case MUSCLE_OXYGEN_DATA:
                    onMuscleOxygenDataPage((ANTPlusMuscleOxygenMeasurementDataPage) page);
                    break;
                case COMMANDS:
                    break;
                default:
                    break;
            }
        }

        private void onMuscleOxygenDataPage(ANTPlusMuscleOxygenMeasurementDataPage page) {
            ANTPlusMuscleOxygenMeasurementDataPage.ReadingState saturatedHemoglobinPercentReadingState = page.getCurrentSaturatedHemoglobinPercentReadingState();
            // A usable saturation reading while started is false means the sensor is measuring
            // without a session this device started, so a STOP_SESSION is queued. The pending
            // check stops every following page from queuing another. For example, a VALID page
            // arriving with an empty queue queues STOP, and the next page sees STOP in flight and
            // does nothing.
            if (saturatedHemoglobinPercentReadingState != ANTPlusMuscleOxygenMeasurementDataPage.ReadingState.INVALID) {
                synchronized (ML) {
                    if (!ML.started) {
                        L.v("internalProcessDeviceTypeSpecificPage Valid reading while NOT STARTED");
                        if (!stopRequested() && !startRequested()) {
                            L.v("internalProcessDeviceTypeSpecificPage No START/STOP request in queue, sending STOP");
                            sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId.STOP_SESSION);
                        } else {
                            L.v("internalProcessDeviceTypeSpecificPage START/STOP already requested");
                        }
                    }
                }
            }

            if (page.getNotifications().contains(ANTPlusMuscleOxygenMeasurementDataPage.Notification.UTC_TIME_REQUIRED)) {
                // The sensor asked for the time, so send it
                sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId.SET_TIME);
            }

            // The packet is built on every measurement page, even when a reading is INVALID.
            // Consumers must therefore check each state before trusting the value beside it.
            OpticalMeasurementState totalHemoglobinState = toOpticalMeasurementReadingState(page.getTotalHemoglobinConcentrationReadingState());
            Double totalHemoglobin = page.getTotalHemoglobinConcentration();

            OpticalMeasurementState saturatedHemoglobinState = toOpticalMeasurementReadingState(page.getCurrentSaturatedHemoglobinPercentReadingState());
            Double saturatedHemoglobin = page.getCurrentSaturatedHemoglobinPercent();

            processPacket(new MuscleOxygenPacket(totalHemoglobinState, totalHemoglobin,
                    saturatedHemoglobinState, saturatedHemoglobin));
        }

        @Override
        public void onAcknowledgedDataRequestResult(ANTCustomPcc.CommandRequestResult requestAccessResult) {
            L.v("onAcknowledgedDataRequestResult", requestAccessResult);

            switch (requestAccessResult) {
                case SUCCESS:
                    // Move to the next command (if any)
                    L.d("onAcknowledgedDataRequestResult Move to the next command (if any)", requestAccessResult);
                    // The in-flight command was acknowledged, so processNextCommand clears it and
                    // sends the next queued one, if there is one.
                    processNextCommand();
                    break;
                case FAIL_NO_ACK:
                    // Try the current command again
                    L.d("onAcknowledgedDataRequestResult Try the current command again", requestAccessResult);
                    // Resends the same processingCommandRequest. The queue does not advance until
                    // a SUCCESS or CANCELLED result arrives.
                    sendProcessingCommandRequest();
                    break;
                case FAIL_BLOCKED:
                    // Wait for state change to unblock.
                    L.d("onAcknowledgedDataRequestResult Wait for state change to unblock", requestAccessResult);
                    synchronized (ML) {
                        // processingCommandRequest stays set while blocked, so processCommand will
                        // not start another command. The flag tells onCanSendAcknowledgedData to
                        // resend this one.
                        ML.acknowledgedMessageBlocked = true;
                        L.d("onAcknowledgedDataRequestResult Set acknowledgedMessageBlocked true");
                    }
                    break;
                case FAIL_EXISTING_ACK_PENDING:
                    // Definitely should not happen
                    throw new AssertionError(requestAccessResult);
                case CANCELLED:
                    // Any commands that were in progress should not be sent.
                    L.d("onAcknowledgedDataRequestResult Clearing all command requests");
                    synchronized (ML) {
                        // Drops both the in-flight command and everything queued behind it.
                        clearCommands();
                    }
                    break;
                default:
                    // Other errors
                    break;
            }
        }

        @Override
        public void onCanSendAcknowledgedData() {
            // Resend the current command if it was blocked before
            L.v("onCanSendAcknowledgedData");
            synchronized (ML) {
                L.v("onCanSendAcknowledgedData acknowledgedMessageBlocked =", ML.acknowledgedMessageBlocked);
                // Resends only if a FAIL_BLOCKED result was seen. The flag is cleared first so
                // that a repeated signal does not send the command twice.
                if (ML.acknowledgedMessageBlocked) {
                    ML.acknowledgedMessageBlocked = false;
                    L.d("onCanSendAcknowledgedData Set acknowledgedMessageBlocked false");
                    sendProcessingCommandRequest();
                }
            }
        }
    };

    /**
     * The three helpers share one observer from getHelperObserver. The PCC receives the inherited
     * mDeviceStateChangeReceiver and the parent callbacks above.
     */
    protected ANTDeviceMuscleOxygen(Context context, ANTSensorConnectionParams txParams, BaseDevice.Observer observer) {
        super(context, txParams, observer);

        // The logger tag includes the device number, so log lines from several sensors of this
        // kind can be told apart.
        L = new Logger("ANTDeviceMuscleOxygen:" + txParams.getDeviceNumber());

        CharacteristicHelper.Observer obs = getHelperObserver();
        mSaturatedHemoglobinHelper = new SaturatedHemoglobinHelper(obs);
        mHemoglobinConcentrationHelper = new HemoglobinConcentrationHelper(obs);
        mSessionStateControlPointHelper = new ANTPlusMuscleOxygenSessionStateControlHelper(obs);
        mANTCustomPccMuscleOxygen = new ANTCustomPccMuscleOxygen(context, txParams,
                mDeviceStateChangeReceiver, mANTCustomPccMuscleOxygenParent);
    }

    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public void init() {
        L.v("init");
        // super.init runs first, then the three helpers are registered.
        super.init();
        registerHelper(mSaturatedHemoglobinHelper);
        registerHelper(mHemoglobinConcentrationHelper);
        registerHelper(mSessionStateControlPointHelper);
    }

    @Override
    protected void requestAccess(Context context) {
        L.i("requestAccess");

        // Starts the PCC and gives the session-state helper this device as its control interface
        // before access is reported.
        mANTCustomPccMuscleOxygen.start();
        mSessionStateControlPointHelper.setControlInterface(this);

        // Report access as granted with the current device state
        Handler.main("").post(new Runnable() {
            @Override
            public void run() {
                DeviceState currentDeviceState = mANTCustomPccMuscleOxygen.getCurrentDeviceState();
                onRequestAccessResult(mANTCustomPccMuscleOxygen, RequestAccessResult.SUCCESS, currentDeviceState);
            }
        });
    }

    /**
     * Maps each of the three reading states one to one. Any other value reaches the
     * AssertionError, and a null argument fails in the switch with a NullPointerException.
     */
    private static OpticalMeasurementState toOpticalMeasurementReadingState(ANTPlusMuscleOxygenMeasurementDataPage.ReadingState readingState) {
        switch (readingState) {
            case VALID:
                return OpticalMeasurementState.VALID;
            case AMBIENT_LIGHT_TOO_HIGH:
                return OpticalMeasurementState.AMBIENT_LIGHT_TOO_HIGH;
            case INVALID:
                return OpticalMeasurementState.INVALID;
        }

        throw new AssertionError("Unhandled value" + readingState);
    }

    //--------------------------------------------
    // Commands
    //--------------------------------------------

    private static class CommandRequest {

        final ANTPlusMuscleOxygenCommandsPage.CommandId command;

        /**
         * Records when the command was requested. For SET_TIME it is replaced with the current
         * time at each send.
         */
        final TimeInstant timestamp;

        CommandRequest(ANTPlusMuscleOxygenCommandsPage.CommandId commandId, TimeInstant timestamp) {
            this.command = commandId;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "CommandRequest{" +
                    "command=" + command +
                    ", timestamp=" + timestamp +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CommandRequest that = (CommandRequest) o;

            if (command != that.command) return false;
            return timestamp.equals(that.timestamp);
        }

        // When overriding the equals method, you must also override the hashCode() method

        @Override
        public int hashCode() {
            // Combines the same two fields as equals, so equal requests hash alike.
            int result = command.hashCode();
            result = 31 * result + timestamp.hashCode();
            return result;
        }
    }

    /**
     * Checks the in-flight request first and then the queue, all under ML, so the answer cannot
     * change partway through the check.
     */
    private boolean commandRequested(ANTPlusMuscleOxygenCommandsPage.CommandId command) {
        synchronized (ML) {
            if (ML.processingCommandRequest != null && ML.processingCommandRequest.command == command) {
                return true;
            }

            for (CommandRequest request : ML.queuedCommandRequests) {
                if (request.command == command) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean stopRequested() {
        return commandRequested(ANTPlusMuscleOxygenCommandsPage.CommandId.STOP_SESSION);
    }

    private boolean startRequested() {
        return commandRequested(ANTPlusMuscleOxygenCommandsPage.CommandId.START_SESSION);
    }

    /**
     * Send a {@link ANTPlusMuscleOxygenCommandsPage.CommandId} Command to the ANT Muscle Oxygen sensor.
     *
     * @param command The {@link ANTPlusMuscleOxygenCommandsPage.CommandId} Command to be sent.
     */
    public void sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId command) {
        // Stamps the request with the time it was queued.
        sendCommand(command, TimeInstant.now());
    }

    public void sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId command, TimeInstant timestamp) {
        L.v("sendCommand", command, timestamp);

        synchronized (ML) {
            if (command == ANTPlusMuscleOxygenCommandsPage.CommandId.START_SESSION) {
                L.v("sendCommand State=STARTED");
                ML.started = true;
            } else if (command == ANTPlusMuscleOxygenCommandsPage.CommandId.STOP_SESSION) {
                L.v("sendCommand State=NOT STARTED");
                ML.started = false;
            }

            // Appending and then calling processCommand sends the command at once when nothing is
            // in flight. Otherwise it waits its turn behind earlier requests.
            ML.queuedCommandRequests.add(new CommandRequest(command, timestamp));
            processCommand();
        }
    }

    /**
     * Called after a SUCCESS result. Clearing processingCommandRequest is what lets processCommand
     * take the next request.
     */
    private void processNextCommand() {
        synchronized (ML) {
            L.d("processNextCommand Finished processing", ML.processingCommandRequest);
            ML.processingCommandRequest = null;
            processCommand();
        }
    }

    private void processCommand() {
        synchronized (ML) {
            L.v("processCommand Queued commands: ", ML.queuedCommandRequests);

            // Keeps at most one command in flight. The rest wait until processNextCommand clears
            // this field.
            if (ML.processingCommandRequest != null) {
                L.d("processCommand Already processing a command:", ML.processingCommandRequest);
                return;
            }

            if (ML.queuedCommandRequests.size() == 0) {
                L.v("processCommand No commands to be processed");
                return;
            }

            // Takes the oldest request first, so commands reach the sensor in the order they were
            // queued.
            ML.processingCommandRequest = ML.queuedCommandRequests.remove(0);
            L.d("processCommand Grabbed next command for sending:", ML.processingCommandRequest);
            sendProcessingCommandRequest();
        }
    }

    /**
     * Used both for a first send and for every retry after FAIL_NO_ACK or a blocked send. It does
     * nothing when no request is in flight, for example after CANCELLED has cleared the queue.
     */
    private void sendProcessingCommandRequest() {
        synchronized (ML) {
            if (ML.processingCommandRequest == null) {
                L.e("sendProcessingCommandRequest processingCommandRequest null");
                return;
            }

            ANTPlusMuscleOxygenCommandsPage.CommandId command = ML.processingCommandRequest.command;
            TimeInstant timestamp = ML.processingCommandRequest.timestamp;

            if (command == ANTPlusMuscleOxygenCommandsPage.CommandId.SET_TIME) {
                // Set time always sends the time of the actual send
                timestamp = TimeInstant.now();
            }

            L.d("sendProcessingCommandRequest:", command, timestamp);

            ANTPlusMuscleOxygenCommandsPage commandsPage = new ANTPlusMuscleOxygenCommandsPage(command, timestamp);

            // Each send's outcome comes back through onAcknowledgedDataRequestResult, which
            // decides whether to advance, retry or wait.
            mANTCustomPccMuscleOxygen.sendAcknowledgedData(commandsPage);
        }
    }

    private void clearCommands() {
        L.v("clearCommands");
        synchronized (ML) {
            ML.processingCommandRequest = null;
            ML.queuedCommandRequests.clear();
        }
    }

}
