/*
 * Draws the current recording, the saved ghost routes and a moving ghost marker on a Google
 * MapView, and keeps the camera following the user. onCreateView inflates the layout, forwards
 * lifecycle calls to the MapView and asks for the map asynchronously. onMapReady then clears the
 * map, runs setupMap and refreshes the recording, ghost lines and ghost, and onResume repeats that
 * refresh whenever the map already exists. Markers and the route polyline belong to one GoogleMap
 * instance, so they are reset to null whenever the view or map is recreated and are lazily
 * re-added. Camera behaviour comes from shared state: lastLocation, zoom, rotate and ghostMode
 * choose the camera update, while the camera listeners set manualCameraChange after user gestures.
 */
package com.altaza.ghostracer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.altaza.ghostracer.maps.GoogleGhostSearch;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.Utils.SystemUtils;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.GetCursor;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.Position;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostManager;
import com.altaza.ghostracer.shared.ghost.GhostRealTime;
import com.altaza.ghostracer.strava.Models.SearchResultMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * This is the map fragment that is used for Google Maps.
 */
public class GoogleMapsFragment extends MapFragment implements OnMapReadyCallback {

    private MapView mapView;
    /**
     * Null until onMapReady runs; every method that draws checks it first.
     */
    private GoogleMap map;
    /**
     * The two markers and the route are created lazily on the current map, and null means they
     * must be added again.
     */
    private Marker locationMarker = null;
    private Marker ghostMarker = null;
    private Polyline route = null;
    private GoogleGhostSearch mapGhostSearch;
    /**
     * Raw LongSparseArray keyed by ghost id, with GhostTrack values, so every read casts.
     */
    private LongSparseArray ghostPolylines = new LongSparseArray();
    /**
     * True from the start of a user gesture until an API or developer animation starts or a move
     * is cancelled; onCameraIdle reads it to decide whether to keep the new zoom.
     */
    private boolean manualCameraChange = false;
    /**
     * Never reassigned in this class, so the ghost-framing branch of updateCamera depends only on
     * centring, ghostMode and the ghost marker.
     */
    private boolean autoZoom = true;
    /**
     * Set only while a started NORMAL ghost is shown; it switches updateCamera to ghost framing
     * and stops onCameraIdle from storing gesture zoom.
     */
    private boolean ghostMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // The preference is stored as a string; a non-numeric value makes parseInt throw. setupMap
        // later passes mapStyle to setMapType.
        mapStyle = Integer.parseInt(settings.getString("pref_map_type", "1"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Timber.d("onCreateView");
        // A new view means a new MapView and map, so objects drawn on the old map can no longer be
        // reused.
        locationMarker = null;
        ghostMarker = null;
        route = null;
        ghostPolylines.clear();
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        mapView = rootView.findViewById(R.id.mapView);
        // MapView needs each lifecycle call forwarded to it, starting here with the saved state;
        // the overrides below do that.
        mapView.onCreate(savedInstanceState);
        mapGhostSearch = new GoogleGhostSearch(mapView,stravaColour);
        // onMapReady is called later, and map stays null until it is.
        mapView.getMapAsync(this);

        // Passes the inflated view on to the MapFragment overload of onCreateView.
        onCreateView(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
        mapView.onResume();
        // The bound flag decides below whether location and ghost data come from the recording
        // service or only from the activity.
        mBound = ((MainActivity) getActivity()).getBound();
        // Turns centring back on while a recording runs, so a gesture made before pausing no
        // longer leaves the camera unfollowed.
        if (RecordService.isRunning) {
            centerToLocation(true);
        }
        // When onResume runs before the map is ready, onMapReady does this same refresh instead.
        if (map != null) {
            if (mBound) {
                lastLocation = ((MainActivity) getActivity()).getmService().getLastLocation();

                /* Update data */
                updateRecording();
                updateGhostLines();
                updateGhost();

            } else {
                // With no service there is no running ghost: the marker is hidden, ghostMode is
                // cleared so updateCamera only centres, and the activity location is used only
                // when none is kept.
                updateGhostLines();
                if (ghostMarker != null) {
                    ghostMarker.setVisible(false);
                }
                if (lastLocation == null)
                    lastLocation = ((MainActivity) getActivity()).getLocation();
                if (lastLocation != null) {
                    updateCamera();
                }
                ghostMode = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView");
        // The polylines and markers belong to the destroyed view's map, so they are dropped here.
        ghostPolylines.clear();
        locationMarker = null;
        ghostMarker = null;
        route = null;
        if (mapGhostSearch != null) {
            mapGhostSearch.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Guards against a call before onCreateView has set mapView.
        if(mapView != null){
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null){
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Timber.i("onMapReady");
        // Everything drawn before is removed by map.clear below, so the references are reset and
        // setupMap re-adds the route polyline.
        map = googleMap;
        route = null;
        ghostMarker = null;
        locationMarker = null;
        if (map != null) {
            mapGhostSearch.onMapReady(map);
            map.clear();
            setupMap();
            if (mBound) {
                lastLocation = ((MainActivity) getActivity()).getmService().getLastLocation();

                /* Update data */
                updateRecording();
                updateGhostLines();
                updateGhost();

            } else {
                updateGhostLines();
                if (ghostMarker != null) {
                    ghostMarker.setVisible(false);
                }
                // Unlike onResume, this always replaces lastLocation with the activity location
                // when unbound.
                lastLocation = ((MainActivity) getActivity()).getLocation();
                if (lastLocation != null) {
                    updateCamera();
                }

            }
        }
    }

    /**
     * Applies the map type, disables compass, rotate gestures and toolbar, adds the empty
     * recording polyline at zIndex 2 so it draws above the ghost lines at zIndex 1, registers the
     * camera and click listeners, and jumps without animation to the activity location.
     */
    private void setupMap() {
        map.setMapType(mapStyle);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        // Starts with no points; updateTrack fills it.
        route = map.addPolyline(new PolylineOptions().width(5).color(trackColour).zIndex(2));
        map.setOnCameraMoveStartedListener(myCameraMovedStartedListener);
        map.setOnCameraIdleListener(onCameraIdleListener);
        map.setOnCameraMoveCanceledListener(onCameraMoveCanceledListener);
        map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
                // Only each ghost's main track is created clickable, so the click is matched
                // against GhostTrack.getTrack ids and the matching ghost id is sent as an int
                // extra.
                String id = polyline.getId();
                Timber.d("polyline id= %s", id);
                for (int i = 0; i < ghostPolylines.size(); i++) {
                    Timber.d(" list polyline id= %s", ((GhostTrack) ghostPolylines.get(ghostPolylines.keyAt(i))).getTrack().getId());
                    if (id.equals(((GhostTrack) ghostPolylines.get(ghostPolylines.keyAt(i))).getTrack().getId())) {
                        Intent ghostIntent = new Intent(getActivity(), GhostDetailActivity.class);
                        ghostIntent.putExtra("GHOST", (int) ghostPolylines.keyAt(i));
                        startActivity(ghostIntent);
                    }
                }
            }
        });

        Location location = ((MainActivity) getActivity()).getLocation();
        if (location != null) {
            lastLocation = location;
            LatLng moveTo = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // moveCamera jumps at once, so the first view appears without an animation.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(moveTo, zoom));
            setLocationMarker(lastLocation);
        }
    }

    @Override
    public void updateGhostLines() {
        if (map != null) {
            int[] ghostList = GhostsDatabaseHelper.getInstance(getActivity()).ghostIdList();
            if (ghostList != null) {
                // Keys are collected first and removed afterwards, because removing while
                // iterating by index would shift the indices and skip entries.
                List<Long> removeKeys = new ArrayList<>();
                for (int i = 0; i < ghostPolylines.size(); i++) {
                    if (!isInLong(ghostList, (ghostPolylines.keyAt(i)))) {
                        removeKeys.add(ghostPolylines.keyAt(i));
                    }
                }
                for (Long key : removeKeys) {
                    ((GhostTrack) ghostPolylines.get(key)).remove();
                    ghostPolylines.remove(key);
                }
                for (int i = 0; i < ghostList.length; i++) {
                    Timber.d("Add Ghost lines %d", ghostList[i]);
                    // Ids already drawn are skipped, so repeated calls only load new ghosts.
                    if (ghostPolylines.indexOfKey(ghostList[i]) < 0) {
                        // Copied to a final local so the anonymous task can read the loop index
                        // later.
                        final int index = i;
                        GhostsDatabaseHelper.GetGhostTrackAsync getGhostTrack = new GhostsDatabaseHelper.GetGhostTrackAsync(getActivity(), ghostList[i]) {
                            @Override
                            public void onPostExecute(List<List<LatLng>> points) {
                                if (points != null) {
                                    int colour = getGhostColour(type);
                                    // With an empty main track nothing is stored, so the id counts
                                    // as undrawn and is loaded again on the next call.
                                    if (!points.get(0).isEmpty()) {
                                        Polyline ghostPolyTrack = map.addPolyline(new PolylineOptions().addAll(points.get(0)).width(7).color(colour).zIndex(1).clickable(true));

                                        Polyline ghostPolyStart = null;
                                        if (!points.get(1).isEmpty()) {
                                            ghostPolyStart = map.addPolyline(new PolylineOptions().addAll(points.get(1)).width(7).color(colour).zIndex(1).clickable(false));
                                        }
                                        Polyline ghostPolyFinish = null;
                                        if (!points.get(2).isEmpty()) {
                                            ghostPolyFinish = map.addPolyline(new PolylineOptions().addAll(points.get(2)).width(7).color(finishLineColour).zIndex(1).clickable(false));
                                        }

                                        // The key is stored as a long, matching the keyAt
                                        // comparisons above.
                                        ghostPolylines.put((long) ghostList[index], new GhostTrack(ghostPolyTrack, ghostPolyStart, ghostPolyFinish));
                                    }

                                }

                            }
                        };
                        getGhostTrack.execute();
                    }

                }
            } else {
                for (int i = 0; i < ghostPolylines.size(); i++) {
                    ((GhostTrack) ghostPolylines.valueAt(i)).remove();
                }
                ghostPolylines.clear();

            }
        }
    }

    /**
     * Moves the existing marker when there is one, otherwise creates it once the map exists; a
     * null location changes nothing. The centred anchor and flat marker keep the icon over the
     * exact point.
     */
    private void setLocationMarker(Location location) {
        if (locationMarker != null && location != null) {
            locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        } else if (map != null && location != null) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(SystemUtils.getBitmapFromDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_map_location_24dp)));
            locationMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .anchor(0.5f, 0.5f)
                    .icon(markerIcon)
                    .visible(true)
                    .flat(true));
        }
    }

    /**
     * Same reuse as setLocationMarker, but it also makes the marker visible again, because
     * updateGhost hides it whenever no ghost is running.
     */
    private void setGhostMarker(LatLng location) {
        if (ghostMarker != null && location != null) {
            ghostMarker.setPosition(location);
        } else if (map != null && location != null) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(SystemUtils.getBitmapFromDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_map_ghost_24dp)));
            ghostMarker = map.addMarker(new MarkerOptions()
                    .position(location)
                    .anchor(0.5f, 0.5f)
                    .icon(markerIcon)
                    .flat(true));
        }
        if (ghostMarker != null) {
            ghostMarker.setVisible(true);
        }
    }

    @Override
    public void rotateCameraChanged() {
        if (map != null && lastLocation != null) {
            LatLng moveTo = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            CameraUpdate cameraUpdate;

            if (rotate) {
                cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(moveTo).bearing(lastLocation.getBearing()).tilt(90).zoom(zoom).build());
            } else {
                cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(moveTo).bearing(0).tilt(0).zoom(zoom).build());
            }
            map.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result for request code 1212 is used, and only on RESULT_OK; its "token" extra
        // becomes accessToken.
        if (requestCode == 1212 && resultCode == Activity.RESULT_OK) {
            accessToken = data.getStringExtra("token");
        }
    }

    @Override
    public void updateCamera() {
        if (map != null && lastLocation != null){
            // A null route means setupMap has not run on this map since the references were reset,
            // so it is run before drawing.
            if (route == null) {
                setupMap();
            }
            setLocationMarker(lastLocation);
            LatLng moveTo = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            CameraUpdate cameraUpdate;
            if (isCenterToLocationEnabled() && ghostMode && autoZoom) {
                if (ghostMarker != null) {
                    if (rotate) {
                        // Rotating follow mode ignores the ghost and keeps the user centred with
                        // bearing and tilt.
                        cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(moveTo).bearing(lastLocation.getBearing()).tilt(90).zoom(zoom).build());
                    } else {
                        // Bounds keep the user centred with the ghost in view
                        double top;
                        double bot;
                        // In degrees; a difference smaller than this gives a box of plus or minus
                        // 0.001 around the user, so a ghost right beside the user does not make
                        // the camera zoom in very far.
                        double zoomPadding = 0.001;
                        // Worked example: user 51.010, ghost 51.000, diff 0.010; top = 51.020 and
                        // bot = 51.000, so the user sits mid-box. User 51.000, ghost 51.010, diff
                        // -0.010; top = 51.010 and bot = 50.990, again centred.
                        double diff = moveTo.latitude - ghostMarker.getPosition().latitude;
                        if (Math.abs(diff) < zoomPadding) {
                            top = moveTo.latitude + zoomPadding;
                            bot = moveTo.latitude - zoomPadding;
                        } else if (moveTo.latitude > ghostMarker.getPosition().latitude) {
                            top = moveTo.latitude + diff;
                            bot = ghostMarker.getPosition().latitude;
                        } else {
                            top = ghostMarker.getPosition().latitude;
                            bot = moveTo.latitude + diff;
                        }
                        double right;
                        double left;
                        // Longitude uses the same mirroring as latitude, so the user is centred
                        // horizontally as well.
                        diff = moveTo.longitude - ghostMarker.getPosition().longitude;
                        if (Math.abs(diff) < zoomPadding) {
                            right = moveTo.longitude + zoomPadding;
                            left = moveTo.longitude - zoomPadding;
                        } else if (moveTo.longitude > ghostMarker.getPosition().longitude) {
                            right = moveTo.longitude + diff;
                            left = ghostMarker.getPosition().longitude;
                        } else {
                            right = ghostMarker.getPosition().longitude;
                            left = moveTo.longitude + diff;
                        }
                        LatLngBounds bounds = new LatLngBounds(new LatLng(bot, left), new LatLng(top, right));
                        // 72dp of padding, converted to pixels, keeps both markers away from the
                        // screen edges.
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (int) Conversions.convertDpToPixel(72f, getActivity()));
                    }
                    map.animateCamera(cameraUpdate);
                    // Returns so the plain-centring update below does not replace the ghost
                    // framing.
                    return;
                }
            }
            if (isCenterToLocationEnabled()) {

                if (rotate) {
                    cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(moveTo).bearing(lastLocation.getBearing()).tilt(90).zoom(zoom).build());
                } else {
                    cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(moveTo).bearing(0).tilt(0).zoom(zoom).build());
                }
                map.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * A user gesture marks the move as manual and turns centring off, so later location updates
     * stop pulling the camera back; animations started by the app clear the flag.
     */
    private final GoogleMap.OnCameraMoveStartedListener myCameraMovedStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                Timber.d("camera move :gesture");
                manualCameraChange = true;
                centerToLocation(false);

            } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                Timber.d("camera move :reason api");
                manualCameraChange = false;

            } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                Timber.d("camera move :developer");
                manualCameraChange = false;
            }
        }
    };

    private final GoogleMap.OnCameraMoveCanceledListener onCameraMoveCanceledListener = new GoogleMap.OnCameraMoveCanceledListener() {
        @Override
        public void onCameraMoveCanceled() {
            Timber.d("onCameraCanceled");
            // A cancelled move ends the manual change, so a later idle does not store its zoom.
            if (manualCameraChange) {
                manualCameraChange = false;
            }
        }
    };

    /**
     * After a manual move, the zoom the user chose is stored and reused by later centring updates;
     * in ghost mode it is not stored, so the zoom from before stays.
     */
    private final GoogleMap.OnCameraIdleListener onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {
            Timber.d("onCameraIdle");
            if (map != null) {
                if (manualCameraChange) {
                    if (!ghostMode) {
                        Timber.d("change zoom = %f",zoom);
                        zoom = map.getCameraPosition().zoom;

                    }
                }
            }
        }
    };

    @Override
    public void updateGhost() {
        if (map != null && dataInfoView0 != null) {
            GhostManager ghostManager = null;
            if (((MainActivity) getActivity()).getmService() != null) {
                ghostManager = ((MainActivity) getActivity()).getmService().getGhostManager();
            }
            if (ghostManager != null) {
                ghostManager.updateCurrentGhost();
                Ghost ghost = ghostManager.getCurrentGhost();
                if (ghost != null) {
                    // Only NORMAL ghosts are treated as GhostRealTime and shown; any other type
                    // hides the info views and ends ghost mode.
                    if (ghost.type == Ghost.NORMAL) {
                        GhostRealTime ghostRealTime = (GhostRealTime) ghost;
                        if (mBound) {
                            if (ghostRealTime.started) {
                                ghostMode = true;
                                Timber.d("ghost percent  = %f", ghostRealTime.ghostPosition.percent);
                                Timber.d("ghost point  = %d", ghostRealTime.ghostPosition.point);

								dataInfoView0.setVisibility(View.VISIBLE);
								dataInfoView1.setVisibility(View.VISIBLE);

                                dataInfoView0.update(((MainActivity) getActivity()).getmService(), ghostRealTime);
                                dataInfoView1.update(((MainActivity) getActivity()).getmService(), ghostRealTime);
                                // Elapsed time is worked out in whole seconds from timeStart; once
                                // it reaches the ghost's total time, the marker is put on the last
                                // point.
                                long currentTime = Math.round(System.currentTimeMillis() / 1000.0);
                                if (currentTime - ghostRealTime.timeStart < ghostRealTime.time) {
                                    Timber.d("ghost percent 1 = %f", ghostRealTime.ghostPosition.percent);
                                    // On the final point there is no next point to interpolate
                                    // toward, so the marker is put directly on it.
                                    if (ghostRealTime.ghostPosition.point == ghostRealTime.ghostpoints.length - 1) {
                                        LatLng ghostMarkerAdjusted = ghostRealTime.ghostpoints[ghostRealTime.ghostpoints.length - 1];
                                        setGhostMarker(ghostMarkerAdjusted);
                                    } else if (ghostRealTime.ghostPosition.percent > 0) {
                                        Timber.d("ghost percent 2 = %f", ghostRealTime.ghostPosition.percent);
                                        LatLng[] ghostLatLng;
                                        ghostLatLng = ghostRealTime.ghostpoints;
                                        // Interpolates along the current segment: a 40 m segment
                                        // at percent 0.25 gives 10 m, passed as 10 / 1000 = 0.01,
                                        // in kilometres, to DistanceBearing from the segment start
                                        // along its bearing.
                                        float[] distances = new float[1];
                                        Location.distanceBetween(ghostLatLng[ghostRealTime.ghostPosition.point].latitude, ghostLatLng[ghostRealTime.ghostPosition.point].longitude, ghostLatLng[ghostRealTime.ghostPosition.point + 1].latitude, ghostLatLng[ghostRealTime.ghostPosition.point + 1].longitude, distances);
                                        float distance = distances[0] * ghostRealTime.ghostPosition.percent;

                                        Location ghostHeading = Position.StartLocation(ghostLatLng[ghostRealTime.ghostPosition.point], ghostLatLng[ghostRealTime.ghostPosition.point + 1]);
                                        LatLng ghostMarkerAdjusted = Position.DistanceBearing(distance / 1000, ghostHeading.getLatitude(), ghostHeading.getLongitude(), ghostHeading.getBearing());
                                        setGhostMarker(ghostMarkerAdjusted);

                                    } else {
                                        // With percent zero or less, the ghost is exactly on its
                                        // current point.
                                        LatLng ghostMarkerAdjusted = ghostRealTime.ghostpoints[ghostRealTime.ghostPosition.point];
                                        setGhostMarker(ghostMarkerAdjusted);
                                    }

                                } else {
                                    LatLng ghostMarkerAdjusted = ghostRealTime.ghostpoints[ghostRealTime.ghostpoints.length - 1];
                                    setGhostMarker(ghostMarkerAdjusted);
                                }

                            } else {
                                // A ghost that has not started hides the info views and marker and
                                // ends ghost mode, so updateCamera goes back to plain centring.
                                dataInfoView0.setVisibility(View.INVISIBLE);
                                dataInfoView1.setVisibility(View.INVISIBLE);
                                if (ghostMarker != null) {
                                    ghostMarker.setVisible(false);
                                }
                                ghostMode = false;
                            }
                        } else {
                            dataInfoView0.setVisibility(View.INVISIBLE);
                            dataInfoView1.setVisibility(View.INVISIBLE);
                            if (ghostMarker != null) {
                                ghostMarker.setVisible(false);
                            }
                            ghostMode = false;
                        }
                    } else {
                        dataInfoView0.setVisibility(View.INVISIBLE);
                        dataInfoView1.setVisibility(View.INVISIBLE);
                        ghostMode = false;
                        if (ghostMarker != null) {
                            if (ghostMarker.isVisible()) {
                                ghostMarker.setVisible(false);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void updateTrack() {
        if (map != null) {
            Timber.d("Update Route");
            if (recording_id >= 0L) {
                GetCursor fillMaps = new GetCursor(trackingDatabase) {
                    @Override
                    public void onPostExecute(Cursor cursor) {
                        if (cursor != null) {
                            // A single row cannot form a line, so the route is left unchanged; the
                            // cursor is still closed below.
                            if (cursor.getCount() > 1) {
                                List<LatLng> points = new ArrayList<LatLng>();
                                // Column 0 holds latitude and column 1 longitude. Points before
                                // and after a skipped pause row are joined directly by the
                                // polyline.
                                while (cursor.moveToNext()) {
                                    double lat = cursor.getDouble(0);
                                    // Rows with these out-of-range latitudes carry no position
                                    if (lat == DB.Track.PAUSE_LATITUDE || lat == DB.Track.RESUME_LATITUDE) {
                                        continue;
                                    }
                                    double lng = cursor.getDouble(1);
                                    points.add(new LatLng(lat, lng));
                                }
                                if (route != null) {
                                    route.setPoints(points);
                                    route.setVisible(true);
                                }
                            }
                            cursor.close();
                        } else {
                            // A null cursor hides the route.
                            if (route != null) {
                                route.setVisible(false);
                            }
                        }
                    }
                };
                fillMaps.execute(routeDatabaseQuery);
            }
        }
    }

    @Override
    public void removeSearch() {
        if (mapGhostSearch != null) {
            mapGhostSearch.removeSearch();
        }
    }

    @Override
    public String getVisibleBounds() {
        if (map != null) {
            VisibleRegion vr = map.getProjection().getVisibleRegion();
            return (float) vr.nearLeft.latitude + "," + (float) vr.nearLeft.longitude + "," + (float) vr.farRight.latitude + "," + (float) vr.farRight.longitude;
        }
        return null;
    }

    @Override
    public void setOnlineSearchSegments(List<SearchResultMap.SegmentsEntity> segments) {
        if (mapGhostSearch != null) {
            mapGhostSearch.setOnlineSearchSegments(segments);
        }
    }

    @Override
    public void onMapStyleChanged() {
        if (map != null) {
            map.setMapType(mapStyle);
        }
    }

    @Override
    public void updateGhostColour() {
        if (ghostPolylines == null)
            return;
        for (int i = 0; i < ghostPolylines.size(); i++) {
            ((GhostTrack) ghostPolylines.valueAt(i)).remove();
        }
        ghostPolylines.clear();
        updateGhostLines();
    }

    @Override
    public void updateRouteColour() {
        if (ghostPolylines == null) {
            return;
        }
        for (int i = 0; i < ghostPolylines.size(); i++) {
            ((GhostTrack) ghostPolylines.valueAt(i)).remove();
        }
        ghostPolylines.clear();
        updateGhostLines();
    }

    @Override
    public void updateTrackColour() {
        if (route != null) {
            route.setColor(trackColour);
        }
    }

    /**
     * Groups one ghost's polylines so they can be removed together; start and finish are null when
     * their point lists were empty.
     */
    public static class GhostTrack {
        Polyline track;
        Polyline start;
        Polyline finish;

        public GhostTrack(Polyline track, Polyline start, Polyline finish) {
            this.track = track;
            this.start = start;
            this.finish = finish;
        }

        /**
         * updateGhostLines' click listener matches clicks against this polyline's id, since it is
         * the only clickable one of the three.
         */
        public Polyline getTrack() {
            return track;
        }

        /**
         * Removes each polyline that exists from the map and skips null start and finish lines.
         */
        public void remove() {
            if (track != null) {
                track.remove();
            }
            if (start != null) {
                start.remove();
            }
            if (finish != null) {
                finish.remove();
            }
        }
    }

}
