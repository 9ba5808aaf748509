/*
 * Connects Bluetooth and simulated sensors and a display through the HardwareConnector library,
 * and forwards their readings to a SensorListener. addDevice opens one SensorConnection per
 * supported Device and keeps it in sensorConnections. The connection listener attaches a data
 * listener to each capability a sensor reports and records which Device owns it, so each reading
 * goes to onSensorChanged with its device. When a connection with an Rflkt capability comes up, a
 * poller pushes ride values into the display's page layout. An "endSegment" local broadcast
 * switches the display to the segment-finished page and shows that segment's summary. The getters
 * near the end read the latest value from any connected capability and return -1 when there is
 * none.
 */
package com.altaza.ghostracer.wahoo

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.preference.PreferenceManager
import android.util.Pair
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.altaza.ghostracer.PhoneRecordService
import com.altaza.ghostracer.R
import com.altaza.ghostracer.shared.Conversions
import com.altaza.ghostracer.shared.RecordService
import com.altaza.ghostracer.shared.ghost.GhostSummary
import com.altaza.ghostracer.shared.sensors.BTLE.Manager
import com.altaza.ghostracer.shared.sensors.Device
import com.altaza.ghostracer.shared.sensors.Sensor
import com.altaza.ghostracer.shared.sensors.SensorListener
import com.altaza.ghostracer.shared.view.BaseDataView
import com.altaza.ghostracer.shared.view.DataField
import com.altaza.ghostracer.views.RFLKTView
import com.ralrevio.common.display.DisplayConfiguration
import com.ralrevio.common.display.DisplayElementString
import com.ralrevio.common.threading.Poller
import com.ralrevio.connector.HardwareConnector
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState
import com.ralrevio.connector.HardwareConnectorTypes
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType
import com.ralrevio.connector.capabilities.BikePower
import com.ralrevio.connector.capabilities.Capability
import com.ralrevio.connector.capabilities.Capability.CapabilityType
import com.ralrevio.connector.capabilities.ConfirmConnection
import com.ralrevio.connector.capabilities.CrankRevs
import com.ralrevio.connector.capabilities.Heartrate
import com.ralrevio.connector.capabilities.ManualZeroCalibration
import com.ralrevio.connector.capabilities.PressureCapability
import com.ralrevio.connector.capabilities.Rflkt
import com.ralrevio.connector.capabilities.RunSpeed
import com.ralrevio.connector.capabilities.RunStepRate
import com.ralrevio.connector.capabilities.TemperatureCapability
import com.ralrevio.connector.capabilities.WheelRevs
import com.ralrevio.connector.conn.connections.SensorConnection
import com.ralrevio.connector.conn.connections.params.ConnectionParams
import com.ralrevio.connector.conn.connections.params.ProductType
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket

import java.text.Normalizer
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as the sensor Manager for the phone recording service. The constructor's init block loads
 * the display layout and registers the "endSegment" receiver, so onDestroy must be called to
 * unregister it and shut the connector down.
 */
class WahooManager(private val mContext: Context, private var sensorListener: SensorListener, private var mService: PhoneRecordService?) : Manager {

    /**
     * Holds one connection per Device added with a supported type. The per-capability device
     * fields and the display's state handling find a Device by searching this map for its
     * connection value.
     */
    private val sensorConnections = HashMap<Device, SensorConnection>()
    /**
     * Created on the first addDevice call and cleared by onDestroy. connectSensor and
     * disconnectSensor do nothing while it is null.
     */
    private var mHardwareConnector: HardwareConnector? = null
    /**
     * Each of these fields is set in onNewCapabilityDetected to the Device whose connection
     * reported the capability. Each is passed with every reading from that capability.
     */
    private var powerDevice: Device? = null
    private var heartDevice: Device? = null
    private var crankDevice: Device? = null
    private var bikeSpeedDevice: Device? = null
    private var runSpeedDevice: Device? = null
    private var tempDevice: Device? = null
    private var elevationDevice: Device? = null
    /**
     * The display capability of the connected display. It is set while the display connection is
     * CONNECTED and null otherwise. The poller and button handling read it through !!.
     */
    private var rflkt: Rflkt? = null
    /**
     * Counts failed layout loads. Nothing in this class resets it, so at most four reloads are
     * attempted over the manager's lifetime.
     */
    private var rflktTimeOut = 0
    /**
     * The layout that should be on the display. It is built by updateDisplayConfig, and the poller
     * reloads it whenever the display holds a different one.
     */
    private var displayConfiguration: DisplayConfiguration? = null
    /**
     * The summary from the last "endSegment" broadcast. setRFLKTPage shows it on the segment page.
     */
    private var lastGhostSummary: GhostSummary? = null
    /**
     * The page index the display last reported. The poller stops writing live values while this
     * equals segmentIndex, so the segment summary stays on screen.
     */
    private var RFLKTpage = 0
    /**
     * Index of the page named "SegmentFinished". updateDisplayConfig sets it during init,
     * replacing this starting value.
     */
    private var segmentIndex = 2


    /**
     * Replaces the listener that every capability listener below forwards readings to. Readings
     * after this call go to the new listener.
     */
    fun setListener(sensorListener: SensorListener){
        this.sensorListener = sensorListener
    }

    /**
     * Maps the Device code to a connector sensor type and asks the connector for a connection. The
     * Device is returned unchanged even when no connection was made, either because its type is
     * not one of the six handled or because building the JSON failed.
     */
    override fun addDevice(device: Device) : Device {
        if(mHardwareConnector == null) {
            mHardwareConnector = HardwareConnector(mContext, mHardwareConnectorCallback)
        }

        try {
           val params =  JSONObject()
            params.put("deviceName", device.name)
            params.put("bluetoothDevice", device.address)
            // Set to false for any type other than the six handled, so that device is never put
            // into sensorConnections.
            var valid = true
            // device.type holds Device codes. The codes passed to onSensorChanged below are the
            // separate Sensor codes.
            when (device.type){
                Device.HEARTRATE -> params.put("sensorType", HardwareConnectorTypes.SensorType.HEARTRATE)
                Device.CADENCE -> params.put("sensorType", HardwareConnectorTypes.SensorType.BIKE_CADENCE)
                Device.SPEED -> params.put("sensorType", HardwareConnectorTypes.SensorType.BIKE_SPEED)
                Device.SPEEDCADENCE -> params.put("sensorType", HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE)
                Device.POWER -> params.put("sensorType", HardwareConnectorTypes.SensorType.BIKE_POWER)
                Device.DISPLAY -> params.put("sensorType", HardwareConnectorTypes.SensorType.DISPLAY)
                else -> {
                    // invalid type
                    valid = false
                }
            }
            // A simulated device is saved under its simulated id in place of a Bluetooth address
            if (BluetoothAdapter.checkBluetoothAddress(device.address)) params.put("networkType", "BTLE")
            else params.put("networkType", "SIM").put("ID", device.address).put("ProductType", ProductType.fromName(device.name))

            // Logs the JSON built above. The connector receives this same text through
            // ConnectionParams.deserialize.
            Timber.i(params.toString())
            if(valid) {
                // The connection is stored before any later callback for it can find its Device.
                // Capability and state callbacks rely on this entry to look the Device up.
                sensorConnections[device] = mHardwareConnector!!.requestSensorConnection(ConnectionParams.deserialize(params.toString())!!, mSensorConnectionListener)
            }
        }catch (e : JSONException){
        }
        return device
    }

    /**
     * Requires a device that addDevice connected; for any other device the !! throws. Disconnects
     * the device before forgetting it, so its state callbacks can still find it while it
     * disconnects.
     */
    override fun removeDevice(device: Device) {
        sensorConnections[device]!!.disconnect()
        sensorConnections.remove(device)
    }

    /**
     * Matches on Device.id, widening the Int argument to Long. Returns null if no added device has
     * that id.
     */
    private fun getDevice(id : Int) : Device?{
        for (device in sensorConnections.keys){
            if(device.id == id.toLong()) return device
        }
        return null
    }

    /**
     * Returns a fresh list on each read, so callers may change it without affecting
     * sensorConnections.
     */
    val devices: ArrayList<Device>
        get() = ArrayList(sensorConnections.keys)


    /**
     * True if at least one stored connection currently reports the capability type. It is false
     * when no devices are added.
     */
    fun hasCapability(type: CapabilityType) : Boolean  {
        var rtv = false
        for (connection in sensorConnections.values){
            if(connection.getCurrentCapabilities().contains(type)) rtv = true
        }
        return rtv
    }

    /**
     * True if any stored connection was requested as a DISPLAY sensor, whether or not it is
     * connected.
     */
    private fun hasRFLK() : Boolean {
        var rtv = false
        for (connection in sensorConnections.values){
            if(connection.connectionParams.sensorType == HardwareConnectorTypes.SensorType.DISPLAY) rtv = true
        }
        return rtv
    }


    /**
     * Receives capability and state callbacks for every connection this class requests, including
     * those from connectSensor.
     */
    private val mSensorConnectionListener = object : SensorConnection.Listener {

        // Gives fixed zero values for strain ticks, torque offset and temperature.
        var manualZeroCalibrationResult: ManualZeroCalibration.ManualZeroCalibrationResult = object : ManualZeroCalibration.ManualZeroCalibrationResult {
            fun getStrainTicks(): Int {
                return 0
            }

            fun getTorqueOffset(): Int {
                return 0
            }

            override fun getTemperatureDegC(): Int {
                return 0
            }
        }

        // Each supported capability type gets its matching listener, and the owning Device is
        // recorded for later readings. For a connection that is not in sensorConnections, such as
        // one from connectSensor, the lookup gives null and readings are sent with a null device.
        // Types not listed here are only logged.
        override fun onNewCapabilityDetected(sensorConnection: SensorConnection, capabilityType: CapabilityType) {
            Timber.i("new capablity detected %s", capabilityType.toString())
            if(capabilityType ==  CapabilityType.Heartrate) {
                Timber.i("heartrate capablity detected")
                val heartrateCapability = sensorConnection.getCurrentCapability(CapabilityType.Heartrate) as Heartrate?
                if (heartrateCapability != null) {
                    heartrateCapability.addListener(mHeartListener)
                    heartDevice = getKeyFromValue(sensorConnections , sensorConnection)
                }
            }else if (capabilityType == CapabilityType.CrankRevs){
                Timber.i("cadence capablity detected")
                val crankRevsCap = sensorConnection.getCurrentCapability(CapabilityType.CrankRevs) as CrankRevs?
                if (crankRevsCap != null) {
                    crankRevsCap.addListener(mCrankRevs)
                    crankDevice = getKeyFromValue(sensorConnections , sensorConnection)
                }
            }else if (capabilityType == CapabilityType.WheelRevs){
                Timber.i("wheel revs capablity detected")
                val wheelRevs = sensorConnection.getCurrentCapability(CapabilityType.WheelRevs) as WheelRevs?
                if (wheelRevs != null) {
                    wheelRevs.addListener(mWheelRevs)
                    bikeSpeedDevice = getKeyFromValue(sensorConnections , sensorConnection)
                }
            }else if (capabilityType == CapabilityType.BikePower){
                Timber.i("power capablity detected")
                val powerCap = sensorConnection.getCurrentCapability(CapabilityType.BikePower) as BikePower?
                if (powerCap != null) {
                    powerCap.addListener(mPowerListener)
                    powerDevice =  getKeyFromValue(sensorConnections , sensorConnection)
                }
            }else if (capabilityType == CapabilityType.TemperatureCapability){
                Timber.i("temp capability detected")
                val temp = sensorConnection.getCurrentCapability(CapabilityType.TemperatureCapability) as TemperatureCapability?
                if (temp != null) {
                    temp.addListener(mTemperature)
                    tempDevice = getKeyFromValue(sensorConnections , sensorConnection)
                }
            }else if (capabilityType == CapabilityType.PressureCapability){
                Timber.i("pressure capability detected")
                val pressure = sensorConnection.getCurrentCapability(CapabilityType.PressureCapability) as PressureCapability?
                if (pressure != null) {
                    pressure.addListener(mPressure)
                    elevationDevice = getKeyFromValue(sensorConnections , sensorConnection)
                }
            }
        }

        // Sends a start-calibration command to each stored connection that currently reports
        // manual zero calibration.
        fun manualZeroOffset(){
            for(connection in sensorConnections.values){
                if (connection.getCurrentCapabilities().contains(CapabilityType.ManualZeroCalibration)) {
                    val zero = connection.getCurrentCapability(CapabilityType.ManualZeroCalibration) as ManualZeroCalibration?
                    zero!!.sendStartManualZeroCalibration()
                    zero.manualZeroCalibrationResult
                }
            }
        }

        override fun onSensorConnectionError(sensorConnection: SensorConnection, error: SensorConnectionError) {
            Timber.i("sensor connection error %s", error.toString())
        }

        // Finds the Device for this connection and maps the library state name to a
        // BluetoothProfile state. DISCONNECTING, DISCONNECTED and any unlisted state all count as
        // disconnected, and the result is broadcast. A connection that is not in the map, such as
        // one from connectSensor, gets no broadcast but still goes through the display handling
        // below.
        override fun onSensorConnectionStateChanged(sensorConnection: SensorConnection, state: SensorConnectionState) {
            val it = sensorConnections.iterator()
            while (it.hasNext()) {
                val pair = it.next()
                if (pair.value == sensorConnection){
                    val currentDevice = pair.key
                    val stateName = state.toString()
                    when (stateName) {
                        "CONNECTED" -> {
                            currentDevice.setState(BluetoothProfile.STATE_CONNECTED)
                        }
                        "DISCONNECTING" -> {
                            currentDevice.setState(BluetoothProfile.STATE_DISCONNECTED)
                        }
                        "CONNECTING" -> {
                            currentDevice.setState(BluetoothProfile.STATE_CONNECTING)
                        }
                        "DISCONNECTED" -> {
                            currentDevice.setState(BluetoothProfile.STATE_DISCONNECTED)
                        }
                        else -> {
                            currentDevice.setState(BluetoothProfile.STATE_DISCONNECTED)
                        }
                    }
                    Device.broadcastStateUpdateIntent(mContext, currentDevice.id, currentDevice.state)
                }
            }


            Timber.i("sensor state change %s", state.toString())
            // Only connections with the display capability go on. On CONNECTED, rflkt is assigned
            // before the backlight preferences are applied, because rflktChangeBackLight does
            // nothing while rflkt is null. Any other state detaches the listener, clears rflkt and
            // stops the poller.
            if (sensorConnection.getCurrentCapability(CapabilityType.Rflkt) != null) {
                rflkt = sensorConnection.getCurrentCapability(CapabilityType.Rflkt) as Rflkt?
                if (rflkt == null) {
                    Timber.i("rfltk = null")
                    return
                } else if (state == SensorConnectionState.CONNECTED) {
                    val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
                    // Applies the backlight from preferences: it is off unless the switch is set,
                    // and the level defaults to 80 percent.
                    rflktChangeBackLight(preferences.getBoolean("pref_btle_rflkt_backlight", false), preferences.getInt("pref_btle_rflkt_backlight_amount", 80))
                    Timber.i("rfltk connected")
                    rflkt!!.addListener(mRflktListener)
                    if (!RFLKTPoller.isPolling) {
                        Timber.i("rflkt start polling")
                        RFLKTPoller.start()

                    }
                } else {
                    rflkt!!.removeListener(mRflktListener)
                    rflkt = null
                    Timber.i("rfltk = null, device not connected")
                    if (RFLKTPoller.isPolling) {
                        RFLKTPoller.stop()
                    }
                }
            }
        }
    }

    /**
     * Each reading is passed on as a one-element array, tagged with the Device recorded when the
     * capability was found.
     */
    private val mPowerListener = BikePower.Listener {
        sensorListener.onSensorChanged(-1, powerDevice, Sensor.POWER, floatArrayOf(it.powerWatts.toFloat()))
    }

    private val mHeartListener = object : Heartrate.Listener {
        override fun onHeartrateData(hrData: Heartrate.Data) {
            sensorListener.onSensorChanged(-1, heartDevice, Sensor.HEARTRATE, floatArrayOf(hrData.heartrate.asEventsPerMinute().toFloat()))
        }

        fun onHeartrateDataReset() {
        }
    }

    private val mCrankRevs = CrankRevs.Listener {
        sensorListener.onSensorChanged(-1, crankDevice, Sensor.BIKE_CADENCE, floatArrayOf(it.crankSpeed.asRevolutionsPerMinute().toFloat()))
    }

    /**
     * Converts wheel speed from radians per second to revolutions by multiplying by 1/(2π) =
     * 0.159154943. It then multiplies by wheel_size / 1000. For example, 12.566 rad/s is 2 rev/s,
     * and with wheel_size 2100 that gives 2 × 2.1 = 4.2. This needs bikeSpeedDevice to be set, or
     * the !! throws.
     */
    private val mWheelRevs = WheelRevs.Listener {
        val speed =  (it.wheelSpeed.asRadiansPerSecond() * 0.159154943) * (bikeSpeedDevice!!.wheel_size / 1000.0)
        sensorListener.onSensorChanged(-1, bikeSpeedDevice, Sensor.BIKE_SPEED, floatArrayOf(speed.toFloat()))
    }

    private val mTemperature = TemperatureCapability.Listener {
        sensorListener.onSensorChanged(-1, tempDevice, Sensor.TEMPERATURE, floatArrayOf(it.temperature.asDegreesCelsius().toFloat()))
    }

    /**
     * Sends the raw pressure in millibar under the ELEVATION sensor code. The elevation getter
     * instead reads the library's standard elevation in metres.
     */
    private val mPressure = PressureCapability.Listener {
        sensorListener.onSensorChanged(-1, elevationDevice, Sensor.ELEVATION, floatArrayOf(it.pressure.asMillibar().toFloat()))
    }

    /**
     * Listens for connector state changes, which are only logged, and for firmware update notices.
     * On a firmware notice the user is told an update is available for that sensor's name.
     */
    private val mHardwareConnectorCallback = object : HardwareConnector.Listener {
        override fun onHardwareConnectorStateChanged(networkType: NetworkType, state: HardwareConnectorState) {
            Timber.i("connectorStateChanged %s",state.name  )
        }
        override fun onFirmwareUpdateRequired(sensorConnection: SensorConnection, firmwareVersion: String, firmwareFileVersion: String) {
            performFirmwareUpgrade(sensorConnection)
        }
    }

    fun performFirmwareUpgrade(sensorConnection: SensorConnection) {
        Toast.makeText(mContext, "Firmware update available for " + sensorConnection.deviceName, Toast.LENGTH_LONG).show();
    }

    /**
     * Unregisters the receiver and stops the poller before detaching from the display and shutting
     * the connector down. After this, mService is null, so the poller, receiver and segment paths
     * do nothing.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver)
        if(RFLKTPoller.isPolling)(RFLKTPoller.stop())

        if(rflkt != null) rflkt!!.removeListener(mRflktListener)
        rflkt = null
        if(mHardwareConnector != null) {
            mHardwareConnector!!.disconnectAllSensors()
            mHardwareConnector!!.shutdown()
        }
        mHardwareConnector = null
        mService = null
    }

    /**
     * Opens a display connection only when the connector exists, no stored connection is already a
     * DISPLAY, and the params ask for a DISPLAY. In any other case it returns null. The connection
     * it returns is not added to sensorConnections, so hasRFLK and the Device lookups do not see
     * it.
     */
    fun connectSensor(params: ConnectionParams) : SensorConnection? {
        if(mHardwareConnector != null && !hasRFLK() && params.getSensorType() == HardwareConnectorTypes.SensorType.DISPLAY) {
            Timber.i("mHardwareConnector not null")
            return mHardwareConnector!!.requestSensorConnection(params, mSensorConnectionListener)
        }
        Timber.i("mHardwareConnector null")
        return null
    }

    /**
     * Looks the connection up by its params and disconnects it if the connector knows it. It is
     * not removed from sensorConnections.
     */
    fun disconnectSensor(params: ConnectionParams) {
        if(mHardwareConnector != null) {
            val sensor =  mHardwareConnector!!.getSensorConnection(params)
            sensor?.disconnect()
        }
    }

    /**
     * Built with 1000 and the name "rflkt". It is started when the display connects, when a layout
     * load completes, or when a user accepts a connection, and it is stopped when the display
     * disconnects or in onDestroy.
     */
    var RFLKTPoller: Poller = object : Poller(1000, "rflkt") {
        override fun onPoll() {
            // Does nothing until there is a service, the display is not busy loading, and a layout
            // exists. It assumes rflkt is set while polling.
            if(mService != null && !rflkt!!.isLoading && displayConfiguration != null) {
                // When the display already holds this layout, live values are written. Otherwise
                // the layout is loaded, and onLoadComplete restarts polling.
                if (displayConfiguration == rflkt!!.getDisplayConfiguration()) {
                    mService!!.ghostManager.updateCurrentGhost()
                    // Skips the segment-finished page so that the summary setRFLKTPage wrote is
                    // not overwritten.
                    if(RFLKTpage != segmentIndex){

                        if (displayConfiguration!!.getPage(RFLKTpage) != null) {
                            for (group in displayConfiguration!!.getPage(RFLKTpage).getGroups()) {
                                for (element in group.getElements()) {
                                    // The group key picks the data field, and "<key>.value" is
                                    // written once for each non-constant string element in the
                                    // group.
                                    if (element is DisplayElementString && !element.isConstant()) {
                                        var key = group.key
                                        var value = getUpdate(key)
                                        // A value starting with '-' gets a leading space, so "-1"
                                        // from getUpdate becomes " -1".
                                        if(value.isNotEmpty() && value[0] == '-') value = " $value"
                                        // NFD splits accented letters into a base letter and a
                                        // mark, and the regex then removes every non-ASCII
                                        // character. For example, "é" becomes "e". The result is
                                        // cut to 14 characters.
                                        value = Normalizer.normalize(value, Normalizer.Form.NFD)
                                        value = value.replace("[^\\x00-\\x7F]".toRegex(), "")
                                        if(value.length > 14) value = value.substring(0,14)
                                        rflkt!!.setValue("$key.value", value)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Timber.i("load rflkt page config")
                    rflkt!!.loadConfig(displayConfiguration)
                }
            }
        }
    }
    /**
     * Handles button presses and page reports from the display. Most other display callbacks are
     * left empty.
     */
    private val mRflktListener = object : Rflkt.Listener {
        override fun onButtonPressed(buttonIndex: Int, buttonPressType: Rflkt.ButtonPressType) {
            // A single press of button 2 steps the backlight up by 25. From 75–99 it jumps to 100,
            // and from 100 or more it goes to 0. For example, 60 goes to 85, then 100, then 0,
            // then 25.
            if (buttonIndex == 2 && buttonPressType === Rflkt.ButtonPressType.SINGLE) {
                if(rflkt != null) {
                    var backlight = rflkt!!.getBacklightPercent()
                    if(backlight in 75..99){
                        rflkt!!.sendSetBacklightPercent(100)
                    }else if(backlight >= 100){
                        rflkt!!.sendSetBacklightPercent(0)
                    }else{
                        rflkt!!.sendSetBacklightPercent(backlight + 25)
                    }
                }
            }else if(buttonIndex == 1){
                // Button 1, with any press type, records a lap through the service. It requires
                // mService to be set.
                mService!!.buttonPressed(DataField.LAP_BUTTON)
            }
        }
        // Only a change onto the segment page refills the summary. Repeated reports of the same
        // page do nothing, and RFLKTpage is updated afterwards in every case.
        override fun onPageIndexReceived(pageIndex: Int) {
            Timber.i("page changed %d",pageIndex)
            if(RFLKTpage == pageIndex){
                Timber.i("page index is the same") // dont send page sound or jump to seg page
            }else{
                if(pageIndex == segmentIndex){
                    setRFLKTPage(segmentIndex)
                }
            }
            RFLKTpage = pageIndex

        }
        override fun onAutoPageScrollRecieved() {
        }
        override fun onBacklightPercentReceived(percent: Int) {
        }

        override fun onColorInvertedReceived(enabled: Boolean) {
        }
        override fun onConfigVersionsReceived(versions: IntArray) {
        }
        fun onDateReceived(calendar: Calendar) {
        }

        override fun onDisplayOptionsReceived(dateFormat: DCPR_DateDisplayOptionsPacket.DisplayDateFormat, timeFormat: DCPR_DateDisplayOptionsPacket.DisplayTimeFormat, dayOfWeek: DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek, watchFaceStyle: DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle) {
        }

        // A finished layout load restarts live updates if the poller had stopped.
        override fun onLoadComplete() {
            if(!RFLKTPoller.isPolling)(RFLKTPoller.start())
        }

        // Retries the load while rflktTimeOut is 4 or less after being incremented, so at most
        // four retries. It also needs the display to be idle and a layout to exist.
        override fun onLoadFailed(loadConfigResult: Rflkt.LoadConfigResult) {
            Timber.i("on load failed %s",loadConfigResult.toString() )
            rflktTimeOut++
            if(rflktTimeOut <= 4 && rflkt != null && !rflkt!!.isLoading && displayConfiguration != null) {
                rflkt!!.loadConfig(displayConfiguration)
            }
        }

        override fun onLoadProgressChanged(progress: Int) {
        }

        override fun onNotificationDisplayReceived(show: Boolean) {
        }
    }

    fun zeroOffset(id : Int){
    }

    /**
     * Writes the last segment summary only when asked for the segment page and a summary exists.
     * The name is reduced to ASCII and 14 characters, the same way the poller does it. It requires
     * rflkt to be set.
     */
    fun setRFLKTPage(page : Int) {
        if(page == segmentIndex && lastGhostSummary != null) {
            var segmentName = lastGhostSummary!!.name
            segmentName = Normalizer.normalize(segmentName, Normalizer.Form.NFD)
            segmentName = segmentName.replace("[^\\x00-\\x7F]".toRegex(), "")
            Timber.i("rflkt set segment finsished name= segmentName")
            if(segmentName.length > 14)segmentName = segmentName.substring(0,14)
            rflkt!!.setValue("segment_name.value", segmentName)
            // Speed uses the current km/miles unit setting, and time and split are formatted from
            // seconds.
            rflkt!!.setValue("Speed.value", "" + Conversions.MetersToSpeed(lastGhostSummary!!.speed.toDouble(), RecordService.kmUnits, false))
            rflkt!!.setValue("Time.value", "" + Conversions.SecondsInToTime(lastGhostSummary!!.time))
            rflkt!!.setValue("Split.value", "" + Conversions.SecondsInToTime(lastGhostSummary!!.split))
        }
    }

    /**
     * The summary is stored even when the display is not ready. When it is ready, the display
     * beeps and is sent to the segment page. onPageIndexReceived then fills the summary in once
     * the display reports that page.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if ("endSegment" == intent.action) {
                Timber.i("End segment received")
                lastGhostSummary = intent.getParcelableExtra("summary")
                if(rflkt != null && mService != null && !rflkt!!.isLoading ) {
                    rflkt!!.sendPlaySound("systemSoundAlertDefault")
                    rflkt!!.sendSetPageIndex(segmentIndex)
                }
            }
        }
    }


    /**
     * When isChecked is false the backlight is set to 0 and percent is ignored. Nothing is sent
     * when no display is connected.
     */
    fun rflktChangeBackLight(isChecked: Boolean, percent: Int) {
        if(rflkt != null){
            if(isChecked){
                rflkt!!.sendSetBacklightPercent(percent)
            }else{
                rflkt!!.sendSetBacklightPercent(0)
            }
        }
    }

    /**
     * Returns the first key whose value equals valueToFind, or null. With a HashMap the search
     * order is not defined, but each connection is stored under only one device.
     */
    private fun <K, V> getKeyFromValue(map: Map<K, V>, valueToFind: V): K? {
        for ((key, value) in map) {
            if (value == valueToFind) {
                return key // found the value, return the corresponding key
            }
        }
        return null // value not found in the map
    }

    /**
     * Turns a display group key into a data field id and formats that field from the service. It
     * gives the text "-1" for keys with no field.
     */
    private fun getUpdate(type : String) : String {
        val id: Int = DataField.TagToID(type)
        if (id >= 0) {
            return BaseDataView.update(id, mService, RecordService.kmUnits, RecordService.metersUnits)
        }
        return "-1"
    }

    /**
     * Returns the capability from the first stored connection that has it. With two sensors of the
     * same kind, which one wins depends on HashMap order.
     */
    private fun getCapability(type : CapabilityType) : Capability? {
        for (connection in sensorConnections.values){
            val capability = connection.getCurrentCapability(type)
            if(capability != null) return capability
        }
        return null
    }
    /**
     * Like getCapability, but also returns the owning Device, so speed uses that device's wheel
     * size.
     */
    private fun getCapabilityPair(type : CapabilityType) : Pair<Device,Capability>? {
        val it = sensorConnections.iterator()
        while (it.hasNext()) {
            val pair = it.next()
            val connect = pair.value
            val capability = connect.getCurrentCapability(type)
            if(capability != null) return Pair(pair.key,capability)
        }
        return null
    }

    /**
     * These getters poll the capability on demand instead of using the pushed readings. Each
     * returns -1 when no connection has the capability or it has no data yet.
     */
    val bpm : Int
        get() {
            val heartrate = getCapability(CapabilityType.Heartrate) as Heartrate?
            return if(heartrate != null) heartrate.heartrateData.heartrate.asEventsPerMinute().toInt() else -1
        }

    val averageBpm: Int
        get() {
            val heartrate = getCapability(CapabilityType.Heartrate) as Heartrate?
            return if(heartrate != null) heartrate.heartrateData.avgHeartrate.asEventsPerMinute().toInt() else -1
        }

    val speed : Double
        get() {
            val wheelRevs = getCapabilityPair(CapabilityType.WheelRevs)
            // Uses the same radians-to-revolutions conversion as mWheelRevs, with the wheel size
            // of the device that owns the capability.
            if(wheelRevs != null && (wheelRevs.second as WheelRevs).wheelRevsData != null) return (wheelRevs.second as WheelRevs).wheelRevsData!!.wheelSpeed.asRadiansPerSecond() * 0.159154943 * (wheelRevs.first!!.wheel_size/1000.0)
            return  -1.0
        }

    val cadence : Int
        get() {
            val crankRevs = getCapability(CapabilityType.CrankRevs) as CrankRevs?
            return if(crankRevs != null && crankRevs.crankRevsData != null) crankRevs.crankRevsData!!.crankSpeed.asRevolutionsPerMinute().toInt() else -1
        }

    val runningCadence : Int
        get() {
            val crankRevs = getCapability(CapabilityType.RunStepRate) as RunStepRate?
            return if(crankRevs != null) (crankRevs.getRunStepRateData().stepRate.asEventsPerMinute()).toInt() else -1
        }

    /**
     * Returns run speed in metres per second, not time per distance.
     */
    val pace : Double
        get() {
            val runSpeed = getCapability(CapabilityType.RunSpeed) as RunSpeed?
            return if(runSpeed != null) runSpeed.runSpeedData.speed.asMetersPerSecond() else -1.0
        }

    val power : Int
        get() {
            val powerCap = getCapability(CapabilityType.BikePower) as BikePower?
            return if(powerCap != null && powerCap.bikePowerData != null) powerCap.bikePowerData!!.powerWatts.toInt() else -1
        }

    val temperature : Int
        get() {
            val temp = getCapability(CapabilityType.TemperatureCapability) as TemperatureCapability?
            return if(temp != null && temp.temperatureData != null) temp.temperatureData!!.temperature.asDegreesCelsius().toInt() else -1
        }

    /**
     * Truncates the elevation to whole metres before returning it as a Double.
     */
    val elevation : Double
        get() {
            val press = getCapability(CapabilityType.PressureCapability) as PressureCapability?
            return if(press != null && press.pressureData != null) press.pressureData!!.standardElevation.asMeters().toInt().toDouble() else -1.0
        }

    /**
     * Reads an id kept in the service's default preferences. If it is missing or unparseable, or
     * forceNew is true, a new random UUID is stored with a synchronous commit and returned.
     */
    private fun getPersistentAppUuid(forceNew: Boolean): UUID {
        val prefs = PreferenceManager.getDefaultSharedPreferences(mService)
        var appUuid: UUID? = null
        if (!forceNew) { // use existing app UUID if it exists in the preferences
            val uuidStr = prefs.getString("appUuid", null)
            if (null != uuidStr) try {
                appUuid = UUID.fromString(uuidStr)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        if (null == appUuid) { // if an exist UUID is not found, generate a new UUID and store it in persistent application preferences
            appUuid = UUID.randomUUID()
            val editor = prefs.edit()
            editor.putString("appUuid", appUuid.toString())
            editor.commit()
        }
        return appUuid!!
    }

    /**
     * Falls back to the bundled default layout when the "pref_config" preference is empty. It then
     * fills in unit labels and finds the segment-finished page index, so segmentIndex always
     * matches the layout in use.
     */
    fun updateDisplayConfig() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        val config = preferences.getString("pref_config", "")!!
        displayConfiguration = if("" == config){
            Timber.i("error rflkt load defualts")
            DisplayConfiguration.fromRawResource(mContext.resources, R.raw.default_display )
        }else{
            DisplayConfiguration.fromJson(config)
        }
        displayConfiguration = setUnits(displayConfiguration!!)
        segmentIndex = displayConfiguration!!.getPage("SegmentFinished").getPageIndex()
    }

    /**
     * Changes the layout in place and returns the same object. On each page that is not hidden,
     * every group whose key names a data field gets its "units" element set from the current unit
     * settings. Such a group must have a "units" element, or the !! throws.
     */
    fun setUnits( display : DisplayConfiguration) : DisplayConfiguration {
        for (page in display.getPages()){
            if(!page.isHidden) {
                val fields = page.groups
                Timber.i("groups = %d", fields.size)
                for (group in fields) {
                    val id: Int = DataField.TagToID(group.key)
                    if (id >= 0) {
                        val units = group.getElement("units") as DisplayElementString?
                        units!!.setValue(RFLKTView.setUnitTextRflkt(id, RecordService.kmUnits, RecordService.metersUnits))
                    }
                }
            }
        }
        return display
    }


    /**
     * This block runs after the property initializers above it, so mMessageReceiver already exists
     * when it is registered here.
     */
    init {
        updateDisplayConfig()
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, IntentFilter("endSegment"))
        Timber.i("wahoo manager")
    }

    /**
     * Logs confirmation state and errors. When the user accepts, the display poller is started if
     * it is not already running.
     */
    private val mConfirmConnectionListener = object : ConfirmConnection.Listener {
        override fun onConfirmationProcedureStateChange(state: ConfirmConnection.State?, error: ConfirmConnection.Error?) {
            if(state != null) {
                Timber.i("ConfirmationProcedureStateChange %s", state.toString())
            }
            if(error != null){
                Timber.i("ConfirmationProcedureStateChange %s", error.toString())
            }
        }

        override fun onUserAccept() {
            if(!RFLKTPoller.isPolling)(RFLKTPoller.start())
        }
    }

    companion object {

        /**
         * Uses the trimmed name of the default Bluetooth adapter. If reading it throws or the name
         * is empty, the device model name is used instead.
         */
        private fun getLocalBluetoothName(): String? {
            var name = try {
                BluetoothAdapter.getDefaultAdapter().name.trim()
            }catch (e: Exception){
                e.printStackTrace()
                null;
            }
            if (name == null || name.isEmpty()) name = Build.MODEL
            return name
        }
    }

}
