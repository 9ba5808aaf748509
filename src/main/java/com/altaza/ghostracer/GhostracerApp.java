package com.altaza.ghostracer;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.altaza.ghostracer.shared.Settings;
import com.google.android.gms.maps.MapsInitializer;

import org.maplibre.android.MapLibre;
import org.maplibre.android.WellKnownTileServer;

import timber.log.Timber;

/**
 * The application: plants the log tree and readies the map library that the settings choose
 * (pref_map_view_map: 0 Google Maps, 1 MapLibre). The settings and offline screens call the init
 * methods again when the choice changes.
 */
public class GhostracerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getInt("pref_map_view_map", 0) == Settings.MAP_TYPE_MAPBOX) {
            initMapBoxMaps();
        } else {
            initGoogleMaps();
        }
    }

    /**
     * The map styles are mapbox:// addresses, so the library is set up for that tile server.
     */
    public void initMapBoxMaps() {
        MapLibre.getInstance(this, null, WellKnownTileServer.Mapbox);
    }

    public void initGoogleMaps() {
        MapsInitializer.initialize(this);
    }
}
