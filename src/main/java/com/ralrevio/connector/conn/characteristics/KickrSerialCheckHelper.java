/*
 * Runs a guided check of a trainer's stored serial number and brake strength factor as an explicit
 * state machine. Events come from three sources: user calls through handleEvent, response packets
 * routed in processPacket, and a poller whose elapsed seconds drive timeouts. The flow reads
 * device info and asks the user for a serial if the stored one is rejected, then writes that
 * serial back. It then reads the brake factor and either rewrites it, asks the user for one, or
 * runs an advanced spindown to get one. The current state, the modified-serial flag and the last
 * device info sit in MustLock and are guarded by synchronizing on ML; if the serial was written,
 * the check ends by rebooting the device and waiting for a disconnect followed by a reconnect.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.KickrDeviceInfo;
import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.connector.capabilities.KickrSerialCheck.KickrSerialCheckErrorCode;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_SelfTestCommandPacket;
import com.ralrevio.connector.util.Features;

import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

public class KickrSerialCheckHelper extends ControlPointHelper {

    public static final Logger L = new Logger("KickrSerialCheckHelper");

    /**
     * Holds the objects that the notify methods cast to KickrSerialCheck.Listener and call. A
     * copy-on-write set iterates over a snapshot, so a listener that unregisters during a callback
     * does not disturb the loop, and adding the same listener twice has no effect.
     */
    public final CopyOnWriteArraySet<Object> mListeners = new CopyOnWriteArraySet<Object>();

    /**
     * Single lock object and holder of the mutable check state. State transitions, packet dispatch
     * and spindown callbacks all synchronize on it, so poller ticks, responses and user calls are
     * handled one at a time.
     */
    public final MustLock ML = new MustLock();

    /**
     * Inputs to the state machine. In the states' switches the expected constants advance the
     * flow, the rest return unexpected (false) without changing state, and on_poll carries the
     * elapsed poll seconds as its only argument.
     */
    public enum Event {
        user_begin,

        on_poll,

        /**
         * Carries the serial reported by the device as a Long in args[0].
         */
        get_serial_rsp_ok,
        get_serial_rsp_failed,
        /**
         * Carries the typed serial as a String in args[0], which getSerialNumberForFirmware
         * parses.
         */
        user_entered_serial,
        set_serial_rsp_ok,
        set_serial_rsp_failed,

        /**
         * Carries the reported factor as a Double; the values 0.0 and 1.0 are treated as unusable
         * and lead to user input.
         */
        get_device_brake_strength_rsp_ok,
        get_device_brake_strength_rsp_failed,
        // If the device value is unusable we request it from the user..
        input_brake_strength_value,
        // Or get calculated value from advanced spindown...
        advanced_spindown_complete_success,
        advanced_spindown_complete_failed,

        set_brake_strength_rsp_ok,
        set_brake_strength_rsp_failed,

        /**
         * Ends the check from a waiting state. Once the serial has been written, cancelling in the
         * brake steps still leads to a reboot, and during the reboot wait it is ignored.
         */
        user_cancel,
    }

    /**
     * Created once per helper through ML, so the check starts in READY with no device info and the
     * flag cleared.
     */
    public class MustLock {
        // Ensure accesses to state, modifiedSerial and mKickrDeviceInfo fields must be synchronized

        public State state; // = State_1_READY

        public boolean modifiedSerial = false; // True once the serial actually gets changed

        /**
         * Last successful device info response, stored by processPacket before its event is
         * dispatched. WAIT_USER_ENTER_SERIAL reuses its ANT id when writing a new serial; it stays
         * null until a read succeeds.
         */
        public KickrDeviceInfo mKickrDeviceInfo;

        private MustLock() {
            state = new State_1_READY();
        }
    }

    /**
     * Idle state between checks; only user_begin starts work, and the finishing and failing paths
     * return here.
     */
    public class State_1_READY extends State {
        private State_1_READY() {}

        public String toString() {
            return "READY";
        }

        public boolean polls() {
            return false;
        }

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case user_begin: {
                    // Clears the flag left by a previous run, so a check that never writes the
                    // serial will not trigger a reboot at the end.
                    synchronized (ML) {
                        ML.modifiedSerial = false;
                    }
                    // Only the outcome of writing the request decides the transition. If the write
                    // fails, the state stays READY and false tells the caller nothing started.
                    boolean result = sendGetDeviceInfo();
                    L.ie(result, "handleEvent", event, "sendGetDeviceInfo", ToString.ok(result));
                    if (result)
                        setState(new State_2_WAIT_GET_SERIAL());
                    return result;
                }

                case user_cancel:
                    return ignore(event);

                case on_poll:
                case get_serial_rsp_failed:
                case get_serial_rsp_ok:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_failed:
                case advanced_spindown_complete_success:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waits for the device info response. Polling is on, so a missing response ends the check with
     * TIMEOUT once more than 300 poll seconds have passed.
     */
    public class State_2_WAIT_GET_SERIAL extends State {
        private State_2_WAIT_GET_SERIAL() {}

        public String toString() {
            return "WAIT_GET_SERIAL";
        }

        public boolean polls() {
            return true;
        }

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case get_serial_rsp_ok: {
                    // Cast from the value passed by processPacket. isValidSerial also rejects
                    // every product other than the two plain Kickr types, so those always go to
                    // user entry.
                    Long deviceSerial = (Long) args[0];
                    if (isValidSerial(deviceSerial)) {
                        sendGetBrakeStrength();
                        setState(new State_5_WAIT_GET_BRAKE_STRENGTH());
                    } else {
                        // Prompt user for serial...
                        notifyRequireUserSerialInput();
                        setState(new State_3_WAIT_USER_ENTER_SERIAL());
                    }
                    return true;
                }

                case get_serial_rsp_failed:
                    return error(event, KickrSerialCheck.KickrSerialCheckErrorCode.BLUETOOTH_ERROR);

                case on_poll:
                    // args[0] is the poller's elapsed seconds. The count restarts on each setState
                    // into a polling state, so the limit applies to each waiting step separately.
                    if ((Long) args[0] > 300)
                        return error(event, KickrSerialCheck.KickrSerialCheckErrorCode.TIMEOUT);
                    return ignore(event);

                case user_cancel:
                    // Cancelling before anything is written needs no reboot, so this returns
                    // straight to READY.
                    return setState(new State_1_READY());

                case user_entered_serial:
                case user_begin:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case input_brake_strength_value:
                case advanced_spindown_complete_failed:
                case advanced_spindown_complete_success:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waits for the user to type a serial. It does not poll, so it waits until an entry or a
     * cancel arrives.
     */
    public class State_3_WAIT_USER_ENTER_SERIAL extends State {
        private State_3_WAIT_USER_ENTER_SERIAL() {}

        public String toString() {
            return "WAIT_USER_ENTER_SERIAL";
        }

        public boolean polls() {
            return false;
        }

        /**
         * Counts rejected entries for this visit only; each entry into the state creates a new
         * instance, so the count starts at zero.
         */
        public int retryCount = 0;

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case user_entered_serial: {
                    String serialStr = (String) args[0];
                    // -1 marks text that is not a positive number once the prefixes are removed.
                    long serial = getSerialNumberForFirmware(serialStr);
                    if (serial == -1) {
                        // Worked count: the first and second bad entries raise retryCount to 1 and
                        // 2 and prompt again; the third reaches 3 and fails with
                        // INVALID_SERIAL_INPUT. Returning false while staying here tells the
                        // caller the entry was rejected.
                        if (++retryCount < 3) {
                            notifyRequireUserSerialInput();
                            mPoller.resetPollCount();
                            return false;
                        } else {
                            return error(event, KickrSerialCheck.KickrSerialCheckErrorCode.INVALID_SERIAL_INPUT);
                        }
                    }

                    // -1 means no device info was stored. It fails isValidAntId below, as does a
                    // stored id outside 1 to 65535, and in both cases a random replacement is
                    // written instead.
                    int kickerAntId = -1;
                    synchronized (ML) {
                        if (ML.mKickrDeviceInfo != null)
                            kickerAntId = ML.mKickrDeviceInfo.getAntId();
                    }

                    if (!isValidAntId(kickerAntId))
                        kickerAntId = generateReplacementAntId();

                    // The serial and ANT id go out together in one request, so a valid existing
                    // ANT id is resent unchanged.
                    sendSetDeviceInfo(serial, kickerAntId);
                    setState(new State_4_WAIT_SET_SERIAL());
                    return true;
                }

                case on_poll:
                case get_serial_rsp_failed:
                case get_serial_rsp_ok:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case input_brake_strength_value:
                case advanced_spindown_complete_failed:
                case advanced_spindown_complete_success:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                case user_begin:
                    return unexpected(event);

                case user_cancel:
                    return setState(new State_1_READY());
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waits for the device to confirm the serial write. A failure ends with ERROR_SETTING_SERIAL
     * and leaves modifiedSerial false.
     */
    public class State_4_WAIT_SET_SERIAL extends State {
        private State_4_WAIT_SET_SERIAL() {}

        public String toString() {
            return "WAIT_SET_SERIAL";
        }

        public boolean polls() {
            return true;
        }

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case set_serial_rsp_ok: {
                    // Set only after the device confirms, so the later brake steps know they must
                    // finish through a reboot.
                    synchronized (ML) {
                        // Now we need to reboot the device...
                        ML.modifiedSerial = true;
                    }

                    sendGetBrakeStrength();
                    setState(new State_5_WAIT_GET_BRAKE_STRENGTH());
                    return true;
                }

                case set_serial_rsp_failed:
                    return error(event, KickrSerialCheck.KickrSerialCheckErrorCode.ERROR_SETTING_SERIAL);

                case on_poll:
                    if ((Long) args[0] > 300)
                        return error(event, KickrSerialCheck.KickrSerialCheckErrorCode.TIMEOUT);
                    return ignore(event);

                case user_cancel:
                    // Cancel here returns to READY without a reboot, since modifiedSerial stays
                    // false until the confirmation arrives.
                    return setState(new State_1_READY());

                case get_serial_rsp_failed:
                case get_serial_rsp_ok:
                case user_begin:
                case user_entered_serial:
                case get_device_brake_strength_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case input_brake_strength_value:
                case advanced_spindown_complete_failed:
                case advanced_spindown_complete_success:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waits for the device's current brake factor. From here on, failure, timeout and cancel all
     * go through rebootDeviceOrComplete, so a serial written earlier is followed by a reboot.
     */
    public class State_5_WAIT_GET_BRAKE_STRENGTH extends State {
        private State_5_WAIT_GET_BRAKE_STRENGTH() {}

        public String toString() {
            return "WAIT_GET_BRAKE_STRENGTH";
        }

        public boolean polls() {
            return true;
        }

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case get_device_brake_strength_rsp_ok: {
                    Double brakeStrength = (Double) args[0];
                    // Exact comparison on the unboxed value: 0.0 or 1.0 leads to user input, while
                    // any other value, such as 1.02, is written back to the device as it is.
                    if (brakeStrength == 1.0 || brakeStrength == 0.0) {
                        notifyRequireInputBrakeStrength();
                        setState(new State_6_WAIT_INPUT_BRAKE_STRENGTH());
                    } else {
                        sendSetBrakeFactor(brakeStrength);
                        setState(new State_8_WAIT_SET_BRAKE_STRENGTH());
                    }
                    return true;
                }
                case get_device_brake_strength_rsp_failed:
                    // A failed read ends the brake steps through rebootDeviceOrComplete without
                    // calling notifyFailed.
                    return rebootDeviceOrComplete();

                case on_poll:
                    if ((Long) args[0] > 300) {
                        // error notifies TIMEOUT and sets READY. rebootDeviceOrComplete then
                        // replaces that state with READY or the reboot wait, depending on
                        // modifiedSerial, and its return value is what the caller sees.
                        error(event, KickrSerialCheck.KickrSerialCheckErrorCode.TIMEOUT);
                        return rebootDeviceOrComplete();
                    }
                    return ignore(event);

                case user_cancel:
                    return rebootDeviceOrComplete();

                case user_entered_serial:
                case user_begin:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_failed:
                case advanced_spindown_complete_success:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waits for the user to supply a brake factor. A null or non-positive value is taken as a
     * request to compute one by advanced spindown.
     */
    public class State_6_WAIT_INPUT_BRAKE_STRENGTH extends State {
        private State_6_WAIT_INPUT_BRAKE_STRENGTH() {}

        public String toString() {
            return "WAIT_INPUT_BRAKE_STRENGTH";
        }

        public boolean polls() {
            return false;
        }

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case input_brake_strength_value: {
                    Double brakeStrength = (Double) args[0];
                    if (brakeStrength == null || brakeStrength <= 0.0) {
                        // Notify user we would like to try perform advanced spindown...
                        SpinDownAdvanced spinDownAdvanced = (SpinDownAdvanced) getObserver().getCurrentCapability(
                                Capability.CapabilityType.SpinDownAdvanced);
                        // A null capability means spindown is not offered, so the check reports
                        // SPINDOWN_UNAVAILABLE and winds down. Otherwise the listener is attached
                        // before the state changes; its callbacks synchronize on ML, which this
                        // handler holds, so a result cannot be handled before setState completes.
                        if (spinDownAdvanced != null) {
                            notifyRequireAdvancedSpindown();
                            spinDownAdvanced.addListener(mSpinDownAdvancedListener);
                            setState(new State_7_PERFORMING_ADV_SPINDOWN());
                        } else {
                            notifyFailed(KickrSerialCheck.KickrSerialCheckErrorCode.SPINDOWN_UNAVAILABLE);
                            return rebootDeviceOrComplete();
                        }
                    } else {
                        // A positive entry such as 1.05 is written straight to the device with no
                        // further range check.
                        sendSetBrakeFactor(brakeStrength);
                        setState(new State_8_WAIT_SET_BRAKE_STRENGTH());
                    }
                    return true;
                }
                case user_cancel:
                    return rebootDeviceOrComplete();

                case user_entered_serial:
                case on_poll:
                case user_begin:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case advanced_spindown_complete_failed:
                case advanced_spindown_complete_success:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waits for the spindown listener. Success writes the calculated factor; failure and cancel end
     * the check. There is no poll, so no timeout.
     */
    public class State_7_PERFORMING_ADV_SPINDOWN extends State {
        private State_7_PERFORMING_ADV_SPINDOWN() {}

        public String toString() {
            return "PERFORMING_ADV_SPINDOWN";
        }

        public boolean polls() {
            return false;
        }

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case advanced_spindown_complete_success:
                    // args[0] is the factor passed in from onBrakeFactorCalculated.
                    sendSetBrakeFactor((Double) args[0]);
                    return setState(new State_8_WAIT_SET_BRAKE_STRENGTH());

                case advanced_spindown_complete_failed:
                case user_cancel:
                    return rebootDeviceOrComplete();

                case user_entered_serial:
                case on_poll:
                case user_begin:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waits for the device to confirm the brake factor write. Success, failure, timeout and cancel
     * all end through rebootDeviceOrComplete, and failure and timeout notify an error first.
     */
    public class State_8_WAIT_SET_BRAKE_STRENGTH extends State {
        private State_8_WAIT_SET_BRAKE_STRENGTH() {}

        public String toString() {
            return "WAIT_SET_BRAKE_STRENGTH";
        }

        public boolean polls() {
            return true;
        }

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case set_brake_strength_rsp_ok:
                    // Success sends no notification itself; notifyComplete is called only by the
                    // reboot wait once the device reconnects.
                    return rebootDeviceOrComplete();

                case set_brake_strength_rsp_failed:
                    error(event, KickrSerialCheck.KickrSerialCheckErrorCode.BLUETOOTH_ERROR);
                    return rebootDeviceOrComplete();

                case on_poll:
                    if ((Long) args[0] > 300) {
                        error(event, KickrSerialCheck.KickrSerialCheckErrorCode.TIMEOUT);
                        return rebootDeviceOrComplete();
                    }
                    return ignore(event);

                case user_cancel:
                    return rebootDeviceOrComplete();

                case user_entered_serial:
                case user_begin:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_failed:
                case advanced_spindown_complete_success:
                    return unexpected(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Waits for the reboot to take effect, judged only from the observer's connection status
     * sampled on each poll.
     */
    public class State_9_WAIT_DEVICE_REBOOT extends State {
        private State_9_WAIT_DEVICE_REBOOT() {}

        public String toString() {
            return "WAIT_DEVICE_REBOOT";
        }

        public boolean polls() {
            return true;
        }

        /**
         * Both flags belong to this instance, so each entry into the state starts fresh; they
         * record a disconnect and a later reconnect.
         */
        public boolean lostConnection = false;
        public boolean regainedConnection = false;

        public boolean handleEvent(Event event, Object... args) {
            switch (event) {
                case on_poll:
                    // If more than 300 poll seconds pass without a full disconnect and reconnect,
                    // the check fails with ERROR_REBOOTING_DEVICE.
                    if ((Long) args[0] > 300)
                        return error(event, KickrSerialCheck.KickrSerialCheckErrorCode.ERROR_REBOOTING_DEVICE);

                    CharacteristicHelper.Observer observer = getObserver();
                    // A reconnect is looked for only after a disconnect was seen on an earlier
                    // poll. Trace: poll 1 connected, nothing happens; poll 2 disconnected,
                    // lostConnection is set; poll 3 connected, regainedConnection is set and the
                    // check completes.
                    if (!lostConnection) {
                        if (!observer.isConnected()) {
                            lostConnection = true;
                        }
                    } else
                        if (observer.isConnected()) {
                            regainedConnection = true;
                        }

                    if (lostConnection && regainedConnection) {
                        notifyComplete();
                        return setState(new State_1_READY());
                    }
                    return ignore(event);

                case user_cancel:
                    // Ignore... must wait for device to reconnect before
                    // transitioning to a new state...
                    return ignore(event);

                case user_begin:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_failed:
                case advanced_spindown_complete_success:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpected(event);
            }

            Log.assert_(event);
            return false;
        }
    }

    /**
     * Base of all states; the private constructor limits subclasses to this helper's nested
     * classes. Handlers return true when the event was consumed and false for unexpected events,
     * errors and rejected input.
     */
    public abstract class State {
        private State() {}

        public abstract String toString();

        public abstract boolean polls();

        public abstract boolean handleEvent(Event event, Object... args);

        /**
         * Used for events that are expected but need no action; returning true marks them as
         * handled.
         */
        public boolean ignore(Event event) {
            L.i("handleEvent ignore", event);
            return true;
        }

        public boolean unexpected(Event event) {
            L.i("handleEvent unexpected", event);
            return false;
        }

        /**
         * Decides how a check that reached the brake steps ends. Without a serial change it
         * returns to READY directly; with one it sends the reboot command and waits in
         * WAIT_DEVICE_REBOOT.
         */
        public boolean rebootDeviceOrComplete() {
            synchronized (ML) {
                if (!ML.modifiedSerial) {
                    return setState(new State_1_READY());
                }

                sendRebootRequest();
                return setState(new State_9_WAIT_DEVICE_REBOOT());
            }
        }

        /**
         * Returns false every time, after notifying listeners with the code and resetting to
         * READY, so a handler can return it directly as failed handling.
         */
        public boolean error(Event event, KickrSerialCheck.KickrSerialCheckErrorCode error) {
            L.i("handleEvent error", event, error);
            notifyFailed(error);
            setState(new State_1_READY());
            return false;
        }

    }

    public KickrSerialCheckHelper(ControlPointHelper.Observer observer, BTLECharacteristic.Type type) {
        super(observer, type);
    }

    /**
     * Timer that drives the timeouts. setState restarts it on entering a polling state and stops
     * it otherwise, so getPollCountSec measures time spent in the current state.
     */
    public final Poller mPoller = new Poller(1000, "KickrSerialCheckHelper") {
        @Override
        public void onPoll() {
            // Goes through the synchronized handleEvent, so ticks are handled one at a time with
            // packets and user input.
            KickrSerialCheckHelper.this.handleEvent(Event.on_poll, KickrSerialCheckHelper.this.mPoller.getPollCountSec());
        }
    };

    @Override
    public void processPacket(Packet packet) {
        // Turns each response packet into an event for the current state while holding ML. Packet
        // types not listed are ignored, and a response arriving in a state that does not expect it
        // is logged as unexpected.
        synchronized (ML) {
            switch (packet.getPacketType()) {
                case 90: { // read device info response
                    CPMCPWR_ReadDeviceInfoPacket pkt = (CPMCPWR_ReadDeviceInfoPacket) packet;
                    if (pkt.success()) {
                        // Stored before the event is dispatched, so the serial-entry state can
                        // read the ANT id from it.
                        ML.mKickrDeviceInfo = pkt;
                        ML.state.handleEvent(Event.get_serial_rsp_ok, pkt.getSerialNumber());
                    } else {
                        ML.state.handleEvent(Event.get_serial_rsp_failed);
                    }
                    break;
                }
                case 53: { // set brake strength response
                    CPMCPWR_SetBrakeStrengthFactorPacket responsePacket = (CPMCPWR_SetBrakeStrengthFactorPacket) packet;
                    if (responsePacket.success()) {
                        ML.state.handleEvent(Event.set_brake_strength_rsp_ok);
                    } else {
                        ML.state.handleEvent(Event.set_brake_strength_rsp_failed);
                    }
                    break;
                }
                case 70: { // read brake strength response
                    CPMCPWR_ReadBrakeStrengthFactorPacket responsePacket = (CPMCPWR_ReadBrakeStrengthFactorPacket) packet;
                    if (responsePacket.success()) {
                        ML.state.handleEvent(Event.get_device_brake_strength_rsp_ok, responsePacket.getReportedBrakeStrengthFactor());
                    } else {
                        ML.state.handleEvent(Event.get_device_brake_strength_rsp_failed);
                    }
                    break;
                }
                case 35: { // self test (set serial) response
                    FCPR_SelfTestCommandPacket responsePacket = (FCPR_SelfTestCommandPacket) packet;
                    if (responsePacket.successfull()) {
                        ML.state.handleEvent(Event.set_serial_rsp_ok);
                    } else {
                        ML.state.handleEvent(Event.set_serial_rsp_failed);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void clearListeners() {
        L.i("clearListeners");
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        // Registers the capability only when Features.isEnabled(20) holds, isKickr(false) accepts
        // the product, and the product is neither KICKR_CORE nor KICKR_BIKE; every other case only
        // logs why.
        if (Features.isEnabled(20)) {
            ProductType productType = getObserver().getProductType();
            if (productType.isKickr(false)) {
                if (productType == ProductType.WAHOO_KICKR_CORE ||
                        productType == ProductType.WAHOO_KICKR_BIKE) {
                    L.w("onDeviceConnected", productType, "core doesn't support KickrSerialCheck");
                }
                else {
                    registerCapability(Capability.CapabilityType.KickrSerialCheck);
                }
            } else {
                L.w("onDeviceConnected", productType, "not a kickr");
            }
        } else {
            L.i("onDeviceConnected feature not enabled");
        }
    }

    /**
     * Removes every occurrence of the two prefixes anywhere in the text, then parses the rest as a
     * decimal long. TRNR12345 gives 12345, and 12TR2034 gives 1234 once TR20 is removed; TRNR0,
     * -5, leftover letters or a number too large for a long give -1.
     */
    public final long getSerialNumberForFirmware(String serial) {
        String stripped = serial.replaceAll("TRNR", "");
        stripped = stripped.replaceAll("TR20", "");

        long result;
        try {
            result = Long.parseLong(stripped);
        } catch (NumberFormatException e) {
            return -1;
        }

        if (result <= 0)
            return -1;

        return result;
    }

    /**
     * Accepts 1 through 65535; 0, negatives such as the -1 sentinel, and 65536 or above are
     * rejected.
     */
    public final boolean isValidAntId(long antId) {
        return (antId > 0 && antId < 65536);
    }

    /**
     * Combines a product check with a serial check: only WAHOO_KICKR and WAHOO_KICKR_SNAP can
     * pass, and for them the two listed serial values are rejected, which sends the flow to user
     * entry.
     */
    public final boolean isValidSerial(long serialNumber) {
        ProductType productType = getObserver().getProductType();
        boolean validProduct = (productType.equals(ProductType.WAHOO_KICKR) || productType.equals(ProductType.WAHOO_KICKR_SNAP));
        boolean validSerial = (serialNumber != 94967295L && serialNumber != 4294967295L);

        return validProduct && validSerial;
    }

    /**
     * Maps a non-negative random int into 1 to 65535, the range isValidAntId accepts; for example,
     * 131071 % 65535 is 1, which gives 2.
     */
    public final int generateReplacementAntId() {
        int random = Math.abs(new Random().nextInt());
        return (random % 65535) + 1;
    }

    /**
     * Entry point for user and poller events. Holding ML makes reading the state and running its
     * handler atomic with respect to packets and spindown callbacks; the state's verdict is
     * returned.
     */
    public final boolean handleEvent(Event event, Object... args) {
        synchronized (ML) {
            return ML.state.handleEvent(event, args);
        }
    }

    /**
     * Returns true every time, so handlers can end with return setState(...). Handlers call it
     * while already holding ML, which works because Java monitors are reentrant; it also switches
     * the log prefix to the new state's name.
     */
    public final boolean setState(State state) {
        synchronized (ML) {
            L.i("setState", ML.state, "to", state);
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

    // //////////////////////////////////////////////////////////////////////////
    // Notify user state changes
    // //////////////////////////////////////////////////////////////////////////

    public final void notifyFailed(KickrSerialCheck.KickrSerialCheckErrorCode error) {
        L.i("notifyFailed");
        // Each listener is cast to KickrSerialCheck.Listener, so only that type may be registered
        // in mListeners.
        Iterator<Object> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ((KickrSerialCheck.Listener) iterator.next()).onFailed(error);
        }
    }

    /**
     * Called only from WAIT_DEVICE_REBOOT once the reconnect is seen.
     */
    public final void notifyComplete() {
        L.i("notifyComplete");
        Iterator<Object> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ((KickrSerialCheck.Listener) iterator.next()).onComplete();
        }
    }

    /**
     * Raised when the device serial is rejected, and again after each invalid entry below the
     * retry limit.
     */
    public final void notifyRequireUserSerialInput() {
        L.i("notifyRequireUserSerialInput");
        Iterator<Object> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ((KickrSerialCheck.Listener) iterator.next()).onRequireInputSerial();
        }
    }

    /**
     * Raised when the device reports 0.0 or 1.0 as its factor.
     */
    public final void notifyRequireInputBrakeStrength() {
        L.i("notifyRequireInputBrakeStrength");
        Iterator<Object> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ((KickrSerialCheck.Listener) iterator.next()).onRequireInputBrakeStrength();
        }
    }

    /**
     * Raised only when a SpinDownAdvanced capability exists, just before the spindown listener is
     * attached.
     */
    public final void notifyRequireAdvancedSpindown() {
        L.i("notifyRequireAdvancedSpindown");
        Iterator<Object> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ((KickrSerialCheck.Listener) iterator.next()).onRequireAdvSpindown();
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Send packet methods
    // //////////////////////////////////////////////////////////////////////////

    public final boolean sendGetDeviceInfo() {
        L.i("sendGetDeviceInfo");
        // Each send pairs its request with the response type that processPacket switches on, so
        // the two must change together.
        final int rsp = 90;
        byte[] req = CPMCPWR_ReadDeviceInfoPacket.encodeRequest(64748);
        // Returns whether the write succeeded, which READY uses to decide whether to start the
        // check.
        return executeWriteCommand(req, rsp).success();
    }

    /**
     * Sent on the firmware control point rather than the helper's own characteristic. Response
     * type 105 has no case in processPacket, so progress is judged from the connection status in
     * WAIT_DEVICE_REBOOT.
     */
    private boolean sendRebootRequest() {
        L.i("sendRebootRequest");
        final int rsp = 105;
        // reboot command byte
        return executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, (byte) 8, rsp).success();
    }

    /**
     * The brake factor read takes a single request byte; its type 70 response becomes a
     * get_device_brake_strength event.
     */
    public final void sendGetBrakeStrength() {
        L.i("sendGetBrakeStrengthFactor");
        final int rsp = 70;
        byte req = CPMCPWR_ReadBrakeStrengthFactorPacket.encodeRequest();
        executeWriteCommand(req, rsp);
    }

    /**
     * Used for every brake factor write, whether the value came from the device, the user or
     * spindown; the type 53 response confirms it.
     */
    public final void sendSetBrakeFactor(double newbrakeStrength) {
        L.i("sendSetBrakeFactor");
        final int rsp = 53;
        byte[] req = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(newbrakeStrength);
        executeWriteCommand(req, rsp);
    }

    /**
     * Writes serial and ANT id through the firmware control point; the self-test response, type
     * 35, carries the confirmation.
     */
    public final void sendSetDeviceInfo(long serialNumber, long antId) {
        final int rsp = 35;
        byte[] req = FCPR_SelfTestCommandPacket.encodeRequest(serialNumber, antId);
        executeWriteCommand(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, req, rsp);
    }

    // //////////////////////////////////////////////////////////////////////////
    // SpinDownAdvanced.Listener
    // //////////////////////////////////////////////////////////////////////////

    public SpinDownAdvanced.Listener mSpinDownAdvancedListener = new SpinDownAdvanced.Listener() {
        // Only the calculated factor and the failure are forwarded into the state machine, both
        // under ML; spindown state changes and the per-phase results are ignored.
        @Override
        public void onSpinDownStateChanged(SpinDownAdvanced.State state) {	}
        @Override
        public void onBrakeFactorCalculated(double newBrakeFactor) {
            L.i("<< SpinDownAdvanced onBrakeFactorCalculated", newBrakeFactor);
            synchronized (ML) {
                ML.state.handleEvent(Event.advanced_spindown_complete_success, newBrakeFactor);
            }
        }
        @Override
        public void onSpindownFailed(SpinDownAdvanced.ErrorCode error) {
            L.i("<< SpinDownAdvanced onSpindownFailed", error);
            synchronized (ML) {
                ML.state.handleEvent(Event.advanced_spindown_complete_failed);
            }
        }
        @Override
        public void onBrakeOnSpindownComplete(SpinDownAdvanced.SpinDownResult brakeOnResult) { }
        @Override
        public void onBrakeOffSpindownComplete(SpinDownAdvanced.SpinDownResult brakeOffResult) {	}
    };
}
