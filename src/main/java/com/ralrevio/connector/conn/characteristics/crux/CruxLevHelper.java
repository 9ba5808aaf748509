/*
 * Passes LEV error code changes from the sensor to Lev listeners. onCruxEvent reacts only to group
 * 9, event 0: it unboxes the error code carried in data and hands it to notifyErrorMsgCodeChanged,
 * which posts the call through mCallbackHandler. The capability is registered as Lev when the
 * device connects.
 */
package com.ralrevio.connector.conn.characteristics.crux;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Lev;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class CruxLevHelper extends CruxHelper implements Capability {

    private static final String TAG = "CruxLevHelper";

    /**
     * Raw set; elements are cast to Lev.Listener when the posted callback runs.
     */
    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    public CruxLevHelper(CruxSensor cruxSensor, CharacteristicHelper.Observer observer) {
        super(cruxSensor, observer);
    }

    @Override
    public void onCruxEvent(int cruxEventGroup, int evTypeCode, Object data) {
        switch (cruxEventGroup) {
            case 9: // LEV event group
                switch (evTypeCode) {
                    case 0: // LEV error changed
                        // A null payload is logged and dropped; a payload that is not an Integer
                        // would throw ClassCastException at the cast.
                        if (data == null) {
                            Log.e(TAG, "onCruxEvent eventObject is null for ", cruxEventGroup, evTypeCode);
                        } else {
                            int errorCode = (Integer) data;
                            notifyErrorMsgCodeChanged(errorCode);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(CapabilityType.Lev);
    }

    @Override
    public void processPacket(Packet packet) {
        // no message handling for this capability
    }

    // listener handling

    public final void notifyErrorMsgCodeChanged(final int errorCode) {
        Log.v(TAG, "notifyErrorMsgCodeChanged");
        // With no listeners nothing is posted. The error code is captured by value, so the posted
        // callback reports the code passed to this call even if a newer one arrives first.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object listener : mListeners) {
                    ((Lev.Listener) listener).onErrorMsgCodeChanged(errorCode);
                }
            }
        });
    }

}
