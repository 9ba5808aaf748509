/*
 * Keeps the latest readings from each sensor device and turns them into the workout values the app
 * shows: speed, heart rate and its zones, cadence, power, temperature, elevation and calories.
 * Readings arrive through onSensorChanged, which routes each one into that device's list of data
 * sources and creates the source on the first reading of a type. Each getter then asks getSource
 * for the first source of the wanted type across all devices. The rider profile and the heart-rate
 * bounds are held here and passed to the heart-rate source when one exists, while subclasses
 * supply the device list and device enabling.
 */
package com.altaza.ghostracer.shared.sensors

import android.content.Context
import android.preference.PreferenceManager

import com.altaza.ghostracer.shared.Constants
import com.altaza.ghostracer.shared.Utils.PreferencesUtils
import com.altaza.ghostracer.shared.sensors.DataSource.BikeCadence
import com.altaza.ghostracer.shared.sensors.DataSource.DataSource
import com.altaza.ghostracer.shared.sensors.DataSource.Elevation
import com.altaza.ghostracer.shared.sensors.DataSource.Heartrate
import com.altaza.ghostracer.shared.sensors.DataSource.Power
import com.altaza.ghostracer.shared.sensors.DataSource.RunCadence
import com.altaza.ghostracer.shared.sensors.DataSource.RunSpeed
import com.altaza.ghostracer.shared.sensors.DataSource.Temperature
import com.altaza.ghostracer.shared.sensors.DataSource.WheelRevs

import kotlin.math.max

import timber.log.Timber

abstract class SensorManager(
    context: Context?,
    var activity: Int
) : SensorListener {
    var mContext: Context? = context
    var male = true
    var age = 30
    var weight = 75f
    /**
     * Keyed by device in insertion order, so getSource and the other lookups prefer the sources of
     * earlier devices when two devices report the same type.
     */
    val devices: LinkedHashMap<Device, ArrayList<DataSource>> = LinkedHashMap()
    /**
     * maxHeartRate, restingHeartRate and zones get their first values in the init block at the end
     * of the class, and zones holds the thresholds that getHeartRateZone scans from the last entry
     * down.
     */
    var maxHeartRate: Int
    var restingHeartRate: Int
    var zones: IntArray
    var elevationSet = false
    open fun onStart() {}
    /**
     * The profile fields also seed any Heartrate source that onSensorChanged creates later. An
     * existing source is updated in place, and without one only the field changes.
     */
    fun updateMale(male: Boolean) {
        this.male = male
        val source = getSource(Sensor.HEARTRATE) as Heartrate?
        source?.setMale(male)
    }

    fun updateAge(age: Int) {
        this.age = age
        val source = getSource(Sensor.HEARTRATE) as Heartrate?
        source?.setAge(age)
    }

    fun updateWeight(weight: Int) {
        this.weight = weight.toFloat()
        val weightF = this.weight
        val source = getSource(Sensor.HEARTRATE) as Heartrate?
        source?.setWeight(weightF)
    }

    /**
     * Zones are recomputed from preferences with the new bounds, so changing either bound moves
     * the zone thresholds. updateRestingHeartRate does the same for the lower bound.
     */
    fun updateMaxHeartRate(max: Int) {
        maxHeartRate = max
        zones = PreferencesUtils.getHeartrateZones(
            PreferenceManager.getDefaultSharedPreferences(
                mContext
            ),
            restingHeartRate, maxHeartRate
        )
    }

    fun updateRestingHeartRate(min: Int) {
        restingHeartRate = min
        zones = PreferencesUtils.getHeartrateZones(
            PreferenceManager.getDefaultSharedPreferences(
                mContext
            ),
            restingHeartRate, maxHeartRate
        )
    }

    val heartRatePercent: Int
        get() {
            // Percentage of heart-rate reserve: with resting 60, max 190 and 125 bpm, (125 - 60) /
            // (190 - 60) * 100 = 50. No reading, or a reading below resting, gives 0, and a
            // reading above max gives more than 100.
            val bpm = bpm
            if (bpm == 0) {
                return 0
            } else if (bpm < restingHeartRate) {
                return 0
            }
            return ((bpm - restingHeartRate.toDouble()) / (maxHeartRate - restingHeartRate.toDouble()) * 100).toInt()
        }

    val heartRateZone: Int
        get() {
            val bpm = bpm
            return getHeartRateZone(zones, bpm)
        }

    // zone and the position on a bar split into 20% per zone
    val zoneAndPercentOnBar: IntArray
        get() {
            val zone: Int
            val per: Int
            val bpm = bpm
            if (bpm > 0) {
                zone = getHeartRateZone(zones, bpm)
                val zoneLower = zones[zone - 1]
                val zoneUpper: Int
                // While zone is below zones.size, the next threshold bounds the zone.
                // Otherwise maxHeartRate bounds it.
                zoneUpper = if (zone < zones.size) {
                    zones[zone]
                } else {
                    maxHeartRate
                }
                val zoneBpm = bpm - zoneLower
                val zoneRangeBpm = zoneUpper - zoneLower
                // With zones 100, 120, 140, 160, 180 and 150 bpm, the zone is 3, bounded by 140
                // and 160, so zonePercent is 50 and the bar position is 2 * 20 + 50 * 0.2 = 50.
                val zonePercent = (zoneBpm.toFloat() / zoneRangeBpm * 100).toInt()
                // A reading at or below the first threshold still counts as zone 1, and max(0,
                // ...) keeps its negative percent from pulling the position below the start of the
                // bar.
                per = ((zone - 1) * 20 + max(0, zonePercent) * 0.2f).toInt()
            } else {
                // No reading gives zone 0 here, while heartRateZone reports zone 1 for 0 bpm.
                zone = 0
                per = 0
            }
            val result = IntArray(2)
            result[0] = zone
            result[1] = per
            return result
        }

    fun setProfile(male: Boolean, age: Int, weight: Int) {
        this.age = age
        this.male = male
        this.weight = weight.toFloat()
        val weightF = this.weight
        Timber.d("set profile, age = %d", age)
        val source = getSource(Sensor.HEARTRATE) as Heartrate?
        source?.setProfile(male, age, weightF)
    }

    open fun onActivityChanged(activity: Int) {
        this.activity = activity
    }

    /**
     * Drops every source and the context, so the getters fall back to their no-source defaults
     * afterwards.
     */
    open fun onDestroy() {
        Timber.d("onDestroy")
        devices.clear()
        mContext = null
    }

    /**
     * With no elevation source there is nothing to set, so it reports true.
     */
    fun isElevationSet(): Boolean {
        val source = getSource(Sensor.ELEVATION) as Elevation?
            ?: return true
        return source.isElevationSet
    }

    /**
     * elevationSet is raised only when an elevation source exists to take the value.
     */
    fun setElevation(elevation: Int, manual: Boolean) {
        val source =
            getSource(Sensor.ELEVATION) as Elevation? ?: return
        source.setElevation(elevation, manual)
        elevationSet = true
    }

    /**
     * Scans devices in insertion order and returns the first source of the type, or null when no
     * device has produced that type yet.
     */
    fun getSource(type: Int): DataSource? {
        for (sources in devices.values) {
            for (source in sources) {
                if (type == source.type) {
                    return source
                }
            }
        }
        return null
    }

    override fun onSensorError(device: Device?, deviceType: Int, code: Int) {}
    override fun onSensorChanged(
        timeStamp: Long,
        device: Device,
        sensorType: Int,
        values: FloatArray?
    ) {
        Timber.d("onSensor changed, %s value = %f", device.name, values?.get(0))
        Timber.d("onSensor changed, %s value count = %d", device.name, values?.size)

        if (values != null) {
            // Precondition: the device must already be a key in devices, which the subclasses
            // arrange when they register devices.
            val sources = devices[device]!!
            var added = false
            // Every source of the matching type on this device gets the reading, and each cast
            // relies on the source that was created below for that type.
            for (source in sources) {
                if (source.type == sensorType) {
                    when (sensorType) {
                        Sensor.HEARTRATE -> (source as Heartrate).addValue(
                            values[0].toInt()
                        )
                        Sensor.BIKE_CADENCE -> (source as BikeCadence).addValue(
                            values[0]
                                .toInt()
                        )
                        Sensor.BIKE_SPEED -> (source as WheelRevs).addValue(
                            values[0].toDouble()
                        )
                        Sensor.POWER -> (source as Power).addValue(values[0].toInt())
                        Sensor.TEMPERATURE -> (source as Temperature).addValue(
                            values[0]
                        )
                        Sensor.ELEVATION -> (source as Elevation).addValue(values[0])
                        // A single value is a raw reading stamped with timeStamp. With more
                        // values, the second element is taken as the cadence.
                        Sensor.RUNNING_CADENCE -> if (values.size <= 1) {
                            (source as RunCadence).addValue(timeStamp, values[0].toInt())
                        } else {
                            (source as RunCadence).addValue(values[1].toInt())
                        }
                        Sensor.RUNNING_SPEED -> (source as RunSpeed).addValue(values[0].toDouble())
                    }
                    added = true
                }
            }
            // The first reading of a type only creates its source, and heart rate is seeded with
            // the current profile. That reading is not stored, so values start with the next one.
            // Types outside this list get no source.
            if (!added) {
                Timber.d("add new source")
                when (sensorType) {
                    Sensor.HEARTRATE -> sources.add(
                        Heartrate(
                            device.id,
                            male,
                            age,
                            weight
                        )
                    )
                    Sensor.BIKE_CADENCE -> sources.add(BikeCadence(device.id))
                    Sensor.BIKE_SPEED -> sources.add(WheelRevs(device.id))
                    Sensor.POWER -> sources.add(Power(device.id))
                    Sensor.TEMPERATURE -> sources.add(Temperature(device.id))
                    Sensor.ELEVATION -> sources.add(Elevation(mContext, device.id))
                    Sensor.RUNNING_CADENCE -> sources.add(RunCadence(device.id))
                    Sensor.RUNNING_SPEED -> sources.add(RunSpeed(device.id))
                }
            }
        }
    }

    fun hasSensorType(type: Int): Boolean {
        for (sources in devices.values) {
            for (source in sources) {
                if (type == source.type) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Unlike hasSensorType, a source that exists but has no readings yet does not count.
     */
    fun hasSensorTypeAndValues(type: Int): Boolean {
        for (sources in devices.values) {
            for (source in sources) {
                if (type == source.type && source.hasValues()) {
                    return true
                }
            }
        }
        return false
    }

    abstract fun getDeviceArray(): ArrayList<Device>
    abstract fun changeDeviceEnabled(device: Device, enable: Int): Boolean

    fun onStop() {
    }

    val speed: Double
        get() {
            // Reads wheel speed when cycling and running speed when running, and any other
            // activity reports 0.
            var s = 0f
            if (activity == Constants.CYCLING) {
                val source =
                    getSource(Sensor.BIKE_SPEED) as WheelRevs?
                s = source?.value ?: 0f
            } else if (activity == Constants.RUNNING) {
                val source = getSource(Sensor.RUNNING_SPEED) as RunSpeed?
                s = source?.value ?: 0f
            }
            return s.toDouble()
        }
    val elevation: Float
        get() {
            // Falls back to -1 when there is no elevation source, where the other getters fall
            // back to 0.
            val source =
                getSource(Sensor.ELEVATION) as Elevation?
            return source?.value ?: -1f
        }
    val bpm: Int
        get() {
            val source = getSource(Sensor.HEARTRATE) as Heartrate?
            return source?.value ?: 0
        }
    val averageBPM: Int
        get() {
            val source = getSource(Sensor.HEARTRATE) as Heartrate?
            return source?.averageValue ?: 0
        }

    // preferred cadence source depends on the activity, falling back to the other kind
    val cadence: Int
        get() {
            if (activity == Constants.RUNNING) {
                val runCadence =
                    getSource(Sensor.RUNNING_CADENCE) as RunCadence?
                if (runCadence != null) return runCadence.value
                val bikeCadence =
                    getSource(Sensor.BIKE_CADENCE) as BikeCadence?
                if (bikeCadence != null) return bikeCadence.value
            } else if (activity == Constants.CYCLING) {
                val bikeCadence =
                    getSource(Sensor.BIKE_CADENCE) as BikeCadence?
                if (bikeCadence != null) return bikeCadence.value
                val runCadence =
                    getSource(Sensor.RUNNING_CADENCE) as RunCadence?
                if (runCadence != null) return runCadence.value
            }
            // Reached for activities other than running and cycling, or when neither cadence
            // source exists.
            return 0
        }

    val pace: Double
        get() {
            // Reads the running-speed source whatever the activity is, unlike speed.
            val source = getSource(Sensor.RUNNING_SPEED) as RunSpeed?
            return source?.value?.toDouble() ?: 0.0
        }
    val power: Int
        get() {
            val source = getSource(Sensor.POWER) as Power?
            return source?.value ?: 0
        }

    fun getCalories(): Int {
        // Gives 0 until the heart-rate source has readings, even when the source exists.
        val source = getSource(Sensor.HEARTRATE) as Heartrate?
        return if (source != null && source.hasValues()) {
            source.calories
        } else 0
    }

    val temperature: Float
        get() {
            val source = getSource(Sensor.TEMPERATURE) as Temperature?
            return source?.value ?: 0f
        }

    companion object {
        /**
         * Returns one more than the index of the highest threshold the rate exceeds. With zones
         * 100, 120, 140, 160, 180, a rate of 150 is zone 3 and 185 is zone 5. A rate at or below
         * the first threshold, or 0, is zone 1.
         */
        fun getHeartRateZone(zones: IntArray, hr: Int): Int {
            if (hr == 0) {
                return 1
            }
            for (i in zones.size - 1 downTo 0) {
                if (hr > zones[i]) {
                    return i + 1
                }
            }
            return 1
        }

        // whether a device can be used for the given activity type
        @JvmStatic
        fun isCompatibleActivity(device: Device, activity: Int): Boolean {
            // Running excludes wheel-speed and speed-cadence devices, cycling excludes
            // step-cadence devices, and any other activity accepts every device.
            return when (activity) {
                Constants.RUNNING -> {
                    val type = device.type
                    type != Device.SPEED && type != Device.SPEEDCADENCE
                }
                Constants.CYCLING -> {
                    device.type != Device.STEP_CADENCE
                }
                else -> {
                    true
                }
            }
        }
    }

    init {
        // Runs after the property initializers above. The bounds default to 190 and 60 when
        // preferences hold none, and zones are derived from them.
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(context)
        maxHeartRate = sharedPref.getInt(
            "pref_max_heartrate",
            190
        )
        restingHeartRate = sharedPref.getInt(
            "pref_resting_heartrate",
            60
        )
        zones = PreferencesUtils.getHeartrateZones(sharedPref, restingHeartRate, maxHeartRate)
    }
}
