package com.altaza.ghostracer;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.altaza.ghostracer.shared.view_models.TrackGoogleViewModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * The route of a finished activity (extra "id", the key row) on a Google map. The view model
 * loads the points, and the map fragment draws them once both are ready.
 */
public class FinishedMapActivity extends BaseActivity {

    public long id;
    public TrackGoogleViewModel googleTrackViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        id = getIntent().getLongExtra("id", -1);
        googleTrackViewModel = new ViewModelProvider(this).get(TrackGoogleViewModel.class);
        googleTrackViewModel.setRoute(id);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new FinishedGoogleMapsFragment())
                    .commitNow();
        }
        final FinishedGoogleMapsFragment fragment = (FinishedGoogleMapsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        googleTrackViewModel.getLatLngs().observe(this, new Observer<List<LatLng>>() {
            @Override
            public void onChanged(List<LatLng> latLngs) {
                fragment.setRoute(latLngs);
            }
        });
    }
}
