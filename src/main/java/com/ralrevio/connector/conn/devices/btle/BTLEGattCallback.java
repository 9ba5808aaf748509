/*
 * Adapts Android's BluetoothGattCallback into shorter abstract hooks that subclasses implement,
 * and runs every hook on one dedicated handler thread instead of the thread Android calls the
 * overrides on. Each final override drops events whose gatt, characteristic, descriptor, UUID or
 * value is null. It pulls out the UUIDs and raw bytes and posts a Runnable that calls the matching
 * hook. A successful connect is held back for a delay the subclass chooses, and a sequence counter
 * cancels it if another state change arrives first. The MTU override also updates a max packet
 * size that getMaxPacketSize can read from any thread.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.HandlerThreadPoster;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wahoo oriented interface to BluetoothGattCallback to make implementations less verbose.
 * <p>
 * All onXXX callbacks are posted to a dedicated handler thread.
 */
public abstract class BTLEGattCallback extends BluetoothGattCallback {

    public static final Logger L = new Logger("BTLEGattCallback");

    /**
     * The thread is started when the object is built and ends only through stop().
     */
    public final HandlerThreadPoster mHandlerThread = new HandlerThreadPoster("BTLEGattCallback").start();

    /**
     * The default of 20 is the BLE default ATT MTU of 23 minus the 3-byte ATT header. onMtuChanged
     * only ever raises it to a value of 20 or more.
     */
    public final AtomicInteger mMaxPacketSize = new AtomicInteger(20);

    /**
     * This counter is incremented on every non-null connection state change, so a delayed connect
     * can tell whether anything newer has arrived.
     */
    private final AtomicInteger mConnectionEventSeq = new AtomicInteger();

    public int getMaxPacketSize() {
        return mMaxPacketSize.get();
    }

    // Must override

    public abstract int getBtleConnectionEventDelayMs();

    public abstract void onConnectionStateChanged(int status, int newState);

    public abstract void onServDiscovered(int status);

    /**
     * This is called only when the new MTU leaves at least 20 bytes of payload, and only after
     * mMaxPacketSize already holds the new size.
     */
    public abstract void onMaxPacketSizeChanged(int maxPacketSize, int status);

    public abstract void onCharWrite(UUID chrUUID, int status);

    /**
     * This is posted only when the characteristic has a non-null value. rawValue is the array
     * returned by getValue, passed on without a copy.
     */
    public abstract void onCharRead(UUID chrUUID, int status, byte[] rawValue);

    public abstract void onCharChanged(UUID chrUUID, byte[] rawValue);

    public abstract void onDescripWrite(UUID chrUUID, UUID descUUID, int status);

    public abstract void onRssiRead(int rssi, int status);

    //
    // BluetoothGattCallback methods
    //

    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // A null gatt returns before the counter is incremented, so it neither posts a hook nor
        // cancels a pending connect.
        if (gatt == null)
            return;

        // Only a successful connect is delayed by getBtleConnectionEventDelayMs. Failures and
        // other states are posted at once; one that arrives during the delay supersedes the
        // delayed connect, which is then not delivered.
        final int seq = mConnectionEventSeq.incrementAndGet();
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            final int delayMs = getBtleConnectionEventDelayMs();
            L.i("onConnectionStateChange CONNECTED SUCCESS delaying", delayMs, "ms");

            mHandlerThread.postDelayed(new Runnable() {
                public void run() {
                    // Example: a connect takes seq 5 and a disconnect arrives before the delay
                    // ends, taking seq 6. When the delayed Runnable runs it sees 6, not 5, and
                    // skips the connect, so only the disconnect is delivered.
                    if (mConnectionEventSeq.get() == seq)
                        onConnectionStateChanged(status, newState);
                }
            }, delayMs);
        } else {
            mHandlerThread.post(new Runnable() {
                public void run() {
                    onConnectionStateChanged(status, newState);
                }
            });
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, final int status) {
        if (gatt == null)
            return;

        mHandlerThread.post(new Runnable() {
            public void run() {
                onServDiscovered(status);
            }
        });
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic chr, final int status) {
        if (gatt == null || chr == null)
            return;

        // The UUID is read now, on the callback thread, so the hook gets a plain value rather than
        // the characteristic object.
        final UUID chrUUID = chr.getUuid();
        if (chrUUID == null)
            return;

        mHandlerThread.post(new Runnable() {
            public void run() {
                onCharWrite(chrUUID, status);
            }
        });
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic chr, final int status) {
        if (gatt == null || chr == null)
            return;

        final UUID chrUUID = chr.getUuid();
        if (chrUUID == null)
            return;

        // A read that produced no value is dropped entirely, and onCharRead does not run for it.
        final byte[] rawValue = chr.getValue();
        if (rawValue == null)
            return;

        mHandlerThread.post(new Runnable() {
            public void run() {
                onCharRead(chrUUID, status, rawValue);
            }
        });
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic chr) {
        if (gatt == null || chr == null)
            return;

        final UUID chrUUID = chr.getUuid();
        if (chrUUID == null)
            return;

        final byte[] rawValue = chr.getValue();
        if (rawValue == null)
            return;

        mHandlerThread.post(new Runnable() {
            public void run() {
                onCharChanged(chrUUID, rawValue);
            }
        });
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descrip, final int status) {
        if (gatt == null || descrip == null)
            return;

        // The hook receives the UUID of the descriptor's parent characteristic as well as the
        // descriptor's own UUID. A descriptor with no parent is dropped.
        final BluetoothGattCharacteristic chr = descrip.getCharacteristic();
        if (chr == null)
            return;

        final UUID chrUUID = chr.getUuid();
        if (chrUUID == null)
            return;

        final UUID descripUUID = descrip.getUuid();
        if (descripUUID == null)
            return;

        mHandlerThread.post(new Runnable() {
            public void run() {
                onDescripWrite(chrUUID, descripUUID, status);
            }
        });
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
        if (gatt == null)
            return;

        mHandlerThread.post(new Runnable() {
            public void run() {
                onRssiRead(rssi, status);
            }
        });
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, final int status)  {
        if (gatt == null)
            return;

        // The ATT header takes 3 bytes of the MTU
        final int maxPacketSize = mtu - 3;

        // Example: mtu 247 gives 244 and is accepted. mtu 22 gives 19, which is logged and
        // ignored, leaving the packet size unchanged and sending no hook.
        if (maxPacketSize < 20) {
            L.e("onMtuChanged too small mtu=" + mtu, "maxPacketSize=" + maxPacketSize);
            return;
        }

        // The size is stored before posting, so getMaxPacketSize returns the new size even before
        // onMaxPacketSizeChanged runs.
        mMaxPacketSize.set(maxPacketSize);

        mHandlerThread.post(new Runnable() {
            public void run() {
                onMaxPacketSizeChanged(maxPacketSize, status);
            }
        });
    }

    /**
     * This ends the handler thread that every hook runs on.
     */
    public void stop() {
        mHandlerThread.stop();
    }
}
