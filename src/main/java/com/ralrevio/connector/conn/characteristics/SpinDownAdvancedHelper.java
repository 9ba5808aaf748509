/*
 * Drives a multi-step trainer calibration over a control point: an optional warm-up, a spindown
 * with the brake off, a spindown with the brake on, and then a read of a model brake strength,
 * from which a brake factor is computed and written back. Requests go out through the send
 * methods. Responses reach processPacket, which turns each packet type into an Event and hands it,
 * under the ML monitor, to the state object held in ML.state. A one-second poller feeds poll
 * events that carry elapsed milliseconds and the current speed, and the states use them for
 * timeouts and speed targets. Each transition goes through gotoState, which restarts or stops the
 * poller and notifies listeners, and each error code is reported through handleFailureGoToReady,
 * which returns the machine to READY.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.CalibrationStatus.CalibrationType;
import com.ralrevio.connector.capabilities.CalibrationStatus.Data;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownBrakeOnPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadModelBrakeStrengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Spindown manager.
 * 
 * Asynchronously performs a spindown, and calculates and automatically sets the
 * appropriate brake strength factor for the current wheel + tire.
 */
public class SpinDownAdvancedHelper extends ControlPointHelper implements SpinDownAdvanced {

    public static final Logger L = new Logger("SpinDownAdvancedHelper");

    /**
     * Fixed wheel circumference of 2.096 m that getCurrentBikeSpeed uses to turn the reported
     * wheel rotation into a linear speed, so the speed compared against SPINUP_TARGET_SPEED
     * assumes this wheel size whatever wheel is fitted.
     */
    public static final Circle WHEEL = Circle.fromCircumference(Distance.fromMeters(2.096));

    /**
     * A CopyOnWriteArraySet ignores duplicate adds, and each notify loop iterates a snapshot, so a
     * listener may add or clear listeners from inside a callback without a
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * ML is both the lock and the holder of all mutable state-machine data; the code here reads or
     * replaces ML.state and the result fields only inside synchronized (ML).
     */
    public final MustLock ML = new MustLock();

    /**
     * Ticks every 1000 ms while running; gotoState restarts it on entering any in-progress state
     * and stops it on entering READY, so READY never sees poll events from it.
     */
    public final Poller mPoller = new Poller(1000, "SpinDownAdvancedHelper") {

        @Override
        public void onPoll() {
            // Holding ML for the whole tick keeps a poll from interleaving with a packet handled
            // in processPacket, which takes the same lock.
            synchronized (ML) {
                Speed speed = getCurrentBikeSpeed();
                // A missing speed is replaced by zero rather than passed on, so the spin-up states
                // see a stalled wheel and keep waiting until their own timeout.
                if (speed == null) {
                    L.w("onPoll KICKR speed unknown");
                    speed = Speed.ZERO;
                }

                // The first param is the poller's millisecond count, which each in-progress state
                // compares against its own timeout; the second is the speed, which only the two
                // spin-up states read.
                ML.state.handleEvent(Event.poll, mPoller.getPollCountMs(), speed);
            }
        }
    };

    public SpinDownAdvancedHelper(Observer observer) {
        super(observer, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Request Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////  

    public final boolean sendStartWarmupReq() {
        L.i("sendStartWarmupReq");

        // 60 is also the packet type that processPacket turns into start_warmup_mode_set or
        // start_warmup_mode_failed. READY moves on to wait for that reply only when this write
        // reports success; a false return sends READY through the failure path.
        byte[] v = CPMCPWR_SetModeResPacket.encodeRequest(0.3F);
        return executeWriteCommand(v, 60).success();
    }

    public final boolean sendStartBrakeOffReq() {
        L.i("sendStartBreakOffReq");

        // Pairs with case 52 in processPacket. The brake-off and brake-on starts both answer with
        // the same start_spindown_rsp events, so the waiting state, not the packet, decides which
        // phase continues.
        byte[] v = CPMCPWR_InitSpindownPacket.encodeRequest();
        return executeWriteCommand(v, 52).success();
    }

    public final boolean sendStartBrakeOnReq() {
        L.i("sendStartBrakeOnReq");

        // Pairs with case 194, whose reply is reported as the same start_spindown_rsp_ok or
        // start_spindown_rsp_failed events as the brake-off start.
        byte[] v = CPMCPWR_InitSpindownBrakeOnPacket.encodeRequest(0.3F);
        return executeWriteCommand(v, 194).success();
    }

    public final boolean sendReadBrakeModelStrengthReq() {
        L.i("sendReadBrakeModelStrengthReq");

        // Pairs with case 195, whose successful reply carries getReportedModelBrakeStrength as the
        // Double param of read_brake_model_strength_ok. WAIT_DETERMINE_DEVICE_MODEL_VALUES resends
        // this same request when its wait times out.
        byte[] v = CPMCPWR_ReadModelBrakeStrengthPacket.encodeRequest(30);
        return executeWriteCommand(v, 195).success();
    }

    public final boolean sendSetBrakeFactor(double factor) {
        L.i("sendSetBrakeFactor");

        // The reply on packet type 53 becomes set_brake_strength_factor_result_ok or
        // set_brake_strength_factor_result_failed, and only FINALIZING acts on those events.
        byte[] v = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(factor);
        return executeWriteCommand(v, 53).success();
    }

    @Override
    public void addListener(Listener listener) {
        // Adding a listener that is already present has no effect, because the set keeps one copy.
        mListeners.add(listener);
    }

    /**
     * Returns null when the observer has no WheelRevs capability or that capability has no data
     * yet; onPoll then substitutes zero. Otherwise the wheel speed is converted to a linear speed
     * with the fixed WHEEL circle.
     */
    public Speed getCurrentBikeSpeed() {
        WheelRevs wr = (WheelRevs) getObserver().getCurrentCapability(Capability.CapabilityType.WheelRevs);
        if (wr != null) {
            WheelRevs.Data wheelRevsData = wr.getWheelRevsData();
            if (wheelRevsData != null) {
                return Speed.fromAngularSpeed(wheelRevsData.getWheelSpeed(), WHEEL);
            }
        }
        return null;
    }

    @Override
    public void processPacket(Packet packet) {
        // Each case maps one packet type to events for the current state, and the state alone
        // decides whether to act, so a reply arriving in the wrong phase is only logged as
        // unexpected. Packet types not listed fall to default and are ignored.
        switch (packet.getPacketType()) {

        case 60: {
            // response to the set mode request
            CPMCPWR_Packet p = (CPMCPWR_SetModeResPacket) packet;
            synchronized (ML) {
                // Both outcomes are routed as events, so a failed reply takes the same failure
                // path as a timeout, with its own error code.
                if (p.success()) {
                    ML.state.handleEvent(Event.start_warmup_mode_set);
                } else {
                    ML.state.handleEvent(Event.start_warmup_mode_failed);
                }
            }
            return;
        }

        case 52: {
            CPMCPWR_InitSpindownPacket p = (CPMCPWR_InitSpindownPacket) packet;
            synchronized (ML) {
                if (p.success()) {
                    ML.state.handleEvent(Event.start_spindown_rsp_ok);
                } else {
                    ML.state.handleEvent(Event.start_spindown_rsp_failed);
                }
            }
            return;
        }

        // WAIT_START_BRAKE_OFF_RESPONSE and WAIT_START_BRAKE_ON_RESPONSE both react to these
        // events, so which spindown continues depends only on which of those states is current.
        case 194: {
            CPMCPWR_InitSpindownBrakeOnPacket p = (CPMCPWR_InitSpindownBrakeOnPacket) packet;
            synchronized (ML) {
                if (p.success()) {
                    ML.state.handleEvent(Event.start_spindown_rsp_ok);
                } else {
                    ML.state.handleEvent(Event.start_spindown_rsp_failed);
                }
            }
            return;
        }

        case 49: {
            CPMCPW_SpindownResultPacket p = (CPMCPW_SpindownResultPacket) packet;
            synchronized (ML) {
                // The serial number and firmware revision are read when the result arrives and
                // attached to it; without a DeviceInfo capability both stay null, but the result
                // is still dispatched.
                DeviceInfo di = (DeviceInfo) getObserver().getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                String serial;
                String version;

                if (di != null) {
                    serial = di.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
                    version = di.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION);
                } else {
                    serial = null;
                    version = null;
                }

                SpinDownAdvancedResultImplem result = new SpinDownAdvancedResultImplem(
                        p.getResultOffset(), p.getResultTemp(), p.getResultTime(), version, serial);

                // Only BRAKE_OFF_SPIN_DOWN and BRAKE_ON_SPIN_DOWN accept spindown_result; every
                // other state logs it as unexpected and returns false.
                ML.state.handleEvent(Event.spindown_result, result);
            }
            return;
        }

        case 53: {
            CPMCPWR_SetBrakeStrengthFactorPacket p = (CPMCPWR_SetBrakeStrengthFactorPacket) packet;
            synchronized (ML) {
                if (p.success()) {
                    ML.state.handleEvent(Event.set_brake_strength_factor_result_ok);
                } else {
                    ML.state.handleEvent(Event.set_brake_strength_factor_result_failed);
                }
            }
            return;
        }

        case 195: {
            CPMCPWR_ReadModelBrakeStrengthPacket p = (CPMCPWR_ReadModelBrakeStrengthPacket) packet;
            synchronized (ML) {
                if (p.success()) {
                    // The reported strength is boxed into the event params and unboxed as a Double
                    // in WAIT_DETERMINE_DEVICE_MODEL_VALUES, where it becomes the divisor of the
                    // brake factor.
                    ML.state.handleEvent(Event.read_brake_model_strength_ok, p.getReportedModelBrakeStrength());
                } else {
                    ML.state.handleEvent(Event.read_brake_model_strength_failed);
                }
            }
            return;
        }

        case 57: {
            // This reply bypasses the state machine. A successful reply is stored and may register
            // the SpinDownAdvanced capability; a failed reply changes nothing.
            CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket p = (CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket) packet;
            if (p.success()) {
                synchronized (ML) {
                    // Only the store is locked; registerCapability runs after the lock is
                    // released.
                    ML.calibrationStatusData = p;
                }

                // register if brake strength spindown is required, or supported when the feature is enabled
                if (p.isRequired(CalibrationStatus.CalibrationType.BRAKE_STRENGTH_SPINDOWN)) {
                    registerCapability(Capability.CapabilityType.SpinDownAdvanced);
                } else if (Features.isEnabled(21)) {
                    if (p.isSupported(CalibrationStatus.CalibrationType.BRAKE_STRENGTH_SPINDOWN)) {
                        registerCapability(Capability.CapabilityType.SpinDownAdvanced);
                    }
                }
            }

            return;
        }

        default:
            return;
        }

    }

    @Override
    public void clearListeners() {
        L.i("clearListeners");
        mListeners.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // The SpinDown State Machine
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public enum Event {
        /**
         * start is the only event that carries a Boolean param, and only READY acts on it.
         */
        start, // {Boolean includeWarmup}
        start_warmup_mode_set,
        start_warmup_mode_failed,
        start_spindown_rsp_ok,
        start_spindown_rsp_failed,
        /**
         * Not produced by any packet: the spin-up states raise it from their own poll handling
         * once speed reaches SPINUP_TARGET_SPEED.
         */
        on_speed,
        spindown_result, // {SpinDownAdvancedResultImplem spindownResult}
        set_brake_strength_factor_result_ok,
        set_brake_strength_factor_result_failed,
        read_brake_model_strength_ok, // {Double modelBrakeStrength}
        read_brake_model_strength_failed,
        /**
         * Each in-progress state turns abort into an ABORTED failure and a return to READY; READY
         * itself logs abort as unexpected.
         */
        abort,
        /**
         * Only READY acts on this event, by writing a brake factor of 1.0.
         */
        reset_brake_strength,
        poll; // {Long msSinceFirstEvent, Speed speed}
    }

    /**
     * Each state is a fresh inner-class instance created at the moment of transition, so per-state
     * fields such as retries start at zero on every entry. The private constructors keep creation
     * inside this class.
     */
    public abstract class BaseState {

        private BaseState() {
        }

        public abstract SpinDownAdvanced.State getSpinDownState();

        /**
         * Defaults to true, so gotoState restarts the poller for every state except READY, which
         * overrides this method.
         */
        public boolean isSpindownInProgress() {
            return true;
        }

        public abstract boolean handleEvent(Event event, Object... params);

        public abstract String toString();

        /**
         * Listeners hear about the failure before the move to READY, so ML.state is still the
         * failing state during onSpindownFailed. When READY itself fails, for example when a start
         * request cannot be written, the move is READY to READY and gotoState sends no
         * state-change callback. Always returns false, which the states pass back as their
         * handleEvent result.
         */
        public boolean handleFailureGoToReady(ErrorCode error) {
            L.e("handleFailureGoToReady", error);

            for (Listener listener : mListeners) {
                listener.onSpindownFailed(error);
            }

            gotoState(new State_1_Ready()); // Reset to ready

            return false;
        }
    }

    /**
     * The idle state: the poller is stopped, the current results are cleared, and only start and
     * reset_brake_strength do anything.
     */
    public class State_1_Ready extends BaseState {

        private State_1_Ready() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.READY;
        }

        @Override
        public boolean isSpindownInProgress() {
            return false;
        }

        @Override
        public String toString() {
            return "READY";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            L.d("handleEvent", event);

            switch (event) {
            case start: {
                // start must carry a Boolean as its first param; unboxing throws if the param is
                // absent or null.
                boolean includeWarmup = (Boolean) params[0];
                L.i("handleEvent", event, "includeWarmup=" + includeWarmup);

                // With warm-up, the next state waits for the mode reply; without it, the brake-off
                // spindown is requested at once and both warm-up states are skipped.
                if (includeWarmup) {
                    if (sendStartWarmupReq()) {
                        L.i("handleEvent", event, "sendStartWarmupReq OK");
                        return gotoState(new State_2_WaitStartWarmUp());
                    } else {
                        L.i("handleEvent", event, "sendStartWarmupReq FAILED");
                        return handleFailureGoToReady(ErrorCode.START_WARMUP_REQUEST_FAILED);
                    }
                } else {
                    if (sendStartBrakeOffReq()) {
                        L.i("handleEvent", event, "sendStartBrakeOffReq OK");
                        return gotoState(new State_4_WaitStartBrakeOffRsp());
                    } else {
                        L.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                        return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                    }
                }
            }

            case reset_brake_strength: {
                // Writes a factor of 1.0 and stays in READY. Its reply later arrives as a
                // set_brake_strength_factor_result event, which READY only logs, and the return
                // value is just whether the write succeeded.
                byte[] v = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(1.0);
                return executeWriteCommand(v, 53).success();
            }

            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
            case abort:
            case poll:
                // Replies and polls that arrive after a run has ended land here and are ignored
                // with a false return.
                L.e("handleEvent", event, "unexpected");
                return false;

            default:
                // Reached only for an Event constant that has no case in this switch; every state
                // has the same guard.
                Log.assert_(event);
                return false;
            }
        }

    }

    /**
     * Waits for the reply to the warm-up mode request, with no speed requirement.
     */
    public class State_2_WaitStartWarmUp extends BaseState {

        private State_2_WaitStartWarmUp() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.WARMING_UP;
        }

        @Override
        public String toString() {
            return "WAIT_START_WARM_UP";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {

            switch (event) {
            case start:
            case reset_brake_strength:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case start_warmup_mode_set: {
                L.i("handleEvent", event);
                // WAIT_START_WARM_UP and WARMING_UP report the same public state, so listeners get
                // no callback here, but gotoState still restarts the poller and the warm-up timer
                // starts from zero.
                return gotoState(new State_3_WarmingUp());
            }

            case start_warmup_mode_failed: {
                return handleFailureGoToReady(ErrorCode.START_WARMUP_RSP_FAILED);
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];
                    // The limit is strictly greater than 60000 ms, so a count of exactly 60000
                    // still waits and the failure comes on the next poll after it.
                    if (msSinceFirstEvent > 60000L) {
                        L.e("handleEvent", event, "TIMEOUT");
                        return handleFailureGoToReady(ErrorCode.START_WARMUP_RSP_TIMEOUT);
                    }

                    // Throttles the progress log to counts that are multiples of 5000, such as
                    // 5000 and 10000, instead of every tick.
                    if (msSinceFirstEvent % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }
                }
                return true;
            }

            default:
                Log.assert_(event);
                return false;
            }
        }
    }

    /**
     * Waits out WARM_UP_DURATION; no packet marks the end of the warm-up, so only the poll count
     * moves this state on.
     */
    public class State_3_WarmingUp extends BaseState {

        private State_3_WarmingUp() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.WARMING_UP;
        }

        @Override
        public String toString() {
            return "WARMING_UP";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                long pollTimeMs = (Long) params[0];

                // Once the count since entering this state reaches WARM_UP_DURATION, the brake-off
                // request is written from inside this poll and the state moves on only if that
                // write succeeds.
                if (pollTimeMs >= WARM_UP_DURATION.asMs()) {
                    L.e("handleEvent", event, "State_3_WarmingUp, warmup complete, poll time: " + pollTimeMs);

                    if (sendStartBrakeOffReq()) {
                        L.i("handleEvent", event, "sendStartBreakOffReq OK");
                        return gotoState(new State_4_WaitStartBrakeOffRsp());
                    } else {
                        L.e("handleEvent", event, "sendStartBreakOffReq FAILED");
                        return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                    }
                } else {
                    if (pollTimeMs % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }
                    return true;
                }
            }

            default:
                Log.assert_(event);
                return false;
            }
        }
    }

    /**
     * Waits for the reply to the brake-off spindown start, with a 60000 ms limit.
     */
    public class State_4_WaitStartBrakeOffRsp extends BaseState {

        private State_4_WaitStartBrakeOffRsp() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.BRAKE_OFF_SPINUP;
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_OFF_RESPONSE";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case start_spindown_rsp_ok: {
                // Both states report BRAKE_OFF_SPINUP, so no listener callback follows, but the
                // poller restarts and the spin-up gets its own 360000 ms limit counted from here.
                return gotoState(new State_5_BrakeOffSpinUp());
            }

            case start_spindown_rsp_failed: {
                return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_RSP_FAILED);
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];

                    if (msSinceFirstEvent > 60000L) {
                        L.e("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, poll time: "
                                + msSinceFirstEvent);
                        return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_RSP_TIMEOUT);

                    } else if (msSinceFirstEvent % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }

                    return true;
                }
            }

            default:
                Log.assert_(event);
                return false;

            }
        }
    }

    /**
     * Waits for the rider to bring the wheel up to SPINUP_TARGET_SPEED with the brake off, for at
     * most 360000 ms.
     */
    public class State_5_BrakeOffSpinUp extends BaseState {

        private State_5_BrakeOffSpinUp() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.BRAKE_OFF_SPINUP;
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_UP";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case on_speed: {
                // The public state changes from BRAKE_OFF_SPINUP to BRAKE_OFF_SPINDOWN, so
                // listeners are notified and the poller restarts for the three-minute spindown
                // limit.
                return gotoState(new State_6_BrakeOffSpinDown());
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];

                    if (msSinceFirstEvent > 360000L) {
                        L.e("handleEvent", event, "TIMEOUT");
                        return handleFailureGoToReady(ErrorCode.BRAKE_OFF_SPINUP_TIMEOUT);
                    }

                    Speed currentSpeed = (Speed) params[1];
                    if (currentSpeed == null) {
                        return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                    }

                    // On reaching the target, on_speed is fed back into ML.state, which is this
                    // same object, and it moves to BRAKE_OFF_SPIN_DOWN. The nested call works
                    // under the held lock because Java monitors are reentrant, and this poll still
                    // returns true whatever that call returns.
                    if (currentSpeed.asMps() >= SPINUP_TARGET_SPEED.asMps()) {
                        ML.state.handleEvent(Event.on_speed);
                    } else if (msSinceFirstEvent % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }

                    return true;
                }
            }

            default:
                Log.assert_(event);
                return false;
            }
        }
    }

    /**
     * Waits for the device's brake-off spindown result, for at most 180000 ms.
     */
    public class State_6_BrakeOffSpinDown extends BaseState {

        private State_6_BrakeOffSpinDown() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.BRAKE_OFF_SPINDOWN;
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_DOWN";
        }

        @Override
        public boolean handleEvent(final Event event, Object... params) {
            switch (event) {
            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case spindown_result: {
                final SpinDownAdvancedResultImplem implem = (SpinDownAdvancedResultImplem) params[0];
                // A result whose time and temperature are both zero is treated as the wheel having
                // kept speeding up, and the run fails; a zero time with a non-zero temperature is
                // accepted.
                if (implem.getResultTime() == 0) {
                    if (implem.getResultTemp() == 0) {
                        return handleFailureGoToReady(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    }
                }

                synchronized (ML) {
                    // The current result feeds the brake-factor calculation and is cleared
                    // whenever READY is entered; the last result survives READY for later reads.
                    ML.lastBrakeOffResult = implem;
                    ML.currentBrakeOffResult = implem;
                }

                // Listeners get the brake-off result before the brake-on request is written, so
                // they see it even if that write fails.
                notifyBrakeOffSpindownResult(implem);

                if (sendStartBrakeOnReq()) {
                    L.i("handleEvent", event, "sendStartBrakeOffReq OK");
                    return gotoState(new State_7_WaitStartBrakeOnRsp());
                } else {
                    L.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                    return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_REQUEST_FAILED);
                }
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];

                    if (msSinceFirstEvent > 180000L) {
                        L.e("handleEvent", event, "State_6_BrakeOffSpinDown timeout, poll time: " + msSinceFirstEvent);
                        return handleFailureGoToReady(ErrorCode.BRAKE_OFF_SPINDOWN_TIMEOUT);
                    }

                    if (msSinceFirstEvent % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }
                }
                return true;
            }

            default:
                Log.assert_(event);
                return false;
            }
        }
    }

    /**
     * Waits for the reply to the brake-on spindown start, with a 60000 ms limit.
     */
    public class State_7_WaitStartBrakeOnRsp extends BaseState {

        private State_7_WaitStartBrakeOnRsp() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.BRAKE_ON_SPINUP;
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_ON_RESPONSE";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case start_spindown_rsp_ok: {
                // Both states report BRAKE_ON_SPINUP, so this move restarts the poller without a
                // listener callback.
                return gotoState(new State_8_BrakeOnSpinUp());
            }

            case start_spindown_rsp_failed: {
                return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_RSP_FAILED);
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];

                    if (msSinceFirstEvent > 60000L) {
                        L.e("handleEvent", event, "TIMEOUT");
                        return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_RSP_TIMEOUT);
                    }

                    if (msSinceFirstEvent % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }
                }
                return true;
            }

            default:
                Log.assert_(event);
                return false;
            }
        }
    }

    /**
     * Waits for the wheel to reach SPINUP_TARGET_SPEED again, now with the brake on, for at most
     * 360000 ms.
     */
    public class State_8_BrakeOnSpinUp extends BaseState {

        private State_8_BrakeOnSpinUp() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.BRAKE_ON_SPINUP;
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_UP";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case on_speed: {
                return gotoState(new State_9_BrakeOnSpinDown());
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];

                    if (msSinceFirstEvent > 360000L) {
                        L.e("handleEvent", event, "TIMEOUT");
                        return handleFailureGoToReady(ErrorCode.BRAKE_ON_SPINUP_TIMEOUT);
                    }

                    Speed currentSpeed = (Speed) params[1];

                    if (currentSpeed == null) {
                        return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                    }

                    if (currentSpeed.asMps() >= SPINUP_TARGET_SPEED.asMps()) {
                        // Unlike the brake-off spin-up, this returns the result of the nested
                        // on_speed call as the poll's result.
                        return ML.state.handleEvent(Event.on_speed);
                    } else if (msSinceFirstEvent % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }
                }
                return true;
            }

            default:
                Log.assert_(event);
                return false;
            }

        }

    }

    /**
     * Waits for the brake-on spindown result, for at most 180000 ms, then asks the device for its
     * model brake strength.
     */
    public class State_9_BrakeOnSpinDown extends BaseState {

        private State_9_BrakeOnSpinDown() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.BRAKE_ON_SPINDOWN;
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_DOWN";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {

            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case spindown_result: {
                synchronized (ML) {
                    SpinDownAdvancedResultImplem implem = (SpinDownAdvancedResultImplem) params[0];
                    // A null result skips storing and notifying but still sends the read request;
                    // the later calculation then finds currentBrakeOnResult null and fails with
                    // ABORTED.
                    if (implem != null) {
                        if (implem.getResultTime() == 0) {
                            if (implem.getResultTemp() == 0) {
                                return handleFailureGoToReady(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                            }
                        }

                        ML.lastBrakeOnResult = implem;
                        ML.currentBrakeOnResult = implem;

                        notifyBrakeOnSpindownResult(implem);
                    }

                    // The request is written while ML is still held, and the move to the next
                    // state starts that state's poll timer.
                    if (sendReadBrakeModelStrengthReq()) {
                        L.i("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                        return gotoState(new State_10_WaitDetermineDeviceModelValues());
                    } else {
                        L.e("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                        return handleFailureGoToReady(ErrorCode.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                    }
                }
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];

                    if (msSinceFirstEvent > 180000L) {
                        L.e("handleEvent", event, "TIMEOUT");
                        return handleFailureGoToReady(ErrorCode.BRAKE_ON_SPINDOWN_TIMEOUT);
                    }

                    if (msSinceFirstEvent % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }
                }
                return true;
            }

            default:
                Log.assert_(event);
                return false;
            }
        }
    }

    /**
     * Waits for the model brake strength reply, computes the brake factor from both spindown times
     * and writes it to the device.
     */
    public class State_10_WaitDetermineDeviceModelValues extends BaseState {

        /**
         * Counts resends of the read request after timeouts, starting from zero on each entry
         * because every entry builds a new instance.
         */
        public int retries = 0;

        private State_10_WaitDetermineDeviceModelValues() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.FINALIZING;
        }

        @Override
        public String toString() {
            return "WAIT_DETERMINE_DEVICE_MODEL_VALUES";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case read_brake_model_strength_ok: {
                synchronized (ML) {
                    // currentBrakeOnResult is null here when BRAKE_ON_SPIN_DOWN received a null
                    // result, because both current results are cleared whenever READY is entered.
                    if (ML.currentBrakeOffResult == null || ML.currentBrakeOnResult == null) {
                        L.e("handleEvent", event, "");
                        return handleFailureGoToReady(ErrorCode.ABORTED);
                    }
                    double reportedModelBrakeFactor = (Double) params[0];

                    // The difference of reciprocal spindown times, in float arithmetic because
                    // getResultTime returns float. With a brake-on time of 5 and a brake-off time
                    // of 10 this gives 1/5 - 1/10 = 0.1, and divided by a reported strength of
                    // 0.05 it gives a brake factor of about 2.0.
                    double timeToBeDecelerated = (1 / ML.currentBrakeOnResult.getResultTime())
                            - (1 / ML.currentBrakeOffResult.getResultTime());
                    double brakeFactor = timeToBeDecelerated / reportedModelBrakeFactor;
                    // Stored before the write, so lastBrakeFactor keeps the computed value even
                    // when the write fails.
                    ML.lastBrakeFactor = brakeFactor;

                    if (sendSetBrakeFactor(brakeFactor)) {
                        L.i("handleEvent", event, "sendSetBrakeFactor OK");
                        // Listeners hear the factor as soon as the write is issued, before
                        // FINALIZING receives the device's confirmation.
                        notifyDeterminedBrakeFactor(brakeFactor);
                        return gotoState(new State_11_Finalizing());
                    } else {
                        L.i("handleEvent", event, "sendSetBrakeFactor FAILED");
                        return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                    }
                }
            }

            case read_brake_model_strength_failed: {
                return handleFailureGoToReady(ErrorCode.READ_BRAKE_MODEL_STRENGTH_RSP_FAILED);
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];

                    // Each resend restarts the poller, so every retry gets a fresh 45000 ms wait.
                    // For a non-SNAP trainer the first two timeouts resend the read request and
                    // the third fails, unless a read response moves the state on first.
                    if (msSinceFirstEvent > 45000L) {

                        // For this one product type a timeout uses a model strength computed
                        // locally from the hardware revision instead of resending the request, and
                        // each branch of this block returns, so the retry code below is never
                        // reached for it.
                        if (getObserver().getProductType() == ProductType.WAHOO_KICKR_SNAP) {
                            L.i("using legacy default values for SNAP");
                            double timeToBeDecelerated = (1 / ML.currentBrakeOnResult.getResultTime())
                                    - (1 / ML.currentBrakeOffResult.getResultTime());
                            DeviceInfo di = (DeviceInfo) getObserver().getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                            // -1 marks that no local model value exists: either DeviceInfo is
                            // absent or the hardware revision is not one of the three listed.
                            double reportedModelBrakeFactor = -1;

                            if (di != null) {
                                String hardwareVersion = di.getDeviceInfo(DeviceInfo.Type.HARDWARE_REVISION);
                                if (hardwareVersion.equals("DX") || hardwareVersion.equals("1")
                                        || hardwareVersion.equals("2")) {
                                    // hardware Revisions prior to Rev 3, use legacy defaults
                                    double temperature = ML.currentBrakeOnResult.getResultTemp();
                                    // Linear in the brake-on result's temperature: at 30 this
                                    // gives -0.0006676 * 30 + 0.0819 = 0.061872.
                                    reportedModelBrakeFactor = -0.0006676 * temperature + 0.0819;
                                }
                            }

                            if (reportedModelBrakeFactor != -1) {
                                // Same quotient as the reply path, with the locally computed
                                // strength as the divisor.
                                double brakeFactor = timeToBeDecelerated / reportedModelBrakeFactor;
                                ML.lastBrakeFactor = brakeFactor;

                                if (sendSetBrakeFactor(brakeFactor)) {
                                    L.i("handleEvent", event, "sendSetBrakeFactor OK");
                                    notifyDeterminedBrakeFactor(brakeFactor);
                                    return gotoState(new State_11_Finalizing());
                                } else {
                                    L.i("handleEvent", event, "sendSetBrakeFactor FAILED");
                                    return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                }
                            } else {
                                return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                            }
                        }

                        if (retries >= 2) {
                            L.e("retrying sendReadModelBrakeStrengthReq timed out twice");
                            return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                        }

                        if (sendReadBrakeModelStrengthReq()) {
                            L.i("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                            retries++;
                            mPoller.restart();
                            return true;
                        } else {
                            L.e("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                            return handleFailureGoToReady(ErrorCode.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                        }
                    }
                }
                // Before the 45000 ms limit, a poll only keeps the state waiting.
                return true;
            }
            default:
                Log.assert_(event);
                return false;
            }
        }
    }

    /**
     * Waits up to 120000 ms for the device to confirm the written brake factor.
     */
    public class State_11_Finalizing extends BaseState {

        private State_11_Finalizing() {
        }

        @Override
        public SpinDownAdvanced.State getSpinDownState() {
            return SpinDownAdvanced.State.FINALIZING;
        }

        @Override
        public String toString() {
            return "FINALIZING";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {

            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
            case read_brake_model_strength_ok: // intentional FALLTHROUGH
            case read_brake_model_strength_failed:
                L.e("handleEvent", event, "unexpected");
                return false;

            case set_brake_strength_factor_result_ok: {
                // A confirmed factor ends the run in READY, which stops the poller and clears the
                // current results, while lastBrakeFactor and the last results stay.
                return gotoState(new State_1_Ready());
            }

            case set_brake_strength_factor_result_failed: {
                return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_RSP_FAILED);
            }

            case abort: {
                return handleFailureGoToReady(ErrorCode.ABORTED);
            }

            case poll: {
                synchronized (ML) {
                    long msSinceFirstEvent = (Long) params[0];

                    // Strictly greater than 120000 ms, so the failure comes on the first poll past
                    // two minutes.
                    if (msSinceFirstEvent > 120000L) {
                        L.e("handleEvent", event, "TIMEOUT");
                        return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
                    }

                    if (msSinceFirstEvent % 5000 == 0) {
                        L.d("handleEvent", event, "still waiting");
                    }
                }
                return true;
            }

            default:
                Log.assert_(event);
                return false;
            }
        }
    }

    /**
     * Every field is read and written under this object's monitor; state starts as READY, so a new
     * helper accepts only start or reset_brake_strength.
     */
    public class MustLock {
        public BaseState state = new State_1_Ready();
        /**
         * The current pair is set during a run and cleared on entering READY; the last pair is set
         * at the same points but never cleared here.
         */
        public SpinDownAdvancedResultImplem currentBrakeOffResult;
        public SpinDownAdvancedResultImplem currentBrakeOnResult;
        public SpinDownAdvancedResultImplem lastBrakeOffResult;
        public SpinDownAdvancedResultImplem lastBrakeOnResult;
        /**
         * Set only by a successful calibration-capabilities reply, and null before one arrives.
         */
        public CalibrationStatus.Data calibrationStatusData;
        /**
         * Stays 0.0 until a brake factor has been computed at least once.
         */
        public double lastBrakeFactor = 0.0;

        private MustLock() {
        }
    }

    /**
     * Compares the public SpinDownAdvanced.State of the old and new states, not the state objects,
     * so a move inside one public state, such as WAIT_START_WARM_UP to WARMING_UP, restarts the
     * poller without a listener callback. Always returns true, and the states pass that back as
     * their handleEvent result.
     */
    public final boolean gotoState(BaseState newState) {
        boolean stateChanged;
        synchronized (ML) {
            stateChanged = (ML.state.getSpinDownState() != newState.getSpinDownState());

            L.i("gotoState from", ML.state, "to", newState);
            L.setPrefix("" + newState.toString());
            ML.state = newState;

            // Restarting on each in-progress entry gives every state a timeout counted from its
            // own entry; entering READY stops the poller and drops the current results, so a new
            // run cannot reuse old spindown times.
            if (newState.isSpindownInProgress()) {
                mPoller.restart();
            } else {
                mPoller.stop();
                ML.currentBrakeOnResult = null;
                ML.currentBrakeOffResult = null;
            }
        }

        // Runs after this method's monitor block, but callers that came through processPacket or
        // onPoll still hold ML, so listeners may run while the lock is held.
        if (stateChanged) {
            notifySpinDownStateChanged(newState.getSpinDownState());
        }

        return true;
    }

    public final void notifySpinDownStateChanged(State state) {
        L.i("notifySpinDownStateChanged", state);
        // Iterates a snapshot of the listener set, so listeners added during the loop are not
        // called until the next notification.
        for (Listener listener : mListeners) {
            listener.onSpinDownStateChanged(state);
        }
    }

    public final void notifyBrakeOffSpindownResult(SpinDownResult result) {
        L.i("sendBrakeOffSpindownResult", result);
        // Called from BRAKE_OFF_SPIN_DOWN after a result has passed the zero-time,
        // zero-temperature check.
        for (Listener listener : mListeners) {
            listener.onBrakeOffSpindownComplete(result);
        }
    }

    public final void notifyBrakeOnSpindownResult(SpinDownResult result) {
        L.i("sendBrakeOnSpindownResult", result);
        // Called from BRAKE_ON_SPIN_DOWN only for a non-null result that passed the same check.
        for (Listener listener : mListeners) {
            listener.onBrakeOnSpindownComplete(result);
        }
    }

    public final void notifyDeterminedBrakeFactor(double brakeFactor) {
        L.i("sendDeterminedBrakeFactor", brakeFactor);
        // Called once the brake factor write is issued, from either the reply path or the local
        // fallback in WAIT_DETERMINE_DEVICE_MODEL_VALUES.
        for (Listener listener : mListeners) {
            listener.onBrakeFactorCalculated(brakeFactor);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SpinDownResult Implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static class SpinDownAdvancedResultImplem implements SpinDownResult {

        public final int offset;

        /**
         * Used by the spindown states' rejection check and by the local model-strength formula,
         * which reads the brake-on result's value.
         */
        public final float temp;

        /**
         * Used as a reciprocal in the brake-factor calculation; zero together with a zero temp
         * marks a rejected result.
         */
        public final float time;

        /**
         * Null when no DeviceInfo capability was present as the result arrived, and the same holds
         * for serial.
         */
        public final String version;

        public final String serial;

        /**
         * Private, so results are built only inside this class, in processPacket from a spindown
         * result packet.
         */
        private SpinDownAdvancedResultImplem(int offset, float temp, float time, String version, String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        public float getResultTemp() {
            return temp;
        }

        public float getResultTime() {
            return time;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time + ", version="
                    + version + ", serial=" + serial + "]";
        }

    }

    /**
     * Registration here depends on the product type alone; other products register
     * SpinDownAdvanced only through the calibration-capabilities reply handled in processPacket.
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        ProductType productType = getObserver().getProductType();
        if (productType == ProductType.WAHOO_KICKR_SNAP) {
            // KICKR SNAP gets SpinDownAdvanced without trainer calibration capabilities
            registerCapability(Capability.CapabilityType.SpinDownAdvanced);
        } else {
            L.i("onDeviceConnected", productType, "does not support SpinDownAdvanced");
        }
    }

}
