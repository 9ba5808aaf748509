/*
 * Hosts the app's three-tab main screen (record, ghosts, map) and relays recording state between
 * the recording service and the tab fragments. onCreate applies saved preferences to the window,
 * builds the pager and may refresh a stored account token. onStart rebinds to the service when
 * RecordService.isRunning is set and seeds a last known location. While resumed, local broadcasts
 * are routed to fragments looked up by the pager's automatic tags, and the service connection sets
 * the bound flag that the fragments and the sensors menu item follow. Preference edits are applied
 * live through the shared-preference listener, including swapping the map fragment when the map
 * source changes.
 */
package com.altaza.ghostracer

import android.Manifest
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.altaza.ghostracer.accounts.Accounts
import com.altaza.ghostracer.accounts.StravaAuth
import com.altaza.ghostracer.databases.SettingsDBHelper
import com.altaza.ghostracer.fragments.RecordingFragment
import com.altaza.ghostracer.shared.RecordService
import com.altaza.ghostracer.shared.Utils.PreferencesUtils
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper
import com.altaza.ghostracer.strava.APIStrava
import com.altaza.ghostracer.views.CustomViewPager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonElement

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class MainActivity : PremiumActivity(), OnSharedPreferenceChangeListener {
    /**
     * Set only by the service connection callbacks and cleared by doUnbindService; StopRecording,
     * onStart and the sensors menu item all read it.
     */
    var bound = false
    // True from a successful bindService call until doUnbindService releases it.
    private var bindRequested = false
    /**
     * The connected service instance, or null whenever no connection is live; getPhoneService and
     * the sensors menu cast it to PhoneRecordService.
     */
    private var mService: RecordService? = null
    var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    private lateinit var tabLayout: TabLayout
    private var menu: Menu? = null
    /**
     * Decides which map fragment getItem builds for page 2: GOOGLE_MAP (0) or MAP_BOX_MAP (1). Any
     * other stored value also yields the Google maps fragment.
     */
    private var mapType = GOOGLE_MAP
    private var immersive = false
    /**
     * Hides or shows the tab strip together with the system bars. It touches the lateinit
     * tabLayout, so it can only run after onCreate has assigned it.
     */
    private fun setImmersiveMode() {
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        if (immersive) {
            tabLayout.visibility = View.GONE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            tabLayout.visibility = View.VISIBLE
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Reapplies the current mode each time the window regains focus. Bars that appeared while
        // focus was elsewhere are hidden again when immersive is on.
        if (hasFocus) {
            setImmersiveMode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("OnCreate")
        //request location permission if not granted
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous and onCreate continues without waiting. The answer
            // arrives in onRequestPermissionsResult under LOCATION_PERMISSION.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                LOCATION_PERMISSION
            )
        }
        val lockScreen: Boolean
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A fresh install reads the default 0. Because the dialog range below starts at 1, new
        // installs see no dialog, but the current value is still written.
        val lastVersion = preferences.getInt("version_code", 0)
        Timber.i("version last = %d, %d", lastVersion, 107303)
        if (lastVersion < 107303) {
            val editor = preferences.edit()
            editor.putInt("version_code", 107303)
            // Later checks override earlier ones, so the oldest matching message wins. For
            // example, 97000 passes both checks and ends with the 0973 text, 99000 gets the 0981
            // text, and 100000 keeps the inline text. 106000 shows nothing but still has its
            // stored value raised.
            if (lastVersion in 1..105850) {
                var message =
                    "1.0.6.5 - Offline maps may need downloading again due to going from mapbox to maplibre."
                if (lastVersion < 98200) {
                    message = getString(R.string.dialog_box_whats_new_message_0981)
                }
                if (lastVersion < 97300) {
                    message = getString(R.string.dialog_box_whats_new_message_0973)
                }
                val builder = AlertDialog.Builder(this)
                builder.setMessage(message).setTitle(R.string.dialog_box_whats_new_title)
                builder.setPositiveButton(
                    R.string.ok
                ) { dialog, _ -> dialog.dismiss() }
                builder.create().show()
            }
            // The write happens synchronously, so the dialog appears only once per upgrade even if
            // the activity is recreated right away.
            editor.commit()
        }
        // With readAgain set to false, defaults from the XML are written only the first time, and
        // values the user has changed are left alone.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
        lockScreen = preferences.getBoolean("pref_lock_screen_disabled", false)
        if (lockScreen) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
        if (preferences.getBoolean("pref_screen_always_on", false)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Read before the adapter exists, so the first getItem(2) call already builds the matching
        // map fragment.
        mapType = preferences.getInt("pref_map_view_map", GOOGLE_MAP)
        setContentView(R.layout.activity_main)
        val rootView: View = findViewById(R.id.linearLayout)
        // Pads the root by the current system bar insets. When immersive mode hides the bars,
        // those insets shrink and the content extends into the freed space.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(left = systemBars.left, top = systemBars.top, right = systemBars.right, bottom = systemBars.bottom)
            insets
        }
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        // Registered here and removed in onDestroy, so onSharedPreferenceChanged applies settings
        // edits for the whole life of the activity.
        preference.registerOnSharedPreferenceChangeListener(this)
        val rotationLock = preference.getString("pref_rotation", "auto")
        // An unrecognised value matches no branch and leaves the orientation unchanged.
        when (rotationLock) {
            "auto" -> requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

            "portrait" -> requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            "landscape" -> requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        mSectionsPagerAdapter = SectionsPagerAdapter(
            supportFragmentManager
        )
        val mViewPager = findViewById<View>(R.id.viewpager) as CustomViewPager
        mViewPager.adapter = mSectionsPagerAdapter
        tabLayout = (findViewById<View>(R.id.tabs) as TabLayout)
        // Tab labels come from SectionsPagerAdapter.getPageTitle, and tab taps switch the pager
        // page.
        tabLayout.setupWithViewPager(mViewPager)
        immersive = preference.getBoolean("pref_immersive", false)
        setImmersiveMode()

        // Only informs the user; the rest of setup continues whether or not location is enabled.
        if (!isGpsEnabled(this)) {
            alert("GPS location is not enabled")
        }
        val settings = SettingsDBHelper.getInstance(this)
        // A negative id means no account row exists, so no refresh is attempted.
        val tokenId = settings.getFirstStrava()
        if (tokenId >= 0) {
            val needToken = settings.getExpiryTokenNeeded(Accounts.Strava.site_code)
            // A non-null result is sent as the refresh_token grant value; null means no refresh is
            // requested.
            if (needToken != null) {
                Timber.d("need to update Strava token")
                // The call runs asynchronously through Retrofit, so onCreate returns before the
                // reply arrives.
                APIStrava.getClient().refreshToken(
                    StravaAuth.CLIENT_ID,
                    StravaAuth.CLIENT_SECRET,
                    "refresh_token",
                    needToken
                ).enqueue(object : Callback<JsonElement?> {
                    override fun onResponse(
                        call: Call<JsonElement?>,
                        response: Response<JsonElement?>
                    ) {
                        // On success, the new access token, refresh token and expiry from the JSON
                        // body replace the stored values in row tokenId.
                        if (response.isSuccessful && response.body() != null) {
                            val json = response.body()!!.asJsonObject
                            val accessToken = json["access_token"].asString
                            val refreshToken = json["refresh_token"].asString
                            val expires_at = json["expires_at"].asLong
                            Timber.i("new token received")
                            settings.updateToken(
                                tokenId,
                                expires_at,
                                accessToken,
                                refreshToken
                            )
                        } else {
                            Timber.e("access token update failure")
                        }
                    }

                    override fun onFailure(call: Call<JsonElement?>, t: Throwable) {}
                })
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Timber.d("request permissions results")
        when (requestCode) {
            LOCATION_PERMISSION -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
            }
        }
    }

    /**
     * The neutral button has no listener, so tapping it only dismisses the dialog.
     */
    fun alert(message: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setNeutralButton(getString(R.string.ok), null)
        Timber.d("Showing alert dialog: %s", message)
        builder.create().show()
    }

    public override fun onStart() {
        super.onStart()
        // Restores the binding that onStop released when the service reports itself running.
        if (RecordService.isRunning && !bound) doBindService()
        // Seeds a location only when none is held yet and fine location permission is granted;
        // otherwise the value from earlier broadcasts is kept.
        if (location == null && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val googleAPI = GoogleApiAvailability.getInstance()
            val result = googleAPI.isGooglePlayServicesAvailable(this)
            if (result == ConnectionResult.SUCCESS) {
                val mFused: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
                // The activity-scoped listener is dropped when the activity stops, so a late
                // result after onStop is ignored.
                mFused.lastLocation.addOnSuccessListener(this, object: OnSuccessListener<Location?> {
                    override fun onSuccess(loc: Location?) {
                        // Got last known location. In some rare situations this can be null.
                        if (loc != null) {
                            location = loc
                        }
                    }
                })
            } else {
                val lm =
                    getApplicationContext().getSystemService(LOCATION_SERVICE) as LocationManager
                // Without Play services, the GPS fix is tried first and the network fix second;
                // both can be null, which leaves location null.
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // One receiver is registered under nine action filters, so the single unregisterReceiver
        // call in onPause removes all of them. Broadcasts sent while the activity is paused are
        // not received.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("newLocation"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("newGhost"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("start"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("stop"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("pause"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("resume"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("sensorsChanged"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("sensorSateChanged"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("sensorPowerChanged"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    override fun onStop() {
        super.onStop()
        // Releases the binding whenever the activity leaves the screen; onStart binds again if the
        // service is still running.
        doUnbindService()
    }

    public override fun onDestroy() {
        super.onDestroy()
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        settings.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Each recognised key is applied at once. Other keys, and a null key, match no branch.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        val lockScreen: Boolean
        when (key) {
            "pref_map_view_map" -> {
                Timber.d("Map source changed")
                mapType = sharedPreferences.getInt("pref_map_view_map", GOOGLE_MAP)
                // The map library is initialised before the pager rebuilds page 2 with the map
                // fragment.
                if (mapType == MAP_BOX_MAP) (application as GhostracerApp).initMapBoxMaps()
                // Makes the pager call getItemPosition on each live fragment. A map fragment that
                // no longer matches mapType is removed and reported as POSITION_NONE, so
                // getItem(2) builds the other kind.
                mSectionsPagerAdapter!!.notifyDataSetChanged()
            }
            "pref_lock_screen_disabled" -> {
                lockScreen = sharedPreferences.getBoolean("pref_lock_screen_disabled", false)
                if (lockScreen) {
                    window.addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    )
                } else {
                    window.clearFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    )
                }
            }
            "pref_screen_always_on" -> {
                lockScreen = sharedPreferences.getBoolean("pref_screen_always_on", false)
                if (lockScreen) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            }
            "key_pro" -> {
                // Updates the flag inherited from PremiumActivity, which later gates the ghost
                // limit and the extras passed to other screens.
                isPremium = sharedPreferences.getBoolean("key_pro", false)
            }
            "pref_rotation" -> {
                val rotation = sharedPreferences.getString("pref_rotation", "auto")
                when (rotation) {
                    "auto" -> requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

                    "portrait" -> requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                    "landscape" -> requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
            "pref_immersive" -> {
                immersive = sharedPreferences.getBoolean("pref_immersive", false)
                setImmersiveMode()
            }
        }
    }

    /**
     * The running flag is cleared first so that onStart will not rebind. With save set, a bound
     * service finishes the track itself. Otherwise the track row is closed directly, the recording
     * id is reset and the service is stopped. Both save paths open the history screen.
     */
    fun StopRecording(save: Boolean) {
        Timber.d("stop recording boolean = %b", save)
        RecordService.isRunning = false
        if (save) {
            if (bound && mService != null) {
                Timber.d("stop recording save, mbound + mservice = good")
                mService!!.finishRecording(true)
                doUnbindService()
            } else {
                val db = TrackingDatabaseHelper.getInstance(this)
                db.saveTrack(
                    PreferencesUtils.getRecordingTrackID(this),
                    (System.currentTimeMillis() / 1000), 0, 0,
                    PreferencesUtils.getActivityType(this)
                )
                // -1 is the value stored when no track is being recorded.
                PreferencesUtils.setRecordingTrackID(this, -1)
                doUnbindService()
                this.stopService(Intent(this, PhoneRecordService::class.java))
            }
            val i = Intent(this, HistoryActivity::class.java)
            startActivity(i)
        } else {
            if (bound && mService != null) {
                Timber.i("stop recording discard, mbound + mservice = good")
                mService!!.finishRecording(false)
            }
            doUnbindService()
            this.stopService(Intent(this, PhoneRecordService::class.java))
        }
        // This activity's own receiver also gets this while resumed and runs StopMessage. Its
        // unbind call is harmless there because bindRequested is already false.
        val intent = Intent("stop")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Starts the service in the foreground and then broadcasts "start", which the receiver answers
     * by binding. Without permission it only requests it, and recording does not begin in this
     * call.
     */
    fun StartRecording() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            ContextCompat.startForegroundService(this, Intent(this, PhoneRecordService::class.java))
            SendLocalBroadcast("start")
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                LOCATION_PERMISSION
            )
        }
    }

    private fun SendLocalBroadcast(send: String) {
        val intent = Intent(send)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * The record tab is always position 0, so its fragment is found under tag 0; if that page was
     * never created, the lookup is null and nothing runs.
     */
    fun StopMessage() {
        doUnbindService()
        val f = supportFragmentManager.findFragmentByTag(
            getFragmentTag(0)
        ) as RecordFragment?
        f?.RecordStop()
    }

    fun PauseMessage() {
        val f = supportFragmentManager.findFragmentByTag(
            getFragmentTag(0)
        ) as RecordFragment?
        f?.RecordPause()
    }

    fun ResumeMessage() {
        val f = supportFragmentManager.findFragmentByTag(
            getFragmentTag(0)
        ) as RecordFragment?
        f?.RecordResume()
    }

    /**
     * Covers only pages 1 and 2 (ghosts and map); the record tab gets no ghost update.
     */
    fun newGhost() {
        for (i in 1..2) {
            val f = supportFragmentManager.findFragmentByTag(getFragmentTag(i)) as RecordingFragment?
            if (f != null && !f.isDetached) f.newGhost()
        }
    }

    var location: Location? = null
        private set

    /**
     * Stores the fix, even if it is null, and forwards it to all three pages that exist and are
     * attached.
     */
    fun newLocation(location: Location?) {
        this.location = location
        for (i in 0..2) {
            val f = supportFragmentManager.findFragmentByTag(getFragmentTag(i)) as RecordingFragment?
            if (f != null && !f.isDetached) f.newLocation(location)
        }
    }

    /**
     * menu stays null until onCreateOptionsMenu runs, and that method reads bound itself, so the
     * item still ends up with the right visibility.
     */
    fun updateFragmentsBound(bound: Boolean) {
        if (menu != null) {
            val item = menu!!.findItem(R.id.show_sensors)
            if (menu != null) item.isVisible = bound
        }
        Timber.d("update fragment bounds %b", bound)
        for (i in 0..2) {
            val f = supportFragmentManager.findFragmentByTag(getFragmentTag(i)) as RecordingFragment?
            if (f != null && !f.isDetached) f.updateBounds(bound)
        }
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "newLocation" -> {
                    // A missing extra gives null, which newLocation stores as the current
                    // location.
                    val parcel = intent.getParcelableExtra<Location>("location")
                    newLocation(parcel)
                }
                "start" -> {
                    doBindService()
                }
                "stop" -> {
                    Timber.d("stop message recived")
                    StopMessage()
                }
                "resume" -> {
                    ResumeMessage()
                }
                "pause" -> {
                    PauseMessage()
                }
                "newGhost" -> {
                    newGhost()
                }
                "sensorsChanged", "sensorSateChanged", "sensorPowerChanged" -> {
                    val f = supportFragmentManager.findFragmentByTag(
                        getFragmentTag(0)
                    ) as RecordFragment?
                    f?.seonsorBroadcast(intent)
                }
            }
        }
    }

    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds because doBindService only ever binds PhoneRecordService.
            val binder = service as PhoneRecordService.LocalBinder
            mService = binder.getService()
            Timber.d("Service connected")
            bound = true
            updateFragmentsBound(bound)
        }

        // Called when the service's process is lost, not on a normal unbind. bindRequested stays
        // true, so a later doUnbindService still releases the binding.
        override fun onServiceDisconnected(arg0: ComponentName) {
            bound = false
            mService = null
            updateFragmentsBound(bound)
            Timber.d("Service disconnected")
        }
    }

    fun getmService(): RecordService? {
        return mService
    }

    fun getPhoneService(): PhoneRecordService? {
        return mService as PhoneRecordService?
    }

    /**
     * Matches the tag FragmentPagerAdapter gives its fragments when item ids equal positions. For
     * example, position 2 gives "android:switcher:" plus the viewpager id plus ":2".
     */
    private fun getFragmentTag(pos: Int): String {
        return "android:switcher:" + R.id.viewpager + ":" + pos
    }

    fun doBindService() {
        // BIND_AUTO_CREATE is not passed, so the connection is made only while the service has
        // been started, for example by StartRecording. The return value records whether a binding
        // must later be released.
        bindRequested = applicationContext.bindService(
            Intent(this, PhoneRecordService::class.java),
            mConnection,
            BIND_ABOVE_CLIENT
        )
        Timber.d("doBindService")
    }

    /**
     * Clears every piece of binding state together and updates the fragments and menu, so callers
     * can invoke this repeatedly.
     */
    fun doUnbindService() {
        Timber.d("do unbind, bound = %b", bound)
        // The check keeps unbindService from running without a binding, which would throw
        // IllegalArgumentException. A bind still pending (bound is false) is released too.
        if (bindRequested) {
            Timber.i("do unBindService")
            applicationContext.unbindService(mConnection)
            bindRequested = false
            bound = false
            updateFragmentsBound(bound)
            mService = null
        }
    }
    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * The pager calls this only when no fragment exists yet under the position's tag;
         * fragments that already exist are reattached instead.
         */
        override fun getItem(position: Int): Fragment {
            val fragment: Fragment?
            fragment = when (position) {
                0 -> {
                    RecordFragment()
                }
                1 -> {
                    GhostFragment()
                }
                2 -> {
                    if (mapType == MAP_BOX_MAP) {
                        MapBoxFragment.newInstance()
                    } else if (mapType == GOOGLE_MAP) {
                        GoogleMapsFragment()
                    }else{
                        GoogleMapsFragment()
                    }
                }
                else -> {
                    RecordFragment()
                }
            }
            return fragment!!
        }

        /**
         * Called for each live fragment after notifyDataSetChanged. A map fragment of the wrong
         * kind is removed and reported as POSITION_NONE so the pager recreates page 2.
         */
        override fun getItemPosition(`object`: Any): Int {
            val fragment = `object` as Fragment
            val tag = fragment.tag
            // A fragment no longer attached to a manager is reported as gone.
            val fm = fragment.fragmentManager ?: return POSITION_NONE
            if (`object` is GoogleMapsFragment && mapType == MAP_BOX_MAP) {
                val ta = fm.beginTransaction()
                ta.remove(`object`)
                ta.commitAllowingStateLoss()
                return POSITION_NONE
            } else if (`object` is MapBoxFragment && mapType == GOOGLE_MAP) {
                val ta = fm.beginTransaction()
                ta.remove(`object`)
                ta.commitAllowingStateLoss()
                return POSITION_NONE
            }
            if (tag != null) {
                // Turns the fragment's own tag into the page 2 tag by replacing the last
                // character. For example, "android:switcher:<id>:0" becomes "...:2". This relies
                // on single-digit positions, which the three-page count keeps true.
                val newTag = tag.substring(0, tag.length - 1) + "2"
                val mapFragment = fm.findFragmentByTag(newTag)
                if (mapFragment != null) {
                    Timber.d("getItemPosition , get map tag = %s", newTag)
                    Timber.d("found fragment")
                    val ta = fm.beginTransaction()
                    ta.remove(mapFragment)
                    ta.commitAllowingStateLoss()
                }
            }
            return POSITION_UNCHANGED
        }

        /**
         * Must stay in step with the 0..2 tag loops and the positions handled in getItem and
         * getPageTitle.
         */
        override fun getCount(): Int {
            // Show 3 total pages.
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                // Titles are uppercased with the device locale, so casing rules follow the user's
                // language.
                0 -> return getString(R.string.tab_record).uppercase(Locale.getDefault())
                1 -> return getString(R.string.ghosts).uppercase(Locale.getDefault())
                2 -> return getString(R.string.map).uppercase(Locale.getDefault())
            }
            return null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept so that updateFragmentsBound can change the sensors item when the binding changes
        // later.
        this.menu = menu
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        val item = menu.findItem(R.id.show_sensors)
        if (item != null) item.isVisible = bound
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                intent.putExtra("is_ghost_unlocked", isPremium)
                startActivity(intent)
                true
            }
            R.id.add_ghost -> {
                val ghL = GhostsDatabaseHelper.getInstance(this)
                val ghostCount = ghL.getGhostCount()
                //allow 2 ghosts without premium
                if (!isPremium && ghostCount >= GHOST_LIMIT) {
                    showPurchaseFragment("unlimited_ghosts", R.string.pro_feature_ghosts)
                } else {
                    val ghostIntent = Intent(this, AddGhostActivity::class.java)
                    ghostIntent.putExtra("is_ghost_unlocked", isPremium)
                    startActivity(ghostIntent)
                }
                true
            }
            R.id.last_recording -> {
                val i = Intent(this, HistoryActivity::class.java)
                startActivity(i)
                true
            }
            R.id.show_sensors -> {
                val sensorsDialogFragment = DevicesLiveDialogFragment.newInstance()
                // The device list is filled only while a service is connected; otherwise the
                // dialog opens with no list set.
                if (mService != null) sensorsDialogFragment.setArray(
                    (mService as PhoneRecordService).sensorManager.devices
                )
                sensorsDialogFragment.show(fragmentManager, "devices_live")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        const val GHOST_LIMIT = 2
        /**
         * The request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        private const val LOCATION_PERMISSION = 0
        /**
         * These values are what "pref_map_view_map" stores and what mapType is compared against.
         */
        private const val GOOGLE_MAP = 0
        private const val MAP_BOX_MAP = 1
        const val STORAGE_PERMISSION_EXPORT = 1

        @TargetApi(Build.VERSION_CODES.KITKAT)
        fun isGpsEnabled(context: Context): Boolean {
            try {
                val locationMode =
                    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
                return locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }
            return false
        }
    }
}
