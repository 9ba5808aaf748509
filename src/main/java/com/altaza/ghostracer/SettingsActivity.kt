/*
 * Hosts the app's preference screens and keeps the paired watch's settings in step with them. The
 * root settings fragment sits in one container, and each sub-screen the user opens replaces it and
 * goes on the back stack; the toolbar title follows the open screen and resets once the stack is
 * empty. Between onStart and onStop the activity listens to the default shared preferences. A
 * changed map-provider key starts that map library in the application. When Google services were
 * found at creation, a key that belongs to a watch settings group rebuilds that group's data map
 * under "/settings/<group>" and sends it urgently through the Wearable data layer.
 */
package com.altaza.ghostracer

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.altaza.ghostracer.shared.Settings
import com.altaza.ghostracer.shared.Utils.SystemUtils
import com.altaza.ghostracer.util.SettingsUtil
import com.altaza.ghostracer.wear.ReSaveLast
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.material.appbar.AppBarLayout

import java.util.HashSet

import timber.log.Timber

class SettingsActivity : PremiumActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set once in onCreate and then read on every preference change, so no watch sync happens on
     * devices without Google services.
     */
    private var googlePlay = false
    private lateinit var toolbar: Toolbar
    private lateinit var appBarLayout: AppBarLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        val rootView = findViewById<View>(R.id.coordinator_layout)
        // Pads the root view by the system bar insets and returns the insets unconsumed, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.toolbar = toolbar
        setSupportActionBar(toolbar)
        this.appBarLayout = findViewById(R.id.app_bar_layout)

        googlePlay = SystemUtils.hasGoogleServices(this)

        // Only on first creation; after recreation the fragment manager restores the current
        // screen and back stack itself.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.settings_container, SettingsFragment())
                    .commit()
        }
        val activity = this
        // onPreferenceStartFragment overwrites the toolbar title for each sub-screen, so when back
        // navigation empties the stack the root title is put back here.
        supportFragmentManager.addOnBackStackChangedListener {
            if (activity.supportFragmentManager.backStackEntryCount == 0) {
                activity.toolbar.setTitle(activity.getString(R.string.settings))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop, so changes made while the activity is
        // stopped are neither forwarded to the watch nor used to start a map library.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Called when a preference that names a fragment is clicked. The app bar is expanded and the
     * caller's list scrolled to the top first. The new fragment is then built by class name, given
     * the preference's extras and the caller as target, and swapped in on the back stack.
     * Returning true tells the library the navigation is handled. pref.fragment must be non-null,
     * because the !! throws otherwise.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        appBarLayout.setExpanded(true)
        caller.listView.scrollToPosition(0)
        // Instantiate the new Fragment
        val args = pref.extras
        val fragment = supportFragmentManager.fragmentFactory.instantiate(
                classLoader,
                pref.fragment!!).apply {
            arguments = args
            setTargetFragment(caller, 0)
        }
        // Replace the existing Fragment with the new Fragment
        supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(null)
                .commit()
        toolbar.title = pref.title
        return true
    }

    /**
     * Sub-screen that fills itself from the export preference XML, starting at the rootKey it is
     * given.
     */
    class SettingsExportFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_export, rootKey)
        }
    }

    companion object {

        @JvmStatic
        fun getAllWearSettings(context: Context): Array<PutDataMapRequest?> {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val settingsDataMapRequest = arrayOfNulls<PutDataMapRequest>(Settings.wearGroups.size)
            for (i in Settings.wearGroups.indices) {
                // Uses the same "/settings/<group>" path as updateWearSettings, so a full resend
                // and a single-group update overwrite the same data item.
                settingsDataMapRequest[i] = PutDataMapRequest.create("/settings/" + Settings.wearGroups[i])
                val dataMap = settingsDataMapRequest[i]!!.dataMap
                updateWearData(context, dataMap, Settings.wearGroups[i], sharedPref)
            }
            return settingsDataMapRequest
        }

        /**
         * Copies every preference of one group into the data map, with the same defaults the phone
         * uses when a key was never saved. An unknown group leaves the map empty. Some keys are
         * stored as strings by list preferences and are parsed to ints, and parseInt throws
         * NumberFormatException if the stored text is not numeric.
         */
        private fun updateWearData(context: Context, dataMap: DataMap, group: String, sharedPref: SharedPreferences) {
            when (group) {
                "map_options" -> {
                    // These colour resources are only fallbacks, used when the user has never
                    // picked a colour.
                    val defaultPath = context.resources.getColor(R.color.custom_theme_red)
                    val defaultGhost = context.resources.getColor(R.color.custom_theme_blueish)
                    val defaultRoute = context.resources.getColor(R.color.custom_theme_green)

                    dataMap
                            .putInt("pref_map_view_map", sharedPref.getInt("pref_map_view_map", 0))
                    // Stored as a string, so it is parsed; when unset the default "1" becomes the
                    // int 1.
                    val mapType = sharedPref.getString("pref_map_type", "1")
                    dataMap
                            .putInt("pref_map_type", Integer.parseInt(mapType!!))
                    dataMap
                            .putInt("pref_map_box_type", sharedPref.getInt("pref_map_box_type", 1))
                    dataMap
                            .putInt("pref_map_path_colour", sharedPref.getInt("pref_map_path_colour", defaultPath))
                    dataMap
                            .putInt("pref_map_ghost_colour", sharedPref.getInt("pref_map_ghost_colour", defaultGhost))
                    dataMap
                            .putInt("pref_map_route_colour", sharedPref.getInt("pref_map_route_colour", defaultRoute))
                }

                "autopause" -> {
                    dataMap
                            .putBoolean("pref_auto_pause", sharedPref.getBoolean("pref_auto_pause", false))
                    dataMap
                            .putInt("pref_auto_pause_delay", sharedPref.getInt("pref_auto_pause_delay", 10))
                    dataMap
                            .putFloat("pref_auto_pause_speed", sharedPref.getFloat("pref_auto_pause_speed", 0.89408f))
                }

                "display" -> {
                    dataMap
                            .putBoolean("pref_wear_black_background", sharedPref.getBoolean("pref_wear_black_background", true))
                    dataMap
                            .putBoolean("pref_wear_show_dividers", sharedPref.getBoolean("pref_wear_show_dividers", false))
                    dataMap
                            .putInt("pref_wear_ambient_update", sharedPref.getInt("pref_wear_ambient_update", 1))
                    dataMap
                            .putBoolean("pref_wear_lock_screen", sharedPref.getBoolean("pref_wear_lock_screen", false))
                    dataMap
                            .putBoolean("pref_wear_white_text_only", sharedPref.getBoolean("pref_wear_white_text_only", false))
                    dataMap
                            .putBoolean("pref_wear_anti_aliasing", sharedPref.getBoolean("pref_wear_anti_aliasing", false))
                    dataMap
                            .putInt("pref_wear_double_tap", sharedPref.getInt("pref_wear_double_tap", 0))
                }

                "buttons" -> {
                    dataMap
                            .putInt("pref_wear_hw_bttn_one", sharedPref.getInt("pref_wear_hw_bttn_one", 0))
                    dataMap
                            .putInt("pref_wear_hw_bttn_two", sharedPref.getInt("pref_wear_hw_bttn_two", 0))
                    dataMap
                            .putInt("pref_wear_hw_bttn_three", sharedPref.getInt("pref_wear_hw_bttn_three", 0))
                    dataMap
                            .putInt("pref_wear_hw_rotary", sharedPref.getInt("pref_wear_hw_rotary", 0))
                }

                "units" -> {
                    // Sends booleans derived by SettingsUtil from the stored unit preferences, not
                    // the raw stored values.
                    dataMap
                            .putBoolean("pref_units", SettingsUtil.isKmUnits(sharedPref))
                    dataMap
                            .putBoolean("pref_small_units", SettingsUtil.isMetersUnits(sharedPref))
                }

                "audio" -> {
                    dataMap
                            .putBoolean("pref_wear_audio_enabled", sharedPref.getBoolean("pref_wear_audio_enabled", true))
                }

                "laps" -> {
                    dataMap
                            .putBoolean("pref_auto_lap", sharedPref.getBoolean("pref_auto_lap", false))
                    dataMap
                            .putBoolean("pref_auto_lap_cycling", sharedPref.getBoolean("pref_auto_lap_cycling", false))
                    dataMap
                            .putInt("pref_auto_lap_dist", sharedPref.getInt("pref_auto_lap_dist", 1000))
                    dataMap
                            .putBoolean("pref_lap_feedback", sharedPref.getBoolean("pref_lap_feedback", true))
                }

                "profile" -> {
                    dataMap.putInt("pref_gender", sharedPref.getInt("pref_gender", 1))
                    dataMap.putInt("pref_age", sharedPref.getInt("pref_age", 30))
                    dataMap.putInt("pref_max_heartrate", sharedPref.getInt("pref_max_heartrate", 190))
                    dataMap
                            .putInt("pref_resting_heartrate", sharedPref.getInt("pref_resting_heartrate", 60))
                    dataMap.putInt("pref_weight", sharedPref.getInt("pref_weight", 80))
                }

                "smooth" -> {
                    dataMap
                            .putInt("pref_pace_smooth", sharedPref.getInt("pref_pace_smooth", 20))
                }

                "recording" -> {
                    dataMap
                            .putBoolean("pref_wear_force_gps", sharedPref.getBoolean("pref_wear_force_gps", false))
                    // Both GPS values are stored as strings; when unset, "2" and "10" become the
                    // ints 2 and 10 in the data map.
                    val gpsInterval = sharedPref.getString("pref_gps_interval_time", "2")
                    val gpsIntervalTime = Integer.parseInt(gpsInterval!!)
                    val gpsFilter = sharedPref.getString("pref_gps_interval_distance", "10")
                    val gpsFilterDistance = Integer.parseInt(gpsFilter!!)

                    dataMap.putInt("pref_gps_interval_time", gpsIntervalTime)
                    dataMap.putInt("pref_gps_interval_distance", gpsFilterDistance)

                    dataMap
                            .putBoolean("pref_accuracy_filter", sharedPref.getBoolean("pref_accuracy_filter", true))
                }

                "gestures" -> {
                    dataMap
                            .putBoolean("pref_enable_gestures", sharedPref.getBoolean("pref_enable_gestures", false))
                }

                else -> {

                }
            }
        }
    }

    /**
     * The returned task is ignored, so a failed put is not reported or retried here.
     */
    private fun sendSetting(request: PutDataRequest) {
        Wearable.getDataClient(applicationContext).putDataItem(request)
    }

    /**
     * Asks for every capability on currently reachable nodes, because a node can appear under
     * several capabilities. The message string is the only content sent to each node.
     */
    private fun sendMessageToAllNodes(message: String) {
        val capabilityInfoTask = Wearable.getCapabilityClient(applicationContext)
                .getAllCapabilities(
                        CapabilityClient.FILTER_REACHABLE)
        capabilityInfoTask.addOnSuccessListener { capabilityInfoMap ->
            // Collect each reachable node once, whatever capabilities it has
            val nodes = HashSet<Node>()
            for (capabilityInfo in capabilityInfoMap.values) {
                nodes.addAll(capabilityInfo.nodes)
            }
            for (node in nodes) {
                SendMessageToNode(node.id, message)
            }
        }
    }

    /**
     * Entry point for callers outside this class. Delivery is asynchronous and happens only if the
     * capability query succeeds.
     */
    fun sendWearMessage(message: String) {
        sendMessageToAllNodes(message)
    }

    /**
     * The message travels as the message path with an empty payload, and the result of the send is
     * not checked.
     */
    fun SendMessageToNode(node: String, message: String) {
        Timber.i("send message to node %s", node)
        Wearable.getMessageClient(this).sendMessage(
                node, message, ByteArray(0))
    }

    fun reAddActivity() {
        // Runs ReSaveLast with this activity through its execute call.
        ReSaveLast(this).execute()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {

        // Any other value initialises neither.
        if (key == "pref_map_view_map") {
            if (sharedPreferences.getInt(key, 0) == Settings.MAP_TYPE_GOOGLE) {
                (application as GhostracerApp).initGoogleMaps()
            } else if (sharedPreferences.getInt(key, 0) == Settings.MAP_TYPE_MAPBOX) {
                (application as GhostracerApp).initMapBoxMaps()
            }
        }

        // The key can be null when the preferences are cleared, and there is no single group to
        // resend then.
        if (key != null && googlePlay) {
            val wearGroup = isWearSetting(key)
            if (wearGroup != null) {
                updateWearSettings(wearGroup)
            }
        }
    }

    /**
     * Settings.WearSettings and Settings.wearGroups must be parallel arrays: row i lists the keys
     * of group i. The first row that holds the key decides the group, and null means the key is
     * not synced.
     */
    private fun isWearSetting(key: String): String? {
        for (i in Settings.WearSettings.indices) {
            for (j in Settings.WearSettings[i].indices) {
                if (key == Settings.WearSettings[i][j]) {
                    return Settings.wearGroups[i]
                }
            }
        }
        return null
    }

    /**
     * Sends the whole group, not just the changed key. If a changed key sits in the "laps" row,
     * the map rebuilt under "/settings/laps" carries all four lap values. setUrgent asks the data
     * layer to deliver without its usual batching delay.
     */
    private fun updateWearSettings(group: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val putDataMapReq = PutDataMapRequest.create("/settings/$group")
        updateWearData(this, putDataMapReq.dataMap, group, sharedPref)
        val putDataReq = putDataMapReq.asPutDataRequest()
        putDataReq.setUrgent()
        sendSetting(putDataReq)
    }

}
