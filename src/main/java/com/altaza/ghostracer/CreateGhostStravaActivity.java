/*
 * Shows a Strava segment's leaderboard page by page and lets the user turn a chosen entry into a
 * stored ghost. The segment arrives either as a parcelled SearchSegment or as a bare id that is
 * first fetched from the API; once it is known, its details fill the header and getLeaderboard
 * requests the current page, optionally filtered to female entries. Tapping a row asks for
 * confirmation, saves a ghost row through SaveGhost, then starts the DownLoadSegmentData service
 * for that effort and sends a local "newGhost" broadcast. The page number, filter flag and single
 * in-flight call are shared state read by every reload, and each reload cancels the previous call
 * first.
 */
package com.altaza.ghostracer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.adapters.arrayAdapterLeaderboard;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.strava.APIStrava;
import com.altaza.ghostracer.strava.DownLoadSegmentData;
import com.altaza.ghostracer.strava.Models.Leaderboard;
import com.altaza.ghostracer.strava.Models.Segment;
import com.altaza.ghostracer.strava.SaveGhost;
import com.altaza.ghostracer.strava.SearchSegment;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateGhostStravaActivity extends UnitsActivity implements View.OnClickListener {

    /**
     * Intent extra keys written by the two Start overloads and read back in getSegment.
     */
    public static final String SEGMENT = "SEGMENT";
    public static final String SEGMENT_ID = "SEGMENTID";
    public static final String TOKEN = "accessToken";

    private int athleteID;
    private String accessToken;
    /**
     * Entries of the page currently shown; replaced wholesale on each successful response, and the
     * row-click handler indexes into it by list position, so it has to stay the same list the
     * adapter was built from.
     */
    private ArrayList<Leaderboard.EntriesEntity> leaderboard = new ArrayList<>();
    private arrayAdapterLeaderboard mArrayAdapter;
    /**
     * When true, leaderboard requests go to the female-only endpoint; toggled from the options
     * menu.
     */
    private boolean femaleFilter = false;
    private ListView listView;
    private SearchSegment segment;
    private ImageButton nextPage;
    private ImageButton previousPage;
    private ProgressBar progressBar;
    /**
     * The one leaderboard request in flight, kept so a page change, filter change or reload can
     * cancel it before issuing the next.
     */
    Call<Leaderboard> call = null;

    /**
     * One-based page number sent to the API as a string; the previous button is enabled only while
     * it is above 1.
     */
    private int page = 1;

    /**
     * Opens the screen with the segment already in hand, so no segment lookup request is made.
     */
    public static void Start(Context context, SearchSegment segment) {
        Intent intent = new Intent(context, CreateGhostStravaActivity.class);
        intent.putExtra(SEGMENT, segment);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with only a segment id; getSegment then fetches the segment before the
     * leaderboard can load.
     */
    public static void Start(Context context, int segId) {
        Intent intent = new Intent(context, CreateGhostStravaActivity.class);
        intent.putExtra(SEGMENT_ID, segId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strava_leaderboard_select);

        leaderboard.clear();
        // Both values come from account slot 0; the token authorizes leaderboard and download
        // requests and the athlete id is handed to the row adapter.
        accessToken = Accounts.getAccessToken(this, 0);
        athleteID = Accounts.getAthlete(this, 0);

        // May start a network request; the leaderboard load follows only once a segment is known.
        getSegment(getIntent());

        page = 1;
        nextPage = (ImageButton) findViewById(R.id.next_page);
        nextPage.setEnabled(true);
        previousPage = (ImageButton) findViewById(R.id.previous_page);
        // Paging starts on page 1, so going back stays disabled until next is pressed.
        previousPage.setEnabled(false);
        nextPage.setOnClickListener(this);
        previousPage.setOnClickListener(this);

        listView = ((ListView) findViewById(R.id.listView));
        listView.setAdapter(null);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // This informational dialog is shown on every creation, including when a configuration
        // change recreates the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Leaderboards Broken");
        builder.setMessage("Due to a unforeseen Strava api changes selecting a ghost from the leaderboard now fails. Strava is no longer letting users see other peoples strava efforts via the api. Its looking like all I'll be able to add in the future is ghosts against yourself, sorry about this");
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_leaderboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.menu_gender) {
            // The flag is flipped before changeFilter so the icon and title it sets describe the
            // new state.
            femaleFilter = !femaleFilter;
            changeFilter(item);
            return true;
        }

        return false;
    }

    /**
     * Cancels any pending request, clears the list and restarts at page 1 so rows from the old
     * filter never remain under the new one.
     */
    private void changeFilter(MenuItem item) {
        if (call != null)
            call.cancel();
        listView.setAdapter(null);
        page = 1;

        if (femaleFilter) {
            item.setIcon(R.drawable.ic_female_only_24dp);
            item.setTitle(getString(R.string.settings_female));
        } else {
            item.setIcon(R.drawable.ic_group_24dp);
            item.setTitle(getString(R.string.all));
        }

        // Without a segment there is nothing to query yet; the segment callback loads with
        // whatever filter is current when it arrives.
        if (segment != null) {
            getLeaderboard();
        }
    }

    private void getSegment(Intent intent) {

        // A parcelled segment takes priority; the int extra defaults to -1, so when neither extra
        // was given nothing is loaded at all.
        segment = intent.getParcelableExtra(SEGMENT);
        int segId = intent.getIntExtra(SEGMENT_ID, -1);

        if (segment != null) {
            setSegmentInfo();
            getLeaderboard();
        } else if (segId >= 0) {
            // This lookup is authorized with the static token in AddGhostActivity, while the
            // leaderboard requests use accessToken.
            APIStrava.getClient()
                    .segment("" + segId, "Bearer " + AddGhostActivity.token)
                    .enqueue(new Callback<Segment>() {
                        @Override
                        public void onResponse(Call<Segment> call, Response<Segment> response) {
                            response.code();
                            if (response.isSuccessful()) {
                                Segment segment = response.body();
                                // Converts the API model to a SearchSegment, truncating distance
                                // and elevation to whole numbers (1234.9 m becomes 1234) and
                                // narrowing the grade to float.
                                SearchSegment searchSegment = new SearchSegment(
                                        segment.getId(),
                                        segment.getName(),
                                        (int) segment.getDistance(),
                                        (int) segment.getTotal_elevation_gain(),
                                        segment.getClimb_category(),
                                        (float) segment.getAverage_grade());
                                // Retrofit delivers this callback on the main thread, so the
                                // field, header views and next request can be set directly.
                                CreateGhostStravaActivity.this.segment = searchSegment;
                                CreateGhostStravaActivity.this.setSegmentInfo();
                                CreateGhostStravaActivity.this.getLeaderboard();
                            }
                        }

                        @Override
                        public void onFailure(Call<Segment> call, Throwable t) {
                            Toast.makeText(CreateGhostStravaActivity.this, "Error, could not load segment", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    private void setSegmentInfo() {
        TextView name = findViewById(R.id.ghostName);
        TextView distance = findViewById(R.id.ghostDistance);
        TextView cat = findViewById(R.id.ghostCat);
        TextView grade = findViewById(R.id.ghostGrade);
        TextView elevation = findViewById(R.id.ghostElevation);

        if (segment != null) {
            name.setText(segment.name);
            // Distance and altitude are formatted in the units chosen by kmUnits and metersUnits
            // from UnitsActivity.
            distance.setText(Conversions.MetersToDistance(segment.distance, kmUnits, true));
            // The shown category is 5 minus the stored value, e.g. a stored 1 displays as 4 and a
            // stored 0 as 5.
            cat.setText("" + (5 - segment.cat));
            grade.setText(segment.avgGrade + "%");
            elevation.setText(Conversions.MetersToAltitude(segment.elevation, metersUnits, true));
        }
    }

    /**
     * Requires segment to be non-null; every caller either checks it or calls this right after
     * setting it.
     */
    private void getLeaderboard() {
        if (call != null)
            call.cancel();
        APIStrava.StravaAPIInterface apiService = APIStrava.getClient();

        if (femaleFilter) {
            // Both endpoints take the segment id and page as strings plus a Bearer header; the
            // female variant also sends the gender value "F".
            call = apiService.leaderboardFemale(segment.id + "", "Bearer " + accessToken, String.valueOf(page), "F");
        } else {
            call = apiService.leaderboard(segment.id + "", "Bearer " + accessToken, String.valueOf(page));
        }

        call.enqueue(new Callback<Leaderboard>() {
            @Override
            public void onResponse(Call<Leaderboard> call, Response<Leaderboard> response) {
                if (response.isSuccessful()) {
                    // Replaces rather than appends, so each page shows only its own entries.
                    leaderboard = response.body().getEntries();
                    progressBar.setVisibility(View.INVISIBLE);
                    mArrayAdapter = new arrayAdapterLeaderboard(CreateGhostStravaActivity.this, R.layout.list_row_leaderboard, CreateGhostStravaActivity.this.leaderboard, athleteID, kmUnits);
                    listView.setAdapter(mArrayAdapter);
                    // The click listener is attached only after a successful load, since it reads
                    // leaderboard, which now holds this page's entries.
                    setListListener();
                }
            }

            @Override
            public void onFailure(Call<Leaderboard> call, Throwable t) {
                // A cancel caused by a newer request or filter change also lands here; returning
                // early avoids an error toast and leaves the progress bar untouched.
                if (call.isCanceled())
                    return;
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(CreateGhostStravaActivity.this, "Error, could not load leaderboard", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setListListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    final int position, long arg3) {
                // Captured as final so the dialog's button handler keeps using this entry even if
                // a later page replaces leaderboard before the user answers.
                final Leaderboard.EntriesEntity entry = leaderboard.get(position);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateGhostStravaActivity.this);
                alertDialog.setTitle(R.string.add_ghost);
                alertDialog.setMessage(getString(R.string.strava_download_segment) + " " + leaderboard.get(position).getAthlete_name() + "?");
                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(CreateGhostStravaActivity.this, "Downloading Ghost : " + segment.name, Toast.LENGTH_LONG).show();
                        SQLiteDatabase db = GhostsDatabaseHelper.getInstance(CreateGhostStravaActivity.this).getWritableDatabase();
                        // SaveGhost receives elapsed time and distance, the distance truncated to
                        // a whole number, e.g. 5012.7 becomes 5012.
                        Integer[] info = new Integer[]{entry.getElapsed_time(), (int) entry.getDistance()};
                        (new SaveGhost(db, segment, entry.getEffort_id()) {
                            @Override
                            protected void onPostExecute(Long ghostID) {
                                // The task reports the new row id; anything below 0 shows an
                                // error, and only a saved row triggers the track download.
                                if (ghostID > -1) {
                                    downloadSegmentData(segment.id, ghostID, entry.getEffort_id());
                                } else {
                                    Toast.makeText(getApplicationContext(), "Error, could not save ghost", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).execute(info);
                        // Dismissed right away; the save and download carry on in the background
                        // and report by toast.
                        dialog.dismiss();
                    }
                });

                // Cancel only closes the dialog; nothing is saved.
                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.setIcon(android.R.drawable.stat_sys_download);
                alertDialog.show();
            }
        });
    }

    /**
     * Hands the saved row id, segment, effort and token to the DownLoadSegmentData service without
     * waiting for it, then announces the new ghost.
     */
    private void downloadSegmentData(long segmentID, long ghostID, long effortID) {
        Intent DownLoadTrackData = new Intent(CreateGhostStravaActivity.this, DownLoadSegmentData.class);
        DownLoadTrackData.putExtra("rowID", ghostID);
        DownLoadTrackData.putExtra("segmentID", segmentID);
        DownLoadTrackData.putExtra("effortID", effortID);
        DownLoadTrackData.putExtra("access_token", accessToken);
        startService(DownLoadTrackData);
        newGhostBroadcast(segmentID);
    }

    /**
     * Local broadcast with action "newGhost" carrying the segment id for in-process listeners; it
     * is sent right after startService returns, not when the download completes.
     */
    private void newGhostBroadcast(long segmentID) {
        Intent intent = new Intent("newGhost");
        intent.putExtra("segmentID", segmentID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_page:
                page++;
                if (segment != null) {
                    getLeaderboard();
                }
                // Moving from page 1 to 2 enables the previous button here.
                previousPage.setEnabled(page > 1);
                break;
            case R.id.previous_page:
                // At page 1 nothing is requested, so previous never takes page below 1.
                if (page > 1) {
                    page--;
                    if (segment != null) {
                        getLeaderboard();
                    }
                }
                previousPage.setEnabled(page > 1);
                break;
        }
    }

}
