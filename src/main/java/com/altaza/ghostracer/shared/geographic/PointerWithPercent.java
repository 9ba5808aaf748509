/*
 * Locates a ghost or a rider along a recorded route as a point index plus a fraction toward the
 * next point. The ghost variants derive that position from seconds elapsed since the ghost's start
 * and its per-point times, with ClosestTime finding the bracketing pair. The rider variants start
 * from the ghost's stored nearestPoint, pick the segment ahead of or behind it by bearing, and
 * project the rider onto it with NearestPointOnLine.
 */
package com.altaza.ghostracer.shared.geographic;

import android.location.Location;

import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostRealTime;
import com.google.android.gms.maps.model.LatLng;

import timber.log.Timber;

public class PointerWithPercent {
    /**
     * Index into the ghost's point and time arrays; the position lies between this point and the
     * next.
     */
    public int point = 0;
    /**
     * Fraction of the way from point to point + 1, where 0 means exactly at point; it is not
     * scaled to 100.
     */
    public float percent = 0;

    public static PointerWithPercent GhostPointWithPercent(Ghost ghost) {
        // Whole seconds, so timeStart and time are compared as seconds.
        long elapsedTime = System.currentTimeMillis()/1000 -  ghost.timeStart;
        PointerWithPercent pointerWithPercent = new PointerWithPercent();
        if(elapsedTime >= ghost.time) {
            pointerWithPercent.point = ghost.ghostTimes.length - 1;
            pointerWithPercent.percent = 0;
            Timber.i("Ghost has finished");
            return pointerWithPercent;
        }
        if(elapsedTime < 0) {
            // Ghost not started yet
            pointerWithPercent.point = 0;
            pointerWithPercent.percent = 0;
            return pointerWithPercent;
        }
        // Example: ghostTimes {0, 5, 12} and 8 s elapsed give index 1, closestTime 5, nextTime 12
        // and percent 3/7, about 0.43.
        int closestIndex = ClosestTime((int) elapsedTime, ghost.ghostTimes);
        int closestTime = ghost.ghostTimes[closestIndex];
        if(elapsedTime == closestTime) {
            pointerWithPercent.point = closestIndex;
            pointerWithPercent.percent = 0;
            Timber.d("Ghost time matches rider time");
            return pointerWithPercent;
        }
        // The last index has no following point, so step back one to get a segment.
        if(closestIndex == ghost.ghostTimes.length - 1) {
            closestIndex = closestIndex - 1;
            closestTime = ghost.ghostTimes[closestIndex];
        }
        int nextTime = ghost.ghostTimes[closestIndex + 1];
        pointerWithPercent.percent = ((float) (elapsedTime - closestTime)) / ((float) (nextTime - closestTime));
        pointerWithPercent.point = closestIndex;
        return pointerWithPercent;
    }

    public static PointerWithPercent GhostPointWithPercent(GhostRealTime ghost) {
        // Fractional seconds keep the interpolation smooth, while ClosestTime sees the truncated
        // value, so the equality test below matches only on an exact whole second.
        double elapsedTime = System.currentTimeMillis()/1000.0 - ghost.timeStart;
        PointerWithPercent pointerWithPercent = new PointerWithPercent();
        if(elapsedTime >= ghost.time) {
            pointerWithPercent.point = ghost.ghostTimes.length - 1;
            pointerWithPercent.percent = 0;
            Timber.d("Ghost has finished");
            return pointerWithPercent;
        }
        if(elapsedTime<0) {
            // Ghost not started yet
            pointerWithPercent.point = 0;
            pointerWithPercent.percent = 0;
            return pointerWithPercent;
        }
        int closestIndex = ClosestTime((int)elapsedTime, ghost.ghostTimes);
        int closestTime = ghost.ghostTimes[closestIndex];
        if(elapsedTime == closestTime) {
            pointerWithPercent.point = closestIndex;
            pointerWithPercent.percent = 0;
            Timber.d("Ghost time matches rider time");
            return pointerWithPercent;
        }
        if(closestIndex == ghost.ghostTimes.length - 1) {
            closestIndex = closestIndex - 1;
        }
        int nextTime = ghost.ghostTimes[closestIndex + 1];

        closestTime = ghost.ghostTimes[closestIndex];

        pointerWithPercent.percent = ((float)(elapsedTime - closestTime)) / ((float)(nextTime - closestTime));
        pointerWithPercent.point = closestIndex;
        return pointerWithPercent;
    }

    /**
     * With no route points only nearestPoint is returned, with percent 0.
     */
    public static PointerWithPercent RacerPointWithPercent(GhostRealTime ghost, Location rider) {
        PointerWithPercent percent = new PointerWithPercent();
        int nearestPoint = ghost.nearestPoint;

        if(ghost.ghostpoints == null) {
            percent.point = nearestPoint;
            return percent;
        }

        Timber.d("point with percent, nearest point %d ", nearestPoint);
        Timber.d("point with percent, points length %d ", ghost.ghostpoints.length);

        // Stepping back from the last point makes sure a following point exists to form a segment.
        nearestPoint = ghost.nearestPoint == ghost.ghostpoints.length - 1 ? ghost.nearestPoint - 1 : ghost.nearestPoint;
        Location nearestStart = Position.StartLocation(ghost.ghostpoints[nearestPoint], ghost.ghostpoints[nearestPoint + 1]);
        float bearingBetween = nearestStart.bearingTo(rider);

        // nearest start won't always be the correct location, need to check the range
        boolean inRange = Position.SameDirection(nearestStart.getBearing(), bearingBetween);

        Location endPoint = nearestStart;
        int nearest = nearestPoint;
        // In range means the rider lies within 90 degrees of the segment heading as seen from its
        // start point, so it is ahead of that point; otherwise the previous segment is used,
        // unless the start point is the first.
        if(inRange) {
            Timber.d("point is in front");
        } else {
            Timber.d("point is behind");
            if(nearestPoint > 0) {
                endPoint = Position.StartLocation(ghost.ghostpoints[nearestPoint - 1],ghost.ghostpoints[nearestPoint]);
                nearest = nearestPoint - 1;
            }
        }
        double latitude = ghost.ghostpoints[nearest + 1].latitude;
        double longitude = ghost.ghostpoints[nearest + 1].longitude;

        // Clamped projection of the rider onto the chosen segment, so the fraction stays in 0..1.
        float segmentFraction = NearestPointOnLine(endPoint.getLatitude(), endPoint.getLongitude(), latitude, longitude, rider.getLatitude(), rider.getLongitude(), true);
        // A projection clamped to the far end is reported as the next point itself with percent 0.
        if(segmentFraction == 1) {
            percent.point = nearest + 1;
            percent.percent = 0;
        } else {
            percent.point = nearest;
            percent.percent = segmentFraction;
        }

        return percent;
    }

    /**
     * Same steps as the GhostRealTime overload, without the logging.
     */
    public static PointerWithPercent RacerPointWithPercent(Ghost ghost, Location rider) {
        PointerWithPercent percent = new PointerWithPercent();
        int nearestPoint = ghost.nearestPoint;

        if(ghost.ghostpoints == null) {
            percent.point = nearestPoint;
            return percent;
        }

        nearestPoint = ghost.nearestPoint == ghost.ghostpoints.length - 1 ? ghost.nearestPoint - 1 : ghost.nearestPoint;
        Location nearestStart = Position.StartLocation(ghost.ghostpoints[nearestPoint], ghost.ghostpoints[nearestPoint + 1]);
        float bearingBetween = nearestStart.bearingTo(rider);

        // nearest start won't always be the correct location, need to check the range
        boolean inRange = Position.SameDirection(nearestStart.getBearing(), bearingBetween);

        Location endPoint = nearestStart;
        int nearest = nearestPoint;
        if(!inRange) {
            if(nearestPoint > 0) {
                endPoint = Position.StartLocation(ghost.ghostpoints[nearestPoint - 1],ghost.ghostpoints[nearestPoint]);
                nearest = nearestPoint - 1;
            }
        }
        double latitude = ghost.ghostpoints[nearest + 1].latitude;
        double longitude = ghost.ghostpoints[nearest + 1].longitude;

        float segmentFraction = NearestPointOnLine(endPoint.getLatitude(), endPoint.getLongitude(), latitude, longitude, rider.getLatitude(), rider.getLongitude(), true);
        if(segmentFraction == 1) {
            percent.point = nearest + 1;
            percent.percent = 0;
        } else {
            percent.point = nearest;
            percent.percent = segmentFraction;
        }
        return percent;
    }

    /**
     * t is the dot product of AP and AB over AB's squared length; the rebuilt point lies t times
     * AB from A, so the result equals the absolute value of t. Example: A(0,0), B(4,0), P(1,3)
     * gives t = 4/16 = 0.25. A and B must differ.
     */
    public static float NearestPointOnLine(double aX, double aY, double bX, double bY, double pX, double pY, boolean within) {
        double AB = (bX - aX) * (bX - aX)+ (bY - aY) * (bY - aY);
        double AP = (pX - aX) * (bX - aX)+ (pY - aY) * (bY - aY);

        double t = AP / AB;

        if(within) {
            if (t < 0.0)
                return 0.0f;
            if (t > 1.0)
                return 1.0f;
        }

        double N1X = (bX - aX) * t;
        double N1Y = (bY - aY) * t;
        double N2X = N1X + aX;
        double N2Y = N1Y + aY;

        double segmentLength = Math.sqrt((aX - bX)* (aX - bX) + (aY - bY) * (aY - bY));
        double projectionLength = Math.sqrt((aX - N2X)* (aX - N2X) + (aY - N2Y) * (aY - N2Y));

        return (float) (projectionLength/segmentLength);
    }
    /**
     * Linear scan of ascending times for ghostTimes[i] <= time < ghostTimes[i + 1]; a time at or
     * after the last entry, or before the first, falls through to the last index. Example: {0, 5,
     * 12} with time 12 returns 2.
     */
    public static int ClosestTime(int time, int[] ghostTimes) {
        for(int i = 0; i < ghostTimes.length - 1; i++)
        {
            if ((time >= ghostTimes[i]) && (time < ghostTimes[i + 1])) {
                return i;
            }
        }
        return ghostTimes.length -1;
    }
}
