// Stand-in for play-services-maps (com.google.android.gms.maps), which draws through the Google Play services host
// program, absent here: only what the project calls, written from its callers. The map keeps what is drawn on it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The map view: it hands its GoogleMap to getMapAsync. The lifecycle calls that the host's renderer follows have
 * nothing to drive here.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        if (options != null) {
            map.setMapType(options.getMapType());
            if (options.getCamera() != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(options.getCamera()));
            }
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.ready(callback);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }
}
