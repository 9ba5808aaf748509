/*
 * Keeps the Google map, the segments drawn from the latest search results and their markers, so
 * that a new search or onDestroy can remove everything that was drawn. onMapReady must run first;
 * results that arrive before it, or after onDestroy, only clear the old drawing and are then
 * dropped. Each marker carries its segment as its tag, and that tag is how an info-window tap
 * finds the segment to open.
 */
package com.altaza.ghostracer.maps;

import android.content.Context;

import com.altaza.ghostracer.CreateGhostStravaEffortActivity;
import com.altaza.ghostracer.MainActivity;
import com.altaza.ghostracer.PremiumActivity;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.PolyUtil;
import com.altaza.ghostracer.strava.GoogleMapsSearchSegment;
import com.altaza.ghostracer.strava.Models.SearchResultMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the Strava segments that a map search found on the Google map: each segment's line in
 * the Strava colour and a marker at its start. Tapping the marker's title opens the athlete's
 * efforts on that segment, within the ghost limit.
 */
public class GoogleGhostSearch implements GoogleMap.OnInfoWindowClickListener {

    private final MapView mapView;
    private final int colour;
    /**
     * Null until onMapReady and again after onDestroy.
     */
    private GoogleMap map;
    private final List<GoogleMapsSearchSegment> segments = new ArrayList<>();
    /**
     * Markers and segments are cleared together in removeSearch; a segment whose marker could not
     * be added is still tracked for its line.
     */
    private final List<Marker> markers = new ArrayList<>();

    public GoogleGhostSearch(MapView mapView, int colour) {
        this.mapView = mapView;
        this.colour = colour;
    }

    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Receives info-window taps for every marker on this map, including markers added
        // elsewhere; the tag check in onInfoWindowClick filters those out.
        map.setOnInfoWindowClickListener(this);
    }

    public void setOnlineSearchSegments(List<SearchResultMap.SegmentsEntity> found) {
        // The old lines and markers go first, even when the new result is null or the map is not
        // ready.
        removeSearch();
        if (map == null || found == null) {
            return;
        }
        for (SearchResultMap.SegmentsEntity entity : found) {
            // start_latlng holds the latitude at index 0 and the longitude at index 1.
            LatLng start = new LatLng(entity.getStart_latlng().get(0), entity.getStart_latlng().get(1));
            // The casts drop the fractions, so a distance of 1234.9 becomes 1234.
            GoogleMapsSearchSegment segment = new GoogleMapsSearchSegment(entity.getId(), entity.getName(), (int) entity.getDistance(),
                    (int) entity.getElev_difference(), entity.getClimb_category(), (float) entity.getAvg_grade(), start);
            // The encoded points are decoded into the line's vertices; zIndex 1 puts the line
            // above shapes left at the default level 0.
            segment.polyline = map.addPolyline(new PolylineOptions().addAll(PolyUtil.decode(entity.getPoints())).width(5).color(colour).zIndex(1));
            Marker marker = map.addMarker(new MarkerOptions().position(start).title(entity.getName()));
            // A null marker leaves the segment without a tap target, though its line is still
            // drawn and later removed.
            if (marker != null) {
                marker.setTag(segment);
                markers.add(marker);
            }
            segments.add(segment);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers without a segment tag, such as markers from other code on the same map, are
        // ignored.
        if (!(marker.getTag() instanceof GoogleMapsSearchSegment)) {
            return;
        }
        Context context = mapView.getContext();
        // Free users who already have GHOST_LIMIT or more ghosts get the purchase screen instead;
        // when the map's context is not a PremiumActivity, the limit is not checked at all.
        if (context instanceof PremiumActivity && !PremiumActivity.isPremium
                && GhostsDatabaseHelper.getInstance(context).getGhostCount() >= MainActivity.GHOST_LIMIT) {
            ((PremiumActivity) context).showPurchaseFragment(PremiumActivity.SKU_GHOSTS, R.string.pro_feature_ghosts);
        } else {
            CreateGhostStravaEffortActivity.Start(context, (GoogleMapsSearchSegment) marker.getTag());
        }
    }

    public void removeSearch() {
        for (GoogleMapsSearchSegment segment : segments) {
            if (segment.polyline != null) {
                segment.polyline.remove();
            }
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        segments.clear();
        markers.clear();
    }

    public void onDestroy() {
        removeSearch();
        // With the map cleared, a later setOnlineSearchSegments only clears and returns.
        map = null;
    }
}
