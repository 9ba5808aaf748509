/*
 * Holds the segments found by the latest search, with their encoded points, and draws them as
 * lines through a LineManager that exists only once a style has loaded. Results may come before
 * the style: setOnlineSearchSegments stores them, and search draws every segment still without a
 * line as soon as onStyleLoaded has built the manager. A style change destroys the manager
 * together with its lines, so each segment's line is cleared and drawn again on the new style. A
 * tapped line is matched to its segment by object identity.
 */
package com.altaza.ghostracer.maps;

import android.content.Context;

import com.altaza.ghostracer.CreateGhostStravaEffortActivity;
import com.altaza.ghostracer.MainActivity;
import com.altaza.ghostracer.PremiumActivity;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.PolyUtil;
import com.altaza.ghostracer.shared.maps.MapSearch;
import com.altaza.ghostracer.strava.MapBoxSearchSegment;
import com.altaza.ghostracer.strava.Models.SearchResultMap;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.plugins.annotation.Line;
import org.maplibre.android.plugins.annotation.LineManager;
import org.maplibre.android.plugins.annotation.LineOptions;
import org.maplibre.android.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the Strava segments that a map search found on the MapLibre map, one line each in the
 * Strava colour. Tapping a line opens the athlete's efforts on that segment, within the ghost
 * limit. The lines are drawn again when the style changes.
 */
public class MapboxGhostSearch implements MapSearch {

    private final MapView mapView;
    private final int colour;
    /**
     * Set in onMapReady and used by onStyleLoaded to build the LineManager, so the map must be
     * ready before a style loads.
     */
    private MapLibreMap map;
    /**
     * Null before the first style load and after onDestroy; search draws nothing while it is null.
     */
    private LineManager lineManager;
    private final List<MapBoxSearchSegment> segments = new ArrayList<>();

    public MapboxGhostSearch(MapView mapView, int colour) {
        this.mapView = mapView;
        this.colour = colour;
    }

    @Override
    public void onMapReady(MapLibreMap mapboxMap) {
        map = mapboxMap;
    }

    @Override
    public void onStyleLoaded(Style style) {
        if (lineManager != null) {
            // The manager for the previous style is destroyed before a new one is built for this
            // style.
            lineManager.onDestroy();
        }
        // Lines of the old style are gone with it.
        for (MapBoxSearchSegment segment : segments) {
            segment.line = null;
        }
        lineManager = new LineManager(mapView, map, style);
        // Each new manager needs its own click listener, so it is added again on every style load.
        lineManager.addClickListener(this::onLineClick);
        // Draws every stored segment again, since their lines were cleared just above.
        search();
    }

    public void setOnlineSearchSegments(List<SearchResultMap.SegmentsEntity> found) {
        // The old lines are deleted and the list emptied first, even when the new result is null.
        removeSearch();
        if (found == null) {
            return;
        }
        for (SearchResultMap.SegmentsEntity entity : found) {
            LatLng start = new LatLng(entity.getStart_latlng().get(0), entity.getStart_latlng().get(1));
            segments.add(new MapBoxSearchSegment(entity.getId(), entity.getName(), (int) entity.getDistance(),
                    (int) entity.getElev_difference(), entity.getClimb_category(), (float) entity.getAvg_grade(), start));
            // The encoded points stay with the segment, so its line can be rebuilt after a style
            // change without the search result.
            segments.get(segments.size() - 1).points = entity.getPoints();
        }
        search();
    }

    /**
     * Draws the found segments that have no line yet. Nothing is drawn before the style is loaded.
     */
    @Override
    public void search() {
        if (lineManager == null) {
            return;
        }
        for (MapBoxSearchSegment segment : segments) {
            // Segments that already have a line are skipped, so calling search again draws no
            // duplicates.
            if (segment.line == null) {
                List<LatLng> points = new ArrayList<>();
                // PolyUtil returns Google LatLng values, and each one is rebuilt as a MapLibre
                // LatLng for the line.
                for (com.google.android.gms.maps.model.LatLng point : PolyUtil.decode(segment.points)) {
                    points.add(new LatLng(point.latitude, point.longitude));
                }
                segment.line = lineManager.create(new LineOptions().withLatLngs(points)
                        .withLineColor(ColorUtils.colorToRgbaString(colour)).withLineWidth(5f));
            }
        }
    }

    private boolean onLineClick(Line line) {
        for (MapBoxSearchSegment segment : segments) {
            // Compared by identity: only the Line object that the manager returned for this
            // segment matches.
            if (segment.line == line) {
                Context context = mapView.getContext();
                if (context instanceof PremiumActivity && !PremiumActivity.isPremium
                        && GhostsDatabaseHelper.getInstance(context).getGhostCount() >= MainActivity.GHOST_LIMIT) {
                    ((PremiumActivity) context).showPurchaseFragment(PremiumActivity.SKU_GHOSTS, R.string.pro_feature_ghosts);
                } else {
                    CreateGhostStravaEffortActivity.Start(context, segment);
                }
                // Returning true marks the tap as handled; a line of no segment returns false.
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeSearch() {
        if (lineManager != null) {
            // Removes the drawn lines from the map; the segments holding them are dropped from the
            // list just after.
            lineManager.deleteAll();
        }
        segments.clear();
    }

    @Override
    public void onDestroy() {
        removeSearch();
        // The manager is destroyed and dropped, so search draws nothing until a later style load
        // builds a new one.
        if (lineManager != null) {
            lineManager.onDestroy();
            lineManager = null;
        }
        map = null;
    }
}
