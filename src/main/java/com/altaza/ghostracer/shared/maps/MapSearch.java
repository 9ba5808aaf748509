/*
 * Declares what a map search component receives over the map's life: the map and style once they
 * are ready, teardown, and requests to search or to remove the search.
 */
package com.altaza.ghostracer.shared.maps;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

public interface MapSearch {

    void onMapReady(MapLibreMap mapboxMap);

    void onDestroy();

    void onStyleLoaded(Style style);

    void removeSearch();

    void search();
}
