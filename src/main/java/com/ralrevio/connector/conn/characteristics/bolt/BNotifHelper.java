/*
 * Handles the BOLT_NOTIF control point. Responses to notification requests go to BNotifListener
 * callbacks, while notification events arrive as multi-part packets that mNotifEventBlobReceiver
 * reassembles and decodes. A cancel-emergency-call event is not reported here; it is forwarded to
 * the BAngiHelper found through the observer, so it reaches listeners only when the observer can
 * return one. BoltNotif is registered as a capability on connect when feature 16 is enabled.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.notif.BNotifEventCodec;
import com.ralrevio.connector.packets.bolt.notif.BNotifReqCodec;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Connection to a devices NOTIF characteristic.
 */
public class BNotifHelper extends ControlPointHelper implements Capability {

    /**
     * Extends the control point observer with a lookup by helper class, which getBAngiHelper uses
     * to reach the ANGI helper.
     */
    public interface Observer extends ControlPointHelper.Observer {

        CharacteristicHelper getCharacteristicHelper(Class characteristicHelperType);
    }

    @NonNull
    public final CopyOnWriteArraySet<BNotifListener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    public final StdBlobReceiver mNotifEventBlobReceiver = new StdBlobReceiver() {
        @Override
        public StdBlobResult onBlob(final int nodeId, final int blobId, final IBlob blob) {
            final BNotifEventCodec.Req req = BNotifEventCodec.decodeReq(blob);

            if (req == null) {
                Log.e("BNotifHelper-mNotifEventBlobReceiver", "onBlob decodeReq FAILED");
                return StdBlobResult.DECODING_ERROR;
            }

            // Only event type 1 triggers an action. Other types still return SUCCESS and are
            // otherwise ignored.
            switch (req.getNotifEventType()) {
                case 1:
                    notifyNotifEventCancelEmergencyCall();
                    break;

                default:
                    break;
            }

            return StdBlobResult.SUCCESS;
        }

        @Override
        public @NonNull
        String TAG() {
            return "BNotifHelper-mNotifEventBlobReceiver";
        }
    };

    public BNotifHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_NOTIF);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getPacketType()) {
            default:
                return;

            // The response is passed on by id and result. The break here ends processing just as
            // return does in the other cases.
            case 163:
                BNotifReqCodec.Rsp rsp = (BNotifReqCodec.Rsp) packet;
                notifyNotifReqRsp(rsp.getNotifReqId(), rsp.getNotifReqResult());
                break;

            case 314: {
                BNotifEventCodec.ReqPart part = (BNotifEventCodec.ReqPart) packet;
                mNotifEventBlobReceiver.addPacket(part);
                return;
            }
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @NonNull
    @Override
    public Observer getObserver() {
        return (Observer) super.getObserver();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        if (Features.isEnabled(16)) {
            registerCapability(CapabilityType.BoltNotif);
        } else {
            Log.e("BNotifHelper", "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Nullable
    public final BAngiHelper getBAngiHelper() {
        // Returns null when the observer has no BAngiHelper. The cast assumes the lookup returns
        // an object of the class it was asked for.
        return (BAngiHelper) getObserver().getCharacteristicHelper(BAngiHelper.class);
    }

    private void notifyNotifEventCancelEmergencyCall() {
        Log.v("BNotifHelper", "notifyNotifEventCancelEmergencyCall");
        final BAngiHelper angiHelper = getBAngiHelper();
        // Without an ANGI helper the event is logged and dropped, not queued.
        if (angiHelper == null) {
            Log.e("BNotifHelper", "notifyNotifEventCancelEmergencyCall no angiHelper");
            return;
        }

        angiHelper.notifyNotifEventCancelEmergencyCall();
    }

    public final void notifyNotifReqRsp(final int notifReqId, final int notifReqResult) {
        // The second argument is true only when notifReqResult is 0, which lets the log call tell
        // that result apart from all others.
        Log.ve("BNotifHelper", notifReqResult == 0, "notifyNotifReqRsp", notifReqId, notifReqResult);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BNotifListener listener : mListeners) {
                    listener.onNotifReqRsp(notifReqId, notifReqResult);
                }
            }
        });
    }

}
