/*
 * Shared base for the map screens, holding what both the MapLibre and Google Maps fragments do the
 * same way. onCreate reads activity type, units, font size and the Strava token from settings, and
 * onCreateView binds the buttons and two data panels. Clicks toggle rotation and location
 * following or start a Strava segment search: the subclass supplies the visible bounds, the
 * request runs asynchronously, and the returned segments go back to the subclass to draw. Each new
 * location flows through updateRecording, which redraws the track and then moves the camera, and
 * then updateGhost. Drawing itself is left to the abstract hooks at the end.
 */
package com.altaza.ghostracer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.accounts.StravaAuth;
import com.altaza.ghostracer.fragments.RecordingFragment;
import com.altaza.ghostracer.shared.BaseMapFragment;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.view.DataField;
import com.altaza.ghostracer.shared.view.WearViewTitleAboveUnitsSide;
import com.altaza.ghostracer.strava.APIStrava;
import com.altaza.ghostracer.strava.Models.SearchResultMap;
import com.altaza.ghostracer.util.SettingsUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Subclasses must call onCreateView(View) with a layout holding the button, crouton and data panel
 * ids used below.
 */
public abstract class MapFragment extends BaseMapFragment implements RecordingFragment, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    protected ImageButton searchBttn;
    protected TextView loadingCrouton;
    protected ImageButton trackButton;

    private boolean segmentsAreDisplayed = false;
    /**
     * Whether the recording service is bound; set by updateBounds and refreshed by subclasses on
     * resume.
     */
    boolean mBound = false;
    /**
     * An empty token makes the search button show the Strava access dialog instead of searching;
     * it is read only in onCreate.
     */
    String accessToken = "";

    protected boolean kmUnits = true;
    protected boolean metersUnits = true;
    protected int fontSize = 30;
    protected int activityType ;

    /**
     * Set once a search starts and cleared by the location button; while set, a new ghost clears
     * the search results.
     */
    protected boolean searchMode = false;
    protected int stravaColour;

    protected WearViewTitleAboveUnitsSide dataInfoView0;
    protected WearViewTitleAboveUnitsSide dataInfoView1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityType = settings.getInt("pref_activity", Constants.CYCLING);
        accessToken = Accounts.getAccessToken(getActivity(), 0);
        metersUnits = SettingsUtil.isMetersUnits(settings);
        kmUnits = SettingsUtil.isKmUnits(settings);
        // The font size is stored as a string, so a non-numeric value throws NumberFormatException
        // here.
        fontSize = Integer.valueOf(settings.getString("pref_font_size", "30"));

        stravaColour = getResources().getColor(R.color.strava_search);
    }

    @Override
    public void onCreateView(final View view) {
        searchBttn = view.findViewById(R.id.map_search);
        searchBttn.setOnClickListener(this);

        loadingCrouton = view.findViewById(R.id.mapCrouton);

        trackButton = view.findViewById(R.id.map_my_location);
        trackButton.setOnClickListener(this);

        rotateButton = view.findViewById(R.id.imageButtonRotate);
        rotateButton.setOnClickListener(this);
        // Runs only after rotateButton is bound, so that the stored rotate flag can be applied to
        // the new button.
        setRotate(rotate);

        dataInfoView0 = view.findViewById(R.id.data0);
        dataInfoView1 = view.findViewById(R.id.data1);

        // Panel 0 always shows split speed and panel 1 split time.
        SetDataViews(fontSize, kmUnits, metersUnits);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the views lets late callbacks, such as a network reply calling hideCrouton,
        // detect a destroyed view through their null checks.
        searchBttn = null;
        loadingCrouton = null;
        trackButton = null;
        rotateButton = null;

        dataInfoView0 = null;
        dataInfoView1 = null;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (lastLocation == null) {
            lastLocation = ((MainActivity) getActivity()).getLocation();
        }
    }

    @Override
    public void saveMapState() {
        SharedPreferences.Editor edit = settings.edit();
        // Zoom and rotation are saved under their own keys so a later session can restore them.
        edit.putFloat("savedZoom", zoom);
        edit.putBoolean("savedMapRotationEnabled", rotate);
        edit.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if(key.equals("pref_activity")) {
            activityType = sharedPreferences.getInt("pref_activity", Constants.CYCLING);
        } else if(key.equals("pref_font_size")) {
            fontSize = Integer.valueOf(sharedPreferences.getString("pref_font_size", "30"));
            // Only panel 0 is checked because both panels are bound together in onCreateView and
            // cleared together in onDestroyView.
            if(dataInfoView0 != null) {
                dataInfoView0.setFontSize(fontSize);
                dataInfoView1.setFontSize(fontSize);
            }


        } else if(key.equals("pref_units")) {
            // Each unit key updates only its own flag; the other flag keeps its current value.
            kmUnits = SettingsUtil.isKmUnits(settings);
            if(dataInfoView0 != null) {
                dataInfoView0.setUnits(kmUnits, metersUnits);
                dataInfoView1.setUnits(kmUnits, metersUnits);
            }
        } else if(key.equals("pref_altitude")) {
            metersUnits = SettingsUtil.isMetersUnits(settings);
            if(dataInfoView0 != null) {
                dataInfoView0.setUnits(kmUnits, metersUnits);
                dataInfoView1.setUnits(kmUnits, metersUnits);
            }
        } else if(key.equals("pref_map_type")) {
            // Only the Google variant reacts to this string key; the MapLibre fragment uses
            // pref_map_box_type instead.
            if (this instanceof GoogleMapsFragment) {
                mapStyle = Integer.parseInt(sharedPreferences.getString("pref_map_type", "1"));
                onMapStyleChanged();
            }
        }

    }

    /**
     * Linear scan comparing each int, widened to long, with value; e.g. {3,5} with 5 gives true,
     * and an empty array gives false.
     */
    public boolean isInLong(int[] array, long value) {
        for(int i = 0; i < array.length; i++) {
            if(array[i] ==value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateBounds(boolean bound) {
        mBound = bound;
        // Assumes the service is available whenever bound is true; the recording is redrawn only
        // if the service has a fix.
        if (mBound && ((MainActivity) getActivity()).getmService().getLastLocation() != null) {
            lastLocation = ((MainActivity) getActivity()).getmService().getLastLocation();
            updateRecording();
        }
    }

    private void SetDataViews(int fontSize, boolean kmUnits, boolean meterUnits) {

        if (dataInfoView0 != null) {
            dataInfoView0.setFontSize(fontSize);
            dataInfoView0.setup(DataField.SPLITSPEED, kmUnits, meterUnits);
        }
        if (dataInfoView1 != null) {
            dataInfoView1.setFontSize(fontSize);
            dataInfoView1.setup(DataField.SPLITTIME, kmUnits, meterUnits);
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks from the rotate, location and search buttons all arrive here, set up in
        // onCreateView.
        switch (v.getId()) {
            case R.id.imageButtonRotate:
                rotate = !rotate;
                if(rotate) {
                    rotateButton.setImageResource(R.drawable.ic_map_compass_16dp);
                } else {
                    rotateButton.setImageResource(R.drawable.ic_map_north_16dp);
                }
                rotateCameraChanged();
                break;
            case R.id.map_my_location:
                Timber.d("my location clicked");
                searchMode = false;
                // The location button toggles following: if on, turn it off; if off, turn it on,
                // move the camera to the user and clear any search results.
                if (isCenterToLocationEnabled()) {
                    centerToLocation(false);
                    Timber.d("my location clicked was true");
                } else {
                    Timber.d("my location clicked was false");
                    centerToLocation(true);
                    updateCamera();
                    removeSearch();
                }
                break;
            case R.id.map_search:
                Timber.d("search clicked");
                if(!accessToken.equals("")) {
                        String bounds = getVisibleBounds();
                        // Bounds are null while the map is not ready, and then the click does
                        // nothing.
                        if(bounds != null) {
                            // Old results are cleared before the new request, and following is
                            // turned off so the camera stays on the searched area.
                            removeSearch();
                            searchForSegments(bounds);
                            centerToLocation(false);
                            searchMode = true;
                        }

                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(R.string.strava);
                    alertDialogBuilder
                            .setMessage(R.string.strava_no_access)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Open strava access activity
                                    Intent intent = new Intent(getActivity(), StravaAuth.class);
                                    startActivityForResult(intent, 1212);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                    alertDialogBuilder.show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The crouton can be null when the reply arrives after the view was destroyed.
     */
    public void hideCrouton() {
        if (loadingCrouton != null) {
            loadingCrouton.setVisibility(View.INVISIBLE);
        }
    }

    private void searchForSegments(String bounds) {

        if(!accessToken.equals("")) {
            loadingCrouton.setVisibility(View.VISIBLE);

            String activity;
            // Cycling and any unknown activity type search riding segments; only running searches
            // running segments.
            if(activityType == Constants.CYCLING) {
                activity = "riding";
            } else if (activityType == Constants.RUNNING) {
                activity = "running";
            } else {
                activity = "riding";
            }

            // The call runs asynchronously with the token as a Bearer header, and the crouton
            // stays visible until either callback hides it.
            APIStrava.getClient().segmentExplorer(bounds, activity, "Bearer " + accessToken).enqueue(new Callback<SearchResultMap>() {

                @Override
                public void onResponse(Call<SearchResultMap> call, Response<SearchResultMap> response) {
                    if(response.isSuccessful()) {
                        // On success the body is assumed non-null; a non-success status draws
                        // nothing but still hides the crouton.
                        setOnlineSearchSegments(response.body().getSegments());
                    }
                    hideCrouton();
                }

                @Override
                public void onFailure(Call<SearchResultMap> call, Throwable t) {
                    hideCrouton();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error Connecting to Strava", Toast.LENGTH_LONG).show();
                    }
                    if (segmentsAreDisplayed == true) {
                        segmentsAreDisplayed = false;

                    }
                }
            });
        } else {

            // Only reachable when called with an empty token, since onClick already shows the
            // access dialog in that case.
            Toast.makeText(getActivity(), "Strava not enabled", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void newGhost() {
        // Ghost lines are redrawn first; search results are removed only while in search mode.
        updateGhostLines();
        if(searchMode) {
            removeSearch();
        }
    }

    @Override
    public void centerToLocation(boolean center) {
        // After the base class changes following, the button icon shows the new state: fixed when
        // following, not fixed otherwise.
        super.centerToLocation(center);
        if (trackButton != null) {
            if (isCenterToLocationEnabled()) {
                trackButton.setImageResource(R.drawable.ic_gps_fixed_black_24dp);
            }
            else {
                trackButton.setImageResource(R.drawable.ic_gps_not_fixed_black_24dp);
            }
        }
    }

    /**
     * The track is redrawn before the camera moves, so the camera update sees the newest point.
     */
    public void updateRecording() {
        updateTrack();
        updateCamera();
    }

    @Override
    public void newLocation(Location location) {
        // Stores the fix first because the track, camera and ghost updates that follow read
        // lastLocation.
        lastLocation = location;
        updateRecording();
        updateGhost();
    }

    /**
     * The hooks below are implemented separately for each map library.
     */
    public abstract void onMapStyleChanged();

    public abstract void updateCamera();

    public abstract void updateGhostLines();

    public abstract void updateGhost();

    public abstract void removeSearch();

    public abstract void setOnlineSearchSegments(List<SearchResultMap.SegmentsEntity> segments);

    /**
     * Must return "lat,lng,lat,lng" for the bottom-left and top-right corners, or null when no map
     * is available.
     */
    public abstract String getVisibleBounds();
}
