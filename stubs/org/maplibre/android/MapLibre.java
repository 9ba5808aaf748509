// Stand-in for MapLibre's library entry point: the real one sets up the native file source
// (libmaplibre.so), which can't load here. Nothing is fetched, so it only hands out the instance.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {

    private static MapLibre instance;

    public static synchronized MapLibre getInstance(Context context, String apiKey, WellKnownTileServer tileServer) {
        if (instance == null) {
            instance = new MapLibre();
        }
        return instance;
    }
}
