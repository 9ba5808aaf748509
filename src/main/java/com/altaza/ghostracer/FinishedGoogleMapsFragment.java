/*
 * Map fragment that draws a finished track. onCreateView reads the path colour and map type from
 * default preferences and requests the map. Once the map is ready and loaded, it adds an empty
 * polyline and fills it from the hosting FinishedMapActivity's view model. setRoute may be called
 * later with a new track, but it does nothing until that polyline exists.
 */
package com.altaza.ghostracer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altaza.ghostracer.shared.Conversions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import timber.log.Timber;

public class FinishedGoogleMapsFragment extends SupportMapFragment {


    private Polyline route;
    private GoogleMap mMap;
    private int pathColour;
    /**
     * The map type is stored in preferences as a string and parsed here. Its default "1" is the
     * value of MAP_TYPE_NORMAL, and a non-numeric value would make parseInt throw.
     */
    private int googleMapType = GoogleMap.MAP_TYPE_NORMAL;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView( inflater , container , savedInstanceState );



        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity() );

        // The path colour falls back to custom_theme_red when no colour preference is saved.
        pathColour = sp.getInt("pref_map_path_colour" , getResources().getColor( R.color.custom_theme_red ));
        googleMapType = Integer.parseInt(sp.getString("pref_map_type", "1" ));

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                Timber.d( "onMapReady" );
                mMap = googleMap;
                mMap.setMapType(googleMapType);
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                        // route stays null until the map has loaded, so setRoute calls made before
                        // this point are ignored.
                        route = mMap.addPolyline(new PolylineOptions()
                                .width( 5 )
                                .color(pathColour)
                                .zIndex( 2 )
                        );

                        // The cast requires the host to be a FinishedMapActivity.
                        FinishedMapActivity activity = (FinishedMapActivity) getActivity();
                        if (activity != null && activity.googleTrackViewModel.getLatLngs() != null && activity.googleTrackViewModel.getLatLngs().getValue() != null) {
                            setRoute( activity.googleTrackViewModel.getLatLngs().getValue() );

                        }



                    }
                });
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );
    }


    public void setRoute(List<LatLng> gpsTrack) {
        // A null or empty track hides the polyline instead of clearing the camera.
        if (route != null && gpsTrack != null && gpsTrack.size() > 0) {
            route.setPoints( gpsTrack );

            route.setVisible( true );

            // Get the points to set camera start position
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            CameraUpdate cameraUpdate;

            for (int i = 0; i < gpsTrack.size(); i++) {
                // The bounds cover every point. A single-point track gives a zero-size box,
                // centred on that point.
                builder.include( gpsTrack.get( i ) );
            }

            LatLngBounds bounds = builder.build();

            // With an activity attached, the padding is 16dp in pixels (32px at density 2) and the
            // camera animates. Without one, a fixed 10px is used and the camera jumps.
            if (getActivity() != null) {
                int padding = (int) Conversions.convertDpToPixel( 16f , getActivity() );
                cameraUpdate = CameraUpdateFactory.newLatLngBounds( bounds , padding );

                mMap.animateCamera( cameraUpdate );
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds( bounds , 10 );

                mMap.moveCamera( cameraUpdate );
            }
        }else {
            if (route != null) route.setVisible( false );
        }

    }


}
