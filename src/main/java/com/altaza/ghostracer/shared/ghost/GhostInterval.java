/*
 * Runs an interval workout as a ghost: a list of Interval entries, each a distance or time goal
 * with an optional target speed, repeated in order without end. Each update call reads total
 * distance and time from the RecordService and measures progress in the current entry. When the
 * running total reaches the cumulative finish, it stores a summary row, broadcasts it as
 * endSegment and moves to the next entry. The split and speed queries compare the live record with
 * the current entry's target since that entry began.
 */
package com.altaza.ghostracer.shared.ghost;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

public class GhostInterval extends GhostDetail {

    Interval[] intervals;
    /**
     * Count of entries begun, never wrapped, so interval / intervals.length is the number of
     * completed rounds; with two entries, interval 3 is the second entry of round two.
     */
    int interval = 0;
    int startDistance;
    int startTime = 0;
    /**
     * Cumulative total in the record's distance or time at which the current entry ends; for
     * amounts 1600 and 400, the second entry ends at 2000.
     */
    int finish;
    int position;
    /**
     * Distance that a runner holding the target speed would have covered in this entry; only
     * distance entries set it, so it keeps its last value during time entries.
     */
    int ghostPosition = 0;
    long trackID;


    // Send a local broadcast with the given action
    public void SendLocalBroadcast(Context context, String intentName) {
        Intent intent = new Intent(intentName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Add a summary into database
    public void addGhostSummary(Context context, String segmentName, int distance, int time, float speed, int split, long startTime, long stopTime) {
        TrackingDatabaseHelper.getInstance(context).insertGhostSummaryTable(trackID, segmentName, distance, time, speed, split, startTime, stopTime);
    }

    public int getPosition() {
        return position;
    }

    public int getCurrentAmount() {
        return intervals[interval % intervals.length].amount;
    }

    public int getGhostPosition() {
        return ghostPosition;
    }

    public int getCurrentInterval() {
        return interval;
    }

    @Override
    public void update(RecordService s, Ghost ghost) {
        // Total distance or time so far, compared against the cumulative finish
        int current;
        // Picks the counter compared against finish: total time for time entries and total
        // distance for every other type.
        switch (intervals[interval % intervals.length].type) {
            case Interval.DISTANCE:
                current = s.getDistance();
                position = current - startDistance;
                if (intervals[interval % intervals.length].target > 0) {
                    ghostPosition = (int) ((s.getTotalTime() - startTime) * intervals[interval % intervals.length].target);
                } else {
                    ghostPosition = 0;
                }
                break;
            case Interval.TIME:
                current = s.getTotalTime();
                position = current - startTime;
                break;
            default:
                current = s.getDistance();
                position = current - startDistance;
                break;
        }

        // startInterval sets finish above current, so the same total cannot end an entry twice.
        if (current >= finish) {
            // Create ghost summary and broadcast it
            GhostSummary ghostSummary = new GhostSummary();
            ghostSummary.name = name;
            ghostSummary.time = s.getTotalTime() - startTime;
            ghostSummary.distance = s.getDistance() - startDistance;
            ghostSummary.speed = ghostSummary.distance / (float) ghostSummary.time;
            ghostSummary.split = 0;

            if (intervals[interval % intervals.length].target > 0)
                ghostSummary.split = getSplitTime(s);

            // The start time is taken from the passed ghost, and the stop time is the current
            // epoch second.
            addGhostSummary(s.getContext(), ghostSummary.name, ghostSummary.distance, ghostSummary.time, ghostSummary.speed, ghostSummary.split, ghost.timeStart, System.currentTimeMillis() / 1000);

            Intent intent = new Intent("endSegment");
            intent.putExtra("summary", ghostSummary);
            LocalBroadcastManager.getInstance(s.getContext()).sendBroadcast(intent);

            startInterval(s, current);
        }
    }

    @Override
    public float distanceToFinish(RecordService s) {
        switch (intervals[interval % intervals.length].type) {
            case Interval.DISTANCE:
                return finish - s.getDistance();
            case Interval.TIME:
                return finish - s.getTotalTime();
            default:
                return 0;
        }
    }

    @Override
    public int getSplitTime(RecordService s) {
        if (intervals[interval % intervals.length].target > 0) {
            // Elapsed time minus the time the target speed needs for the distance covered: 500
            // elapsed and 1800 covered at target 4 gives 500 - 450 = 50, so a positive value means
            // behind target.
            int currentTime = s.getTotalTime() - startTime;
            float currentDistance = s.getDistance() - startDistance;
            return currentTime - (int) (currentDistance / intervals[interval % intervals.length].target);
        } else {
            return 0;
        }
    }

    @Override
    public float getSplitSpeed(RecordService s) {
        if (intervals[interval % intervals.length].target > 0) {
            return (float) s.getSpeed() - intervals[interval % intervals.length].target;
        } else {
            return 0;
        }
    }

    @Override
    public float getGhostSpeed() {
        if (intervals[interval % intervals.length].target > 0) {
            return intervals[interval % intervals.length].target;
        } else {
            return 0;
        }
    }

    @Override
    public float getSplitDistance(RecordService s) {
        if (intervals[interval % intervals.length].target > 0) {
            int currentTime = s.getTotalTime() - startTime;
            int currentDistance = s.getDistance() - startDistance;
            // Distance covered minus distance at target speed: 1800 - 500 * 4 = -200, so a
            // negative value means behind.
            return currentDistance - (int) (currentTime * intervals[interval % intervals.length].target);
        } else {
            return 0;
        }
    }

    @Override
    public int getTimeOnGhost(RecordService s) {
        return s.getTotalTime() - startTime;
    }

    @Override
    public double getSpeedOnGhost(RecordService s) {
        int time = s.getTotalTime() - startTime;
        double distance = s.getDistance() - startDistance;
        return distance / time;
    }

    private void startInterval(RecordService s, int distanceMoved) {
        // Find the current interval and set start distance
        int intervalIndex = -1;
        int amount = 0;

        // Sums entry amounts from the first entry, cycling, until the sum passes distanceMoved; <=
        // makes a total exactly on a boundary start the next entry. Amounts 1600 and 400 with 1700
        // moved stop at index 1 with finish 2000; with 2000 moved they stop at index 2 with finish
        // 3600. The loop ends only if the amounts can add up past distanceMoved.
        while (amount <= distanceMoved) {
            // Loop count without resetting
            intervalIndex++;
            amount += intervals[intervalIndex % intervals.length].amount;
        }

        interval = intervalIndex;
        finish = amount;
        startDistance = s.getDistance();
        startTime = s.getTotalTime();
        timeStart = System.currentTimeMillis() / 1000;
        distanceStarted = startDistance;


        // The label is the entry name plus its round number; index 2 of two entries gives round 2.
        name = intervals[interval % intervals.length].name + " " + (interval / intervals.length + 1);
    }

    public GhostInterval(long trackID, Ghost ghost, Interval[] trackIntervals) {
        this.trackID = trackID;
        id = ghost.id;
        name = ghost.name;
        time = ghost.time;
        timeStart = ghost.timeStart;
        distanceStarted = ghost.distanceStarted;
        timeFinished = ghost.timeFinished;
        started = true;
        distance = ghost.distance;
        type = ghost.type;

        intervals = trackIntervals;

        if (trackIntervals.length > 0) {
            finish = trackIntervals[0].amount;
        }
        name = intervals[0].name + " 1";
    }

    public boolean isTimeInterval() {
        return intervals[interval % intervals.length].type == Interval.TIME;
    }

    /**
     * One workout entry: type picks distance or time, amount is the goal in that unit, and target
     * is the speed to race against. A target of 0 means no target, so the split and ghost-speed
     * queries return 0.
     */
    public static class Interval {
        public static final int DISTANCE = 0;
        public static final int TIME = 1;

        public String name;
        public int type = 0;
        public int amount = 1600;
        public float target = 0;
    }
}
