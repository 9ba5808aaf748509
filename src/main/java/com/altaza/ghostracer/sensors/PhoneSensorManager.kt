/*
 * Builds the phone's sensor set from the stored devices and routes each device to a radio manager
 * by its protocol. The constructor creates the three managers and then fills the inherited devices
 * map, whose keys are devices and whose values are reading lists. Changing the activity
 * disconnects everything, clears the map and rebuilds it. changeDeviceEnabled connects or
 * disconnects a single device and saves its enabled flag. onDestroy hands teardown to all three
 * managers.
 */
package com.altaza.ghostracer.sensors

import android.content.Context

import com.altaza.ghostracer.PhoneRecordService
import com.altaza.ghostracer.ant.AntManager
import com.altaza.ghostracer.databases.SettingsDBHelper
import com.altaza.ghostracer.shared.sensors.Device
import com.altaza.ghostracer.shared.sensors.InBuiltSensorManager
import com.altaza.ghostracer.shared.sensors.SensorManager
import com.altaza.ghostracer.wahoo.WahooManager

import timber.log.Timber

/**
 * The phone's sensor manager. Bluetooth devices (protocol 0) and the RFLKT display go to
 * WahooManager, ANT+ devices (protocol 1) to AntManager and the phone's own sensors (protocol 2) to
 * InBuiltSensorManager. The phone counterpart of WearSensorManager.
 */
class PhoneSensorManager(
    context: Context,
    activity: Int,
    service: PhoneRecordService?
) : SensorManager(context, activity) {
    private val wahooManager: WahooManager
    private val antManager: AntManager
    private val inBuiltSensorManager: InBuiltSensorManager
    private val settingsDatabase: SettingsDBHelper = SettingsDBHelper.getInstance(context)

    /**
     * The managers must exist before addDevices runs, because connect calls into them.
     */
    init {
        wahooManager = WahooManager(context.applicationContext, this, service)
        antManager = AntManager(context, this)
        inBuiltSensorManager = InBuiltSensorManager(context, this)
        addDevices()
    }

    /**
     * Every stored device is listed, and the compatible, enabled ones are connected. AntManager
     * reports readings for its own copy of a device, so that copy takes the stored one's place.
     */
    private fun addDevices() {
        for (device in settingsDatabase.allSensors) {
            devices[connect(device)] = ArrayList()
        }
    }

    private fun connect(device: Device): Device {
        // Incompatible or disabled devices are still returned and listed, but no manager receives
        // them.
        if (!isCompatibleActivity(device, activity) || device.enabled == 0) {
            return device
        }
        Timber.d("add device %s", device.name)
        when (device.protocol) {
            Device.BLUETOOTH -> wahooManager.addDevice(device)
            Device.ANT -> {
                antManager.addDevice(device)
                // This relies on addDevice appending, so the last entry of antManager.devices is
                // the copy just added.
                return antManager.devices[antManager.devices.size - 1]
            }
            // A phone sensor is marked CONNECTED here only when addDevice reports success.
            Device.INBUILT -> if (inBuiltSensorManager.addDevice(device)) {
                device.state = Device.CONNECTED
            }
        }
        return device
    }

    private fun disconnectAll() {
        for (device in devices.keys) {
            // This uses the same filter as connect, so only devices that were handed to a manager
            // are removed. ANT devices are released together by antManager.onDestroy below.
            if (device.enabled == 0 || !isCompatibleActivity(device, activity)) continue
            if (device.protocol == Device.BLUETOOTH) {
                wahooManager.removeDevice(device)
            } else if (device.protocol == Device.INBUILT) {
                inBuiltSensorManager.removeDevice(device)
            }
        }
        antManager.onDestroy()
    }

    fun getInBuiltManager(): InBuiltSensorManager {
        return inBuiltSensorManager
    }

    /**
     * Reloads the RFLKT display configuration from the settings.
     */
    fun wahooUpdateDisplayConfig() {
        wahooManager.updateDisplayConfig()
    }

    fun rflktChangeBackLight(isChecked: Boolean, percent: Int) {
        wahooManager.rflktChangeBackLight(isChecked, percent)
    }

    override fun onActivityChanged(activity: Int) {
        super.onActivityChanged(activity)
        disconnectAll()
        // Clearing drops every reading list before addDevices rebuilds the map for the new
        // activity.
        devices.clear()
        addDevices()
    }

    /**
     * ANT devices stay connected until the manager is destroyed; disabling one clears its readings.
     */
    override fun changeDeviceEnabled(device: Device, enable: Int): Boolean {
        device.enabled = if (enable != 0) 1 else 0
        if (device.protocol == Device.BLUETOOTH) {
            if (enable != 0) wahooManager.addDevice(device) else wahooManager.removeDevice(device)
        } else if (device.protocol == Device.INBUILT) {
            if (enable != 0) {
                if (inBuiltSensorManager.addDevice(device)) device.setState(Device.CONNECTED)
            } else {
                inBuiltSensorManager.removeDevice(device)
                device.setState(Device.DISCONNECTED)
            }
        } else if (device.protocol == Device.ANT) {
            // An ANT device the manager already holds is left as it is, so enabling it twice does
            // not add a second copy.
            if (enable != 0 && !antManager.devices.contains(device)) {
                // The readings move to the key that connect returns, because that key may be the
                // manager's copy rather than device.
                val readings = devices.remove(device) ?: ArrayList()
                devices[connect(device)] = readings
            }
        }
        if (enable == 0) {
            devices[device]?.clear()
        }
        // Any nonzero enable counts as enabled, which matches the 1 or 0 stored on the device
        // above.
        settingsDatabase.updateSensorEnabled(device.id, enable != 0)
        return true
    }

    override fun getDeviceArray(): ArrayList<Device> {
        return ArrayList(devices.keys)
    }

    override fun onDestroy() {
        super.onDestroy()
        wahooManager.onDestroy()
        antManager.onDestroy()
        inBuiltSensorManager.onDestroy()
    }
}
