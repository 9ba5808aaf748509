/*
 * Shows the sensors stored in the settings database and lets the user add, rename, enable,
 * calibrate and delete them, mirroring the list to a paired wearable. onCreate seeds built-in
 * sensors once, wires the list view to a cursor adapter and starts loader 0, whose
 * SensorCursorLoader reads the sensors table. Each finished load swaps the new cursor into the
 * adapter and, when Google services are present, republishes the sensors to the wearable data
 * layer. Dialogs, the action mode and adapter callbacks write through SettingsDBHelper and then
 * force or restart loader 0, so the list and the wearable copy refresh together.
 */
package com.altaza.ghostracer

import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.altaza.ghostracer.adapters.cursorAdapterSensors
import com.altaza.ghostracer.databases.SettingsDBHelper
import com.altaza.ghostracer.dialog_fragments.ElevationConfigureDialog
import com.altaza.ghostracer.dialog_fragments.ManualSensorFragment
import com.altaza.ghostracer.shared.Utils.SystemUtils
import com.altaza.ghostracer.shared.database.SQLiteCursorLoader
import com.altaza.ghostracer.shared.sensors.Device
import com.altaza.ghostracer.shared.sensors.SensorItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.material.floatingactionbutton.FloatingActionButton

import timber.log.Timber

/**
 * Acts as the listener for the search dialog (onSensorClicked), for loader 0's callbacks and for
 * the adapter's enable and profile callbacks.
 */
class SensorsActivity : BaseActivity(), SensorSearchFragment.OnSensorSearchClickedListener,
    LoaderManager.LoaderCallbacks<Cursor>, cursorAdapterSensors.OnSensorClickedListener {

    private lateinit var listView: ListView
    private var mCursorAdapter: cursorAdapterSensors? = null
    /**
     * Assigned in onCreate before anything uses it, which is why later calls use !!.
     */
    var sensorsDatabaseHelper: SettingsDBHelper? = null
    /**
     * Checked once in onCreate; it decides whether each finished load also publishes the sensor
     * list to the wearable.
     */
    private var hasGooglePlay = false
    /**
     * Created once in onCreate and shown again on every FAB tap.
     */
    var searchFragment: SensorSearchFragment? = null
    var mFragmentManager: FragmentManager? = null
    /**
     * Row id of the sensor whose edit dialog was last opened, or -1 before any. The wheel-size
     * picker and the OK button both write to this row.
     */
    var editRowID = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensors)

        listView = findViewById<View>(R.id.listView) as ListView
        // Pads the list by the system bar insets so rows are not drawn under the status or
        // navigation bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(listView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        sensorsDatabaseHelper = SettingsDBHelper.getInstance(this)
        hasGooglePlay = SystemUtils.hasGoogleServices(this)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The flag is set only after the built-in sensors are added, so detection runs on first
        // launch and never again.
        if(!preferences.getBoolean("SensorsInbuiltSearched", false)) {
            addInBuiltSensors()
            val editor = preferences.edit()
            editor.putBoolean("SensorsInbuiltSearched", true)
            editor.apply()
        }

        // Starts with no cursor; onLoadFinished supplies one. The activity is passed as the
        // adapter's enable and profile listener.
        mCursorAdapter = cursorAdapterSensors(this, null, 0, this)

        // Add an empty footer view.
        // This will push the last entry above the FAB, thereby allowing the user to click the entry.
        val footer = View(this)
        footer.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            SystemUtils.dpToPx(this,72))
        listView.addFooterView(footer)

        // A long press starts the contextual action mode with multi-select instead of an ordinary
        // selection.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { arg0, arg1, position, arg3 ->
            return@OnItemLongClickListener true
        }
        // A plain tap opens the rename and calibrate dialog for the tapped row.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position, id: Long -> showEditDialog(position) }

        listView.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
            override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {

            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                val inflater = mode.menuInflater
                inflater.inflate(R.menu.menu_sensors, menu)
                return true
            }

            // Returns false because the menu inflated in onCreateActionMode never changes.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // These are the adapter's stable ids, which are the sensors' database row ids, so
                // they can be passed straight to removeSensors.
                val checkedItems = listView.checkedItemIds
                return when (item.itemId) {
                    R.id.remove -> {
                        SettingsDBHelper.getInstance(this@SensorsActivity).removeSensors(checkedItems)
                        // Reloads the existing loader, so onLoadFinished shows the shorter list
                        // and republishes it to the wearable. The !! relies on initLoader having
                        // run at the end of onCreate before any user action.
                        LoaderManager.getInstance(this@SensorsActivity).getLoader<Cursor>(0)!!.forceLoad()
                        mode.finish()
                        true
                    }
                    else -> false
                }
            }

            override fun onDestroyActionMode(mode: ActionMode) {

            }
        })
        listView.adapter = mCursorAdapter

        mFragmentManager = supportFragmentManager

        // The first branch is empty, so a new search fragment is created whenever the field is not
        // already holding an added fragment.
        if (searchFragment != null && searchFragment!!.isAdded){
        } else {
            Timber.d("create search fragment")
            searchFragment = SensorSearchFragment.newInstance()
        }

        val addFab = findViewById<View>(R.id.addFab) as FloatingActionButton
        addFab.setOnClickListener { v: View? ->
            Timber.d("fab clicked")
            // A sensor picked in the search dialog comes back through onSensorClicked.
            searchFragment!!.show(mFragmentManager!!, "searchDialog")
        }
        // A long press on the FAB opens manual entry instead of the search dialog, and consumes
        // the click.
        addFab.setOnLongClickListener { v ->
            val manualDialog = ManualSensorFragment()
            manualDialog.show(mFragmentManager!!, "manualDialog")
            true
        }

        // Prepare the loader.  If the cursor is found then it will be associated with the new loader.
        // If not, it will be null and then we will initialize the creation of a new loader.
        LoaderManager.getInstance(this).initLoader(0, null, this)

    }

    //add inbuilt sensors:
    // NOTE : inbuilt step detector requires ACTIVITY_RECOGNITION permission
    @Suppress("DEPRECATION")
    private fun addInBuiltSensors(){

        // Each feature the hardware reports adds one Device.INBUILT row with an empty address.
        val packageManager = this.packageManager

        //check for step detector and add to sensors (inbuilt protocol 2, type 7)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
            // Enabling this row later triggers the activity-recognition permission check in
            // onSensorEnabled.
            sensorsDatabaseHelper!!.addSensor(SensorItem(this.getString(R.string.inbuilt_step_detection),Device.INBUILT, "", Device.STEP_CADENCE), 0)
        }

        //check for barometer and add to sensors (inbuilt protocol 2, type 8)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
            // Its ELEVATION type gives this row a calibrate button in the edit dialog.
            sensorsDatabaseHelper!!.addSensor(SensorItem(this.getString(R.string.inbuilt_barometer),Device.INBUILT, "", Device.ELEVATION), 0)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so no menu items are added here.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The id and args are ignored because loader 0 is the only loader this activity creates.
        return SensorCursorLoader(this@SensorsActivity)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // Runs on every load, including the first, so the wearable always receives the list that
        // was just read.
        if (hasGooglePlay) {
            updateSensorsDataMap(applicationContext, sensorsDatabaseHelper!!)
        }
        // swapCursor does not close the previous cursor; it only changes which cursor the list
        // shows.
        mCursorAdapter!!.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's reference before the loader's cursor becomes invalid.
        mCursorAdapter!!.swapCursor(null)
    }

    // Cursor loader.
    class SensorCursorLoader(context: Context) : SQLiteCursorLoader(context) {
        override fun loadCursor(): Cursor? {
            val sensorsDatabase = SettingsDBHelper.getInstance(context).writableDatabase
            // Reads every column. The edit dialog and onSensorEnabled read this cursor by index (0
            // id, 1 name, 2 compared with Device.INBUILT, 4 type, 7 wheel size), so the table's
            // column order must stay as they expect. An empty table still returns a cursor.
            val cursor = sensorsDatabase.rawQuery("SELECT * FROM sensors", null)
            if (cursor.count > 0){

            }
            return cursor
        }
    }

    override fun onSensorClicked(searchItem: SensorItem) {
        // restartLoader discards loader 0 and builds a new one through onCreateLoader, rather than
        // reloading the old one.
        sensorsDatabaseHelper!!.addSensor(searchItem,1)
        LoaderManager.getInstance(this).restartLoader(0, null, this)
    }

    override fun onSensorEnabled(id: Long, value: Boolean) {
        //if activating a sensor, check for activity rec permission
        if (value && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){

            //loop through sensors looking for a step detector (inbuilt only)
            for ( i in 0 until listView.adapter.count ){
                // Scans the list positions for the row with this id; getItem returns the cursor
                // already moved to that row.
                if ( listView.adapter.getItemId(i) == id){
                    val cursor = (listView.adapter.getItem(i)) as Cursor
                    // Only a built-in step-cadence sensor needs the activity-recognition
                    // permission, and only from Android Q up.
                    if (cursor.getInt(2) == Device.INBUILT && cursor.getInt(4) == Device.STEP_CADENCE){

                        //have activity rec permission?
                        if ( ContextCompat.checkSelfPermission(this,
                                permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_DENIED){
                            //request activity permissions
                            ActivityCompat.requestPermissions(this,
                                arrayOf(permission.ACTIVITY_RECOGNITION),
                                1)
                        }
                    }
                }
            }
        }

        // The enabled flag is written whatever the outcome of the permission request, which
        // finishes asynchronously. For example, enabling the built-in step detector without
        // permission shows the prompt and still stores it as enabled.
        SettingsDBHelper.getInstance(this@SensorsActivity).updateSensorEnabled(id, value)
        val intent = Intent("sensorsChanged")
        // Sent after the database update, so local receivers of "sensorsChanged" read the new
        // value.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onSensorProfileChanged(id: Long, value: Int) {
        // Only stores the profile; it sends no broadcast and does not reload the list.
        SettingsDBHelper.getInstance(this@SensorsActivity).updateSensorProfile(id, value)
    }

    private fun showEditDialog(position: Int) {
        // Returns when the tapped position has no cursor item, such as the empty footer row.
        val cursor = listView.adapter.getItem(position) as Cursor? ?: return

        // The row's values are read now because a later reload may swap the cursor out from under
        // this dialog.
        editRowID = cursor.getLong(0)
        val alert = AlertDialog.Builder(this@SensorsActivity)
        alert.setTitle(this@SensorsActivity.getString(R.string.name))
        val inflater = layoutInflater
        val customLayout = inflater.inflate(R.layout.fragment_dialod_edit_devices,null)
        val editText = customLayout.findViewById<View>(R.id.editText) as EditText
        val info = customLayout.findViewById<View>(R.id.textViewInfo) as TextView
        val name = cursor.getString(1)
        editText.setText(name)

        val type = cursor.getInt(4)
        val calibrateButton = customLayout.findViewById<View>(R.id.bt_calibrate) as Button
        // types 2 and 3 have a wheel size, type 8 is the barometer
        if (type == Device.SPEED || type == Device.SPEEDCADENCE) {
            // Column 7 holds the wheel size, shown in millimetres.
            info.text = cursor.getInt(7).toString() + this@SensorsActivity.getString(R.string.units_mm)
        } else {
            info.visibility = View.GONE
        }

        // Only speed, speed-cadence and elevation sensors can be calibrated; other types have both
        // the button and the info line hidden.
        if (type == Device.SPEED || type == Device.SPEEDCADENCE || type == Device.ELEVATION) {

            calibrateButton.setOnClickListener { view: View? ->

                if (type == Device.ELEVATION) {
                    val fragment = ElevationConfigureDialog.newInstance(name)
                    // Uses the framework fragment manager rather than mFragmentManager, which is
                    // the support one.
                    fragment.show(getFragmentManager(), "calibrate")
                } else if (type == Device.SPEED || type == Device.SPEEDCADENCE) {
                    val wheelBuilder = AlertDialog.Builder(this@SensorsActivity)
                    wheelBuilder
                        .setTitle(R.string.wheel_size)
                        .setCancelable(true)
                        .setItems(R.array.wheelSizeDisplay) { dialog, which ->
                            val wheelSizes = resources.getIntArray(R.array.wheelSize)
                            // which indexes the displayed labels, so R.array.wheelSize must list
                            // its values in the same order as R.array.wheelSizeDisplay. For
                            // example, picking the third label stores wheelSizes[2].
                            val wheelSize = wheelSizes[which]
                            // The open dialog's info line is updated by hand because it does not
                            // reload from the database.
                            info.text = wheelSize.toString() + this@SensorsActivity.getString(R.string.units_mm)
                            SettingsDBHelper.getInstance(this@SensorsActivity)
                                .editSensorWheelSize(editRowID, wheelSize)
                            // The new wheel size is saved at once, even if the edit dialog is
                            // later cancelled.
                            LoaderManager.getInstance(this@SensorsActivity).getLoader<Cursor>(0)!!.forceLoad()
                        }
                    wheelBuilder.show()
                }
            }
        } else {
            calibrateButton.visibility = View.GONE
            info.visibility = View.GONE
        }

        // Set up the buttons
        alert.setView(customLayout)
        // Saves the field text as the new name, even when it is unchanged or empty.
        alert.setPositiveButton("OK") { di, which ->
            val db = SettingsDBHelper.getInstance(this@SensorsActivity)
            db.editSensorName(editRowID, editText.text.toString())
            LoaderManager.getInstance(this@SensorsActivity).getLoader<Cursor>(0)!!.forceLoad()
        }
        alert.setNegativeButton("Cancel"
        ) { dialog, which -> dialog.cancel() }
        alert.show()
    }

    companion object {
        // Update the Wearable DataMap with the latest devices information.
        @JvmStatic
        fun updateSensorsDataMap(context: Context, sensorsDatabaseHelper: SettingsDBHelper) {
            // Every call replaces the whole data item at this path with the current list.
            val putDataMapRequest = PutDataMapRequest.create("/settings/sensors")
            putDataMapRequest.setUrgent()
            val dataMap = putDataMapRequest.dataMap
            val list = ArrayList<DataMap>()
            var num = 0
            // num ends equal to the number of entries added to list and is only logged.
            for (device in sensorsDatabaseHelper.btleSensors) {

                num++
                val deviceMap = DataMap()
                deviceMap.putString("name", device.name)
                deviceMap.putInt("protocol", device.protocol)
                deviceMap.putString("address", device.address)
                deviceMap.putInt("type", device.type)
                deviceMap.putInt("profiles", device.profiles)
                deviceMap.putInt("enabled", device.enabled)
                deviceMap.putInt("wheel_size", device.wheel_size)
                list.add(deviceMap)
            }
            Timber.d("devices added to datamap array = %d", num)

            // With no sensors an empty array is still published, replacing any earlier list on the
            // wearable.
            dataMap.putDataMapArrayList("sensors", list)
            val putDataRequest = putDataMapRequest.asPutDataRequest()
            putDataRequest.setUrgent()
            // The returned task is not observed, so a failed delivery is not reported here.
            Wearable.getDataClient(context).putDataItem(putDataRequest)
        }
    }

}
