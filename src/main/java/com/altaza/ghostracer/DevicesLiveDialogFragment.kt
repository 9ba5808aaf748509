/*
 * Dialog that lists known sensor devices and, on a tap, replaces itself with a live-data dialog
 * matched to the device's kind. The caller supplies the device map through setArray before the
 * view is built, because onCreateView copies its keys into the list given to the adapter. While
 * the dialog is started, a local broadcast receiver refreshes the rows whenever a
 * "sensorSateChanged" message arrives. The receiver is registered in onStart and removed in
 * onStop.
 */
package com.altaza.ghostracer

import android.app.Dialog
import android.app.DialogFragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.altaza.ghostracer.adapters.ArrayAdapterSensorLive
import com.altaza.ghostracer.ant.AntDevice
import com.altaza.ghostracer.dialog_fragments.AntDialogFragment
import com.altaza.ghostracer.dialog_fragments.BtleDeviceDialogFragment
import com.altaza.ghostracer.dialog_fragments.InBuiltLiveSensorsDialogFragment
import com.altaza.ghostracer.shared.sensors.DataSource.DataSource
import com.altaza.ghostracer.shared.sensors.Device

class DevicesLiveDialogFragment : DialogFragment() {
    var mAdapter: ArrayAdapterSensorLive? = null
    /**
     * Maps each device to its data sources. Only the Bluetooth branch passes the sources on, and
     * the map's insertion order fixes the row order.
     */
    private var devices: LinkedHashMap<Device, ArrayList<DataSource>> =
        LinkedHashMap<Device, ArrayList<DataSource>>()
    var noItems: TextView? = null
    var mList: ListView? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View? =
            inflater.inflate(R.layout.fragment_sensor_search, container, false)
        mList = rootView!!.findViewById<View>(android.R.id.list) as ListView
        val keySet: Set<Device> = devices.keys
        // toList makes a snapshot, so a map set by setArray after this point changes the click
        // lookup and the empty check but not the rows shown.
        val list: List<Device> = keySet.toList()
        mAdapter = ArrayAdapterSensorLive(getActivity(), R.layout.search_sensors_item_layout, list)
        mList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The row id is matched against each device's id rather than indexing by
                    // position; if no device matches, the tap is ignored.
                    var device: Device? = null
                    for (d in devices.keys) {
                        if (d.id == id) {
                            device = d
                            break
                        }
                    }
                    // Only connected devices (state 2) open a live dialog
                    if (device != null && device.state == Device.CONNECTED) {
                        when {
                            // AntDevice is tested before protocol, so an ANT device goes to
                            // AntDialogFragment whatever its protocol value. Each branch dismisses
                            // this dialog only after showing the next one.
                            device is AntDevice -> {
                                val fragment = AntDialogFragment.newInstance()
                                fragment.setAntDevice(device)
                                fragment.show(fragmentManager, "ant_device_live")
                                dismiss()
                            }
                            device.protocol == Device.BLUETOOTH -> {
                                val fragment = BtleDeviceDialogFragment.newInstance()
                                fragment.setDevice(device, devices[device])
                                fragment.show(fragmentManager, "btle_device_live")
                                dismiss()
                            }
                            device.protocol == Device.INBUILT -> {
                                // Built-in sensors need MainActivity's phone service; when it is
                                // null nothing opens and this dialog stays up.
                                if ((activity as MainActivity).getPhoneService() != null) {
                                    val fragment = InBuiltLiveSensorsDialogFragment()
                                    fragment.setDevice(device)
                                    fragment.setInbuiltSensorManager((activity as MainActivity).getPhoneService()!!.getPhoneSensorManager().getInBuiltManager())
                                    fragment.show(fragmentManager, "inbuilt_device_live")
                                    dismiss()
                                }
                            }
                        }
                    }
                }
            }

        val progressBar: ProgressBar = rootView.findViewById(R.id.progressBar2)
        progressBar.visibility = View.GONE
        noItems = rootView.findViewById(R.id.noItemsTextView)
        noItems!!.text = getString(R.string.no_sensors)
        // The empty message starts visible; onStart then hides it when the map has entries.
        noItems!!.visibility = View.VISIBLE
        mList!!.adapter = mAdapter
        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The framework puts the view from onCreateView into this AppCompatDialog, which is built
        // with the fragment's theme.
        val dialog: Dialog = AppCompatDialog(activity, theme)
        dialog.setTitle(R.string.sensors)
        return dialog
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if ("sensorSateChanged" == intent.action) {
                mAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Relies on onCreateView having created the adapter, which happens before onStart.
        mAdapter!!.notifyDataSetChanged()
        val messageFilter = IntentFilter("sensorSateChanged")
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            mMessageReceiver,
            messageFilter
        )
        if (devices.isEmpty()) {
            noItems!!.visibility = View.VISIBLE
        } else {
            noItems!!.visibility = View.INVISIBLE
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here pairs with the registration in onStart, so no refreshes reach the
        // adapter while the dialog is stopped.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Replaces the map reference without copying; call this before the view is created for the
     * rows to reflect it.
     */
    fun setArray(devices: LinkedHashMap<Device, ArrayList<DataSource>>) {
        this.devices = devices
    }

    companion object {
        @JvmStatic
        fun newInstance(): DevicesLiveDialogFragment {
            return DevicesLiveDialogFragment()
        }
    }
}
