/*
 * Runs a two-phase running-speed calibration over a device control point and forwards calibration
 * replies to listeners. A user_start event writes DEFAULT_CURVE and the running activity type, and
 * the state machine then moves READY → SENDING → CALIBRATING. In CALIBRATING, each device speed
 * packet is paired with a fresh reference speed from a SpeedProvider and binned by rounded kph.
 * After 50 accepted samples the averaged speed error shifts the curve, which is written back and
 * passes through SENDING again; the second confirmed refined write ends the run with SUCCESS. Run
 * state lives in ML and is handled under its lock, mPoller feeds timer_tick events, and listener
 * callbacks are posted to mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunCalibration.Result;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.QuadraticCurveFitter;
import com.ralrevio.connector.util.QuadraticCurveFitter.CurveParams;
import com.ralrevio.connector.util.ValueList;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Turns packets passed to processPacket, and caller requests, into Event values for the state
 * machine, and registers the RunCalibration capability once connected.
 */
public class RunCalib_Helper extends ControlPointHelper implements Capability {

    /**
     * Starting curve written on user_start before any samples exist; the first phase refines it by
     * changing only its C coefficient.
     */
    public static final CurveParams DEFAULT_CURVE = new CurveParams(310.3, -196.1, 33.3, 0);

    /////////////////////////////////////////////////////////////////////////////////////////////////

    public interface Listener extends CapabilityListener {

        /**
         * Called with the decoded curve when a get-calibration reply for the running activity
         * arrives; success is the reply's own flag.
         */
        public void onGetCalibrationCompleted(boolean success, CalibrationDataRun calibration);

        public void onCalibrationStarted();

        /**
         * progress runs from 0 to 100 across both phases (see CalibHelper.progress);
         * calibratedSpeed is the last speed computed from ground contact data and is null until
         * process_MAM_Packet has produced one.
         */
        public void onCalibrationProgress(int progress, Speed referenceSpeed, Speed currentSpeed, Speed calibratedSpeed);

        /**
         * Called from goto_READY with the reason the run ended, SUCCESS included.
         */
        public void onCalibrationStopped(Result result);

        public void onResetCalibrationCompleted(boolean success);

        /**
         * Called after a refined curve has been written successfully, with that curve converted to
         * calibration data.
         */
        public void onAutoCalibrationSent(ActivityControl.CalibrationData runCalibrationData);

    }

    public final Logger L = new Logger("RunCalib_Helper");

    /**
     * Copy-on-write, so posted callbacks can iterate while listeners are added or removed on other
     * threads.
     */
    public final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Used to start an internal GpsConnector and for analytics logging.
     */
    public final Context mContext;
    /**
     * Lock object for the run state; handlers read and write its fields inside synchronized (ML).
     */
    public final MustLock ML = new MustLock();
    /**
     * Feeds timer_tick into the state machine; setState stops it on READY and restarts it on any
     * other state, so ticks are produced while a run is active.
     */
    public final RunPoller mPoller = RunPoller.main(1000, "RunCalib_Helper", new Runnable() {

        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    /**
     * Only the control point characteristic is accepted; any other type fails with an
     * AssertionError before mContext is set.
     */
    public RunCalib_Helper(Context context, ControlPointHelper.Observer observer, BTLECharacteristic.Type chType) {
        super(observer, chType);

        if (chType != BTLECharacteristic.Type.TICKRX_CONTROL_POINT) {
            throw new AssertionError("Unexpected characteristic " + chType);
        }

        mContext = context;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();

        // The capability is registered only when feature flag 3 is enabled; otherwise
        // registerCapability is skipped.
        if (Features.isEnabled(3)) {
            registerCapability(CapabilityType.RunCalibration);
        }
    }

    @Override
    public void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        // Ends an active run with CONNECTION_ERROR; in READY the event is only logged.
        handleEvent(Event.device_disconnected);
    }

    @Override
    public void processPacket(Packet packet) {
        // Dispatches on the numeric packet type; each case casts to the packet class it expects,
        // so a type number has to arrive with that class.
        final int packetType = packet.getPacketType();

        switch (packetType) {
            // Types 103 and 102 both go to process_MAM_Packet, which tells them apart again by
            // type.
            case 103:
                process_MAM_Packet(packet);
                return;

            case 95: {
                final RSCM_Packet rscmPacket = (RSCM_Packet) packet;

                // RSCM packets without a speed are dropped before the state machine sees them.
                if (!rscmPacket.hasSpeed()) {
                    L.w("processPacket rscmPacket has no speed");
                    return;
                }

                final double speedMps = rscmPacket.getSpeedMps();

                // Zero and negative speeds are not turned into events, so they never enter a
                // bucket.
                if (speedMps > 0) {
                    final Speed speed = Speed.fromMetersPerSecond(speedMps);
                    handleEvent(Event.rscm_speed, speed);
                }
                return;
            }

            case 102:
                process_MAM_Packet(packet);
                return;

            case 123: {
                final TXCPR_GetActivityCalibrationPacket opPacket = (TXCPR_GetActivityCalibrationPacket) packet;

                // Replies for other activity types are ignored; the running calibration data is
                // decoded and forwarded whether or not the reply reported success.
                if (opPacket.getActivityType() == ActivityType.RUNNING) {
                    final CalibrationDataRun calib = CalibrationDataRun.fromData(opPacket.getData());
                    notifyGetCalibration(opPacket.success(), calib);
                }

                return;
            }

            case 131: {
                final TXCPR_SetActivityCalibrationPacket opPacket = (TXCPR_SetActivityCalibrationPacket) packet;
                // The reply to a calibration write becomes the event that moves SENDING onward; in
                // READY a success is ignored and a failure is only logged as unexpected.
                if (opPacket.success()) {
                    handleEvent(Event.send_calib_success);
                } else {
                    handleEvent(Event.send_calib_failed);
                }
                return;
            }

            case 129: {
                final TXCPR_ResetActivityCalibrationPacket calibPacket = (TXCPR_ResetActivityCalibrationPacket) packet;

                // Only reset replies for the running activity reach listeners.
                if (calibPacket.getActivityType() == ActivityType.RUNNING) {
                    notifyResetCalibration(calibPacket.success());
                }
                return;
            }

            default:
                return;
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearListeners() {
        // Drops every registered listener; later notify calls then return early.
        mListeners.clear();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static class Bucket {

        /**
         * Reference speed rounded to whole kph; all samples with the same rounded value share this
         * bucket.
         */
        public final int speedKph;
        public final double speedMps;

        /**
         * Speed-error samples in m/s (device minus reference); the ValueList is created with 50.
         */
        public final ValueList speedDeltaMpsSamples = new ValueList(50);

        public Bucket(int speedKph) {
            this.speedKph = speedKph;
            this.speedMps = Speed.kph_to_mps(speedKph);
        }

        public void addSpeedDeltaSample(double speedDeltaMps) {
            speedDeltaMpsSamples.add(speedDeltaMps);
        }

        /**
         * Filtered mean from ValueList.getMean(20, 5, 5); a null result makes
         * getValidSpeedDeltaBuckets leave the bucket out.
         */
        public Double getAvgSpeedDeltaFiltered() {
            return speedDeltaMpsSamples.getMean(20, 5, 5);
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Calibration state of one run: speed-delta buckets keyed by reference speed (kph), and the curves of the
     * current and the next phase.
     */
    public static class CalibHelper {

        /**
         * Recomputed from the buckets on every accepted sample and null while no bucket has a
         * filtered mean; process_MAM_Packet also reads it to compute lastCalibratedSpeed.
         */
        public QuadraticCurveFitter.CurveParams predictedCurve;
        /**
         * Number of refined curves written so far; SENDING ends the run once it reaches 2.
         */
        public int phaseCount = 0;

        /**
         * Curve last written to the device; createCurveParams takes its A, B and C as the starting
         * point.
         */
        public QuadraticCurveFitter.CurveParams currentCurve;
        public final SpeedProvider speedProvider;
        /**
         * True when this helper created its own GpsConnector, which goto_READY then stops; an
         * external provider is left running.
         */
        public final boolean speedProviderInternal;
        /**
         * Raw TreeMap from Integer kph to Bucket, ordered by speed; callers cast the values to
         * Bucket.
         */
        public final Map speedBuckets = new TreeMap();
        /**
         * Accepted samples in the current phase; reaching 50 triggers the curve write, and
         * phaseComplete resets it.
         */
        public int speedSampleCount = 0;
        public Speed lastRefSpeed;
        public Speed lastRscmSpeed;
        public Speed lastCalibratedSpeed;

        public CalibHelper(SpeedProvider speedProvider, boolean speedProviderInternal) {
            this.speedProvider = speedProvider;
            this.speedProviderInternal = speedProviderInternal;
        }

        public void addSample(Speed refSpeed, Speed rscmSpeed) {
            // Example: a reference speed of 10.4 kph goes to bucket 10, and 10.5 kph rounds up to
            // bucket 11.
            final int speedKph = (int) Math.round(refSpeed.asKilometersPerHour());

            Bucket bucket = (Bucket) speedBuckets.get(speedKph);
            if (bucket == null) {
                bucket = new Bucket(speedKph);
                speedBuckets.put(speedKph, bucket);
            }

            // Positive when the device reads faster than the reference; for example, 3.0 m/s
            // against 2.8 m/s stores about 0.2.
            final double speedDelta = rscmSpeed.asMetersPerSecond() - refSpeed.asMetersPerSecond();

            bucket.addSpeedDeltaSample(speedDelta);
            speedSampleCount++;

            this.lastRefSpeed = refSpeed;
            this.lastRscmSpeed = rscmSpeed;
        }

        public void phaseComplete(QuadraticCurveFitter.CurveParams newCurve) {
            // Clearing the buckets makes the next phase measure error against the newly written
            // curve only, without mixing in samples taken under the old one.
            speedSampleCount = 0;
            speedBuckets.clear();
            currentCurve = newCurve;
            phaseCount++;
        }

        public int progress() {
            // The phase share is capped at 100 because samples keep counting past 50 while no
            // curve can be built; each completed phase adds 50. Example: phaseCount 1 and 25
            // samples give phasePc 50 and a total of 50 + 25 = 75.
            final int phasePc = Math.min(100, (speedSampleCount * 100) / 50);
            final int totalPc;

            totalPc = (phaseCount * 50) + ((phasePc * 50) / 100);

            return totalPc;
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static class MustLock {

        /**
         * READY while no run is active; helper is non-null from a successful user_start until
         * goto_READY.
         */
        public State state = State.READY;
        public CalibHelper helper;
        /**
         * Reason the last run ended; cleared when a new run starts.
         */
        public Result lastResult;
        /**
         * Accumulators that turn the device's rolling counters into deltas; both are created from
         * the first usable MAM or TXMAC packet and reused after that.
         */
        public CodedValueAccumulator accumGctMs;
        public CodedValueAccumulator accumMotionCount;

        /**
         * Private, so only the enclosing class creates the instance held in ML.
         */
        private MustLock() {
        }

    }

    /**
     * READY is idle, SENDING waits for the reply to a calibration write, and CALIBRATING collects
     * speed samples.
     */
    public enum State {
        READY, CALIBRATING, SENDING;

    }

    /**
     * timer_tick comes from mPoller, rscm_speed and the send_calib events come from processPacket,
     * device_disconnected comes from onDeviceNotConnected, and the user_ events carry caller
     * requests.
     */
    public enum Event {
        timer_tick, //
        user_start, //
        user_stop, user_reset, //
        rscm_speed, //
        send_calib_success, send_calib_failed, //
        device_disconnected;

    }

    public final State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    /**
     * Reads the state under the lock, then dispatches. Only user_start and user_reset get a
     * non-null Result; all other events return null. user_start must pass one parameter, a
     * SpeedProvider or null.
     */
    public final Result handleEvent(Event event, Object... params) {
        final State state = getState();

        switch (state) {

            case READY:
                return handleEvent_READY(event, params);

            case SENDING:
                return handleEvent_SENDING(event, params);

            case CALIBRATING:
                return handleEvent_CALIBRATING(event, params);

            default:
                throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    public final Result handleEvent_READY(Event event, Object[] params) {
        synchronized (ML) {

            switch (event) {

                case user_start: {

                    // Every run starts from DEFAULT_CURVE, replacing whatever curve the device
                    // held.
                    final CurveParams curve = DEFAULT_CURVE;

                    // Both writes must succeed before a run exists; if either fails, the state
                    // stays READY and no listener is told.
                    if (sendCalibration(curve)) {

                        if (sendSetActivityTypeRunning()) {
                            L.i("user_start sendCalibration(DEFAULT_CURVE) OK");

                            final SpeedProvider speedProvider = (SpeedProvider) params[0];
                            // A null provider makes the helper start its own GpsConnector and mark
                            // it internal, so that goto_READY stops it.
                            if (speedProvider == null) {
                                final GpsConnector gpsConnector = new GpsConnector();
                                gpsConnector.start(mContext);
                                ML.helper = new CalibHelper(gpsConnector, true);
                            } else {
                                ML.helper = new CalibHelper(speedProvider, false);

                            }

                            notifyCalibrationStarted();

                            ML.lastResult = null;
                            ML.helper.currentCurve = curve;
                            // SENDING now waits for the reply to the DEFAULT_CURVE write; because
                            // phaseCount is 0, a success moves on to CALIBRATING.
                            setState(State.SENDING);
                            return Result.SUCCESS;
                        } else {
                            L.e("user_start sendSetActivityTypeRunning() FAILED");
                            return Result.CONNECTION_ERROR;
                        }

                    } else {
                        L.e("user_start sendCalibration(DEFAULT_CURVE) FAILED");
                        return Result.CONNECTION_ERROR;
                    }
                }

                case user_reset: {
                    // A reset is accepted only while idle; listeners learn the outcome through
                    // notifyResetCalibration when processPacket receives the reset reply.
                    if (executeWriteCommand(TXCPR_ResetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING), 129).success()) {
                        L.i("user_reset executeWriteCommand OK");

                        return Result.SUCCESS;
                    } else {
                        L.e("user_reset executeWriteCommand FAILED");

                        return Result.CONNECTION_ERROR;
                    }
                }

                case user_stop:
                    ignore(event);
                    return null;

                case send_calib_success:
                    ignore(event);
                    return null;

                case send_calib_failed:
                    error(event);
                    return null;

                case timer_tick:
                    // Ticks are not expected here because setState stops the poller on READY.
                    error(event);
                    return null;

                case rscm_speed:
                    // Speed events are dropped without logging while idle.
                    return null;

                case device_disconnected:
                    ignore(event);
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    public final Result handleEvent_SENDING(Event event, Object[] params) {
        synchronized (ML) {

            switch (event) {

                case timer_tick:
                    // Example: at a count of exactly 10000 nothing happens, and the first tick
                    // past it ends the run with TIMEOUT. The log line fires only when the count is
                    // an exact multiple of 5000.
                    final long pollCount = mPoller.getPollCountMs();
                    if (pollCount % 5000 == 0)
                        L.i("Still", getState());
                    if (pollCount > 10000) {
                        goto_READY(Result.TIMEOUT);
                    }
                    return null;

                case rscm_speed:
                    ignore(event);
                    return null;

                case send_calib_success:

                    // Confirmations at phaseCount 0 and 1 move to CALIBRATING; the confirmation
                    // that follows the second refined curve (phaseCount 2) finishes the run.
                    if (ML.helper.phaseCount >= 2) {
                        // all done
                        goto_READY(Result.SUCCESS);
                    } else {
                        setState(State.CALIBRATING);
                    }

                    return null;

                case send_calib_failed:
                    goto_READY(Result.DEVICE_ERROR);
                    return null;

                case user_reset:
                    // A reset is refused while a run is active.
                    error(event);
                    return Result.BUSY;

                case user_start:
                    return Result.BUSY;

                case user_stop:
                    goto_READY(Result.USER_CANCELLED);
                    return null;

                case device_disconnected:
                    goto_READY(Result.CONNECTION_ERROR);
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    public final Result handleEvent_CALIBRATING(Event event, Object[] params) {
        // This handler takes the lock only for rscm_speed; the other cases reach ML through
        // goto_READY, which locks on its own.
        switch (event) {

            case device_disconnected:
                goto_READY(Result.CONNECTION_ERROR);
                return null;

            case send_calib_failed:
                error(event);
                return null;

            case send_calib_success:
                error(event);
                return null;

            case user_reset:
                error(event);
                return Result.BUSY;

            case user_start:
                return Result.BUSY;

            case user_stop:
                goto_READY(Result.USER_CANCELLED);
                return null;

            case timer_tick: {
                // No timeout applies here; a phase ends only on its sample count, user_stop, a
                // failed write inside sendCalibration, or device_disconnected.
                final long pollCount = mPoller.getPollCountMs();
                if (pollCount % 5000 == 0)
                    L.i("Still", getState());

                return null;
            }

            case rscm_speed: synchronized (ML) {
                // Checked under the lock, since goto_READY may already have ended the run.
                if (ML.state != State.CALIBRATING || ML.helper == null) {
                    return null;
                }
                final CalibHelper helper = ML.helper;

                // The reference speed must be at most 3000 ms old and between 7 and 20 kph;
                // otherwise the sample is dropped and does not count toward the 50.
                final SpeedProvider.Data refSpeedData = helper.speedProvider.getSpeedData();

                if (refSpeedData == null) {
                    L.w("rscm_speed refSpeedData is null");
                    return null;
                }

                final long refSpeedTimeMs = refSpeedData.getTimeMs();
                // abs treats a reference timestamp ahead of now the same as one behind it.
                final long ticksMs = Math.abs(TimeInstant.nowMs() - refSpeedTimeMs);

                if (ticksMs > 3000) {
                    L.e("rscm_speed refSpeedData is stale ", ticksMs, "ms");
                    return null;
                }

                final Speed refSpeed = refSpeedData.getSpeed();
                final double refSpeedKph = refSpeed.asKilometersPerHour();

                if (refSpeedKph < 7.0) {
                    L.e("rscm_speed refSpeedKph too slow", refSpeedKph);
                    return null;
                }

                if (refSpeedKph > 20.0) {
                    L.e("rscm_speed refSpeedKph too fast", refSpeedKph);
                    return null;
                }

                // The device speed is the event's first parameter, as set by processPacket.
                final Speed rscmSpeed = (Speed) params[0];
                helper.addSample(refSpeed, rscmSpeed);

                // Progress is reported before the new curve is computed, so calibratedSpeed still
                // reflects the previous predictedCurve.
                notifyCalibrationProgress(helper.progress(), refSpeed, rscmSpeed, helper.lastCalibratedSpeed);

                // Rebuilt on every sample from the phase's buckets, so process_MAM_Packet uses the
                // latest estimate.
                helper.predictedCurve = createCurveParams(helper.currentCurve, helper.speedBuckets.values());

                if (helper.speedSampleCount >= 50) {

                    // While no bucket qualifies, the phase keeps collecting: each further sample
                    // retries, and progress stays capped at this phase's 50.
                    if (helper.predictedCurve == null) {
                        L.e("rscm_speed insufficient data to create curve");
                    } else {

                        if (sendCalibration(helper.predictedCurve)) {
                            L.i("rscm_speed sendCalibration OK", helper.predictedCurve);

                            // phaseComplete must follow a successful write. It adopts the written
                            // curve as the base for the next phase and increments phaseCount,
                            // which SENDING checks to decide whether the run is finished.
                            helper.phaseComplete(helper.predictedCurve);

                            // Analytics receive the C coefficient of each refined curve written.
                            GoogleAnalytics.runCalibrationValue(mContext, helper.predictedCurve.getC());

                            notifyAutoCalibrationSent(CalibrationDataRun.fromCurveParams(helper.predictedCurve));

                            setState(State.SENDING);
                        } else {
                            L.e("rscm_speed sendCalibration FAILED");
                            // A failed write ends the run at once rather than retrying.
                            goto_READY(Result.CONNECTION_ERROR);
                        }
                    }
                }

                return null;
            }

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    public final void goto_READY(Result result) {

        // Listeners and analytics get the result first. Then, under the lock, the result is
        // stored, an internally created GpsConnector is stopped, helper is cleared and the state
        // returns to READY, which stops the poller.
        L.d("goto_READY", result.name());

        notifyCalibrationStopped(result);

        GoogleAnalytics.runCalibrationResult(mContext, result);

        synchronized (ML) {
            ML.lastResult = result;

            if (ML.helper != null && ML.helper.speedProviderInternal) {
                ((GpsConnector) ML.helper.speedProvider).stop();
            }
            // Clearing helper makes process_MAM_Packet and late rscm_speed events return early.
            ML.helper = null;
            setState(State.READY);
        }
    }

    public final State setState(State state) {
        synchronized (ML) {
            // Returns the previous state. Only an actual change logs, updates the log prefix and
            // touches the poller, so calling setState with the current state does not restart the
            // poller.
            final State oldState = ML.state;

            if (oldState != state) {
                ML.state = state;
                L.i("setState", oldState, ">>", state);
                L.setPrefix(state.toString());

                if (state == State.READY) {
                    mPoller.stop();
                } else {
                    mPoller.restart();
                }
            }

            return oldState;
        }
    }

    public final void error(Event event) {
        // Logs an event that the current state does not expect; the state is left unchanged.
        L.e("Unexpected event", event, "in state", getState());
    }

    public final void ignore(Event event) {
        // Logs at debug level an event that has no effect in the current state.
        L.d("Ignoring event", event, "in state", getState());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Writes the running calibration curve to the device.
     *
     * @param curveParams the curve to write
     * @return true if the device reported success
     */
    public final boolean sendCalibration(CurveParams curveParams) {
        L.i("sendCalibration", curveParams);

        final CalibrationDataRun calibration = CalibrationDataRun.fromCurveParams(curveParams);

        // Operand 0 is used both to build the data and in the request; executeWriteCommand is
        // given 131, the type processPacket handles as the calibration write reply.
        final int operandId = 0;
        final byte[] data = calibration.getData(operandId);

        return executeWriteCommand(TXCPR_SetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING, operandId, data), 131).success();
    }

    /**
     * Sets the device activity type to running.
     *
     * @return true if the device reported success
     */
    public final boolean sendSetActivityTypeRunning() {
        L.i("sendSetActivityTypeRunning");

        // Passes 132 alongside the set-activity-type request, as sendCalibration passes its own
        // reply type.
        return executeWriteCommand(TXCPR_SetActivityTypePacket.encodeReq(ActivityType.RUNNING), 132).success();
    }

    public static QuadraticCurveFitter.CurveParams createCurveParams(QuadraticCurveFitter.CurveParams initCurveParams, Collection<Bucket> buckets) {

        // Keeps A and B from initCurveParams and subtracts the mean bucket error from C, returning
        // null when no bucket has a filtered mean. Each valid bucket counts once, whatever its
        // sample count. Example: bucket means 0.3 and 0.1 average 0.2, so C 33.3 becomes 33.1.
        final List<Bucket> validBuckets = getValidSpeedDeltaBuckets(buckets);

        if (!validBuckets.isEmpty()) {

            double sumSpeedDelta = 0;

            for (Bucket bucket : validBuckets) {
                final double speedDelta = bucket.getAvgSpeedDeltaFiltered();

                sumSpeedDelta += speedDelta;
            }

            // validBuckets is non-empty here, so the division is never by zero.
            final double avgSpeedDelta = sumSpeedDelta / validBuckets.size();

            final double a = initCurveParams.getA();
            final double b = initCurveParams.getB();
            final double c = initCurveParams.getC();
            final double newC = c - avgSpeedDelta;

            // Curves built here always get 0 as the fourth parameter, as in DEFAULT_CURVE.
            final QuadraticCurveFitter.CurveParams newCurveParams = new QuadraticCurveFitter.CurveParams(a, b, newC, 0);

            return newCurveParams;
        }

        return null;
    }

    public static List<Bucket> getValidSpeedDeltaBuckets(Collection<Bucket> buckets) {
        // A bucket is valid when its filtered mean is non-null; that mean is computed here and
        // again in createCurveParams.
        final List<Bucket> validBuckets = new ArrayList<Bucket>();

        for (Bucket bucket : buckets) {
            final Double speedDelta = bucket.getAvgSpeedDeltaFiltered();

            if (speedDelta != null) {
                validBuckets.add(bucket);
            }
        }

        return validBuckets;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    public final void notifyCalibrationStarted() {
        L.v("notifyCalibrationStarted");

        // The post is skipped when nobody listens; a listener added after this check misses the
        // event.
        if (mListeners.isEmpty())
            return;

        // Listeners run on mCallbackHandler rather than on the caller's thread, so they can see an
        // event after the state has already moved on.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {

                    listener.onCalibrationStarted();
                }
            }
        });

    }

    public final void notifyCalibrationProgress(final int progress, final Speed referenceSpeed, final Speed currentSpeed,
                                                final Speed calibratedSpeed) {
        // The verbose log line is written even when no listener is registered.
        L.v("notifyCalibrationProgress", progress, referenceSpeed, currentSpeed, calibratedSpeed);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {

                    listener.onCalibrationProgress(progress, referenceSpeed, currentSpeed, calibratedSpeed);
                }
            }
        });
    }

    public final void notifyCalibrationStopped(final Result result) {
        L.v("notifyCalibrationStopped", result);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {

                    listener.onCalibrationStopped(result);
                }
            }
        });

    }

    public final void notifyGetCalibration(final boolean success, final CalibrationDataRun calibration) {
        L.v("notifyGetCalibration", success, calibration);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {

                    listener.onGetCalibrationCompleted(success, calibration);
                }
            }
        });

    }

    public final void notifyResetCalibration(final boolean success) {
        L.v("notifyResetCalibration", success);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {

                    listener.onResetCalibrationCompleted(success);
                }
            }
        });

    }

    public final void notifyAutoCalibrationSent(final ActivityControl.CalibrationData calibData) {
        L.v("notifyAutoCalibrationSent", calibData);

        if (mListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {

                    listener.onAutoCalibrationSent(calibData);
                }
            }
        });

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    public final void process_MAM_Packet(Packet packet) {
        // Turns motion packets into a calibrated speed estimate for progress notifications; it
        // never adds samples or changes state.
        int gctMs;
        int motionCount;
        long timeMs;

        synchronized (ML) {

            // Nothing is done unless a run is active.
            if (ML.helper == null) {
                return;
            }

            // Type 102 is read as TXMAC and any other type as MAM; only MAM carries an activity
            // type to check.
            if (packet.getPacketType() == 102) {
                final TXMAC_Packet txmacPkt = (TXMAC_Packet) packet;

                timeMs = txmacPkt.getTimeMs();
                gctMs = txmacPkt.getGctMs();
                motionCount = txmacPkt.getMotionCount();
            } else {
                final MAM_Packet mamPkt = (MAM_Packet) packet;

                final ActivityType activityType = mamPkt.getActivityType();
                if (activityType != ActivityType.RUNNING) {
                    L.i("process_MAM_Packet MAM not in running mode", activityType);
                    return;
                }

                // The cast relies on the activity type having just been checked as RUNNING.
                final MAM_RunningInfo runningInfo = (MAM_RunningInfo) mamPkt.getActivityInfo();

                timeMs = mamPkt.getTimeMs();
                gctMs = runningInfo.getAccumGroundContactTimeMs();
                motionCount = mamPkt.getMotionCount();
            }


            final SpeedProvider.Data refSpeedData = ML.helper.speedProvider.getSpeedData();

            if (refSpeedData == null) {
                L.w("process_MAM_Packet refSpeedData is null");
                return;
            }

            // The same speed and freshness limits as rscm_speed apply, but they are checked in the
            // opposite order.
            final Speed refSpeed = refSpeedData.getSpeed();
            final double refSpeedKph = refSpeed.asKilometersPerHour();


            if (refSpeedKph < 7.0) {
                L.e("process_MAM_Packet refSpeedKph too slow", refSpeedKph);
                return;
            }

            if (refSpeedKph > 20.0) {
                L.e("process_MAM_Packet refSpeedKph too fast", refSpeedKph);
                return;
            }

            final long refSpeedTimeMs = refSpeedData.getTimeMs();
            final long ticksMs = Math.abs(TimeInstant.nowMs() - refSpeedTimeMs);

            if (ticksMs > 3000) {
                L.e("process_MAM_Packet refSpeedData is stale ", ticksMs, "ms");
                return;
            }

            if (ML.accumGctMs == null) {
                // 16-bit ground contact time and 8-bit motion count roll over
                ML.accumGctMs = new CodedValueAccumulator(gctMs, timeMs, 65535L);
                // The first usable packet only seeds both accumulators and produces no speed.
                ML.accumMotionCount = new CodedValueAccumulator(motionCount, timeMs, 255L);
                return;
            }

            ML.accumGctMs.registerValue(gctMs, timeMs);
            ML.accumMotionCount.registerValue(motionCount, timeMs);

            final double gctMsDelta = ML.accumGctMs.getLastDelta();
            final double motionCountDelta = ML.accumMotionCount.getLastDelta();

            // A packet with no new motions would divide by zero below, so it is skipped.
            if (motionCountDelta <= 0) {
                // no motion
                return;
            }

            if (ML.helper.predictedCurve == null) {
                return;
            }

            // Mean ground contact time per motion in seconds; for example, 600 ms over 2 motions
            // gives 0.3 s, which the curve maps to a speed in m/s.
            final double gctSDelta = gctMsDelta / motionCountDelta / 1000;
            final double speedMps = ML.helper.predictedCurve.getY(gctSDelta);
            // Only stored here; rscm_speed passes it to the next progress notification.
            ML.helper.lastCalibratedSpeed = Speed.fromMetersPerSecond(speedMps);

        }
    }

}
