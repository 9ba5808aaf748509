/*
 * Splits a recording into laps from the running total time and distance read from RecordService. A
 * lap closes automatically once the distance since it began passes autoLap, or on request through
 * lapButtonPressed. Either way a Lap is recorded, lapNumber advances, and startTime and
 * startDistance move to the lap's end. With feedback on, each announced lap goes out as a local
 * "endLap" broadcast carrying a GhostSummary, and onSave appends the unfinished final lap and
 * writes the whole list to the database.
 */
package com.altaza.ghostracer.shared.components;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.ghost.GhostSummary;

import java.util.ArrayList;

public class LapManager implements RecordComponent {

    /**
     * Number of the lap in progress, starting at 1.
     */
    public int lapNumber = 1;

    /**
     * Service totals at which the current lap began; lap time and distance are measured from
     * these.
     */
    private int startTime = 0;
    private int startDistance = 0;
    /**
     * Speed of the most recently closed lap, as distance over time in the service's units.
     */
    private float lastLap = 0f;
    /**
     * Auto-lap length in the service's distance units; 0 or less turns auto-lapping off.
     */
    private int autoLap;
    private boolean feedback;

    private final ArrayList<Lap> laps = new ArrayList<>();
    private Context mContext;
    private RecordService mService;

    public final static String SUMMARY = "summary";
    public final static int MANUAL = 0;
    public final static int AUTOLAP = 1;

    public LapManager(Context context, RecordService service, int autoLap, boolean feedback) {
        this.mContext = context;
        this.mService = service;
        this.autoLap = autoLap;
        this.feedback = feedback;
        laps.clear();
    }

    public void changeSettings(int autoLap, boolean showLaps) {
        this.autoLap = autoLap;
        feedback = showLaps;
    }

    public void setAutoLap(int autoLap) {
        this.autoLap = autoLap;
    }

    public void onLocationChanged() {
        if (autoLap > 0) {
            if (mService != null) {
                int distance = mService.getDistance() - startDistance;
                int time = mService.getTotalTime() - startTime;

                // Strictly greater than, so a lap closes only once the distance since its start
                // exceeds autoLap.
                if (distance > autoLap) {

                    // Laps passed in one update are split by linear interpolation. Example:
                    // autoLap 1000, distance 2500 and time 500 give laps 2 and f 0.4, so each lap
                    // gets 1000 and 200. startDistance rises by 2000 and startTime by 400, leaving
                    // 500 and 100 in the lap in progress.
                    int laps = distance / autoLap;
                    float f = (float) autoLap / (float) distance;
                    float speed = 0;

                    for (int i = 0; i < laps; i++) {
                        int lt = (int) (time * f);
                        int ld = (int) (distance * f);
                        speed = (float) ld / (float) lt;
                        lastLap =  speed;
                        startTime += lt;
                        startDistance += ld;

                        Lap l = new Lap(lapNumber, ld, lt, startDistance, startTime, AUTOLAP, System.currentTimeMillis()/1000);
                        this.laps.add(l);
                        lapNumber++;

                        // Of several laps closed in one update, only the last is broadcast, though
                        // all are stored.
                        if (i + 1 == laps){
                            feedback(l,speed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the current lap at the service's present totals with the given type, such as MANUAL
     * or AUTOLAP.
     */
    public void lapButtonPressed(int type) {
        int endTime = mService.getTotalTime();
        int endDist = mService.getDistance();
        int lt = endTime - startTime;
        int ld = endDist - startDistance;
        // With a lap time of zero, float division gives an infinite or NaN speed instead of
        // throwing.
        float speed = (float) ld / lt;
        lastLap = speed;

        Lap l = new Lap(lapNumber, ld, lt, endDist, endTime,type,System.currentTimeMillis()/1000);

        feedback(l,speed);
        laps.add(l);

        lapNumber++;
        startTime = endTime;
        startDistance = endDist;
    }

    private void feedback(Lap lap,float speed){
        if (feedback) {
            GhostSummary s = new GhostSummary();
            // The lap number becomes the summary name, for example "3".
            s.name = "" + lap.lap;
            s.time = lap.time;
            s.speed = speed;
            s.distance = lap.distance;
            Intent lapDone = new Intent("endLap");
            lapDone.putExtra(SUMMARY, s);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(lapDone);
        }
    }

    public int getTime() {
        if (mService != null)
            return mService.getTotalTime() - startTime;
        else
            return 0;
    }

    public int getDistance() {
        if (mService != null)
            return mService.getDistance() - startDistance;
        else
            return 0;
    }

    public float getSpeed() {
        float speed = 0;
        if (mService != null) {
            int time = mService.getTotalTime();
            int distance = mService.getDistance();
            int dt = time - startTime;
            int dd = distance - startDistance;
            speed = (float) dd / dt;
        }
        return speed;
    }

    public int getLap(){
        return  lapNumber;
    }

    public float getLastLapSpeed(){
        return lastLap;
    }

    public int getLastLapTime(){
        if (laps.size() > 0)
            return laps.get(laps.size()-1).time;
        else
            return  0;
    }

    @Override
    public void onStart() {
        // Resets everything for a new recording, including the stored laps.
        lapNumber = 1;
        startTime = 0;
        startDistance = 0;
        laps.clear();
    }

    @Override
    public void onComplete(boolean ok) {
        // Resets the counters but keeps the stored laps and lastLap.
        lapNumber = 1;
        startTime = 0;
        startDistance = 0;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        lapNumber = 1;
        startTime = 0;
        startDistance = 0;
    }

    public void onSave(long rideId, TrackingDatabaseHelper dbHelper) {
        // Runs only once a lap has closed, and since every lapNumber increment here comes with an
        // add, the list is then non-empty. The final partial lap reuses the previous lap's type
        // and is added before saving.
        if (lapNumber > 1) {
            int endTime = mService.getTotalTime();
            int endDist = mService.getDistance();
            int lt = endTime - startTime;
            int ld = endDist - startDistance;
            lastLap = (float) ld / lt;
            int type = laps.get(laps.size() - 1).type;
            Lap l = new Lap(lapNumber, ld, lt, endDist, endTime,type,System.currentTimeMillis()/1000);
            this.laps.add(l);
            dbHelper.saveLaps(rideId, laps);
        }
    }

    /**
     * One closed lap holds the lap's own distance and time, the service totals at its end, its
     * type, and the close time in seconds since the epoch.
     */
    public static class Lap {
        public int lap;
        public int distance;
        public int time;
        public int type;
        public int totalDistance;
        public int totalTime;
        public long timestamp;


        public Lap(int lapNumber, int lapDistance, int lapTime,int totalDistance, int totalTime,int eventType,long timestamp) {
            this.distance = lapDistance;
            this.time = lapTime;
            this.lap = lapNumber;
            this.type = eventType;
            this.totalDistance = totalDistance;
            this.totalTime = totalTime;
            this.timestamp = timestamp;
        }
    }
}
