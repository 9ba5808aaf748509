/*
 * Drives activity-type and activity-calibration exchanges over a control point and reports each
 * outcome to listeners. On connect it registers the capability and asks for the current activity
 * type, but only when Features.isEnabled(1) is true and the product type matches. Replies come
 * back through processPacket, selected by packet type, and are matched against the pending send or
 * request kept in ML. X_COUNTING calibration travels in two parts, so its exchanges take two round
 * trips, and the poller is restarted when the second-part write goes out. A timeout poller fails a
 * pending exchange that gets no answer, and listener callbacks are posted to mCallbackHandler
 * rather than run inline.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

public class ActivityControl_Helper extends ControlPointHelper implements Capability {

    public static final Logger L = new Logger("ActivityControl_Helper");

    public static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.TICKRX_CONTROL_POINT;

    public final CopyOnWriteArraySet<ActivityControl.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * State for pending exchanges; read or change it only while synchronized on ML.
     */
    public final MustLock ML = new MustLock();

    /**
     * processPacket treats a non-null sending as a calibration write awaiting its reply and a
     * non-null requesting as a calibration read awaiting its reply. requestingPart0 holds the
     * first half of an X_COUNTING read until the second half arrives. activityType caches the last
     * type the device reported.
     */
    public static class MustLock {
        public ActivityType activityType;
        public ActivityControl.CalibrationData sending;
        public ActivityType requesting;
        public byte[] requestingPart0;

        private MustLock() {
        }
    }

    /**
     * Timeout watchdog for the pending exchange. sending is checked before requesting, so if both
     * were pending only the send is failed and the request stays set. A pending send whose
     * CalibrationData is neither run nor xcount is reported with a null activity type. The poller
     * stops itself after reporting.
     */
    public final RunPoller mSendRecievePoller = RunPoller.main(1000, "ActivityControl_Helper", new Runnable() {
        @Override
        public void run() {
            // give up on a pending send or request after 20 seconds
            if (mSendRecievePoller.getPollCountSec() > 20) {
                synchronized (ML) {
                    if (ML.sending != null) {
                        notifySetActivityCalibration(false,
                                ML.sending instanceof CalibrationDataRun ? ActivityType.RUNNING
                                        : ML.sending instanceof CalibrationDataXCount ? ActivityType.X_COUNTING
                                        : null);
                        ML.sending = null;
                    } else if (ML.requesting != null) {
                        notifyGetActivityCalibration(false, ML.requesting, null);
                        ML.requesting = null;
                        ML.requestingPart0 = null;
                    } else {
                        L.e("Unexpected timeout");
                    }
                    mSendRecievePoller.stop();
                }
            }
        }
    });

    public ActivityControl_Helper(Observer observer) {
        super(observer, CHAR_TYPE);
    }

    /**
     * Apart from the superclass work, nothing happens unless both the feature check and the
     * product type pass; otherwise only a log line is written.
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        if (Features.isEnabled(1)) {
            final ProductType productType = getObserver().getProductType();
            if (productType == ProductType.WAHOO_TICKR_X) {
                registerCapability(CapabilityType.ActivityControl);
                sendGetActivityType();
            } else {
                L.e("onDeviceConnected not a tickrx");
            }
        } else {
            L.i("onDeviceConnected feature not enabled");
        }
    }

    @Override
    public void processPacket(Packet packet) {
        final int packetType = packet.getPacketType();

        // Packet types 131, 123, 129, 132 and 124 are handled, and any other type is ignored.
        switch (packetType) {
            // Set-calibration reply. A run calibration finishes with one reply. An X_COUNTING send
            // has two parts: the reply for part 0 triggers the write of part 1 from
            // ML.sending.getData(1), and only the reply for the later part reports the result to
            // listeners. If the part-1 write fails, the failure is reported at once.
            case 131: {
                synchronized (ML) {
                    final TXCPR_SetActivityCalibrationPacket p =
                            (TXCPR_SetActivityCalibrationPacket) packet;
                    if (ML.sending != null) {

                        if (ML.sending instanceof CalibrationDataRun) {
                            notifySetActivityCalibration(p.success(),
                                    p.getActivityType());

                            ML.sending = null;
                            mSendRecievePoller.stop();

                        } else if (ML.sending instanceof CalibrationDataXCount) {
                            if (p.getPart() == 0) {
                                // Xcount
                                final byte[] write = TXCPR_SetActivityCalibrationPacket.encodeReq(
                                        ActivityType.X_COUNTING, 1, ML.sending.getData(1));
                                // The result of part 1 comes back as another reply of this type
                                // and is handled by the else branch below.
                                if (executeWriteCommand(write, 131).success()) {
                                    // Restarting gives the second part a fresh timeout window
                                    // instead of sharing the first part's time.
                                    mSendRecievePoller.restart();
                                } else {
                                    notifySetActivityCalibration(false, ActivityType.X_COUNTING);

                                    ML.sending = null;
                                    mSendRecievePoller.stop();
                                }
                            } else {
                                // Xcount
                                notifySetActivityCalibration(p.success(),
                                        ActivityType.X_COUNTING);

                                ML.sending = null;
                                mSendRecievePoller.stop();
                            }

                        } else {
                            // Any other CalibrationData type ends the send without notifying
                            // listeners.
                            ML.sending = null;
                            mSendRecievePoller.stop();
                        }
                    } else {
                        // A reply with no send pending is logged, and the pending state is reset
                        // anyway.
                        L.e("processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                        ML.sending = null;
                        mSendRecievePoller.stop();
                    }
                }
                break;
            }

            // Get-calibration reply. For RUNNING a single reply carries all the data. For
            // X_COUNTING the part-0 payload is saved, part 1 is requested, and the early return
            // keeps the request pending; when part 1 arrives, both parts are decoded together.
            // Every other path notifies listeners and then falls through to the clearing at the
            // end of this block.
            case 123: {
                synchronized (ML) {
                    final TXCPR_GetActivityCalibrationPacket p =
                            (TXCPR_GetActivityCalibrationPacket) packet;
                    // A reply with no request pending is only logged, but the clearing at the end
                    // still runs.
                    final ActivityType requestingActivityType = ML.requesting;
                    if (requestingActivityType == null) {
                        L.e("processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                    } else {
                        // Results are reported with the activity type taken from the reply, not
                        // the type in ML.requesting.
                        final ActivityType activityType = p.getActivityType();
                        if (p.success()) {
                            switch (activityType) {
                                case RUNNING:
                                    final CalibrationDataRun runData = CalibrationDataRun.fromData(p.getData());
                                    if (runData != null) {
                                        L.i("processPacket run calib data ok", runData);
                                        notifyGetActivityCalibration(true, activityType, runData);
                                    } else {
                                        L.e("processPacket failed to decode run calib data", p);
                                        notifyGetActivityCalibration(false, activityType, null);
                                    }
                                    break;

                                case X_COUNTING:
                                    final int part = p.getPart();
                                    if (part == 0) {
                                        ML.requestingPart0 = p.getData();
                                        final byte[] write = TXCPR_GetActivityCalibrationPacket.encodeReq(activityType, 1);
                                        if (executeWriteCommand(write, 123).success()) {
                                            L.i("processPacket requesting xcount calib data part 1");
                                            // The early return skips the clearing below, so
                                            // ML.requesting and ML.requestingPart0 survive until
                                            // part 1 arrives or the poller times out.
                                            mSendRecievePoller.restart();
                                            // still waiting for part 1, keep the request pending
                                            return;
                                        } else {
                                            L.e("processPacket failed to request xcount calib data part 1");
                                            notifyGetActivityCalibration(false, activityType, null);
                                        }
                                    } else if (part == 1) {
                                        // Both halves go to fromData, and a null result is treated
                                        // as a decode failure.
                                        final CalibrationDataXCount xcountData =
                                                CalibrationDataXCount.fromData(ML.requestingPart0, p.getData());
                                        if (xcountData != null) {
                                            L.i("processPacket xcount calib data ok", xcountData);
                                            notifyGetActivityCalibration(true, activityType, xcountData);
                                        } else {
                                            L.e("processPacket failed to decode xcount calib data", p);
                                            notifyGetActivityCalibration(false, activityType, null);
                                        }
                                    } else {
                                        L.e("processPacket unexpected XCount part", part);
                                        notifyGetActivityCalibration(false, activityType, null);
                                    }
                                    break;
                                default:
                                    L.e("processPacket unexpected calib activity type", p);
                                    notifyGetActivityCalibration(false, activityType, null);
                                    break;
                            }
                        } else {
                            L.e("processPacket device responded error", p);
                            notifyGetActivityCalibration(false,
                                    activityType, null);
                        }
                    }
                    // we're finished - so clear and stop poller.
                    ML.requesting = null;
                    ML.requestingPart0 = null;
                    mSendRecievePoller.stop();
                }
                break;
            }

            // Reset-calibration reply is passed straight to listeners. It reads no pending state,
            // so it takes no lock and leaves the poller alone.
            case 129: {
                final TXCPR_ResetActivityCalibrationPacket p =
                        (TXCPR_ResetActivityCalibrationPacket) packet;
                notifyResetActivityCalibration(p.success(),
                        p.getActivityType());
                break;
            }

            // The cached activityType becomes the type the device says it actually applied, which
            // can differ from the requested one. It is cached even when success is false, and both
            // types are passed on.
            case 132: {
                synchronized (ML) {
                    final TXCPR_SetActivityTypePacket p =
                            (TXCPR_SetActivityTypePacket) packet;
                    final ActivityType requestedActivityType = p.getRequestedActivityType();
                    final ActivityType actualActivityType = p.getActualActivityType();
                    ML.activityType = actualActivityType;
                    notifySetActivityType(p.success(),
                            requestedActivityType, actualActivityType);
                    checkSetPreSdk18Notifs();
                }
                break;
            }
            // The cached activityType is updated only on success; a failure reports a null type
            // and keeps the old cached value.
            case 124: {
                synchronized (ML) {
                    final TXCPR_GetActivityTypePacket p =
                            (TXCPR_GetActivityTypePacket) packet;
                    if (p.success()) {
                        ML.activityType = p.getActivityType();
                        notifyGetActivityType(true, ML.activityType);
                        checkSetPreSdk18Notifs();
                    } else {
                        notifyGetActivityType(false, null);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns whether the write command succeeded, not the device's answer; the answer arrives
     * later in processPacket as packet type 124, the value paired with this request.
     */
    public boolean sendGetActivityType() {
        L.i("sendGetActivityType");
        final byte write = TXCPR_GetActivityTypePacket.encodeReq();
        return executeWriteCommand(write, 124).success();
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    //
    // Implementation
    //
    public final void notifyGetActivityCalibration(final boolean success, final ActivityType activityType,
                                                   final ActivityControl.CalibrationData calibrationData) {
        // Listeners run later on mCallbackHandler, not inside the ML lock that most callers hold.
        // Nothing is posted when no listener is registered, and the same holds for the other
        // notify methods.
        L.ie(success, "notifyGetActivityCalibration", success, calibrationData);
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ActivityControl.Listener listener : mListeners) {
                        listener.onGetActivityCalibration(success, activityType,
                                calibrationData);
                    }
                }
            });
        }
    }

    /**
     * On failure activityType is null, as passed by the get-type reply handling.
     */
    public final void notifyGetActivityType(final boolean success, final ActivityType activityType) {
        L.ie(success, "notifyGetActivityType", success, activityType);
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ActivityControl.Listener listener : mListeners) {
                        listener.onGetActivityType(success, activityType);
                    }
                }
            });
        }
    }

    /**
     * Called from the reset-reply path without holding ML.
     */
    public final void notifyResetActivityCalibration(final boolean success, final ActivityType activityType) {
        L.i("notifyResetActivityCalibration", success, activityType);
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ActivityControl.Listener listener : mListeners) {
                        listener.onResetActivityCalibration(success, activityType);
                    }
                }
            });
        }
    }

    /**
     * Carries only the outcome and the type, not the calibration data that was written.
     */
    public final void notifySetActivityCalibration(final boolean success, final ActivityType activityType) {
        L.i("notifySetActivityCalibration", success, activityType);
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ActivityControl.Listener listener : mListeners) {
                        listener.onSetActivityCalibration(success, activityType);
                    }
                }
            });
        }
    }

    public final void notifySetActivityType(final boolean success, final ActivityType requestedActivityType,
                                            final ActivityType actualActivityType) {
        // Both types are forwarded so listeners can tell when the device applied a different type
        // than requested.
        L.ie(success, "notifySetActivityType", success, requestedActivityType, actualActivityType);
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ActivityControl.Listener listener : mListeners) {
                        listener.onSetActivityType(success, requestedActivityType,
                                actualActivityType);
                    }
                }
            });
        }
    }

    public final void checkSetPreSdk18Notifs() {
    }

}
