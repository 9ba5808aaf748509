// Stand-in for play-services-maps (com.google.android.gms.maps), which draws through the Google Play services host
// program, absent here: only what the project calls, written from its callers. The map keeps what is drawn on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.app.Fragment;

/** The map as a platform fragment: its view is a MapView, whose map getMapAsync hands over. */
public class MapFragment extends Fragment {

    private MapView mapView;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mapView.getMapAsync(callback);
    }
}
