/*
 * Lets the user pick one of their efforts on a segment and save it as a ghost. The segment arrives
 * either as a parcelled SearchSegment or as an int id, which is first resolved through the Strava
 * API; both paths then fill the header and request the athlete's efforts. Tapping an effort asks
 * for confirmation, stores a ghost row through SaveGhost, then starts the DownLoadSegmentData
 * service with the new row id and sends a local "newGhost" broadcast. The segment, leaderboard and
 * accessToken fields are shared by these asynchronous callbacks, so they must be set before any
 * callback reads them.
 */
package com.altaza.ghostracer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.adapters.ArrayAdapterSegmentEfforts;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.strava.APIStrava;
import com.altaza.ghostracer.strava.DownLoadSegmentData;
import com.altaza.ghostracer.strava.Models.DetailedSegmentEffort;
import com.altaza.ghostracer.strava.Models.Segment;
import com.altaza.ghostracer.strava.SaveGhost;
import com.altaza.ghostracer.strava.SearchSegment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class CreateGhostStravaEffortActivity extends UnitsActivity {

  /**
   * Extra keys read by getSegment; SEGMENT carries a parcelled SearchSegment and SEGMENT_ID an int
   * id.
   */
  public final static String SEGMENT = "SEGMENT";
  public final static String SEGMENT_ID ="SEGMENTID";
  public final static String TOKEN = "accessToken";
  private String accessToken;
  private int athleteID;
  private ListView listView;
  private ArrayAdapterSegmentEfforts mArrayAdapter;
  private SearchSegment segment;
  /**
   * Replaced wholesale by the response body in getLeaderboard; click handlers index into whatever
   * list is current.
   */
  private List<DetailedSegmentEffort> leaderboard = new ArrayList<>();
  /**
   * Holds the most recent efforts request started by getLeaderboard.
   */
  Call<List<DetailedSegmentEffort>> call = null;
  private ProgressBar progressBar;


  /**
   * Launches the screen with a segment already known, so no segment lookup request is made.
   */
  public static void Start(Context context, SearchSegment segment) {
    Intent starter = new Intent(context, CreateGhostStravaEffortActivity.class);
    starter.putExtra(SEGMENT, segment);
    context.startActivity(starter);
  }

  /**
   * Launches the screen with only an id; getSegment then downloads the segment details before
   * loading efforts.
   */
  public static void Start(Context context, int segmentId){
    Intent starter = new Intent(context, CreateGhostStravaEffortActivity.class);
    starter.putExtra(SEGMENT_ID, segmentId);
    context.startActivity(starter);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_strava_leaderboard_select);
    // Resets the list so a recreated activity starts without stale efforts.
    leaderboard.clear();
    // get access token
    accessToken = Accounts.getAccessToken(this, 0);
    // Athlete id is handed to the efforts adapter along with the unit setting.
    athleteID = Accounts.getAthlete(this, 0);

    // Get segment
    Intent intent = getIntent();
    getSegment(intent);

    // Set up listViews
    listView = findViewById(R.id.listView);
    // The list stays empty until the efforts response builds an adapter.
    listView.setAdapter(null);

    // Progress bar
    progressBar = findViewById(R.id.progressBar);

  }

  /**
   * A parcelled segment takes priority; the id is used only when no segment extra is present. If
   * neither is supplied, nothing is requested.
   */
  private void getSegment(Intent intent) {
    segment = intent.getParcelableExtra(SEGMENT);
    // -1 is the default for a missing extra, so the check below skips the lookup in that case.
    int segmentId = intent.getIntExtra(SEGMENT_ID, -1);

    if(segment != null){
      // set info
      setSegmentInfo();
      getLeaderboard();
    }else {
      if (segmentId >= 0) {

        // This lookup authorises with AddGhostActivity.token, not with the accessToken read in
        // onCreate.
        Call<Segment> callSeg = APIStrava.getClient().segment("" + segmentId, "Bearer " + AddGhostActivity.token);
        callSeg.enqueue(new Callback<Segment>() {
          @Override
          public void onResponse(Call<Segment> call, Response<Segment> response) {
            response.code();
            if (response.isSuccessful()) {
              Segment responseSegment = response.body();
              // Distance and elevation are truncated to ints by the casts, e.g. a distance of
              // 1234.9 becomes 1234.
              segment = new SearchSegment(responseSegment.getId(), responseSegment.getName(), (int) responseSegment.getDistance(), (int) responseSegment.getTotal_elevation_gain(), responseSegment.getClimb_category(), (float) responseSegment.getAverage_grade());
              // set info
              setSegmentInfo();
              getLeaderboard();
            } else {
              progressBar.setVisibility(View.INVISIBLE);
              Toast.makeText(getApplication(), response.message(), Toast.LENGTH_LONG).show();
            }
          }

          @Override
          public void onFailure(Call<Segment> call, Throwable t) {
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplication(), "error", Toast.LENGTH_LONG).show();
          }


        });
      }
    }
  }

  /**
   * Returns early in effect when segment is null, leaving the header views as laid out.
   */
  private void setSegmentInfo() {
    TextView ghostName = findViewById(R.id.ghostName);
    TextView ghostDistance = findViewById(R.id.ghostDistance);
    // setup segment header info
    TextView ghostCat = findViewById(R.id.ghostCat);
    TextView ghostGrade = findViewById(R.id.ghostGrade);
    TextView ghostElevation = findViewById(R.id.ghostElevation);
    if (segment != null) {
      ghostName.setText(segment.name);
      ghostDistance.setText(Conversions.MetersToDistance(segment.distance, kmUnits,true));
      // Shows five minus the climb category, e.g. category 4 displays "1" and category 0 displays
      // "5".
      ghostCat.setText("" + (5 - segment.cat));
      ghostGrade.setText(segment.avgGrade + "%");
      ghostElevation.setText(Conversions.MetersToAltitude(segment.elevation, metersUnits,true));
    }
  }


  private void getLeaderboard() {

    // Requires segment to be set; both callers run it only after segment has a value. The limit is
    // sent as the string "20".
    call = APIStrava.getClient().userEfforts("" + segment.id,"Bearer " + accessToken, String.valueOf(20));
        call.enqueue(new Callback<List<DetailedSegmentEffort>>() {
          @Override
          public void onResponse(Call<List<DetailedSegmentEffort>> call, Response<List<DetailedSegmentEffort>> response) {
            if (response.isSuccessful()) {
              // The adapter and the click listener below both use this same list, so positions
              // match rows.
              leaderboard = response.body();
              progressBar.setVisibility(View.INVISIBLE);
              mArrayAdapter = new ArrayAdapterSegmentEfforts(CreateGhostStravaEffortActivity.this, R.layout.list_row_segment_effort, leaderboard,athleteID,kmUnits);
              listView.setAdapter(mArrayAdapter);
              // The listener is attached only once data exists, so a click can never index an
              // empty list.
              setListListener();
            } else {
              progressBar.setVisibility(View.INVISIBLE);
              Toast.makeText(getApplication(), response.message(),Toast.LENGTH_LONG).show();
            }
          }

          @Override
          public void onFailure(Call<List<DetailedSegmentEffort>> call, Throwable t) {
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplication(), "error",Toast.LENGTH_LONG).show();
          }
        });

  }

  private void setListListener() {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder downloadAlert = new AlertDialog.Builder(CreateGhostStravaEffortActivity.this)
            .setTitle(R.string.add_ghost)
            .setMessage(getString(R.string.strava_download_segment) + " " + leaderboard.get(position).getName() + "?")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int whichButton) {


                Toast.makeText(CreateGhostStravaEffortActivity.this, "Downloading Ghost : " + segment.name, Toast.LENGTH_LONG).show();
                GhostsDatabaseHelper ghostsDatabaseHelper = GhostsDatabaseHelper.getInstance(CreateGhostStravaEffortActivity.this);
                SQLiteDatabase db = ghostsDatabaseHelper.getWritableDatabase();
                // Elapsed time and distance of the chosen effort go to SaveGhost; distance is
                // truncated to an int.
                Integer[] params = new Integer[2];
                params[0] = leaderboard.get(position).getElapsedTime();
                params[1] = (int) leaderboard.get(position).getDistance();

                // SaveGhost receives the writable database, the segment and the effort id; its
                // result arrives in onPostExecute.
                new SaveGhost(db, segment, leaderboard.get(position).getId()) {

                  @Override
                  public void onPostExecute(Long rowID) {

                    // Any row id of -1 or lower is treated as a failed save and no download
                    // starts.
                    if (rowID > -1) {
                      downloadSegmentData(segment.id, rowID, leaderboard.get(position).getId());

                    } else {
                      Toast.makeText(getApplicationContext(), "Error, could not save ghost", Toast.LENGTH_LONG).show();

                    }
                  }
                }.execute(params);
                // The dialog closes right away; saving and downloading continue in the background.
                dialog.dismiss();
              }
            })

            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

                // User cancelled the dialog
              }
            }).setIcon(android.R.drawable.stat_sys_download);

        downloadAlert.show();
      }
    });
  }

  /**
   * Passes the saved row id, segment id, effort id and the user's token to the download service
   * through intent extras.
   */
  private void downloadSegmentData(long segmentId, long rowID, long effortID) {
    Intent segmentDownloadService = new Intent(this, DownLoadSegmentData.class);
    segmentDownloadService.putExtra("rowID",rowID);
    segmentDownloadService.putExtra("segmentID",segmentId);
    segmentDownloadService.putExtra("effortID",effortID);
    segmentDownloadService.putExtra("access_token",accessToken);
    startService(segmentDownloadService);
    // The broadcast goes out as soon as the service is started, without waiting for the download
    // to finish.
    newGhostBroadcast(segmentId);

  }

  private void newGhostBroadcast(long segmentID) {
    // Listeners registered in this app for the "newGhost" action receive the segment id under
    // "segmentID".
    Intent intent = new Intent("newGhost");
    intent.putExtra("segmentID",segmentID);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    Timber.d ("sent message new segment");

  }


}
