/*
 * Displays a MapLibre map and manages offline map regions through a bound OfflineService. onStart
 * binds the service and registers one local broadcast receiver for two actions, and onStop undoes
 * both. When the service connects, its offline item list is copied into items and pushed to the
 * controller. Later broadcasts either replace the whole list or refresh a single entry. The public
 * download methods forward to the service only while mBound is true, and every MapView lifecycle
 * callback is passed on to the map.
 */
package com.altaza.ghostracer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.collection.LongSparseArray
import androidx.core.app.TaskStackBuilder
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.altaza.ghostracer.controllers.MapBoxOfflineViewController
import com.altaza.ghostracer.dialog_fragments.OfflineMapStyleDialogFragment
import com.altaza.ghostracer.shared.mapbox.MapStyle
import com.altaza.ghostracer.shared.mapbox.Offline
import com.altaza.ghostracer.shared.mapbox.OfflineService

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.offline.OfflineRegionDefinition

import timber.log.Timber

class MapBoxOfflineActivity : PremiumActivity(), OfflineMapStyleDialogFragment.StyleDialogListener {

    @JvmField
    var items: LongSparseArray<Offline>? = null

    private lateinit var mapView: MapView
    private lateinit var controller: MapBoxOfflineViewController
    private var mapboxMap: MapLibreMap? = null

    /**
     * Every mService!! below is guarded by mBound. mBound turns true in onServiceConnected and
     * false in onServiceDisconnected or onStop.
     */
    private var mService: OfflineService? = null
    private var mBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = application as GhostracerApp
        // Runs before setContentView, so whatever it sets up already exists when the layout
        // containing the MapView is inflated.
        app.initMapBoxMaps()

        setContentView(R.layout.activity_map_box_offline)

        // Handle system insets for edge-to-edge display
        val constraintLayout: View = findViewById(R.id.constraintLayout)
        // Pads the root view by the system bar insets. The insets are returned unconsumed, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(constraintLayout) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Apply the insets paddings to the view.
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom)

            // Return the insets.
            windowInsets
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setTitle(R.string.title_activity_map_box_offline)

        mapView = findViewById(R.id.mapView)
        items = LongSparseArray()

        controller = MapBoxOfflineViewController(this, constraintLayout)
        // MapView needs the saved state forwarded here before getMapAsync and the later lifecycle
        // calls.
        mapView.onCreate(savedInstanceState)

        mapView.getMapAsync { mapboxMap: MapLibreMap ->
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            // Falls back to 1 when the preference is unset. The value indexes MapStyle.STYLE_URL,
            // so a stored 0 loads STYLE_URL[0], and it must be within that array's range.
            val defaultMap = sharedPreferences.getInt("pref_map_box_type", 1)
            mapboxMap.setStyle(Style.Builder().fromUrl(MapStyle.STYLE_URL[defaultMap]))
            // The controller gets the map only after this asynchronous callback, and onClick later
            // reads it back as controller.map.
            controller.setMap(mapboxMap)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_mapbox_offline, menu)
        return true

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.map_style -> {
                // User chose the map style item, show the style picker
                showStyles()
                true
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun showStyles() {
        // Create an instance of the dialog fragment and show it
        val dialog = OfflineMapStyleDialogFragment()
        // The chosen style comes back through onClick, because this activity implements
        // StyleDialogListener.
        dialog.show(fragmentManager, "styles")
    }

    /**
     * Broadcasts that arrive while the service is unbound are dropped, and items keeps its last
     * contents.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Get extra data included in the Intent
            val action = intent.action
            if ("mapOfflineListChanged" == action) {
                if (mBound) {
                    items = mService!!.offlineItems as LongSparseArray<Offline>?
                    controller.onOfflineListChanged(items)
                }
            } else if ("mapOfflineListUpdated" == action) {
                // Defaults to 0 if the extra is missing. It is used with valueAt, so it is an
                // index in key order, not a region id: position 2 is the entry with the
                // third-smallest key.
                val position = intent.getIntExtra("position", 0)
                if (mBound) {
                    items = mService!!.updateItems(items) as LongSparseArray<Offline>?
                    controller.onOfflineItemChanged(position, items!!.valueAt(position))
                }
            }
        }
    }

    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Timber.d("on service connected")
            // The cast only succeeds when the binder is the service's own LocalBinder returned
            // within the same process.
            val binder = service as OfflineService.LocalBinder
            mService = binder.service
            mBound = true
            items = mService!!.offlineItems as LongSparseArray<Offline>?
            val notificationIntent = Intent(
                this@MapBoxOfflineActivity,
                MapBoxOfflineActivity::class.java
            )
            // Builds a PendingIntent that reopens this activity with its parent stack and hands it
            // to the service. Request code 0 with FLAG_UPDATE_CURRENT means each reconnect updates
            // the same PendingIntent instead of creating another.
            val stackBuilder = TaskStackBuilder.create(this@MapBoxOfflineActivity)
            stackBuilder.addParentStack(MapBoxOfflineActivity::class.java)
            stackBuilder.addNextIntent(notificationIntent)
            val resultPendingIntent: PendingIntent
            // FLAG_IMMUTABLE exists only from API 23, so older versions pass only
            // FLAG_UPDATE_CURRENT. Android 12 and later reject a PendingIntent that declares
            // neither mutability flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )!!
            } else {
                resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)!!
            }
            mService!!.setPendingIntent(resultPendingIntent)
            controller.onOfflineListChanged(items)
        }

        // Android calls this only when the service connection is lost unexpectedly, not after
        // unbindService.
        override fun onServiceDisconnected(name: ComponentName) {
            mBound = false
            mService = null
            Timber.d("on service disconnected")
        }
    }

    public override fun onStart() {
        super.onStart()
        mapView.onStart()
        // BIND_AUTO_CREATE starts the service if it is not running. Binding is asynchronous, so
        // mBound remains false until onServiceConnected runs.
        bindService(
            Intent(this, OfflineService::class.java),
            mConnection,
            BIND_AUTO_CREATE
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver,
            IntentFilter("mapOfflineListChanged")
        )
        // The same receiver is registered under a second filter, and the single unregisterReceiver
        // call in onStop removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver,
            IntentFilter("mapOfflineListUpdated")
        )
    }

    public override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    public override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    public override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        mapView.onStop()

        // onStart always binds, so a bind still pending is released too. unbindService does not
        // trigger onServiceDisconnected, so mBound is cleared here by hand; otherwise later calls
        // would reach a service no longer bound.
        unbindService(mConnection)
        mBound = false
    }

    /**
     * Does nothing when unbound and, unlike the methods below, gives the caller no result.
     */
    fun startDownload(definition: OfflineRegionDefinition, metadata: ByteArray) {
        if (mBound) {
            mService!!.startDownload(definition, metadata)
        }
    }

    /**
     * Returns true only if the request reached the service, so the caller can tell when a tap was
     * ignored.
     */
    fun pauseDownload(id: Long): Boolean {
        if (mBound) {
            mService!!.pauseDownload(id)
            return true
        }
        return false
    }

    fun resumeDownload(id: Long): Boolean {
        if (mBound) {
            mService!!.resumeDownload(id)
            return true
        }
        return false
    }

    fun deleteRegion(id: Long): Boolean {
        if (mBound) {
            mService!!.deleteRegion(id)
            return true
        }
        return false
    }

    /**
     * Returns 0 while unbound, which is indistinguishable from a real 0 percent.
     */
    fun getTilePercent(): Int {
        if (mBound) {
            return mService!!.tilePercent
        }
        return 0
    }

    public override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    public override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        // The controller is released after the map it was given.
        controller.onDestroy()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * which indexes the same STYLE_URL array as the preference. The choice is not written back, so
     * the next onCreate still loads the saved preference.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The 'which' argument contains the index position
        // of the selected item
        controller.map.setStyle(Style.Builder().fromUri(MapStyle.STYLE_URL[which]))
    }
}
