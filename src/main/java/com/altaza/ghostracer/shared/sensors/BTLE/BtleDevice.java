/*
 * Manages one Bluetooth LE sensor by connecting to its GATT server by address, subscribing to the
 * measurement characteristics it finds, and turning each notification into heart rate, power, bike
 * speed and cadence, or running speed and cadence values for the manager's sensor listener. When a
 * first direct connect to an address the adapter does not know fails, it runs a filtered scan of
 * up to 20 seconds and then switches to an auto-connect. The scan callback, the delayed-stop
 * handler and the GATT callback all share the connection flags and the single gatt handle, so
 * connect must run before autoConnect, zeroPowerMeter or anything else that uses mBluetoothDevice
 * or mBluetoothGatt. Descriptor writes go through a queue because Android's GATT layer handles one
 * outstanding operation at a time, while connection state and battery level go out as local
 * broadcasts.
 */
package com.altaza.ghostracer.shared.sensors.BTLE;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.Sensor;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import timber.log.Timber;

/**
 * Marked for API 23, yet connect and autoConnect still branch on SDK_INT to keep a path for older
 * releases.
 */
@TargetApi(Build.VERSION_CODES.M)
public class BtleDevice {

    /**
     * Set by connect from the stored address, and reused by autoConnect, which does not look it up
     * again.
     */
    public BluetoothDevice mBluetoothDevice;
    /**
     * Stored sensor record that supplies the address, enabled flag, wheel size and id, and that
     * receives state and battery updates.
     */
    private Device device;
    private BtleManager btleManager;
    /**
     * Replaced on every connect or autoConnect and set to null by disconnect and onDestroy; the
     * callbacks and zeroPowerMeter dereference it.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Set when service discovery finds the battery level characteristic; the value is read lazily
     * from onCharacteristicChanged, not subscribed to.
     */
    private boolean canCheckBattery = false;
    /**
     * Once true it is never reset, so the battery read succeeds at most once for the life of this
     * object.
     */
    private boolean checkedBattery = false;

    /**
     * Bit masks for the flags byte at offset 0 of the cycling speed and cadence measurement, as
     * used by parseCharacteristicCSC.
     */
    private final static byte WHEEL_REVOLUTIONS_DATA_PRESENT = 1 << 0;
    private final static byte CRANK_REVOLUTION_DATA_PRESENT = 1<<1;

    /**
     * A value of -1 means no sample has been seen yet, so the first wheel or crank measurement
     * only seeds the last-value fields.
     */
    private int mFirstWheelRevolutions = -1;
    private int mLastWheelRevolutions = -1;
    private int mLastWheelEventTime = -1;
    private float mWheelCadence = -1.0f;
    private int mLastCrankRevolutions = -1;
    private int mLastCrankEventTime = -1;
    /**
     * Event-time ticks per second: parseCharacteristicCSC sets 1024 and parseCharacteristicPower
     * sets 2048 before each wheel measurement they pass on.
     */
    private float mWheelEventTimeUnit = 1024.0f;

    /**
     * The head of the queue is the descriptor write in flight; onDescriptorWrite removes it and
     * starts the next one, and onServicesDiscovered empties the queue.
     */
    private final Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

    private void queueDescriptorWrite(BluetoothGattDescriptor descriptor) {
        synchronized (descriptorQueue) {
            descriptorQueue.add(descriptor);
            // A size of 1 right after the add means no write was pending, so this one starts now.
            // If three descriptors are queued back to back, only the first write is issued here
            // and the other two wait for onDescriptorWrite.
            if (descriptorQueue.size() == 1) {
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * True after disconnect or onDestroy; it stops stopScan and the disconnect branches of
     * onConnectionStateChange from reconnecting.
     */
    private boolean disconnect = false;
    /**
     * Set on the first STATE_CONNECTED and never cleared, so the scan fallback is skipped for any
     * device that has connected once.
     */
    private boolean hasConnected = false;

    /**
     * Makes the status-133 scan fallback happen at most once per object.
     */
    private boolean hasScanned =  false;
    /**
     * Once set, a later drop no longer reopens the connection through autoConnect but goes through
     * gatt.connect when hasConnected is true.
     */
    private boolean autoConnected = false;
    /**
     * Set by connect: true only when the adapter reports neither a type nor a name for the
     * address.
     */
    private boolean needsSearch = true;

    private static final int MSG_STOP_SCAN = 1;
    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds this object and carries the delayed scan-stop message.
     */
    protected final Handler mHandler = new SearchHandler(this);
    private BluetoothLeScanner scanner;

    public BtleDevice(BtleManager btleManager, Device device) {
        Timber.d("create device");
        this.device = device;
        this.btleManager = btleManager;
    }

    @SuppressLint("MissingPermission")
    public void connect(BluetoothAdapter bluetoothAdapter) {
        // Cleared so that later disconnect callbacks are allowed to reconnect or scan again.
        this.disconnect = false;
        mBluetoothDevice = bluetoothAdapter.getRemoteDevice(device.address);
        // An unknown type together with a null name means the adapter has no cached record of this
        // address, which is what allows a later 133 failure to fall back to a scan.
        if ((mBluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN)
                && (mBluetoothDevice.getName() == null)) {
            needsSearch = true;
        } else {
            Timber.d("BTLE device found no need for search? type = " + mBluetoothDevice.getType() + " name = " + mBluetoothDevice.getName());
            needsSearch = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces the
            // LE transport on dual-mode devices.
            mBluetoothGatt = mBluetoothDevice.connectGatt(btleManager.getContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(btleManager.getContext(), false, mGattCallback);
        }

        Timber.i("Try connect to GATT server.");
        // A null result is only logged; no callback will arrive, so the device stays in its
        // previous state until connect is called again.
        if (mBluetoothGatt == null) {
            Timber.e("Try connect to GATT server. mBluetoothGatt returned null");
        }
    }


    @SuppressLint("MissingPermission")
    public void autoConnect() {
        Timber.d("auto connect");
        // Cleared for the same reason as in connect, so disconnect callbacks may reconnect.
        this.disconnect = false;
        autoConnected = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With autoConnect true the stack keeps waiting and connects whenever the device
            // becomes available, instead of timing out like the direct attempt.
            mBluetoothGatt = mBluetoothDevice.connectGatt(btleManager.getContext(), true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = mBluetoothDevice.connectGatt(btleManager.getContext(), true, mGattCallback);
        }

        if (mBluetoothGatt == null) {
            Timber.e("Try connect to GATT server. mBluetoothGatt returned null");
        }
    }

    @SuppressLint("MissingPermission")
    public void scanForDevice() {
        Timber.i("scan for devices");
        // Set before any check, so even a scan that never starts blocks the 133 fallback from
        // running again.
        hasScanned = true;
        if (scanner == null) {
            scanner = btleManager.getBluetoothAdapter().getBluetoothLeScanner();
        }

        List<ScanFilter> filterList = new ArrayList<>();
        // A filter is added only for an enabled device; with an empty list no scan starts and no
        // timeout is posted, so stopScan and its autoConnect never run.
        if (device.enabled != 0) {
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(this.device.address).build();
            filterList.add(scanFilter);
        }

        if (scanner != null && filterList.size() > 0) {
            // Low-latency scanning with first-match callbacks and no report delay, so onScanResult
            // fires as soon as the one matching advertisement is seen.
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setReportDelay(0L)
                    .build();

            scanner.startScan(filterList, scanSettings, leScanCallback);
            // Timeout of 20000 ms after which SearchHandler calls stopScan, unless onScanResult
            // removes the message first.
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, 20000);
        }
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        Timber.d("stop scan");
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
            // Nulling the scanner marks the scan as over for onScanResult and
            // onConnectionStateChange, and makes scanForDevice fetch a new one.
            scanner = null;
        }
        if (!this.disconnect) {
            autoConnect();
        }
    }

    /**
     * Vibrates for 500 ms and shows a long toast; the toast is posted to the main looper so the
     * method can be called from GATT callback threads.
     */
    private void debugToast(final String message) {
        // Returns quietly after onDestroy has dropped the manager, or when it has no context.
        if (btleManager == null || btleManager.getContext() == null) {
            return;
        }
        Vibrator v = (Vibrator) btleManager.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(btleManager.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Static with a weak reference so a pending delayed message does not keep a BtleDevice alive;
     * if the object has been collected, the message is ignored.
     */
    public static class SearchHandler extends Handler {
        private final WeakReference<BtleDevice> deviceReference;

        public SearchHandler(BtleDevice device) {
            deviceReference = new WeakReference<>(device);
        }

        @Override
        public void handleMessage(Message msg) {
            BtleDevice btleDevice = deviceReference.get();
            if (btleDevice != null) {
                if (msg.what == MSG_STOP_SCAN) {
                    btleDevice.stopScan();
                }
            }
        }
    }


    private final ScanCallback leScanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Timber.i("onScanResult, callback type = %d", callbackType);
            // Only a result for the stored address counts; any other result is ignored and the
            // scan keeps running.
            if (device.address.equals(result.getDevice().getAddress())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Timber.i("scan found device, connectable= %b", result.isConnectable());
                } else {
                    Timber.i("scan found device");
                }
                // A non-null scanner means the scan is still live; removing the pending stop
                // message prevents the timeout from calling stopScan and so a second autoConnect.
                if (scanner != null) {
                    scanner.stopScan(leScanCallback);
                    scanner = null;
                    mHandler.removeMessages(MSG_STOP_SCAN);
                }
                autoConnect();
            }
        }
    };


    @SuppressLint("MissingPermission")
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Timber.i("onConnectionStateChange status = %d newsState = %d ", status, newState);
            // The status is only logged here; the branches below depend on newState and, for the
            // scan fallback, on status 133.
            if (status == BluetoothGatt.GATT_FAILURE) {
                Timber.d("gatt failure");
            } else if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                Timber.d("gatt congested");
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                Timber.d("gatt sucsess");
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Timber.i("Connected to GATT server.");
                hasConnected = true;
                // Attempts to discover services after successful connection.
                device.setState(Device.CONNECTED);
                // Listeners are told about the connection before discovery starts, and discovery
                // results arrive later in onServicesDiscovered.
                broadcastConnectionStateChanged(status, device.state);
                Timber.i(("Attempting to start service discovery: %b"), mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Timber.i(("Disconnected from GATT server."));
                // The scan fallback applies only to a first direct connect that never succeeded,
                // was not user-cancelled, targets an address the adapter does not know, failed
                // with status 133 and has not scanned before. For example, connect on an uncached
                // address failing with 133 closes the gatt, scans for up to 20 s and then calls
                // autoConnect.
                if (!hasConnected && !disconnect && needsSearch && status == 133 && !hasScanned) {
                    Timber.i("133 error");
                    // A non-null scanner means a scan is already running, so nothing more is
                    // started.
                    if (scanner == null) {
                        // error on a device, do a search
                        Timber.d("device error scan for device");
                        if (mBluetoothGatt != null) {
                            // The failed gatt is closed before scanning because autoConnect will
                            // replace it with a new handle.
                            mBluetoothGatt.close();
                        }
                        scanForDevice();
                    }

                } else if (!disconnect && mBluetoothGatt != null && !autoConnected) {
                    Timber.i("disconnected try auto connect method");
                    mBluetoothGatt.close();
                    autoConnect();
                } else if (!disconnect && mBluetoothGatt != null && hasConnected) {
                    Timber.d("connect after timeout on devices =< m");
                    mBluetoothGatt.connect();
                }

                // Whatever branch ran, listeners always see a disconnected state and an unknown
                // battery level of -1.
                device.setState(Device.DISCONNECTED);
                device.setBattery(-1);
                broadcastConnectionStateChanged(status, device.state);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (descriptorQueue) {
                    // A repeated discovery starts a new set of subscriptions, and a left-over head
                    // entry would keep the size above one so queueDescriptorWrite would never
                    // start a write.
                    descriptorQueue.clear();
                }
                List<BluetoothGattService> services = gatt.getServices();

                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {

                        // The heart rate characteristic is subscribed in two steps: enable local
                        // delivery with setCharacteristicNotification, then write the notification
                        // value to its client configuration descriptor.
                        if (UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                            Timber.d("heartrate characteristic found");
                            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                queueDescriptorWrite(descriptor);
                            }
                        } else if (UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                            mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            queueDescriptorWrite(descriptor);
                        } else if (UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                            mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            queueDescriptorWrite(descriptor);
                        } else if (UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                            mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            queueDescriptorWrite(descriptor);
                        } else if (UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                            mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            queueDescriptorWrite(descriptor);
                        } else if (UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                            Timber.d("battery level characteristic found");
                            // The battery level is not subscribed; it is read once, after the next
                            // notification arrives.
                            canCheckBattery = true;
                        }
                    }
                }

                Timber.i("bluetooth onServicesDiscovered");

            } else {
                Timber.w("onServicesDiscovered received: %d", status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (descriptorQueue) {
                // The finished head is removed whatever the status is, so a failed write does not
                // stall the remaining subscriptions.
                descriptorQueue.poll();
                BluetoothGattDescriptor next = descriptorQueue.peek();
                if (next != null) {
                    gatt.writeDescriptor(next);
                }
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The battery level is an unsigned byte at offset 0; it is stored on the device
                // and broadcast under the power extra.
                if (UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                    Integer batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    Timber.d("battery level characteristic read, percent = %d", batteryLevel);
                    device.setBattery(batteryLevel);
                    broadcastPowerChanged(batteryLevel);
                } else if (UUID.fromString("00002a65-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                    byte[] features = characteristic.getValue();
                } else if (UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                    byte[] byteArray = characteristic.getValue();
                }
            }
        }

        @Override
        // Characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is routed by characteristic UUID to its parser; UUIDs not listed
            // here are dropped.
            if (UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                parseCharacteristicHeartrate(characteristic);
            } else if (UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                parseCharacteristicPower(characteristic);
            } else if (UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                parseCharacteristicCSC(characteristic);
            } else if (UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                parseRSCCharacteristic(characteristic);
            } else if (UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                Integer batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Timber.d("battery level characteristic changed, percent = %d", batteryLevel);
            } else if (UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                Timber.d("client charateristic config descriptor");
            } else if (UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                Timber.d("CYCLING_POWER_CONTROL_POINT_CHARACTERISTIC on changed");
            }

            // One battery read is issued after discovery found the characteristic, and its result
            // arrives in onCharacteristicRead. checkedBattery is set only when the characteristic
            // is found, so otherwise the lookup is tried again on every later notification.
            if (canCheckBattery && !checkedBattery) {
                BluetoothGattService Service = gatt.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
                if (Service != null) {
                    BluetoothGattCharacteristic batteryLevel = Service.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                    if (batteryLevel != null) {
                        checkedBattery = true;
                        mBluetoothGatt.readCharacteristic(batteryLevel);
                    }
                }
            }
        }

        @Override
        // Result of a characteristic write operation
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only the control point write started by zeroPowerMeter is handled, and its outcome
            // is only logged.
            if (UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Timber.d("CYCLING_POWER_CONTROL_POINT_CHARACTERISTIC on write success");
                } else {
                    Timber.d("CYCLING_POWER_CONTROL_POINT_CHARACTERISTIC on write failed : %d", status);
                }
            }
        }
    };

    /**
     * Packs an int into 4 little-endian bytes; for example, 258 gives the bytes 2, 1, 0, 0.
     */
    public static byte[] bytesFromInt(int value) {
        return ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Needs an open connection because mBluetoothGatt is dereferenced directly; it does nothing if
     * the service or the control point characteristic is missing.
     */
    public void zeroPowerMeter() {
        Timber.i("zero power meter");
        BluetoothGattService Service  = mBluetoothGatt.getService(UUID.fromString("00001818-0000-1000-8000-00805f9b34fb"));
        if (Service != null) {
            BluetoothGattCharacteristic mCharacteristic = Service.getCharacteristic(UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb"));
            if (mCharacteristic != null) {
                final int charaProp = mCharacteristic.getProperties();
                // The property summary is built only for the debug log and does not affect the
                // write.
                String line = "properties = ";
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    line = line + "read, ";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    line = line + "write, ";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    line = line + "notify, ";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    line = line + "indicate, ";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    line = line + "write_no_response ";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
                    line = line + "write_signed ";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
                    line = line + "has extended properties ";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
                    line = line + "broadcast ";
                }

                Timber.d(line);

                // Writes the single unsigned byte 16 at offset 0, sent as a write that expects a
                // response.
                mCharacteristic.setValue(16, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                // The result tells only whether the write was queued; the device's answer comes
                // back through onCharacteristicWrite.
                boolean success = mBluetoothGatt.writeCharacteristic(mCharacteristic);
                Timber.i("zero power meter command successful = %b", success);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        // The flag is set before the gatt is torn down so the resulting STATE_DISCONNECTED
        // callback does not start a reconnect or a scan.
        this.disconnect = true;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.getServices().clear();
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            Timber.d("Gatt close called");
        }

        if (scanner != null) {
            mHandler.removeMessages(MSG_STOP_SCAN);
            scanner.stopScan(leScanCallback);
        }

        device.setState(Device.DISCONNECTED);
        // A status of 0 is broadcast together with the disconnected state.
        broadcastConnectionStateChanged(0, device.state);
        mBluetoothGatt = null;
    }

    @SuppressLint("MissingPermission")
    public void onDestroy() {
        Timber.d("onDestroy");
        // Same teardown as disconnect, but it stops the scan first and afterwards drops the device
        // and manager references.
        this.disconnect = true;
        if (scanner != null) {
            mHandler.removeMessages(MSG_STOP_SCAN);
            scanner.stopScan(leScanCallback);
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.getServices().clear();
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            Timber.d("Gatt close called");
        }
        device.setState(Device.DISCONNECTED);
        // Broadcast before btleManager is nulled; after that, broadcastConnectionStateChanged and
        // debugToast return early.
        broadcastConnectionStateChanged(0, device.state);
        mBluetoothDevice = null;
        mBluetoothGatt = null;
        btleManager = null;
    }

    /**
     * Sends a local broadcast with the new state, the GATT status and the device id; it does
     * nothing when the manager or its context is gone.
     */
    public void broadcastConnectionStateChanged(int status, int state) {
        if (btleManager == null || btleManager.getContext() == null) {
            return;
        }
        final Intent intent = new Intent("sensorSateChanged");
        intent.putExtra("state", state);
        intent.putExtra("status", status);
        intent.putExtra("id", device.id);
        LocalBroadcastManager.getInstance(btleManager.getContext()).sendBroadcast(intent);
    }

    /**
     * Broadcasts a battery percentage from onCharacteristicRead under the extra name power, with
     * the device id.
     */
    public void broadcastPowerChanged(int powerLevel) {
        final Intent intent = new Intent("sensorPowerChanged");
        intent.putExtra("power", powerLevel);
        intent.putExtra("id", device.id);
        LocalBroadcastManager.getInstance(btleManager.getContext()).sendBroadcast(intent);
    }

    /**
     * Bit 0 of the flags byte picks a 16-bit or an 8-bit heart rate at offset 1. For example, the
     * bytes 0x00, 0x48 give flag 0, so the value is read as UINT8 and equals 72; the other fields
     * are ignored.
     */
    private void parseCharacteristicHeartrate(BluetoothGattCharacteristic characteristic) {
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format = -1;
        if ((flag & 0x01) != 0) {
            format = BluetoothGattCharacteristic.FORMAT_UINT16;
        } else {
            format = BluetoothGattCharacteristic.FORMAT_UINT8;
        }
        Integer heartRate = characteristic.getIntValue(format, 1);
        if (btleManager.getSensorListener() != null) {
            btleManager.getSensorListener().onSensorChanged(System.currentTimeMillis(), device, Sensor.HEARTRATE, new float[]{heartRate});
        }
    }

    /**
     * The flags are a UINT16 at offset 0 and the mandatory power is a SINT16 at offset 2; each
     * optional field present then advances i in flag-bit order so that the next field lands at the
     * right offset. For example, flag 0x0030 puts the wheel revolutions at 4, the wheel time at 8,
     * the crank revolutions at 10 and the crank time at 12.
     */
    private void parseCharacteristicPower(BluetoothGattCharacteristic characteristic) {
        if (UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            int i = 0;
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i);
            i += 2;

            //power (1 mandatory)
            int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, i);
            i += 2;

            if (btleManager.getSensorListener() != null) {
                // Power is passed to the listener before any optional field is read.
                btleManager.getSensorListener().onSensorChanged(System.currentTimeMillis(), device, Sensor.POWER, new float[]{power});
            }

            //pedal power balance (1 flag)
            if ((flag & 0x0001) != 0) { //bit 0 set
                int pedalPowerBalance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
                i += 1;
            }

            //Accumulated Torque (1 flag)
            if ((flag & 0x0004) != 0) { //bit 2 set
                int accumulatedTorque = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i);
                i += 2;
            }

            //Wheel revolution data (2 flag)
            if ((flag & 0x0010) != 0) { //bit 4 set
                int wheelRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, i);
                i += 4;
                //Last wheel event time
                int lastWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i);
                i += 2;
                // Wheel event times from this characteristic count at 2048 per second, so the unit
                // is switched before the shared wheel state is updated.
                mWheelEventTimeUnit = 2048.0f;
                onWheelMeasurementReceived(wheelRevolution, lastWheelEventTime);
            }

            //Crank revolution data (2 flag)
            if ((flag & 0x0020) != 0) { //bit 5 set
                //Crank revolution
                int crankRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i);
                i += 2;
                //Last crank event time
                int lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i);
                i += 2;
                onCrankMeasurementReceived(crankRevolution, lastCrankEventTime);
            }

            //Extreme force magnitude (2 flag)
            if ((flag & 0x0040) != 0) { //bit 6 set
                //extreme force magnitude
                int extremeForceMagnitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, i);
                i += 2;
                //extreme torque magnitude
                int extremeTorqueMagnitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, i);
                i += 2;
            }

            //Extreme angle (3 flag)
            if ((flag & 0x0080) != 0) { //bit 7 set
                //extreme angle
                int maximumAngle = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, i);
                i += 2;
                int minimumAngle = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, i);
                i += 2;
            }

            //Top dead spot angle (2 flag)
            if ((flag & 0x0200) != 0) { //bit 9 set
                //top dead spot angle
                int deadSpotAngle = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i);
                i += 2;
            }

            //Bottom dead spot angle (2 flag)
            if ((flag & 0x0400) != 0) { //bit 10 set
                //bottom dead spot angle
                int deadSpotAngle = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i);
                i += 2;
            }

            //Accumulated energy (2 flag)
            if ((flag & 0x0800) != 0) { //bit 11 set
                // This is the last field read, so i is not advanced.
                int accumulatedEnergy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i);
            }
        }
    }

    private void parseCharacteristicCSC(BluetoothGattCharacteristic characteristic) {
        if (UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {

            final byte[] byteArray = characteristic.getValue();

            int index = 0;

            //Get Values according to FLAGS field
            final byte flags = byteArray[index];

            // Only bits 0 and 1 of the flags byte are tested.
            boolean isWheelPresent = (flags & WHEEL_REVOLUTIONS_DATA_PRESENT) > 0;
            boolean isCrankPresent = (flags & CRANK_REVOLUTION_DATA_PRESENT) > 0;

            index += 1;

            if (isWheelPresent) {

                // The wheel data is a UINT32 revolution count followed by a UINT16 event time;
                // with flags 0x02 only the crank fields are present and they start at offset 1.
                int wheelRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, index);
                index += 4;

                final int lastWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
                index += 2;

                // Reset to 1024 because the same wheel state may have been fed just before by
                // parseCharacteristicPower, which uses 2048.
                mWheelEventTimeUnit = 1024.0f;
                onWheelMeasurementReceived(wheelRevolution,lastWheelEventTime);

            }

            if (isCrankPresent) {

                final int crankRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
                index += 2;

                final int lastCrankTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
                index += 2;

                onCrankMeasurementReceived(crankRevolution, lastCrankTime);

            }

        }
    }

    /**
     * Event times are in 1/1024 s (1/2048 s from power meters). The first sample only seeds the state, so speed is reported
     * from the second sample on.
     */
    public void onWheelMeasurementReceived(int wheelRevolutions, int lastWheelEventTime) {
        // Send wheel rotations
        float speed = -1;
        // The wheel circumference in millimetres, taken from the device record, scales revolutions
        // into distance.
        int wheelCircumferenceInMillimeter = device.wheel_size;

        if (mFirstWheelRevolutions < 0)
            mFirstWheelRevolutions = wheelRevolutions;

        // An unchanged event time means no new revolution, and returning here also avoids dividing
        // by a zero time difference.
        if (mLastWheelEventTime == lastWheelEventTime) return;

        final float timeDifference;

        if (mLastWheelRevolutions <0) {
            // First event
            // Note: don't mark it as the last event here, we'll do it at the end of the method
        }
        else {
            // Event times are 16-bit and wrap around. At 1024 per second, a last time of 65000 and
            // a new time of 500 give (65536 + 500 - 65000) / 1024 = 1036 / 1024, about 1.01 s.
            if (lastWheelEventTime < mLastWheelEventTime) {
                timeDifference = (0x00010000 + lastWheelEventTime - mLastWheelEventTime) / mWheelEventTimeUnit;
            } else {
                timeDifference = (lastWheelEventTime - mLastWheelEventTime) / mWheelEventTimeUnit;
            }

            // Speed in m/s. For example, 2 revolutions of 2100 mm in 1024 ticks at 1024 per second
            // give 2 × 2100 / 1000 / 1 = 4.2.
            speed = ((wheelRevolutions - mLastWheelRevolutions) * wheelCircumferenceInMillimeter) / 1000.0f / timeDifference;
            // Wheel revolutions per minute; for example, 2 revolutions in 1 s gives 120.
            mWheelCadence = ((wheelRevolutions - mLastWheelRevolutions) * 60.0f / timeDifference);

            if (btleManager.getSensorListener() != null) {
                btleManager.getSensorListener().onSensorChanged(System.currentTimeMillis(), device, Sensor.BIKE_SPEED, new float[]{speed});
            }
        }

        // The last values are updated on the seeding first sample too, which is why the first call
        // reports no speed.
        mLastWheelRevolutions = wheelRevolutions;
        mLastWheelEventTime = lastWheelEventTime;
    }


    public void onCrankMeasurementReceived(final int crankRevolutions, final int lastCrankEventTime) {
        // As for the wheel, an unchanged event time is skipped so the time difference below is
        // never zero.
        if (mLastCrankEventTime == lastCrankEventTime) return;

        final float timeDifference;

        if (mLastCrankRevolutions < 0) {
            // First event
            // Note: don't mark it as the last event here, we'll do it at the end of the method
        } else {
            // Crank event times are always divided by 1024, whichever parser supplied them, and a
            // 16-bit wrap is handled as in onWheelMeasurementReceived.
            if (lastCrankEventTime < mLastCrankEventTime) {
                timeDifference = (0x00010000 + lastCrankEventTime - mLastCrankEventTime) / 1024.0f;
            } else {
                timeDifference = (lastCrankEventTime - mLastCrankEventTime) / 1024.0f;
            }

            // The revolution counter is not wrap-corrected, so a counter that has wrapped gives a
            // negative count here.
            float strokes = (crankRevolutions - mLastCrankRevolutions);

            // Revolutions per minute; for example, 3 revolutions over 2048 ticks (2 s) gives 3 ×
            // 60 / 2 = 90.
            float cadence = strokes * 60 / timeDifference;

            // Zero or negative cadence, including the wrapped-counter case, is not reported.
            if (cadence > 0 && btleManager.getSensorListener() != null) {
                btleManager.getSensorListener().onSensorChanged(System.currentTimeMillis(), device, Sensor.BIKE_CADENCE, new float[]{cadence});
            }
        }

        mLastCrankRevolutions = crankRevolutions;
        mLastCrankEventTime = lastCrankEventTime;

    }

    private void parseRSCCharacteristic(BluetoothGattCharacteristic characteristic) {
        int i = 0;
        final byte[] byteArray = characteristic.getValue();

        // The flags are read and skipped; only the fixed speed and cadence fields that follow are
        // used.
        final byte flags = byteArray[i];
        i += 1;

        // Speed is a UINT16 in 1/256 m/s; for example, a raw value of 768 gives 3.0 m/s.
        final float speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, i) / 256.0f;
        i += 2;
        final int cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
        i += 1;
        if (btleManager.getSensorListener() != null) {
            // The cadence goes in the second slot of the array, with -1 in the first.
            btleManager.getSensorListener().onSensorChanged(System.currentTimeMillis(), device, Sensor.RUNNING_CADENCE, new float[]{-1, cadence});
            btleManager.getSensorListener().onSensorChanged(System.currentTimeMillis(), device, Sensor.RUNNING_SPEED,new float[]{speed});
        }
    }

}
