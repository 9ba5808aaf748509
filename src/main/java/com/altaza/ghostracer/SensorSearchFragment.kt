/*
 * Shows a dialog listing sensors found by ANT and Bluetooth LE searchers, and hands the one the
 * user taps to the host activity. onCreate fills searchManager with searchers, asking for
 * permissions first when Bluetooth LE is present but not yet allowed. onStart clears the list and
 * starts every searcher, onStop stops them, and onDestroy destroys and drops them. Searchers
 * report through onSensorFound, which appends to sensorConnections, the same list SearchAdapter
 * draws from, so each change is followed by notifyDataSetChanged. The host activity must implement
 * OnSensorSearchClickedListener or attaching fails.
 */
package com.altaza.ghostracer

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle

import com.altaza.ghostracer.sensors.AntSearch
import com.altaza.ghostracer.sensors.BtleSearch
import com.altaza.ghostracer.sensors.BtleWahooSearch
import com.altaza.ghostracer.sensors.DeviceSearch
import com.altaza.ghostracer.sensors.SensorIcons
import com.altaza.ghostracer.sensors.SensorSearchResult
import com.altaza.ghostracer.shared.sensors.Device
import com.altaza.ghostracer.shared.sensors.SensorItem

import kotlin.jvm.JvmStatic

import timber.log.Timber

class SensorSearchFragment : DialogFragment(), AdapterView.OnItemClickListener, SensorSearchResult {

    var mList: ListView? = null
    var mAdapter: SearchAdapter? = null
    private var mListener: OnSensorSearchClickedListener? = null

    /**
     * Backing list shared by reference with SearchAdapter, so setArray must run before
     * onCreateView for the adapter to show the list it passes in.
     */
    private var sensorConnections = ArrayList<SensorItem>()
    /**
     * Searchers in the order added: with permissions already granted the Bluetooth searcher comes
     * before ANT; otherwise ANT is first and Bluetooth is appended after the grant.
     */
    private val searchManager: ArrayList<DeviceSearch> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize the correct Bluetooth scanner based on SDK and permissions
        if (requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // When permissions are missing, no Bluetooth searcher is made here; one is added in
            // onRequestPermissionsResult only if every requested permission comes back granted.
            if (checkBluetoothPermissions()) {
                initializeBluetoothSearch()
            } else {
                requestBluetoothPermissions()
            }
        }

        // The ANT searcher is added whether or not Bluetooth LE is supported or allowed, so a
        // denial still leaves ANT searching.
        searchManager.add(AntSearch(requireActivity(), this))
    }

    /**
     * Only adds a searcher. It starts searching in onStart; one added from the permission
     * result is started there if the fragment is already started.
     */
    private fun initializeBluetoothSearch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Use the Wahoo SDK for older devices (API < 34)
            searchManager.add(BtleWahooSearch(requireActivity(), this))
        } else {
            // Use the native Android implementation for newer devices (API >= 34)
            val btManager = requireContext().getSystemService(BluetoothManager::class.java)
            // getSystemService can return null; the dialog then searches with ANT alone.
            if (btManager != null) {
                searchManager.add(BtleSearch(btManager, this))
            } else {
                Timber.e("BluetoothManager not available.")
            }
        }
    }

    private fun requestBluetoothPermissions() {
        // From Android 12 (S) scanning and connecting need their own runtime permissions beside
        // fine location; below that only fine location is asked. This set must match what
        // checkBluetoothPermissions tests.
        val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Requested on the fragment, so the answer arrives in this fragment's
        // onRequestPermissionsResult under BLUETOOTH_PERMISSION.
        requestPermissions(permissions, BLUETOOTH_PERMISSION)
    }

    private fun checkBluetoothPermissions(): Boolean {
        // On S and later all three must be granted; a single missing one makes onCreate request
        // the whole set again.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasScan = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            val hasConnect = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            val hasLocation = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            hasScan && hasConnect && hasLocation
        } else {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BLUETOOTH_PERMISSION) {
            // An empty result array means the request was interrupted, so no searcher is added and
            // no toast is shown.
            if (grantResults.isNotEmpty()) {
                var allPermissionsGranted = true
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Timber.w("Permission denied: ${permissions[i]}")
                        allPermissionsGranted = false
                    }
                }
                if (allPermissionsGranted) {
                    Timber.d("All Bluetooth permissions granted.")
                    // The size before adding marks where new searchers begin: with ANT at index 0,
                    // the size goes from 1 to 2 and only index 1 is started.
                    val added = searchManager.size
                    initializeBluetoothSearch()
                    // Before STARTED, onStart will start every searcher including the new one, so
                    // starting it here as well would start it twice.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
                        for (i in added until searchManager.size)
                            searchManager[i].startSearch()
                } else {
                    Timber.w("Not all Bluetooth permissions were granted.")
                    Toast.makeText(requireContext(), "Bluetooth permissions are required for sensor scanning.", Toast.LENGTH_LONG).show()
                }
            } else {
                Timber.w("Permission request cancelled or interrupted.")
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sensor_search, container, false)
        mList = view.findViewById(android.R.id.list)
        // The adapter is given sensorConnections itself, so items added in onSensorFound show up
        // after notifyDataSetChanged.
        mAdapter = SearchAdapter(requireActivity(), R.layout.search_sensors_item_layout, sensorConnections)
        mList!!.onItemClickListener = this
        mList!!.adapter = mAdapter

        return view
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AppCompatDialog(requireActivity(), theme)
        dialog.setTitle(R.string.sensors)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Each start rebuilds the list from a fresh search; the safe call covers a start before
        // any view, and so any adapter, exists.
        sensorConnections.clear()
        mAdapter?.notifyDataSetChanged()
        for (searcher in searchManager)
            searcher.startSearch()
    }

    override fun onStop() {
        super.onStop()
        // Searchers are only stopped here and kept, so the next onStart restarts the same objects.
        for (searcher in searchManager)
            searcher.stopSearch()
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy")

        // Destroying and clearing here means a later permission result or start finds no searcher
        // to run.
        for (searcher in searchManager)
            searcher.destroy()
        searchManager.clear()

        if (mListener != null) {
            mListener = null
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // A host that does not implement the listener fails at attach time instead of at the first
        // click.
        mListener = try {
            activity as OnSensorSearchClickedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Replaces only this field; an adapter already built keeps the list it was created with.
     */
    fun setArray(sensorConnections: ArrayList<SensorItem>) {
        this.sensorConnections = sensorConnections
    }

    /**
     * position indexes sensorConnections directly because the adapter shares that list. After
     * detach the listener is null, so a click is ignored and the dialog stays open.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (mListener != null) {
            mListener!!.onSensorClicked(sensorConnections[position])
            dialog!!.dismiss()
        }

    }


    inner class SearchAdapter(context: Context, resource: Int, searchResult: ArrayList<SensorItem>) :
            ArrayAdapter<SensorItem>(context, resource, searchResult) {

        var layoutResourceId = resource

        /**
         * Rows are recycled: a new row is inflated once and its child views cached in a
         * SearchHolder tag, and a reused row reads them back from the tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: SearchHolder
            row = if (convertView == null) {
                val inflater = requireActivity()
                        .layoutInflater
                val row2 = inflater.inflate(layoutResourceId, parent, false)
                holder = SearchHolder()
                holder.imgIcon = row2.findViewById(R.id.imageView)
                holder.txtTitle = row2.findViewById(R.id.textView)
                holder.imgIconBadge = row2.findViewById(R.id.imageViewBadge)
                row2.tag = holder
                row2
            } else {
                holder = convertView.tag as SearchHolder
                convertView
            }
            holder.txtTitle!!.text = getItem(position)!!.name


            // Protocol badge: 1 is ANT, 2 is the built-in device, anything else Bluetooth
            val resource: Int
            if (getItem(position)!!.protocol == Device.ANT) {
                resource = R.drawable.ic_ant
            } else if (getItem(position)!!.protocol == Device.INBUILT) {
                resource = R.drawable.ic_device_inbuilt_24
            } else {
                resource = R.drawable.ic_bluetooth
            }

            holder.imgIconBadge!!.setImageResource(resource)

            // The main icon comes from the sensor type through SensorIcons, while the badge above
            // shows the protocol.
            holder.imgIcon!!.setImageResource(SensorIcons.GetResource(getItem(position)!!.type))


            return row
        }

    }

    class SearchHolder {
        var imgIcon: ImageView? = null
        var txtTitle: TextView? = null
        var imgIconBadge: ImageView? = null
    }

    interface OnSensorSearchClickedListener {
        fun onSensorClicked(searchItem: SensorItem)
    }

    /**
     * Deduplicates by address with a linear scan. A Bluetooth item whose address is already listed
     * is dropped, but an INBUILT item is always appended, even with a repeated address.
     */
    override fun onSensorFound(searchItem: SensorItem) {
        var isUniqueAddress = true

        for (i in sensorConnections) {
            if (i.address == searchItem.address) {
                isUniqueAddress = false
            }
        }
        if (isUniqueAddress || searchItem.protocol == Device.INBUILT) {
            sensorConnections.add(searchItem)
            mAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Linear lookup by address in the shown list; returns the first match, or null when none
     * matches.
     */
    private fun getSensor(address: String): SensorItem? {
        for (sensor in sensorConnections) {
            if (sensor.address == address) {
                return sensor
            }
        }
        return null
    }

    override fun onNewCapabilityFound(protocol: Int, address: String, type: Int) {
    }

    companion object {
        /**
         * Request code sent by requestBluetoothPermissions and matched in
         * onRequestPermissionsResult.
         */
        private const val BLUETOOTH_PERMISSION = 101

        @JvmStatic
        fun newInstance(): SensorSearchFragment {
            return SensorSearchFragment()
        }
    }
}
