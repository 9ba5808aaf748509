// Stand-in for play-services-maps (com.google.android.gms.maps), which draws through the Google Play services host
// program, absent here: only what the project calls, written from its callers. The map keeps what is drawn on it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The region in view for a camera, north up: a square around the target 360 / 2^zoom degrees wide, one 256 px tile
 * at that zoom.
 */
public final class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng t = camera.target;
        LatLng nearLeft = new LatLng(t.latitude - half, t.longitude - half);
        LatLng farRight = new LatLng(t.latitude + half, t.longitude + half);
        return new VisibleRegion(nearLeft, new LatLng(nearLeft.latitude, farRight.longitude),
                new LatLng(farRight.latitude, nearLeft.longitude), farRight, new LatLngBounds(nearLeft, farRight));
    }
}
