/*
 * Runs the sensor layer on a watch. Devices stored in the sensors database become keys of devices,
 * and each enabled one that is compatible with the current activity is started through the
 * Bluetooth LE manager or the in-built sensor manager, both of which report back to this object as
 * its SensorListener. Broadcast intents add or remove devices while running, changing the activity
 * rebuilds the whole set, and enabling or disabling a device is written back to the database.
 * Changes to the set are announced with a local sensorsChanged broadcast.
 */
package com.altaza.ghostracer.shared.sensors

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.altaza.ghostracer.shared.database.SensorsDatabase
import com.altaza.ghostracer.shared.sensors.BTLE.BtleManager

import timber.log.Timber

class WearSensorManager(
    context: Context,
    activity: Int
) : SensorManager(context, activity) {
    private val btleManager: BtleManager
    private val inBuiltSensorManager: InBuiltSensorManager
    private val sensorsDatabase: SensorsDatabase

    init {
        // Every stored sensor is registered, even one that will not be started, so getDeviceArray
        // lists them all. Both managers are created before addDevices because it starts devices
        // through them.
        sensorsDatabase = SensorsDatabase.getInstance(context)
        for (device in sensorsDatabase.allSensors) {
            devices[device] = ArrayList()
        }
        this.btleManager = BtleManager(context.applicationContext, this)
        this.inBuiltSensorManager = InBuiltSensorManager(context, this)
        addDevices()
    }

    /**
     * Starts only the enabled devices that are compatible with the activity. In-built heart rate
     * needs BODY_SENSORS and in-built step cadence needs ACTIVITY_RECOGNITION. Without the
     * permission the device is marked disabled and disconnected in memory only, and the database
     * entry is left as it is.
     */
    private fun addDevices() {
        for (device in devices.keys) {
            if (isCompatibleActivity(device, activity)) {
                Timber.d("add device %s", device.name)
                if (device.enabled != 0) {
                    if (device.protocol == Device.BLUETOOTH) {
                        btleManager.addDevice(device)
                    } else if (device.protocol == Device.INBUILT) {
                        if (device.type == Device.HEARTRATE
                            && mContext != null
                        ) {
                            if (ContextCompat.checkSelfPermission(
                                    mContext!!,
                                    Manifest.permission.BODY_SENSORS
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                if (inBuiltSensorManager.addDevice(device)) {
                                    device.state = Device.CONNECTED
                                }
                            } else {
                                device.enabled = 0
                                device.state = Device.DISCONNECTED
                            }
                        } else if (device.type == Device.STEP_CADENCE
                            && mContext != null
                        ) {
                            if (ContextCompat.checkSelfPermission(
                                    mContext!!,
                                    Manifest.permission.ACTIVITY_RECOGNITION
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                if (inBuiltSensorManager.addDevice(device)) {
                                    device.state = Device.CONNECTED
                                }
                            } else {
                                device.enabled = 0
                                device.state = Device.DISCONNECTED
                            }
                        } else {
                            if (inBuiltSensorManager.addDevice(device)) {
                                device.state = Device.CONNECTED
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bluetooth devices are registered before they connect, while in-built ones are registered
     * only when the in-built manager accepts them. Registering a device that matches an existing
     * key gives it a fresh, empty source list, and no permission check is made here.
     */
    fun addDevice(device: Device) {
        if (isCompatibleActivity(device, activity)) {
            if (device.enabled != 0
            ) {
                if (device.protocol == Device.BLUETOOTH) {
                    devices[device] = ArrayList()
                    btleManager.addDevice(device)
                } else if (device.protocol == Device.INBUILT) {
                    if (inBuiltSensorManager.addDevice(device)) {
                        device.state = Device.CONNECTED
                        devices[device] = ArrayList()
                    }
                }
            }
        }
    }

    fun onBroadcastReceived(intent: Intent) {
        // Both actions carry the database id of the device in the id extra. A missing id reads as
        // -1 and is skipped.
        val action = intent.action
        if ("sensorAdded" == action) {
            val id = intent.getLongExtra("id", -1)
            if (id >= 0) {
                val device: Device? = sensorsDatabase.getDevice(id)
                if (device != null) {
                    addDevice(device)
                    if (mContext != null) {
                        LocalBroadcastManager.getInstance((mContext)!!)
                            .sendBroadcast(Intent("sensorsChanged"))
                    }
                }
            }
        } else if ("sensorRemoved" == action) {
            val id = intent.getLongExtra("id", -1)
            // Matching devices are collected first and removed afterwards, because removing keys
            // from a LinkedHashMap while iterating over them throws
            // ConcurrentModificationException.
            val removedDevices: MutableList<Device?> =
                ArrayList()
            if (id >= 0) {
                for (device in devices.keys) {
                    if (device.id == id) {
                        removedDevices.add(device)
                    }
                }
            }
            for (device in removedDevices) {
                if (device != null && device.protocol == Device.BLUETOOTH) {
                    btleManager.removeDevice(device)
                } else if (device != null && device.protocol == Device.INBUILT) {
                    inBuiltSensorManager.removeDevice(device)
                }
                devices.remove(device)
            }
            // Sent after any removal action, even when no device matched.
            LocalBroadcastManager.getInstance((mContext)!!).sendBroadcast(Intent("sensorsChanged"))
        }
    }

    override fun onActivityChanged(activity: Int) {
        // Stops every device, then reloads all stored sensors and starts those compatible with the
        // new activity. All collected sources are dropped, so readings restart from empty.
        super.onActivityChanged(activity)

        for (device in devices.keys) {
            if (device.protocol == Device.BLUETOOTH) {
                btleManager.removeDevice(device)
            } else if (device.protocol == Device.INBUILT) {
                inBuiltSensorManager.removeDevice(device)
            }
        }
        devices.clear()

        for (device in sensorsDatabase.allSensors) {
            devices[device] = ArrayList()
        }

        addDevices()
    }

    override fun changeDeviceEnabled(device: Device, enable: Int): Boolean {
        // Bluetooth stores any nonzero enable as 1, while in-built devices keep the value passed.
        // Disabling clears the device's sources so their last readings no longer reach the getters
        // or hasSensorTypeAndValues. The database stores only whether enable is nonzero, and the
        // call always returns true.
        device.enabled = enable
        if (device.protocol == Device.BLUETOOTH) {
            if (enable != 0) {
                device.enabled = 1
                btleManager.addDevice(device)
            } else {
                btleManager.removeDevice(device)
            }
        } else if (device.protocol == Device.INBUILT) {
            if (enable != 0) {
                if (inBuiltSensorManager.addDevice(device)) {
                    device.setState(Device.CONNECTED)
                }
            } else {
                inBuiltSensorManager.removeDevice(device)
                device.setState(Device.DISCONNECTED)
            }
        }
        if (enable == 0) {
            val sources =
                devices[device]
            if (sources != null) {
                sources.clear()
            }
        }
        sensorsDatabase.updateSensorEnabled(device.id, enable != 0)
        return true
    }

    override fun getDeviceArray(): ArrayList<Device> {
        // Returns a copy, so callers can iterate over it while devices changes.
        return ArrayList(devices.keys)
    }

    override fun onDestroy() {
        // Runs the base cleanup before both managers are shut down.
        super.onDestroy()
        btleManager.onDestroy()
        inBuiltSensorManager.onDestroy()
        devices.clear()
        mContext = null
    }
}
