/*
 * Runs the offline-maps screen, which outlines each saved region on a MapLibre map, lists the
 * regions, lets the user draw a rectangle to download a new one and forwards list commands to the
 * activity. The constructor wires the buttons and list to the activity's shared items array. The
 * map arrives later through setMap, so the map-based methods return early or do nothing useful
 * until then. A download takes two steps: onClick turns the on-screen rectangle into bounds and
 * opens a naming dialog, and onDownloadClicked then builds the region definition from those stored
 * bounds and passes it to the activity.
 */
package com.altaza.ghostracer.controllers;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.altaza.ghostracer.MapBoxOfflineActivity;
import com.altaza.ghostracer.PremiumActivity;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.adapters.OfflineMapsListAdapter;
import com.altaza.ghostracer.dialog_fragments.OfflineEditTextDialogFragment;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.mapbox.MapStyle;
import com.altaza.ghostracer.shared.mapbox.Offline;
import com.altaza.ghostracer.shared.mapbox.OfflineUtils;
import com.altaza.ghostracer.views.MaxHeightRecyclerView;
import com.altaza.ghostracer.views.MoveableRectangle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.PolygonOptions;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;

import timber.log.Timber;

public class MapBoxOfflineViewController implements View.OnClickListener,
        OfflineMapsListAdapter.ItemListener, OfflineEditTextDialogFragment.Listener  {

    /**
     * UI states. setState changes visibility only for VIEWING and SELECTING; the other three
     * values are stored and returned by getState but leave the buttons as they were.
     */
    public static final int VIEWING = 1;
    public static final int SELECTING = 2;
    public static final int DOWNLOADING = 3;
    public static final int FAILED = 4;
    public static final int COMPLETE = 5;

    private int state = VIEWING;
    private MapLibreMap map;

    private Button downloadArea;
    private Button cancel;
    private FloatingActionButton add;
    private MoveableRectangle selectArea;
    private OfflineMapsListAdapter adapter;
    private ImageView expander;
    private MaxHeightRecyclerView recyclerView;
    /**
     * Map polylines keyed by the same long keys as activity.items, refilled by drawAreas.
     */
    public LongSparseArray polyLines;
    /**
     * Region chosen in onClick, read later by onDownloadClicked once the naming dialog returns a
     * title.
     */
    private LatLngBounds boundsDownload;

    // Should always center on first load
    boolean firstLoad = true;

    private MapBoxOfflineActivity activity;

    public MapBoxOfflineViewController(MapBoxOfflineActivity activity, View v) {

        this.activity = activity;

        // Created before anything can call drawAreas, which writes into it.
        polyLines = new LongSparseArray();

        downloadArea = v.findViewById(R.id.buttonDownload);
        cancel = v.findViewById(R.id.buttonCancel);
        add = v.findViewById(R.id.imageButtonAdd);
        selectArea = v.findViewById(R.id.moveableRectangle);
        expander = v.findViewById(R.id.expand);

        add.setOnClickListener(this);
        downloadArea.setOnClickListener(this);
        cancel.setOnClickListener(this);

        recyclerView = v.findViewById(R.id.recyclerView);
        // The adapter shares the activity's items array; onOfflineListChanged later hands it
        // replacement data.
        adapter = new OfflineMapsListAdapter(this, activity.items);
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Starts in VIEWING so only the add button shows until the user asks to select an area.
        setState(VIEWING);
    }

    /**
     * Called once the map is ready. Rotation and tilt are turned off, which keeps the map north-up
     * and flat while a region is selected.
     */
    public void setMap(MapLibreMap map) {
        this.map = map;
        this.map.getUiSettings().setCompassEnabled(false);
        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setTiltGesturesEnabled(false);
        // Camera is fitted before the outlines are drawn; both read activity.items.
        setBoundCamera();
        drawAreas();
    }

    public MapLibreMap getMap() {
        return map;
    }

    /**
     * Fits the camera to the union of all saved regions with 8 dp padding. Example: regions
     * spanning lat 10 to 11 and lat 12 to 13 give one box from 10 to 13. With no items it does
     * nothing and leaves firstLoad true, so a later onOfflineListChanged can still center.
     */
    private void setBoundCamera() {
        if (activity.items.size() > 0) {
            firstLoad = false;
            LatLngBounds bounds = null;
            for (int i = 0; i < activity.items.size(); i++) {
                Offline item = activity.items.valueAt(i);
                LatLngBounds box = item.getBounds();
                if (bounds == null) {
                    bounds = box;
                }
                else {
                    bounds = bounds.union(box);
                }
            }
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    (int) Conversions.convertDpToPixel(8, activity)));
        }
    }

    /**
     * Redraws every region outline from scratch. It does nothing until setMap has supplied a map.
     */
    public void drawAreas() {
        if (map != null) {
            map.removeAnnotations();
        }
        else {
            return;
        }
        // Clearing first stops outlines of deleted regions from staying on the map.
        map.clear();
        for (int i = 0; i < activity.items.size(); i++) {
            Offline item = activity.items.valueAt(i);
            LatLngBounds bounds = item.getBounds();
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(4);
            polylineOptions.color(MapStyle.getStyleColor(item.getStyle()));
            // NW, NE, SE, SW, then NW again; the repeated first corner closes the polyline into a
            // rectangle.
            polylineOptions.add(bounds.getNorthWest());
            polylineOptions.add(bounds.getNorthEast());
            polylineOptions.add(bounds.getSouthEast());
            polylineOptions.add(bounds.getSouthWest());
            polylineOptions.add(bounds.getNorthWest());
            // put replaces any earlier polyline stored under the same key.
            polyLines.put(activity.items.keyAt(i), map.addPolyline(polylineOptions));
        }

    }

    public void setState(int state) {
        this.state = state;
        switch (state) {
            case SELECTING:
                downloadArea.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                // reset is called before the rectangle is shown, so each new selection starts from
                // the rectangle's default position.
                selectArea.reset();
                selectArea.setVisibility(View.VISIBLE);
                add.setVisibility(View.INVISIBLE);
                break;
            case VIEWING:
                downloadArea.setVisibility(View.INVISIBLE);
                cancel.setVisibility(View.INVISIBLE);
                selectArea.setVisibility(View.INVISIBLE);
                add.setVisibility(View.VISIBLE);
                break;
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.buttonCancel) {
            setState(VIEWING);
        } else if (id == R.id.buttonDownload) {
            // Switching to VIEWING hides the rectangle, but its Rect is still read on the next
            // line.
            setState(VIEWING);
            Rect r = selectArea.getRect();
            // Top-left and bottom-right screen corners become the north-west and south-east of the
            // region; the builder makes the smallest bounds holding both points.
            LatLng nW = map.getProjection().fromScreenLocation(new PointF(r.left, r.top));
            LatLng sE = map.getProjection().fromScreenLocation(new PointF(r.right, r.bottom));
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            bounds.include(nW);
            bounds.include(sE);
            boundsDownload = bounds.build();
            OfflineEditTextDialogFragment dialog = new OfflineEditTextDialogFragment();
            dialog.setListener(this);
            // The dialog calls back into onDownloadClicked with the region name.
            dialog.show(activity.getFragmentManager(), "newAreaDownload");
        } else if (id == R.id.imageButtonAdd) {
            // Selecting a new area is limited to premium users; everyone else is shown the
            // purchase screen instead.
            if (PremiumActivity.isPremium) {
                setState(SELECTING);
            }
            else {
                activity.showPurchaseFragment("unlimited_ghosts", R.string.pro_feature_offline_maps);
            }
        }
    }

    // Delete region, resume download, pause download or center on area
    @Override
    public void onItemCommand(long key, int command) {
        Timber.i("onItemCommandClicked %d", command);
        // Any other value is ignored.
        switch (command) {
            case OfflineMapsListAdapter.DELETE:
                activity.deleteRegion(key);
                return;
            case OfflineMapsListAdapter.DOWNLOAD:
                activity.resumeDownload(key);
                return;
            case OfflineMapsListAdapter.CANCEL:
                activity.pauseDownload(key);
                return;
            case OfflineMapsListAdapter.CLICKED:
                onItemClicked(key);
                return;
        }
    }

    // Animate view on map
    private void onItemClicked(long key) {
        if (map == null) {
            return;
        }
        LatLngBounds bounds = activity.items.get(key).getBounds();
        LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
        if (!mapBounds.contains(bounds)) {
            map.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) Conversions.convertDpToPixel(16, activity)));
        }
        int color = MapStyle.getStyleColor(activity.items.get(key).getStyle());
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.add(bounds.getNorthEast());
        polygonOptions.add(bounds.getNorthWest());
        polygonOptions.add(bounds.getSouthWest());
        polygonOptions.add(bounds.getSouthEast());
        polygonOptions.add(bounds.getNorthEast());
        polygonOptions.strokeColor(color);
        // The fill starts fully transparent and the animator below sets it from the first frame.
        polygonOptions.fillColor(0x00000000);
        Polygon p = map.addPolygon(polygonOptions);
        // ObjectAnimator drives the polygon through its "fillColor" property, and ArgbEvaluator
        // blends each color channel separately.
        ObjectAnimator o = ObjectAnimator.ofObject(p,"fillColor",new ArgbEvaluator(),color,0x00000000);
        o.setDuration(500);
        o.start();
        o.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The temporary polygon is removed when the fade ends, so repeated clicks leave no
                // fill on the map.
                map.removeAnnotation(p);
                animation.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Refreshes progress and list data, centers the camera only while firstLoad is still set and
     * the map exists, then redraws all outlines.
     */
    public void onOfflineListChanged(LongSparseArray items) {
        Timber.d("Offline list changed");
        adapter.setProgress(activity.getTilePercent());
        adapter.setData(items);
        if (firstLoad && map != null) {
            setBoundCamera();
        }
        drawAreas();
    }

    public void onOfflineItemChanged(int position, Offline item) {
        adapter.setProgress(activity.getTilePercent());
        // The adapter row sits one position after the item's position.
        adapter.notifyItemChanged(position+1);
    }

    /**
     * Builds a tile-pyramid region for zoom 0 to 14 from the current style URL, the bounds chosen
     * in onClick and the screen density, so tiles match this display.
     */
    @Override
    public void onDownloadClicked(String title) {
        if (map == null) {
            return;
        }
        String style = map.getStyle().getUrl();
        float pixelRatio = activity.getResources().getDisplayMetrics().density;
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                style, boundsDownload, 0, 14, pixelRatio);
        activity.startDownload(definition, OfflineUtils.convertRegionName(title));
    }

    public void onDestroy() {
    }
}
