/*
 * Races recorded ghost runs against the live position from RecordService and reports race events
 * through local broadcasts. The constructor loads the ghosts from GhostsDatabaseHelper, builds a
 * GhostInterval for each interval ghost and registers for "newGhost", which re-syncs the in-memory
 * map with the database. NewLocation handles each new fix: it starts, follows, finishes or
 * auto-cancels normal ghosts and sends "startedGhost", "nearingGhost", "intervalGhost" and
 * "endSegment" intents that carry a GhostSummary. updateCurrentGhost picks the ghost to show and
 * refreshes currentGhost, using the newLocation flag that NewLocation sets. onDestroy unregisters
 * the receiver and releases the tone generator.
 */
package com.altaza.ghostracer.shared.ghost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.audio.GhostUpdateOptions;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.LineTest;
import com.altaza.ghostracer.shared.geographic.PointerWithPercent;
import com.altaza.ghostracer.shared.geographic.Position;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GhostManager {
    public static final String tag = "GhostManager";
    public static final String SUMMARY = "summary";
    /**
     * The ghost shown as current. For a normal or guide ghost it is a fresh GhostRealTime; for an
     * interval ghost it is the shared GhostInterval from ghostIntervals. It stays null until
     * updateCurrentGhost first finds a candidate.
     */
    private GhostDetail currentGhost;
    /**
     * Wall-clock seconds of the last refresh of currentGhost. updateCurrentGhost uses it to
     * refresh at most every few seconds when no new fix has arrived.
     */
    private long lastUpdate;
    /**
     * Set by NewLocation and cleared by updateCurrentGhost, so the next refresh happens without
     * waiting for the time throttle.
     */
    public boolean newLocation = false;
    public RecordService mService;
    public Context mContext;
    public SparseArray<Ghost> ghosts;
    public GhostsDatabaseHelper ghostsDatabaseHelper;
    /**
     * Recording track under which finish summaries are stored. A negative value disables the
     * summary insert in addGhostFinishedSummaryAndBroadcast.
     */
    protected long trackID;
    /**
     * GhostInterval objects keyed by ghost id, kept only for INTERVAL ghosts. Entries are added
     * and removed together with the matching entry in ghosts.
     */
    private SparseArray<GhostInterval> ghostIntervals = new SparseArray<>();
    protected GhostUpdateOptions ghostUpdateOptions;
    /**
     * Created lazily on the first proximity beep and released in onDestroy.
     */
    private ToneGenerator toneG;

    public GhostManager(Context context, RecordService recordService, GhostUpdateOptions ghostUpdateOptions) {
        mContext = context;
        mService = recordService;
        // The track id is read once here. Later changes arrive only through setRecordingTrackID.
        trackID = PreferencesUtils.getRecordingTrackID(mContext);
        this.ghostUpdateOptions = ghostUpdateOptions;
        ghostsDatabaseHelper = GhostsDatabaseHelper.getInstance(mContext);
        ghosts = ghostsDatabaseHelper.GetGhosts();

        for (int i = 0; i < ghosts.size(); i++) {
            Ghost ghost = ghosts.valueAt(i);
            if(ghost.type == Ghost.INTERVAL){
                // Each interval ghost gets its interval array from the database here, so
                // NewLocation can always look up an interval for it.
                GhostInterval ghostInterval = new GhostInterval(trackID, ghost, ghostsDatabaseHelper.getIntervalArray(ghost.id));
                ghostIntervals.put(ghostInterval.id, ghostInterval);
                }
        }

        // Requires mService to be set first, because each ghost's audio settings depend on the
        // distance already recorded.
        SetAudioOptions();

        // The registration lasts until onDestroy unregisters it. Without that call this manager
        // stays reachable from LocalBroadcastManager.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("newGhost"));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("newGhost".equals(intent.getAction())) {
                ghostListChanged();
            }
        }
    };

    /**
     * Pushes the current update options and recorded distance into every loaded ghost. It runs at
     * construction and again whenever an audio option changes.
     */
    private void SetAudioOptions(){

        if(ghosts.size()>0){
            for(int i = 0; i< ghosts.size(); i++){
                ghosts.valueAt(i).setAudioSettings(ghostUpdateOptions, mService.getDistance());
            }
        }
    }

    /**
     * Adds the ghost to the map, with an interval for a type 2 ghost. A negative id or a missing
     * row shows a toast instead.
     */
    public void addAnotherGhost(int ghostID){

        if(ghostID>=0){
            Ghost ghost =  ghostsDatabaseHelper.GetGhost(ghostID);
            if(ghost!=null){
                ghosts.put(ghost.id, ghost);
                if (ghost.type == Ghost.INTERVAL) {
                    GhostInterval ghostInterval = new GhostInterval(trackID, ghost, ghostsDatabaseHelper.getIntervalArray(ghost.id));
                    ghostIntervals.put(ghostInterval.id, ghostInterval);
                }
            } else {
                Toast.makeText(mContext,"Error Adding Ghost", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mContext,"Error Adding Ghost", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles the in-memory ghosts with the database rows, keeping ghosts that exist in both
     * maps untouched so their race state survives. Removals are first collected into a list
     * because deleting from the SparseArray while walking it by index would shift the remaining
     * indices and skip entries.
     */
    private void ghostListChanged() {
        SparseArray<Ghost> newGhosts = ghostsDatabaseHelper.GetGhosts();
        List<Integer> toRemove = new ArrayList<>();

        for(int i=0; i<ghosts.size(); i++){
            int key = ghosts.keyAt(i);
            if(newGhosts.indexOfKey(key) < 0){
                toRemove.add(ghosts.keyAt(i));
            }
        }

        for(int i = 0; i< toRemove.size(); i++){
            Ghost ghost = ghosts.get(toRemove.get(i));
            // The interval helper is dropped together with its ghost, so ghostIntervals never
            // holds an id missing from ghosts.
            if (ghost.type == Ghost.INTERVAL) {
                ghostIntervals.remove(ghost.id);
            }
            Timber.d("remove ghost %s", ghost.name);
            ghosts.delete(ghost.id);
        }

        for(int i = 0; i< newGhosts.size(); i++){
            int key = newGhosts.keyAt(i);
            if(ghosts.indexOfKey(key) < 0){
                Ghost ghost = newGhosts.valueAt(i);
                Timber.d("add ghost %s", ghost.name);
                ghosts.put(ghost.id, ghost);

                if (ghost.type == Ghost.INTERVAL) {
                    GhostInterval ghostInterval = new GhostInterval(trackID, ghost, ghostsDatabaseHelper.getIntervalArray(ghost.id));
                    ghostIntervals.put(ghostInterval.id, ghostInterval);
                }
                // Only newly added ghosts get audio settings here; kept ghosts keep theirs.
                ghost.setAudioSettings(ghostUpdateOptions, mService.getDistance());
            }
        }
        // The map may have lost or gained the best candidate, so the current ghost is re-chosen
        // right away.
        updateCurrentGhost();
    }

    public void setRecordingTrackID(long trackID) {
        this.trackID = trackID;
    }

    public void SendLocalBroadcast(String intentString) {

        Intent intent = new Intent(intentString);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Processes one new fix for every ghost by type. NORMAL ghosts walk through not started,
     * started and finished states. INTERVAL ghosts are delegated to their GhostInterval, and GUIDE
     * ghosts only track the nearest route point.
     */
    public void NewLocation() {
        newLocation = true;

        Location currLocation = mService.getLastLocation();
        Location previousLocation = mService.getPreviousLocation();

        if (ghosts == null) {
            return;
        }

        // The fix time is rounded to whole seconds, so 1500 ms becomes 2. All ghost times are
        // compared in seconds.
        long time = Math.round(currLocation.getTime() / 1000.0);
        Ghost ghost;

        for (int i = 0; i < ghosts.size(); i++) {
            ghost = ghosts.valueAt(i);
            if(ghost.type == Ghost.NORMAL) {
            if (!ghost.started) {
                // A normal ghost starts only when the segment between the previous and current fix
                // crosses its start line and the heading matches the ghost's starting bearing. A
                // crossing in the wrong direction, or no crossing, falls through to the proximity
                // beep check.
                boolean start = LineTest.crossLine(previousLocation, currLocation, ghost.startLine);
                if (start) {
                    if (Position.SameDirection(currLocation.getBearing(), ghost.startLocation.getBearing())) {
                        // The route points and times are loaded only at start, and later steps
                        // such as getSplitTime read them.
                        ghost.ghostpoints = ghostsDatabaseHelper.GetRoute(mContext, ghost.id);
                        ghost.ghostTimes = ghostsDatabaseHelper.GetTimes(mContext, ghost.id);

                        // Subtracts the estimated seconds since the actual crossing, so timeStart
                        // falls between the two fixes rather than on the later one.
                        ghost.timeStart = time - Position.startTimeEstimate(currLocation, previousLocation, ghost.startLocation, time);
                        ghost.started = true;
                        ghost.distanceStarted = mService.getDistance();
                        ghost.finished = false;
                        ghostStartedBroadcast(ghost);

                        ghost.lastAudioUpdate = ghost.timeStart;
                        // Clears the distance-threshold flags so that distance announcements begin
                        // again for this run.
                        ghost.setAllDistanceUpdateBool(false);

                        int p = Position.GetNearestLocation(currLocation, previousLocation, ghost, 0);
                        if (p > -1) {
                            ghost.nearestPoint = p;
                        }
                        Timber.d("start line intersected = %s", ghost.name);
                        // Ends the whole pass for this fix, so ghosts after this one in the array
                        // are not examined until the next fix.
                        return;
                    } else {
                        ghostNear(currLocation, ghost);
                    }
                } else {
                    ghostNear(currLocation, ghost);
                }
            } else if (!ghost.finished) {
                if (LineTest.crossLine(previousLocation, currLocation, ghost.finishLine)) {
                    // The finish line counts only after more than 65% of the ghost's distance has
                    // been covered since its start. For example, with a 1000 m ghost started at
                    // 200 m and the service at 900 m, (900-200)/1000*100 = 70, so the finish
                    // applies.
                    double percentDistance = (mService.getDistance() - ghost.distanceStarted) / (double) ghost.distance*100.0;
                    if(percentDistance>65 ){   // Apply finish line if 65% distance is covered
                        // As with the start, the crossing time is estimated between the two fixes.
                        ghost.timeFinished = time - Position.startTimeEstimate(currLocation, previousLocation, ghost.finishLocation, time);
                        ghost.finished = true;
                        ghost.started = false;
                        addGhostFinishedSummaryAndBroadcast(ghost);
                    } else {
                        int d = mService.getDistance() - ghost.distanceStarted;
                        int e = mService.getDistance();

                    }
                } else {
                    // check to see if still along route
                    long distance = (mService.getDistance() - ghost.distanceStarted);
                    // The distance covered since the start is passed so the nearest point is
                    // searched along the route at about that progress.
                    int p = Position.GetNearestLocation(currLocation, previousLocation, ghost, distance);
                    if (p < 0) {
                        ghost.errors++;
                    } else {
                        Location nearest = new Location("nearest");
                        nearest.setLongitude(ghost.ghostpoints[p].longitude);
                        nearest.setLatitude(ghost.ghostpoints[p].latitude);
                        // A match more than 200 m from the racer counts as off route, the same as
                        // no match at all.
                        if (currLocation.distanceTo(nearest) > 200) {
                            ghost.errors++;
                        } else {
                            // A good match resets the error run, so only consecutive misses add
                            // up.
                            ghost.errors = 0;
                            ghost.nearestPoint = p;
                            needsUpdateNotification(currLocation, ghost);
                        }
                    }

                    // When autoCancel is 1, the sixth consecutive off-route fix resets the ghost
                    // to not started, so it can be started again by crossing its start line.
                    if (ghost.errors > 5 && ghost.autoCancel == 1) {
                        ghost.started = false;
                        ghost.finished = false;
                        ghost.errors = 0;
                        ghost.timeStart = 0;
                    }
                }
            }
            } else if(ghost.type==Ghost.INTERVAL)  {
                // Only type 2 ghosts get a GhostInterval, built in the constructor,
                // addAnotherGhost or ghostListChanged.
                ghostIntervals.get(ghost.id).update( mService, ghost);
            } else if(ghost.type==Ghost.GUIDE) { // real time ghost type 1

                // The guide route is loaded once and then reused for every later fix.
                if(ghost.ghostpoints==null){
                    ghost.ghostpoints = ghostsDatabaseHelper.GetRoute(mContext, ghost.id);

                }

               ghost.nearestPoint = Position.GetNearestLocationBasic(currLocation, ghost.ghostpoints);

            }
        }
    }

    /**
     * Sends an "intervalGhost" progress summary when shouldBroadcastUpdate allows it. The
     * announcement time is stored before the broadcast, so the time interval restarts from this
     * fix.
     */
    public void needsUpdateNotification(Location location, Ghost ghost) {
        long at = Math.round(location.getTime() / 1000.0);

        if(!shouldBroadcastUpdate(ghost, at)){
            return;
        }

        int distance;

        ghost.lastAudioUpdate = at;

        // When this ghost is the current one, the distance left comes from its detail object.
        // Otherwise it is the ghost distance minus the metres covered since its start.
        if (currentGhost != null && currentGhost.id == ghost.id) {
            distance = (int) currentGhost.distanceToFinish(mService);

        } else {
            int d = mService.getDistance() - ghost.distanceStarted;
            distance = (int) (ghost.distance - d);
        }

        GhostSummary summary = new GhostSummary();
        summary.name = ghost.name;
        summary.time = ghost.time;
        // Speed stays at its default unless both values are positive, so a zero time never
        // divides.
        if(ghost.distance>0 && ghost.time>0) {
            summary.speed = (float) ghost.distance / ghost.time;
        }
        summary.split = getSplitTime(ghost, location);
        summary.distance = distance;

        Intent intent = new Intent("intervalGhost");
        intent.putExtra(SUMMARY, summary);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * An update is due when the time interval has elapsed or a distance threshold has been passed.
     * When the time interval fires and hasBeenDistanceUpdate reports false,
     * setAllDistanceUpdateBool(true) is called before returning.
     */
    public boolean shouldBroadcastUpdate(Ghost ghost, long at) {
        if(timeIntervalUpdate(ghost, at)){
            if(!ghost.hasBeenDistanceUpdate()){
                ghost.setAllDistanceUpdateBool(true);
            }
            return true;
        }
           return distanceMinUpdate(ghost, mService.getDistance());
    }

    private boolean timeIntervalUpdate(Ghost ghost, long at) {
        if(ghostUpdateOptions.intervalUpdates == 0){
            return false;
        }
        // intervalUpdates is in minutes, and the check is strictly greater. With 2, an update
        // fires once more than 120 s have passed since lastAudioUpdate; 0 disables time updates.
        return (ghostUpdateOptions.intervalUpdates*60 < at - ghost.lastAudioUpdate);
    }

    private boolean distanceMinUpdate(Ghost ghost, long distance) {
        // Scans thresholds from the last index down and stops at the first unflagged one already
        // passed. That threshold and all lower indices are flagged, so passing several at once
        // yields a single update. For example, thresholds {500, 1000, 1500} with 1200 m covered:
        // index 2 fails, index 1 passes, indices 0 and 1 become flagged and the method returns
        // true.
        for(int i = ghost.distanceUpdateBool.length-1; i>-1; i-- ) {
            if (!ghost.distanceUpdateBool[i]) {
                if (ghost.distanceUpdate[i] < distance - ghost.distanceStarted) {
                    ghost.distanceUpdateBool[i] = true;
                    for (int j = 0; j < i; j++) {
                        ghost.distanceUpdateBool[j] = true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns seconds run minus the ghost's interpolated seconds at the racer's route position;
     * positive means the racer is behind. For example, ghostTimes 100 and 120 around the point
     * with percent 0.25 give 105, and 110 s run gives a split of 5.
     */
    public int getSplitTime(Ghost ghost, Location location) {

        PointerWithPercent pwp = PointerWithPercent.RacerPointWithPercent(ghost, location);

        long secondsRun =  Math.round(location.getTime() / 1000.0) - ghost.timeStart;

        double ghostSecondsAtRacer = 0;

        // Interpolates between the point and the next one while the point is before the last two
        // entries; otherwise the point's own time is used.
        if(pwp.point < ghost.ghostTimes.length-2){
            ghostSecondsAtRacer = (ghost.ghostTimes[pwp.point])+(ghost.ghostTimes[pwp.point+1] - ghost.ghostTimes[pwp.point])*pwp.percent;
        } else {
            ghostSecondsAtRacer = ghost.ghostTimes[pwp.point];
        }

        return (int) Math.round(secondsRun - ghostSecondsAtRacer);
    }

    public void updateAudioMinUpdates(int minUpdates) {
        ghostUpdateOptions.minUpdates = minUpdates;
        SetAudioOptions();
    }

    public void updateAudioIntervalUpdates(int minutes) {
        ghostUpdateOptions.intervalUpdates = minutes;
        SetAudioOptions();
    }
    public void ghostNear(Location location, Ghost ghost) {
        // Beeps when the start location is closer than two seconds of travel at the current speed.
        // For example, at 5 m/s and 8 m away, 10 > 8, so the beep plays.
        if (location.getSpeed() * 2 > location.distanceTo(ghost.startLocation)) {
            if (toneG == null) {
                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
            GhostSummary summary = new GhostSummary();
            summary.name = ghost.name;
            summary.time = ghost.time;
            summary.speed = (float) ghost.distance / ghost.time;
            summary.split = 0;
            Intent intent = new Intent("nearingGhost");
            intent.putExtra(SUMMARY, summary);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Builds the finish summary from the estimated start and finish times, stores it under the
     * recording track and broadcasts "endSegment".
     */
    public void addGhostFinishedSummaryAndBroadcast(Ghost ghost) {
        TrackingDatabaseHelper trackCommTableHelper = TrackingDatabaseHelper.getInstance(mContext);

        GhostSummary summary = new GhostSummary();
        summary.name = ghost.name;
        // For example, a start at 60 and a finish at 1260 give 1200 s. With a recorded ghost time
        // of 1250 the split is -50, so the racer finished ahead.
        summary.time = (int)(ghost.timeFinished - ghost.timeStart);
        summary.speed = (float) ghost.distance / summary.time;
        summary.split = summary.time - ghost.time;

        // The summary is saved only while the recording track id is non-negative; the broadcast is
        // sent either way.
        if (trackID >= 0) {
            trackCommTableHelper.insertGhostSummaryTable(trackID, summary.name, ghost.distance, summary.time,
                    summary.speed, summary.split, ghost.timeStart, ghost.timeFinished);
        }

        Intent intent = new Intent("endSegment");
        intent.putExtra(SUMMARY, summary);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    public void ghostStartedBroadcast(Ghost ghost) {
        GhostSummary summary = new GhostSummary();
        summary.name = ghost.name;
        summary.time = ghost.time;
        if(ghost.time>0 && ghost.distance>0) {
            summary.speed = (float) ghost.distance / ghost.time;
        }
        summary.split = 0;
        Intent intent = new Intent("startedGhost");
        intent.putExtra(SUMMARY, summary);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    public GhostDetail getCurrentGhost(){
        return currentGhost;
    }

    public Ghost GetGhostByID(int iD) {
        return ghosts.get(iD);
    }

    public GhostInterval getGhostInterval(int id){
        return ghostIntervals.get(id);
    }

    /**
     * Chooses the ghost to show and refreshes it. Returns true when currentGhost was set or
     * updated, and false when there are no ghosts, no fix yet or the throttle holds.
     */
    public boolean updateCurrentGhost() {

        // If no ghosts return false
        if (ghosts.size() < 1) {
            return false;
        }

        Location currLocation = mService.getLastLocation();
        // Without a fix nothing can be ranked, and the pending flag is cleared as well.
        if (currLocation == null) {
            newLocation = false;
            return false;
        }
        int nextToFinish = getNextToFinish(currLocation);

        if (currentGhost == null) {
            changeCurrentGhost(nextToFinish);
            lastUpdate = System.currentTimeMillis() / 1000;
            return true;
        }

        if (currentGhost.id == nextToFinish) {
            // The same ghost is refreshed at most every 4 seconds unless a new fix has arrived
            // since the last refresh.
            if (System.currentTimeMillis() / 1000 - lastUpdate > 4 || newLocation) {
                currentGhost.update(mService, GetGhostByID(currentGhost.id));
                lastUpdate = System.currentTimeMillis() / 1000;
                newLocation = false;
                return true;
            }
        } else {
            changeCurrentGhost(nextToFinish);
            lastUpdate = System.currentTimeMillis() / 1000;
            return true;
        }

        return false;
    }

    /**
     * Leaves currentGhost unchanged for -1. Normal and guide ghosts get a new GhostRealTime that
     * is updated at once, while an interval ghost reuses its stored GhostInterval so its progress
     * carries over.
     */
    private void changeCurrentGhost(int nextToFinish) {
               if (nextToFinish > -1) {
                if (ghosts.get(nextToFinish).type == Ghost.NORMAL || ghosts.get(nextToFinish).type == Ghost.GUIDE) {
                    GhostRealTime gRT = new GhostRealTime(mContext, ghosts.get(nextToFinish));
                    currentGhost = gRT;
                    gRT.update(mService, GetGhostByID(gRT.id));
                    return;
                }

                if(ghosts.get(nextToFinish).type == Ghost.INTERVAL){
                    currentGhost = ghostIntervals.get(nextToFinish);
                    return;
                }
            }
    }


    /**
     * Priority order: the started, unfinished NORMAL ghost with the least distance left; else the
     * first INTERVAL ghost in array order; else getNextGhost. For example, ghosts with 300 m and
     * 120 m left pick the 120 m one.
     */
    public int getNextToFinish(Location location) {
        boolean isActiveSegment = false;
        double leastToFinish = Double.MAX_VALUE;
        int nextToFinish = 0;

        for(int i = 0; i<ghosts.size(); i++) {
            Ghost ghost = ghosts.valueAt(i);

            if (ghost.type == Ghost.NORMAL) {
                    if (ghost.started && !ghost.finished) {
                    double ghostDistanceLeft = ghost.distance - (mService.getDistance() - ghost.distanceStarted);
                    if (ghostDistanceLeft < leastToFinish) {
                       leastToFinish = ghostDistanceLeft;
                       nextToFinish = ghost.id;
                        isActiveSegment = true;
                    }
                }
            }
        }

        if(!isActiveSegment) {
            for (int i = 0; i < ghosts.size(); i++) {
                Ghost ghost = ghosts.valueAt(i);

                if(ghost.type == Ghost.INTERVAL){
                    return ghost.id;
                }
            }
        }

        if (!isActiveSegment) {
            return getNextGhost(location);
        }
        return nextToFinish;
    }


    /**
     * Picks the GUIDE ghost whose finish location is closest. Only when no guide exists does it
     * pick the NORMAL ghost whose start is closest, and it returns -1 when neither type is
     * present. A closest value of 0 marks that no distance has been taken yet.
     */
    public int getNextGhost(Location currLocation) {
        float closest = 0;
        int nextGhost = -1;

        for (int i = 0; i<ghosts.size(); i++) {
            Ghost ghost = ghosts.valueAt(i);

            if (ghost.type == Ghost.GUIDE) {
                float distance = currLocation.distanceTo(ghost.finishLocation);
                if(distance < closest || closest == 0) {
                    closest = distance;
                    nextGhost = ghost.id;
                }
            }
        }

        if(nextGhost > -1)
        {
            return nextGhost;
        }

        for(int i = 0; i<ghosts.size(); i++){
            Ghost ghost = ghosts.valueAt(i);
            if (ghost.type == Ghost.NORMAL) {
                float distance = currLocation.distanceTo(ghost.startLocation);
                if(distance < closest || closest == 0) {
                    closest = distance;
                    nextGhost = ghost.id;
                }
            }
        }

        return nextGhost;
    }


    /**
     * Returns metres to the nearest start of a normal ghost that has not started, or 0 when there
     * is none or no ghosts at all.
     */
    public float getNextDistanceNotStarted() {

        if(ghosts.size() > 0) {
        float closest = 0;
        Location currLocation = mService.getLastLocation();

        for(int i = 0; i<ghosts.size(); i++) {
            Ghost ghost = ghosts.valueAt(i);
            if(ghost.type == Ghost.NORMAL) {
               if (!ghost.started) {
                   float distance = currLocation.distanceTo(ghost.startLocation);
                   if (distance < closest || closest == 0) {
                        closest = distance;
                        }
                   }
                }
            }

            return closest;
        }

        return 0;
    }

    public SparseArray<Ghost> getSparseGhost() { return ghosts; }

    /**
     * Starts a ghost by hand from where the racer is. timeStart is backdated by the ghost's
     * recorded time at the racer's route position, so if the ghost reached that point after 300 s
     * and the clock reads 10000, timeStart becomes 9700. With fewer than two fixes the ghost
     * starts from the current second.
     */
    public void startGhost(int iD) {
        ghosts.get(iD).ghostpoints = ghostsDatabaseHelper.GetRoute(mContext, iD);
        ghosts.get(iD).ghostTimes = ghostsDatabaseHelper.GetTimes(mContext, iD);

        int p = 0;
        if (mService.HasTwoLocations()) {
            p = Position.GetNearestLocation(mService.getLastLocation(), mService.getPreviousLocation(), ghosts.get(iD), 0);
            PointerWithPercent pwp = PointerWithPercent.RacerPointWithPercent(ghosts.get(iD), mService.getLastLocation());
            int ghostSecondsAtRacer;
            if (pwp.point < ghosts.get(iD).ghostTimes.length - 2) {
                ghostSecondsAtRacer = (int) (ghosts.get(iD).ghostTimes[pwp.point] + (ghosts.get(iD).ghostTimes[pwp.point + 1] - ghosts.get(iD).ghostTimes[pwp.point]) * pwp.percent);
            } else {
                ghostSecondsAtRacer = ghosts.get(iD).ghostTimes[pwp.point];
            }
            ghosts.get(iD).timeStart = System.currentTimeMillis() / 1000 - ghostSecondsAtRacer;
        } else {
            ghosts.get(iD).timeStart = System.currentTimeMillis() / 1000;
        }
        // p stays 0 when there are not two fixes, so nearestPoint is then reset to the first route
        // point.
        if (p > -1) {
            ghosts.get(iD).nearestPoint = p;
        }
        ghosts.get(iD).distanceStarted = mService.getDistance();
        ghosts.get(iD).started = true;
        ghosts.get(iD).finished = false;
        // Audio timing and distance flags restart from the new start, as in the automatic start in
        // NewLocation.
        ghosts.get(iD).lastAudioUpdate = ghosts.get(iD).timeStart;
        ghosts.get(iD).setAllDistanceUpdateBool(false);
    }

    public void cancelGhost(int iD) {
        // Only the started flag is cleared; timing fields keep their values until the next start
        // overwrites them.
        ghosts.get(iD).started = false;
    }

    /**
     * Must be called when the manager is discarded: it unregisters the "newGhost" receiver and
     * frees the native tone generator.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
    }
}
