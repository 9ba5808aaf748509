/*
 * Runs a spin-down calibration of an FE-C trainer through a four-state machine fed by two inputs:
 * decoded packets in processPacket and a tick from mPoller. Packets 235 and 237 store the latest
 * speed data and calibration progress in ML, and packets 237 and 236 also push events into the
 * current State. The poll tick carries a seconds count that each polling state uses for its
 * timeout, and that spin-up also uses to trigger its speed check. Only Event.start leaves READY,
 * and listeners in mListeners hear of the start, the stage change, the result or an error.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SpinDown.ErrorCode;
import com.ralrevio.connector.capabilities.SpinDown.SpinDownResult;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECCalibrationInProgressPacket;
import com.ralrevio.connector.packets.fec.FECCalibrationRequestResponsePacket;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;
import com.ralrevio.connector.packets.fec.FECSpecificTrainerDataPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FECSpinDownHelper extends ANTHelper {

    /**
     * Callbacks raised from State handlers run while the ML monitor is held, so a listener that
     * blocks holds up all other code waiting on ML.
     */
    public static interface SpinDownListener {

        public void onSpindownResult(SpinDownResult result);

        public void onSpindownError(ErrorCode error);

        public void onSpindownStarted();

        public void onSpindownStateChanged();

    }

    public static final Logger L = new Logger("FECSpinDownHelper");

    /**
     * Groups the data shared by packet handling and polling, and most reads and writes of it
     * happen inside synchronized (ML).
     */
    public class MustLock {

        // Current state
        
        public State state = new State_1_READY();

        // Calibration progress reported by the trainer
        
        public FECCalibrationInProgressPacket calibrationInfo;

        // Last known data
        
        public FECGeneralDataPacket lastKnownData;
        
        public SpinDownResult lastResult;
        
        private MustLock() {}
    }

    /**
     * A copy-on-write set lets listeners be added or removed while a notify loop is iterating over
     * it.
     */
    public final CopyOnWriteArraySet<SpinDownListener> mListeners = new CopyOnWriteArraySet<>();

    public final MustLock ML = new MustLock();

    /**
     * onPoll passes getPollCountSec() as data[0] of Event.poll, and each polling state casts it to
     * Long for its timeout check. setState restarts the poller when it enters a polling state and
     * stops it when it enters READY.
     */
    public final Poller mPoller = new Poller(1000, "FECSpinDownHelper") {
        @Override
        public void onPoll() {
            FECSpinDownHelper.this.handleEvent(Event.poll, getPollCountSec());
        }
    };

    public FECSpinDownHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {

        switch (packet.getPacketType()) {
        case 237: {
            FECCalibrationInProgressPacket inProgressPacket = (FECCalibrationInProgressPacket) packet;
            // Every progress packet is stored, but top_speed_received fires only when the packet
            // carries a target speed. Only State_2 acts on that event; the other states log it as
            // unexpected and return false.
            synchronized (ML) {
                ML.calibrationInfo = inProgressPacket;
                
                if (inProgressPacket.getTargetSpeed() != null && ML.calibrationInfo != null) {
                    handleEvent(Event.top_speed_received, inProgressPacket.getTargetSpeed());
                }
                
            }
            break;
        }

        case 236: {
            FECCalibrationRequestResponsePacket calibrationRspPacket = (FECCalibrationRequestResponsePacket) packet;

            if (calibrationRspPacket.isSpinDownCalibration() ) {
                // Missing fields become zero. The spin-down time is divided by 1000, so 12500
                // becomes 12.5.
                final int offset = calibrationRspPacket.getZeroOffset() != null ? calibrationRspPacket.getZeroOffset().intValue() : 0;
                final float temp = calibrationRspPacket.getTemperature() != null ? calibrationRspPacket.getTemperature().floatValue() : 0;
                final float time = calibrationRspPacket.getSpinDownTime() != null ? calibrationRspPacket.getSpinDownTime().floatValue() / 1000 : 0;
                synchronized (ML) {
                    ML.lastResult = new FECSpinDownResult(offset, temp, time, null, null);
                    L.e("processPacket", ML.lastResult);
                }
                
                // When temperature and time are both zero, including when both fields were
                // missing, the packet is reported as an error instead of a result.
                if (time == 0 && temp == 0) {
                    notifySpindownFailed(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                } else {
                    notifySpindownComplete(ML.lastResult);
                }
                
                // This event is sent after listeners are told, whatever the state: states 2 to 4
                // return to READY, and READY logs it as unexpected.
                handleEvent(Event.response_received);
            }
            
            break;
        }
        
        case 238: {
            FECSpecificTrainerDataPacket trainerDataPacket = (FECSpecificTrainerDataPacket) packet;
            
            // The capability is registered only when the trainer flags that resistance calibration
            // is required.
            if (trainerDataPacket.isResistanceCalibrationRequired()) {
                registerCapability(Capability.CapabilityType.SpinDown);
            }
            
            break;
        }
        
        case 235: {
            FECGeneralDataPacket generalDataPacket = (FECGeneralDataPacket) packet;
            
            synchronized (ML) {
                // The spin-up poll compares the speed in this packet with the stored target speed.
                ML.lastKnownData = generalDataPacket;
            }
            break;
        }
        default:
            break;
        }

    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    public enum Event {
        start, top_speed_received, response_received, abort, poll
    }

    /**
     * handleEvent returns false for events logged as unexpected, and true for ignored events and
     * for transitions, since setState always returns true. polls() decides whether setState keeps
     * mPoller running.
     */
    public abstract class State {

        private State() {}

        public abstract String toString();

        public abstract boolean polls();

        public abstract boolean handleEvent(Event event, Object... data);

        public boolean unexpected(Event event) {
            L.e("handleEvent unexpected", event);
            return false;
        }

        public boolean ignore(Event event) {
            L.e("handleEvent ignore", event);
            return true;
        }

    }

    /**
     * Ready
     */
    public class State_1_READY extends State {

        private State_1_READY() {}

        @Override
        public String toString() {
            return "STATE 1: READY";
        }

        @Override
        public boolean polls() {
            return false;
        }

        @Override
        public boolean handleEvent(Event event, Object... data) {
            switch (event) {
            case start:
                // This is the only way out of READY, and entering state 2 restarts the poller.
                return setState(new State_2_WAIT_GET_TOP_SPEED());
            case top_speed_received:
            case response_received:
                return unexpected(event);
            case abort:
            case poll:
                return ignore(event);
            }

            // Reached only for an event that matches none of the cases above.
            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waiting for the target speed
     */
    public class State_2_WAIT_GET_TOP_SPEED extends State {

        private State_2_WAIT_GET_TOP_SPEED() {}

        @Override
        public String toString() {
            return "STATE 2: WAIT GET TOP SPEED";
        }

        @Override
        public boolean polls() {
            return true;
        }

        @Override
        public boolean handleEvent(Event event, Object... data) {
            switch (event) {
            case start:
                return unexpected(event);
            case top_speed_received:
                // Listeners hear that the run started before the state changes.
                notifySpindownStarted();
                return setState(new State_3_SPIN_UP());
            case response_received:
                // A 236 response that arrives before the target speed ends the wait; its result or
                // error has already been sent by the packet handler.
                return setState(new State_1_READY());
            case abort:
                return setState(new State_1_READY());
            case poll:
                // Times out once the poll count passes 60. An abort here leaves
                // calibrationInfo and lastKnownData untouched.
                Long secondsInState = (Long) data[0];
                // The comparison is strict, so a count of 60 keeps waiting and 61 fails.
                if (secondsInState != null && secondsInState > 60) {
                    notifySpindownFailed(ErrorCode.WAIT_TARGET_SPEED_TIMEOUT);
                    return setState(new State_1_READY());
                }

                return ignore(event);
            }

            Log.assert_(event);
            return false;
        }

    }

    /**
     * Wait speed reach top value
     */
    public class State_3_SPIN_UP extends State {

        private State_3_SPIN_UP() {}

        @Override
        public String toString() {
            return "STATE 3: SPIN UP";
        }

        @Override
        public boolean polls() {
            return true;
        }

        @Override
        public boolean handleEvent(Event event, Object... data) {
            switch (event) {
            case start:
                return unexpected(event);
            case top_speed_received:
                return unexpected(event);
            case response_received:
                return setState(new State_1_READY());
            case abort:
                // Clearing the stored packets means a later run does not compare against a stale
                // speed or target.
                synchronized (ML) {
                    ML.calibrationInfo = null;
                    ML.lastKnownData = null;
                }
                return setState(new State_1_READY());
            case poll:
                Long secondsInState = (Long) data[0];
                // The limit here is 6 * 60 = 360. State_2 uses 60 and State_4 uses
                // 180.
                if (secondsInState != null && secondsInState > 6 * 60) {
                    notifySpindownFailed(ErrorCode.SPIN_UP_TIMEOUT);
                    return setState(new State_1_READY());
                }

                synchronized (ML) {
                    // Spin-up lasts until the stored speed reaches the stored target. For example,
                    // speed 30.0 against target 29.5 moves to SPIN_DOWN, while 29.0 keeps waiting
                    // and logs the poll as ignored.
                    if (ML.lastKnownData != null) {
                        Double speedKmh = ML.lastKnownData.getSpeedMps();
                        Double targetSpeedKmh = ML.calibrationInfo.getTargetSpeed();
                        if (speedKmh != null &&
                                targetSpeedKmh != null &&
                                speedKmh >= targetSpeedKmh) {
                            // Listeners are notified before the state becomes SPIN_DOWN.
                            notifySpindownStateChanged();
                            return setState(new State_4_SPIN_DOWN());
                        }
                    }
                }

                return ignore(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Wait end of spin down
     */
    public class State_4_SPIN_DOWN extends State {

        private State_4_SPIN_DOWN() {}

        @Override
        public String toString() {
            return "STATE 4: SPIN DOWN";
        }

        @Override
        public boolean polls() {
            return true;
        }

        @Override
        public boolean handleEvent(Event event, Object... data) {
            switch (event) {
            case start:
            case top_speed_received:
                return unexpected(event);
            case response_received:
                SpinDownResult result;
                synchronized (ML) {
                    // lastResult is the one built when the 236 response arrived. Listeners were
                    // already told by the packet handler.
                    result = ML.lastResult;
                    
                    // Clearing here, as on abort, makes the next run's spin-up check wait for new
                    // 235 and 237 packets.
                    ML.calibrationInfo = null;
                    ML.lastKnownData = null;
                }
                return setState(new State_1_READY());
            case abort:
                synchronized (ML) {
                    ML.calibrationInfo = null;
                    ML.lastKnownData = null;
                }
                return setState(new State_1_READY());
            case poll:
                Long secondsInState = (Long) data[0];
                // The limit is 3 * 60 = 180, so a poll count of 181 ends the run with
                // SPIN_DOWN_TIMEOUT.
                if (secondsInState != null && secondsInState > 3 * 60) {
                    notifySpindownFailed(ErrorCode.SPIN_DOWN_TIMEOUT);
                    return setState(new State_1_READY());
                }

                return ignore(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * The current state handles the event under ML. setState, when called from inside it,
     * re-enters the same monitor, which Java allows, so a transition and its notifications finish
     * before another event is handled.
     */
    public final boolean handleEvent(Event event, Object... data) {
        synchronized (ML) {
            return ML.state.handleEvent(event, data);
        }
    }

    /**
     * Swaps the state, passes its name to the logger as a prefix and starts or stops the poller.
     * It always returns true, so state handlers can return its result directly.
     */
    public final boolean setState(State state) {
        synchronized (ML) {
            L.e("setState", ML.state, "to", state);
            ML.state = state;
            L.setPrefix(state.toString());
            if (state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }
        }
        return true;
    }

    public final void notifySpindownStarted() {
        L.e("notifySpindownStarted");
        for (SpinDownListener listener : mListeners) {
            listener.onSpindownStarted();
        }
    }

    public final void notifySpindownComplete(SpinDownResult result) {
        L.e("notifySpindownComplete", result);
        for (SpinDownListener listener : mListeners) {
            listener.onSpindownResult(result);
        }
    }

    /**
     * Used for the three timeouts and for a 236 response whose temperature and time are both zero.
     */
    public final void notifySpindownFailed(ErrorCode error) {
        L.e("notifySpindownFailed", error);
        for (SpinDownListener listener : mListeners) {
            listener.onSpindownError(error);
        }
    }

    public final void notifySpindownStateChanged() {
        L.e("notifySpindownStateChanged");
        for (SpinDownListener listener : mListeners) {
            listener.onSpindownStateChanged();
        }
    }

    /**
     * Only the 236 handler builds this, always with null version and serial, and time holds the
     * spin-down time already divided by 1000.
     */
    public static class FECSpinDownResult implements SpinDownResult {

        public final int offset;

        public final float temp;

        public final float time;

        public final String version;

        public final String serial;

        private FECSpinDownResult(int offset, float temp, float time, String version, String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + " temp=" + temp + " time=" + time + " version=" +
                    version + " serial=" + serial + "]";
        }

    }

}
