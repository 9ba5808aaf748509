/*
 * Shows the recording map using MapLibre, with a MapboxController doing the drawing of track,
 * routes, ghosts and search results. The fragment inflates its layout, forwards each lifecycle
 * call to the MapView and asks for the map asynchronously. When onMapReady fires, it stores the
 * map, positions the camera and only then creates the controller. Most update hooks inherited from
 * MapFragment pass straight to the controller and do nothing while it is null, which is before the
 * map is ready and after the view is destroyed. Zoom, style, location, colours and recording_id
 * live in the base classes and are shared with them.
 */
package com.altaza.ghostracer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altaza.ghostracer.fragments.RecordingFragment;
import com.altaza.ghostracer.maps.MapboxGhostSearch;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostManager;
import com.altaza.ghostracer.shared.ghost.GhostRealTime;
import com.altaza.ghostracer.shared.mapbox.MapboxController;
import com.altaza.ghostracer.strava.Models.SearchResultMap;

import java.util.List;

import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.VisibleRegion;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.OnMapReadyCallback;

import timber.log.Timber;

/**
 * Implements the drawing hooks that MapFragment declares abstract, for the MapLibre map.
 */
public class MapBoxFragment extends MapFragment implements RecordingFragment, OnMapReadyCallback {

    /**
     * Set in onCreateView from the inflated layout and never cleared, so later lifecycle calls may
     * still reach a MapView whose onDestroy has run.
     */
    private MapView mapView = null;
    /**
     * Null until onMapReady delivers the map, and reset to null in onDestroyView.
     */
    private MapLibreMap mapboxMap = null;
    /**
     * Created only after setupMap in onMapReady and released in onDestroyView, so every use is
     * guarded by a null check.
     */
    private MapboxController mapController;

    static public MapBoxFragment newInstance() {
        Timber.d("newInstance");
        MapBoxFragment f = new MapBoxFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The MapLibre style index has its own integer key, default 1, separate from the string
        // key pref_map_type that MapFragment handles for the Google map.
        mapStyle = settings.getInt("pref_map_box_type", 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_map_box, container, false);
        // Set up the map
        mapView = view.findViewById(R.id.mapview);
        // Runs after inflation because the base class binds the buttons and data panels from this
        // same view.
        super.onCreateView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onCreateViewCreated");
        // The MapView must receive onCreate before getMapAsync, and onMapReady is called back
        // later rather than during this call.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if(key.equals("pref_map_box_type")) {
            Timber.d("map style changed");

            mapStyle = settings.getInt(key, 1);
            // Before the map is ready there is no controller, so only the stored mapStyle changes
            // here.
            if(mapController != null) {
                mapController.setStyle();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.d("onActivityCreated");
    }

    @Override
    public void onStart() {
        Timber.d("onStart");
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        Timber.d("onResume");
        super.onResume();
        mapView.onResume();
        // Assumes the host activity is MainActivity, as the other casts in this class do.
        mBound = ((MainActivity) getActivity()).getBound();

        // While the recording service runs, each resume turns camera following back on, even if a
        // gesture had turned it off.
        if(RecordService.isRunning) {
            centerToLocation(true);
        }
        // On the first resume the map is usually still null because getMapAsync has not called
        // back yet; onMapReady then does the setup.
        if (mapboxMap != null) {
            Timber.d("mapbox not null update map");
            if (mBound) {
                Timber.d("bound");
                // When bound, the service's last fix wins over any stored location, and the track,
                // routes and ghost are redrawn from it.
                lastLocation = ((MainActivity) getActivity()).getmService().getLastLocation();
                updateRecording();
                updateGhostLines();
                updateGhost();

            } else {
                Timber.d("not bound");
                // Unbound, the activity's location is used only if none is stored, and just the
                // camera is moved.
                if (lastLocation == null) {
                    lastLocation = ((MainActivity) getActivity()).getLocation();
                }
                if (lastLocation != null) {
                    updateCamera();
                }
            }

        } else {
            Timber.d("mapbox is null");
        }
    }

    @Override
    public void onPause() {
        Timber.d("onPause");
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        Timber.d("onStop");
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.d("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView");
        // Keeping the zoom lets setupMap restore it when the view is recreated; a zoom of 0 is not
        // stored.
        if (mapboxMap != null && mapboxMap.getCameraPosition().zoom > 0) {
            zoom = (float) mapboxMap.getCameraPosition().zoom;
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (mapController != null) {
            // Releasing and nulling the controller turns every later update call into a no-op
            // until a new map is ready.
            mapController.onDestroyView();
            mapController = null;
        }
        mapboxMap = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
    }

    @Override
    public void onMapReady(MapLibreMap map) {
        this.mapboxMap = map;
        setupMap();
        // The search helper gets the MapView and the Strava colour read in MapFragment.onCreate.
        this.mapController = new MapboxController(this, mapboxMap, new MapboxGhostSearch(mapView, stravaColour));
    }

    private void setupMap() {
        Timber.d("setupMap");
        // Falls back to the activity's location when no fix is stored; getActivity is checked
        // because the callback can arrive while detached.
        if (lastLocation == null) {
            if(getActivity() != null) {
                lastLocation = ((MainActivity) getActivity()).getLocation();
            }
        }

        if(lastLocation != null) {
            // Moves instantly to the last location at the stored zoom; with no location the camera
            // is left where the map put it.
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation), zoom));
            Timber.d("zoom = %f", zoom);
        }
        mapboxMap.addOnCameraMoveStartedListener(new MapLibreMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only a user gesture turns off location following; camera moves made by code,
                // such as following itself, keep it on.
                if(reason != MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    return;
                }
                centerToLocation(false);
            }
        });
    }

    @Override
    public void onMapStyleChanged() {
        if(mapController != null) {
            mapController.setStyle();
        }
    }

    @Override
    public void updateGhostColour() {
        Timber.d("update ghost colour %d", ghostColour);
        if(mapController != null) {
            mapController.updateGhostColour();
        }
    }

    @Override
    public void updateRouteColour() {
        Timber.d("update route colour %d", routeColour);
        if(mapController != null) {
            mapController.updateRouteColour();
        }
    }

    @Override
    public void updateTrackColour() {
        Timber.d("update path colour %d", trackColour);
        if(mapController != null) {
            mapController.updateTrackColour();
        }
    }

    @Override
    public void rotateCameraChanged() {
        if(mapController != null) {
            mapController.rotateCameraChanged();
        }
    }

    @Override
    public void updateCamera() {
        Timber.d("update camera");
        if (mapboxMap != null) {
            if(mapController != null) {
                mapController.updatePosition();
            }
        }
    }

    @Override
    public void updateTrack() {
        if (mapboxMap != null) {
            Timber.d("Update Route");

            // A negative recording_id skips the track redraw.
            if(recording_id >= 0) {
                if(mapController != null) {
                    mapController.updateTrack();
                }
            }
        }
    }

    @Override
    public void updateGhost() {
        Timber.d("update ghost");
        if (mapboxMap != null) {
            GhostManager ghostManager = null;
            Ghost ghost = null;
            // The service can be null when not bound, in which case no ghost is drawn.
            if(((MainActivity)getActivity()).getmService() != null) {
                ghostManager = ((MainActivity)getActivity()).getmService().getGhostManager();
            }
            if(ghostManager != null) {
                // The ghost manager is asked to recompute its current ghost before it is read, so
                // the drawn position and panels use the latest state.
                ghostManager.updateCurrentGhost();
                ghost = ghostManager.getCurrentGhost();
                if(ghost != null) {
                    if(mapController != null) {
                        mapController.updateGhostPositions(ghost);
                    }
                }
                if (ghost != null) {
                    // type 0 is a real time ghost
                    if (ghost.type == Ghost.NORMAL) {
                        // The cast relies on every ghost of type NORMAL being a GhostRealTime.
                        GhostRealTime ghostRealTime = (GhostRealTime) ghost;

                        if (mBound) {
                            if (ghostRealTime.started) {
                                Timber.d("ghost percent  = %f", ghostRealTime.ghostPosition.percent);
                                Timber.d("ghost point  = %d", ghostRealTime.ghostPosition.point);

                                // The panels show data only while bound with a started real-time
                                // ghost; every other case hides them, and a null ghost leaves them
                                // as they were.
                                dataInfoView0.setVisibility(View.VISIBLE);
                                dataInfoView1.setVisibility(View.VISIBLE);
                                dataInfoView0.update(((MainActivity) getActivity()).getmService(), ghostRealTime);
                                dataInfoView1.update(((MainActivity) getActivity()).getmService(), ghostRealTime);
                            } else {
                                dataInfoView0.setVisibility(View.INVISIBLE);
                                dataInfoView1.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            dataInfoView0.setVisibility(View.INVISIBLE);
                            dataInfoView1.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        dataInfoView0.setVisibility(View.INVISIBLE);
                        dataInfoView1.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Converts a Google Maps LatLng to a MapLibre LatLng by copying latitude and longitude.
     */
    private LatLng convertLatLng(com.google.android.gms.maps.model.LatLng point){
        return new LatLng(point.latitude, point.longitude);
    }

    @Override
    public void updateGhostLines() {
        Timber.d("update ghost lines");
        if(mapController != null) {
            // Ghost paths are set before routes on each refresh.
            mapController.setGhostPaths();
            mapController.setRoutes();
        }
    }

    @Override
    public void removeSearch() {
        if(mapController != null) {
            if(mapController.mapSearch != null) {
                mapController.mapSearch.removeSearch();
            }
        }
        return;
    }

    @Override
    public void setOnlineSearchSegments(List<SearchResultMap.SegmentsEntity> segments) {
        if(mapController != null) {
            // The cast relies on the search helper being the MapboxGhostSearch built in
            // onMapReady.
            if(mapController.mapSearch != null) {
                ((MapboxGhostSearch)mapController.mapSearch).setOnlineSearchSegments(segments);
            }
        }
        return;
    }

    @Override
    public String getVisibleBounds() {
        if(mapboxMap != null) {
            VisibleRegion visibleRegion = mapboxMap.getProjection().getVisibleRegion();

            // Gives bottom-left then top-right corner as floats, e.g. corners (51.5,-0.2) and
            // (51.6,-0.1) give "51.5,-0.2,51.6,-0.1".
            return (float)visibleRegion.nearLeft.getLatitude() + "," + (float)visibleRegion.nearLeft.getLongitude() + "," +
                    (float)visibleRegion.farRight.getLatitude() + "," + (float)visibleRegion.farRight.getLongitude();

        }
        // Null while no map is ready, which makes MapFragment skip the segment search.
        return null;
    }


}
