/*
 * Shows a dialog that lists the sensors found by a Bluetooth LE search and an ANT search, and
 * hands the one the user taps to the host activity. onCreate asks for location permission and
 * builds the search objects, and onStart empties the list and starts both searches. Each search
 * calls onSensorFound, which adds to sensorConnections, the same list the adapter draws from.
 * onStop halts the searches and onDestroy releases them, so each start after a stop gives a fresh
 * scan.
 */
package com.altaza.ghostracer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.altaza.ghostracer.sensors.AntSearch;
import com.altaza.ghostracer.sensors.BtleSearch;
import com.altaza.ghostracer.sensors.SensorIcons;
import com.altaza.ghostracer.sensors.SensorSearchResult;
import com.altaza.ghostracer.shared.sensors.SensorItem;

import java.util.ArrayList;

public class SensorFragment extends DialogFragment implements ListView.OnItemClickListener, SensorSearchResult {

    /**
     * Request code passed with the permission request; the host activity's permission result
     * callback gets it back.
     */
    private static final int LOCATION_PERMISSION = 0;

    /**
     * The adapter keeps a reference to this same list, so adds and clears here show up in the
     * ListView after notifyDataSetChanged.
     */
    private ArrayList<SensorItem> sensorConnections = new ArrayList<>();

    public SearchAdapter mAdapter;

    private BtleSearch sensorSearch;
    private AntSearch antSearch;

    public ListView mList;
    private OnSensorSearchClickedListener mListener;

    public SensorFragment() {

    }

    public static SensorFragment newInstance() {
        return new SensorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is only made when fine location is missing, and nothing waits for the
        // answer; the searches below are built either way.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
        // sensorSearch stays null on devices without Bluetooth LE, so every later use checks it
        // for null first.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.sensorSearch = new BtleSearch(getActivity(), this);
        }
        this.antSearch = new AntSearch(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_search, container, false);

        mList = (ListView) view.findViewById(android.R.id.list);
        // The adapter is bound to whatever list sensorConnections points to at this moment.
        mAdapter = new SearchAdapter(getActivity(), R.layout.search_sensors_item_layout, sensorConnections);
        mList.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = new AppCompatDialog(getActivity(), getTheme());
        dlg.setTitle(R.string.sensors);
        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A restart shows only the sensors reported again. The adapter is null if no view has been
        // created yet, hence the check.
        sensorConnections.clear();
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if(sensorSearch != null) {
            sensorSearch.startSearch();
        }
        if(antSearch != null) {
            antSearch.startSearch();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(sensorSearch != null) {
            sensorSearch.stopSearch();
        }
        if(antSearch != null) {
            antSearch.stopSearch();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both searches are released here after onStop has already stopped them.
        if(sensorSearch != null) sensorSearch.destroy();
        if(antSearch != null) antSearch.destroy();
        if(mListener!=null){
            mListener=null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnSensorSearchClickedListener; if it does not,
            // attaching fails with a ClassCastException.
            mListener = (OnSensorSearchClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener=null;
    }

    /**
     * Replacing the list after onCreateView changes what onSensorFound and onItemClick use, but
     * not what the adapter already shows.
     */
    public void setArray(ArrayList<SensorItem> sensors) {
        sensorConnections = sensors;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored once the listener is cleared by onDetach or onDestroy. The position
        // indexes sensorConnections directly, since it is the adapter's list.
        if(mListener!=null){
            mListener.onSensorClicked(sensorConnections.get(position));
            getDialog().dismiss();
        }
    }

    @Override
    public void onSensorFound(SensorItem sensor) {
        // found stays true only if no listed sensor has the same address. For example, with A and
        // B listed, a new report for B with protocol 0 sets found to false and is dropped, while
        // the same report with protocol 2 is still added.
        boolean found = true;
        for(SensorItem i : sensorConnections) {
            if(i.address.equals(sensor.address)) {
                found = false;
            }
        }
        // Sensors with protocol 2 are listed even when their address is already present
        if(found || sensor.protocol == 2) {
            sensorConnections.add(sensor);
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onNewCapabilityFound(int capability, String address, int value) {
    }


    /**
     * Returns the first listed sensor with a matching address, or null if none has it.
     */
    private SensorItem getSensor(String address) {
        for (SensorItem sensorItem : sensorConnections) {
            if (sensorItem.address.equals(address)) {
                return sensorItem;
            }
        }
        return null;
    }

    /**
     * Holds a row's child views so a recycled row does not need findViewById again.
     */
    public static class SearchHolder {
        public ImageView imgIcon;
        public ImageView imgIconBadge;
        public TextView txtTitle;
    }

    public class SearchAdapter extends ArrayAdapter<SensorItem> {
        public int layoutResourceId;
        public SearchAdapter(Context context, int layoutResourceId, ArrayList<SensorItem> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
        }
        @Override

        public View getView(int position, View convertView, ViewGroup parent) {

            SearchHolder holder;

            // A new row is inflated and given a holder only when there is no recycled view to
            // reuse; otherwise the holder comes from the view's tag.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new SearchHolder();
                holder.imgIcon = (ImageView) convertView.findViewById(R.id.imageView);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.textView);
                holder.imgIconBadge = (ImageView) convertView.findViewById(R.id.imageViewBadge);

                convertView.setTag(holder);
            }
            else {
                holder = (SearchHolder) convertView.getTag();
            }
            holder.txtTitle.setText(getItem(position).name);
            // The badge shows the protocol: 1 gives the ANT icon, 2 the inbuilt-device icon, and
            // any other value, such as 0, the Bluetooth icon.
            int protocol = R.drawable.ic_bluetooth;
            if (getItem(position).protocol == 1)
                protocol = R.drawable.ic_ant;
            else if (getItem(position).protocol == 2)
                protocol = R.drawable.ic_device_inbuilt_24;
            holder.imgIconBadge.setImageResource(protocol);
            // The main icon depends on the sensor type, which SensorIcons maps to a drawable.
            holder.imgIcon.setImageResource(SensorIcons.GetResource(getItem(position).type));

            return convertView;
        }
    }

    /**
     * Implemented by the host activity, which gets the chosen sensor just before the dialog
     * closes.
     */
    public interface OnSensorSearchClickedListener {
        void onSensorClicked(SensorItem sensor);
    }
}
