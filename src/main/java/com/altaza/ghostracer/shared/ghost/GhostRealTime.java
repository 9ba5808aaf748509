/*
 * Keeps a live comparison between the racer and a recorded ghost run along the ghost's route. The
 * constructor copies the ghost's fields and takes its route points and per-point times from the
 * ghost or the database. It also loads per-point distance-along-route, speed and altitude arrays.
 * Each update stores the latest location and the ghost's changing fields, then recomputes
 * racerPosition and ghostPosition as a point index plus a fraction of the next segment. The split,
 * distance and speed getters read those positions and arrays, so they expect update to have run
 * first with a location.
 */
package com.altaza.ghostracer.shared.ghost;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.PointerWithPercent;

public class GhostRealTime extends GhostDetail {

    public Location location;

    public PointerWithPercent racerPosition;
    public PointerWithPercent ghostPosition;
    public float[] ghostSpeed;
    public float[] ghostDistance;
    public float[] ghostAltitude;

    Context context;

    public GhostRealTime(Context context, Ghost ghost) {
        this.context = context;

        copyGhostInfo(ghost);

        GhostsDatabaseHelper db = GhostsDatabaseHelper.getInstance(context);

        if (ghost.ghostpoints != null) {
            this.ghostpoints = ghost.ghostpoints;
        } else {
            this.ghostpoints = db.GetRoute(context, ghost.id);
        }

        // Times are reloaded from the database for any non-NORMAL ghost, even when the ghost
        // already carries them.
        if (ghost.ghostTimes == null || ghost.type != Ghost.NORMAL) {
            this.ghostTimes = db.GetTimes(context, ghost.id);
        } else {
            this.ghostTimes = ghost.ghostTimes;
        }

        SetRealTimeExtra();
    }

    public void copyGhostInfo(Ghost ghost) {
        this.id = ghost.id;
        this.name = ghost.name;
        this.time = ghost.time;
        this.timeStart = ghost.timeStart;
        this.distanceStarted = ghost.distanceStarted;
        this.timeFinished = ghost.timeFinished;
        this.started = ghost.started;
        this.finished = ghost.finished;
        this.startLocation = ghost.startLocation;
        this.finishLocation = ghost.finishLocation;
        this.distance = ghost.distance;
        this.nearestPoint = ghost.nearestPoint;
        this.startLine = ghost.startLine;
        this.finishLine = ghost.finishLine;
        this.type = ghost.type;
    }

    /**
     * Copies only the fields that change during a race; update calls this each time, so identity
     * and route fields stay as the constructor set them.
     */
    public void copyGhostInfoChangleable(Ghost ghost) {
        this.timeStart = ghost.timeStart;
        this.distanceStarted = ghost.distanceStarted;
        this.timeFinished = ghost.timeFinished;
        this.started = ghost.started;
        this.finished = ghost.finished;
        this.nearestPoint = ghost.nearestPoint;
    }

    /**
     * Fills the three arrays from columns 0, 1 and 2 of each row; i starts at -1 so the first row
     * lands at index 0. With no rows the arrays stay null, which makes distanceToFinish return 0.
     */
    private void SetRealTimeExtra() {
        GhostsDatabaseHelper db = GhostsDatabaseHelper.getInstance(context);
        Cursor cursor = db.getGhostRealTimeValues(id);

        if (cursor.getCount() > 0) {
            ghostDistance = new float[cursor.getCount()];
            ghostSpeed = new float[cursor.getCount()];
            ghostAltitude = new float[cursor.getCount()];
            int i = -1;
            while (cursor.moveToNext()) {
                i++;
                ghostDistance[i] = cursor.getFloat(0);
                ghostSpeed[i] = cursor.getFloat(1);
                ghostAltitude[i] = cursor.getFloat(2);
            }
        }
        cursor.close();
    }

    @Override
    public void update(RecordService recordService, Ghost ghost) {
        this.location = recordService.getLastLocation();

        copyGhostInfoChangleable(ghost);

        // NORMAL ghosts get positions only once started is set; GUIDE ghosts track only the racer
        // and leave ghostPosition unset.
        switch (ghost.type) {
            case Ghost.NORMAL:
                if (this.started) {
                    if (this.location != null) {
                        this.racerPosition = PointerWithPercent.RacerPointWithPercent(this, location);
                    }
                    this.ghostPosition = PointerWithPercent.GhostPointWithPercent(this);
                }
                break;

            case Ghost.GUIDE:
                if (this.location != null) {
                    this.racerPosition = PointerWithPercent.RacerPointWithPercent(this, location);
                }
                break;
        }
    }

    @Override
    public float distanceToFinish(RecordService recordService) {
        float result = 0;
        if (racerPosition != null && ghostDistance != null) {
            // When the racer is at one of the last two points, the remaining distance is the
            // straight line from location to finishLocation.
            if (racerPosition.point > ghostDistance.length - 3) {
                result = this.location.distanceTo(this.finishLocation);
            }
            else {
                // Otherwise the racer's distance along the route is interpolated and subtracted
                // from the total, e.g. ghostDistance[5]=1000, [6]=1100 and percent 0.25 give 1025,
                // and a 5000 total leaves 3975.
                float position = 0;
                if(racerPosition.percent > 0) {
                    position = ((ghostDistance[racerPosition.point+1] - ghostDistance[racerPosition.point]) * racerPosition.percent);
                }

                float distAtPoint = ghostDistance[racerPosition.point] + position;
                result = this.distance - distAtPoint;
            }
        }
        return result;
    }

    @Override
    public int getSplitTime(RecordService recordService) {
        // Elapsed time comes from the fix time rounded to whole seconds, so timeStart is treated
        // as seconds. The ghost's time at the racer's spot is interpolated like distance, except
        // at the last two points.
        long currentTime = Math.round(this.location.getTime() / 1000.0);
        long secondsOnGhost = currentTime - this.timeStart;

        double ghostSecondsAtRacer;
        if (racerPosition.point < ghostTimes.length - 2) {
            ghostSecondsAtRacer = ghostTimes[racerPosition.point] + ((ghostTimes[racerPosition.point + 1] - ghostTimes[racerPosition.point]) * racerPosition.percent);
        } else {
            ghostSecondsAtRacer = ghostTimes[racerPosition.point];
        }

        // Positive means the racer is behind in time, e.g. 120 s elapsed against an interpolated
        // ghost time of 110 s returns 10.
        return (int) Math.round(secondsOnGhost - ghostSecondsAtRacer);
    }

    @Override
    public float getSplitSpeed(RecordService recordService) {
        return this.location.getSpeed() - ghostSpeed[this.nearestPoint];
    }

    @Override
    public float getGhostSpeed() {
        return ghostSpeed[nearestPoint];
    }

    @Override
    public float getSplitDistance(RecordService recordService) {
        float position = 0;
        if(racerPosition.percent > 0) {
            position = ((ghostDistance[racerPosition.point+1] - ghostDistance[racerPosition.point]) * racerPosition.percent);
        }

        float distAtPoint = ghostDistance[racerPosition.point] + position;

        // Racer's interpolated distance minus the ghost's; positive means the racer is ahead along
        // the route.
        return distAtPoint - (ghostPosition.percent > 0
                ? (ghostDistance[ghostPosition.point]
                +((ghostDistance[ghostPosition.point+1] - ghostDistance[ghostPosition.point]) * ghostPosition.percent))
                : ghostDistance[ghostPosition.point]);
    }

    @Override
    public int getTimeOnGhost(RecordService recordService) {
        // Uses the device clock rather than the fix time used by getSplitTime, truncated to whole
        // seconds.
        return  (int) ((System.currentTimeMillis() / 1000) - this.timeStart);
    }

    @Override
    public double getSpeedOnGhost(RecordService recordService) {
        float position = 0;
        if(racerPosition.percent > 0) {
            position = ((ghostDistance[racerPosition.point+1] - ghostDistance[racerPosition.point]) * racerPosition.percent);
        }

        float distAtPoint = ghostDistance[racerPosition.point] + position;

        // Average speed since the start is the route distance covered divided by getTimeOnGhost;
        // with zero elapsed seconds the float division gives infinity or NaN instead of throwing.
        return distAtPoint / getTimeOnGhost(recordService);
    }



}
