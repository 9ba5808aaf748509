/*
 * Forwards diagnostic message bytes from a control-point characteristic to registered listeners,
 * always delivering them on the callback handler. Packet type 317 carries a whole message, which
 * goes straight to notifyClmMessage. Type 318 packets are handed to a blob receiver, whose onBlob
 * callback feeds the blob's data into the same notification path. On connection the helper
 * registers the WahooSensorDiagnostic capability.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.WahooSensorDiagnostic;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.wsd.WSD_ClmMessageBlobPacket;
import com.ralrevio.connector.packets.wsd.WSD_ClmMessageSinglePacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class WahooSensorDiagnosticHelper extends ControlPointHelper {

    /**
     * Raw set whose elements are cast to WahooSensorDiagnostic.Listener at dispatch; being
     * copy-on-write, the handler-thread iteration works on a snapshot while other threads add or
     * remove listeners.
     */
    public final CopyOnWriteArraySet mListeners = new CopyOnWriteArraySet<>();

    /**
     * Ignores the blob's type and length, and reports SUCCESS for every blob it receives.
     */
    public final StdBlobReceiver mClmMessageReceiver = new StdBlobReceiver() {
        @Override
        public String TAG() {
            return "WahooSensorDiagnosticHelper-ClmMessageReceiver";
        }

        @Override
        public StdBlobResult onBlob(int type, int length, IBlob blob) {
            WahooSensorDiagnosticHelper.this.notifyClmMessage(blob.getData());
            return StdBlobResult.SUCCESS;
        }
    };

    public WahooSensorDiagnosticHelper(ControlPointHelper.Observer observer) {
        super(observer, BTLECharacteristic.Type.WAHOO_SENSOR_DIAGNOSTIC);
    }

    //
    // ControlPointHelper
    //

    @Override
    public void processPacket(Packet packet) {
        // Packet types other than 317 and 318 are silently ignored.
        switch (packet.getPacketType()) {
            case 317:
                final WSD_ClmMessageSinglePacket clmMessageSinglePacket = (WSD_ClmMessageSinglePacket) packet;
                notifyClmMessage(clmMessageSinglePacket.getClmMessage());
                break;
            case 318:
                final WSD_ClmMessageBlobPacket clmMessageBlobPacket = (WSD_ClmMessageBlobPacket) packet;
                mClmMessageReceiver.addPacket(clmMessageBlobPacket);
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
        registerCapability(Capability.CapabilityType.WahooSensorDiagnostic);
    }

    public final void notifyClmMessage(final byte[] clmMessage) {
        Log.v("notifyClmMessage", clmMessage);
        // Skips posting a runnable when no listener is registered.
        if (mListeners.isEmpty())
            return;
        // The same array is passed without copying, so a listener that modifies it changes what
        // later listeners see.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = WahooSensorDiagnosticHelper.this.mListeners.iterator();
                while (iterator.hasNext()) {
                    ((WahooSensorDiagnostic.Listener) iterator.next()).onClmMessage(clmMessage);
                }
            }
        });
    }
}
