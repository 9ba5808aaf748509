// Stand-in for MapLibre's projection: the real one asks the native map (libmaplibre.so), which can't
// load here. It maps screen points through Web Mercator from the camera's target and zoom
// (512 px tiles at the screen density); bearing and tilt are not applied.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

public class Projection {

    private final MapView mapView;
    private final MapLibreMap map;

    Projection(MapView mapView, MapLibreMap map) {
        this.mapView = mapView;
        this.map = map;
    }

    /** Mercator y of a latitude, 0 at the north edge of the world to 1 at the south. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The world's width in screen pixels at a zoom. */
    double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double x = ((camera.target.getLongitude() + 180) / 360 * size + point.x - mapView.getWidth() / 2.0) / size;
        double y = (mercatorY(camera.target.getLatitude()) * size + point.y - mapView.getHeight() / 2.0) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(width, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, height));
        LatLng nearRight = fromScreenLocation(new PointF(width, height));
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight,
                new LatLngBounds.Builder().include(farLeft).include(nearRight).build());
    }
}
