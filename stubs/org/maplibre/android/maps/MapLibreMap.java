// Stand-in for MapLibre's map: the real one is a peer of the native map (libmaplibre.so), which
// can't load here. It keeps what the caller sets: the style with its sources, layers and images,
// the camera position, and the annotations added to it.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.annotations.Annotation;
import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.PolygonOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public final class MapLibreMap {

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new ArrayList<>();
    private final List<Annotation> annotations = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).bearing(0).tilt(0).build();
    private Style style;
    private Style loading;

    MapLibreMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
    }

    public void setStyle(Style.Builder builder) {
        setStyle(builder, null);
    }

    /** The style "loads" on the main looper; until then getStyle() gives null, as while a real style loads. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style next = new Style(builder);
        style = null;
        loading = next;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loading == next) {
                style = next;
                if (callback != null) {
                    callback.onStyleLoaded(next);
                }
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    /** Values an update leaves unset (target null, the others -1) keep the current ones. */
    public void moveCamera(CameraUpdate update) {
        for (OnCameraMoveStartedListener listener : new ArrayList<>(cameraMoveStartedListeners)) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        CameraPosition next = update.getCameraPosition(this);
        cameraPosition = new CameraPosition.Builder()
                .target(next.target != null ? next.target : cameraPosition.target)
                .zoom(next.zoom >= 0 ? next.zoom : cameraPosition.zoom)
                .bearing(next.bearing >= 0 ? next.bearing : cameraPosition.bearing)
                .tilt(next.tilt >= 0 ? next.tilt : cameraPosition.tilt)
                .build();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void easeCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The centre of the bounds at the largest zoom that fits them into the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double spanX = (bounds.getLonEast() - bounds.getLonWest()) / 360;
        double spanY = Projection.mercatorY(bounds.getLatSouth()) - Projection.mercatorY(bounds.getLatNorth());
        double zoom = Math.log(Math.min(width / spanX, height / spanY) / projection.worldSize(0)) / Math.log(2);
        return new CameraPosition.Builder().target(bounds.getCenter()).zoom(zoom).bearing(0).tilt(0).build();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        annotations.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = options.getPolygon();
        annotations.add(polygon);
        return polygon;
    }

    public void removeAnnotation(Annotation annotation) {
        annotations.remove(annotation);
    }

    public void removeAnnotations() {
        annotations.clear();
    }

    public void clear() {
        annotations.clear();
    }
}
