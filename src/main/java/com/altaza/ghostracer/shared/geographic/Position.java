/*
 * Geodesic helpers for following a ghost route: segment bearings and bearing-carrying Locations, a
 * 90-degree heading comparison, destination points by distance and bearing, a short gate line
 * across the direction of travel, and nearest-route-point searches. The searches keep the three
 * closest points by squared degree distance, then choose among them with getBearings and, for a
 * Ghost, distanceTolerance. The remaining helpers estimate time, distance and speed between fixes.
 */
package com.altaza.ghostracer.shared.geographic;

import android.location.Location;

import com.altaza.ghostracer.shared.ghost.Ghost;
import com.google.android.gms.maps.model.LatLng;

public class Position {
        /**
         * Bearing in degrees from start toward end as given by Location.bearingTo, truncated
         * toward zero to an int.
         */
        public static int StartBearing(LatLng start, LatLng end) {
            Location l1 = new Location("start");
            l1.setLatitude(start.latitude);
            l1.setLongitude(start.longitude);
            Location l2 = new Location("second");
            l2.setLatitude(end.latitude);
            l2.setLongitude(end.longitude);
            return (int) l1.bearingTo(l2);
        }

        /**
         * Bearing from the second argument toward the first, the heading on arrival at second.
         */
        public static int EndBearing(LatLng second,LatLng start) {
            Location l1 = new Location("finish");
            l1.setLatitude(second.latitude);
            l1.setLongitude(second.longitude);
            Location l2 = new Location("second");
            l2.setLatitude(start.latitude);
            l2.setLongitude(start.longitude);

            return (int) l2.bearingTo(l1);
        }

        /**
         * The returned Location sits at start and carries the heading toward end, which
         * getBearings and the rider code read back with getBearing.
         */
        public static Location StartLocation(LatLng start, LatLng end) {
            Location l1 = new Location("start");
            l1.setLatitude(start.latitude);
            l1.setLongitude(start.longitude);
            Location l2 = new Location("second");
            l2.setLatitude(end.latitude);
            l2.setLongitude(end.longitude);

            float bearing = l1.bearingTo(l2);
            l1.setBearing(bearing);

            return l1;
        }

        /**
         * The returned Location sits at second and carries the heading from start to it.
         */
        public static Location EndLocation(LatLng second, LatLng start) {
            Location l1 = new Location("finish");
            l1.setLatitude(second.latitude);
            l1.setLongitude(second.longitude);
            Location l2 = new Location("second");
            l2.setLatitude(start.latitude);
            l2.setLongitude(start.longitude);

            float bearing = l2.bearingTo(l1);
            l1.setBearing(bearing);

            return l1;
        }

        /**
         * Both angles are mapped to 0..360 and their difference wrapped into -180..180, so
         * headings either side of north compare correctly. Example: 350 and 10 differ by 340,
         * wrapped to -20, so true; a difference of exactly 90 is false.
         */
        public static boolean SameDirection(float head, final float bearing)
        {
            float lhead = head >= 0 ? head : head + 360;
            float lbearing = bearing >= 0.0f ? bearing : bearing + 360.0f;

            double difference =lhead - lbearing ;
            if (difference <-180.0f) difference += 360.0f;
            else if (difference >180.0f) difference -=360;

            return Math.abs(difference) < 90.0f;
        }

        /**
         * Great-circle destination from a start in degrees; distance is in kilometres because the
         * radius is 6371 km.
         */
        public static LatLng DistanceBearing(double distance, double lat, double lon, double bearing) {
            final double EARTH_RADIUS = 6371;

            double angularDistance = distance / EARTH_RADIUS;
            double trueCourse = Math.toRadians(bearing);

            double lat1 = Math.toRadians(lat);
            double lon1 = Math.toRadians(lon);

            double lat2 = Math.asin(
                    Math.sin(lat1) * Math.cos(angularDistance) +
                            Math.cos(lat1) * Math.sin(angularDistance)
                                    * Math.cos(trueCourse));

            double dlon = Math.atan2(
                    Math.sin(trueCourse) * Math.sin(angularDistance)
                            * Math.cos(lat1),
                    Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));

            // Normalise longitude to [-PI, PI)
            double lon2 = ((lon1 + dlon + 3 * Math.PI) % (Math.PI * 2)) - Math.PI;

            return new LatLng(Math.toDegrees(lat2),Math.toDegrees(lon2));
        }

        public static LatLng[] createLine(Location currentLocation) {
            LatLng[] line = new LatLng[2];
            float bearing = currentLocation.getBearing();
            double lat = currentLocation.getLatitude();
            double lon = currentLocation.getLongitude();
            // Create line perpendicular to current bearing
            double distance = 0.03;
            // get both ends of the line
            LatLng point1 = Position.DistanceBearing(distance, lat, lon, bearing + 90);
            LatLng point2 = Position.DistanceBearing(distance, lat, lon, bearing - 90);
            // Index 0 lies left of the heading and index 1 right; the pair has the two-entry shape
            // crossLine reads.
            line[0] = point2;
            line[1] = point1;
            return line;
        }

        /**
         * Returns the index of the closest point to the location from the given array of LatLng points,
         * preferring one that matches the location's bearing
         *
         * @param current  location for which closest point is to be found
         * @param points   points to search
         */
        public static int GetNearestLocationBasic(final Location current, LatLng[] points) {
            double currentLon = current.getLongitude();
            double currentLat = current.getLatitude();

            // Zero marks an empty slot, so the first three points fill the slots in order; a
            // distance of exactly zero also leaves its slot reading as empty. With fewer than
            // three points the unused slots keep index 0.
            double smallest = 0;
            double secondSmall = 0;
            double thirdSmall = 0;
            int[] nearestLocations = new int[3];
            for (int i = 0; i < points.length; i++) {

                final LatLng gl = points[i];
                double gLat = gl.latitude;
                double gLon = gl.longitude;


                // Squared planar distance in degrees, used only for ranking.
                double dist = (currentLat - gLat) * (currentLat - gLat) + (currentLon - gLon) * (currentLon - gLon);

                if ((dist < smallest) || smallest == 0) {
                    nearestLocations[2] = nearestLocations[1];
                    nearestLocations[1] = nearestLocations[0];
                    nearestLocations[0] = i;
                    thirdSmall = secondSmall;
                    secondSmall = smallest;
                    smallest = dist;
                } else if ((dist < secondSmall) || secondSmall == 0) {
                    nearestLocations[2] = nearestLocations[1];
                    nearestLocations[1] = i;
                    thirdSmall = secondSmall;
                    secondSmall = dist;
                } else if ((dist < thirdSmall) || thirdSmall == 0) {
                    nearestLocations[2] = i;
                    thirdSmall = dist;
                }
            }
            // The heading here is the fix's own reported bearing.
            boolean[] bearingCheck = Position.getBearings(nearestLocations, current.getBearing(), points);
            for (int i = 0; i < bearingCheck.length; i++) {
                // Return first point that matches bearing
                if (bearingCheck[i]) {
                    return nearestLocations[i];
                }
            }

            // Return closest point
            return nearestLocations[0];
        }

        /**
         * Returns the index of the closest ghost point to the location, checked against the direction
         * of travel and the distance progress
         *
         * @param location  location for which closest point is to be found
         * @param oldLocation  previous location, used for the direction of travel
         */
        public static int GetNearestLocation(final Location location, final Location oldLocation, Ghost ghost, double distanceTravelled) {
            double currentLon = location.getLongitude();
            double currentLat = location.getLatitude();

            double smallest = 0;
            double secondSmall = 0;
            double thirdSmall = 0;
            int[] nearestLocations = new int[3];
            for(int i = 0; i < ghost.ghostpoints.length; i++)
            {
                final LatLng gl = ghost.ghostpoints[i];
                double gLat = gl.latitude;
                double gLon = gl.longitude;


                double dist = (currentLat - gLat) * (currentLat - gLat) + (currentLon - gLon) * (currentLon - gLon);

                if((dist < smallest) || smallest == 0) {
                    nearestLocations[2] = nearestLocations[1];
                    nearestLocations[1] = nearestLocations[0];
                    nearestLocations[0] = i;
                    thirdSmall = secondSmall;
                    secondSmall = smallest;
                    smallest = dist;
                } else if ((dist < secondSmall) || secondSmall == 0) {
                    nearestLocations[2] = nearestLocations[1];
                    nearestLocations[1] = i;
                    thirdSmall = secondSmall;
                    secondSmall = dist;
                } else if ((dist < thirdSmall) || thirdSmall == 0){
                    nearestLocations[2] = i;
                    thirdSmall = dist;
                }
            }
            // The heading comes from the move from the old fix to the new one rather than the
            // fix's bearing field.
            boolean[] bearingCheck = Position.getBearings(nearestLocations, oldLocation.bearingTo(location), ghost.ghostpoints);
            boolean[] distanceCheck = Position.distanceTolerance(ghost, distanceTravelled, nearestLocations);
            // Candidates are tried in closeness order under three fallbacks: bearing and distance
            // both, then bearing alone, then distance alone.
            for (int i = 0; i < bearingCheck.length; i++) {
                // Return first point that matches bearing that is within distance tolerance
                if (bearingCheck[i] && distanceCheck[i]) {
                    return nearestLocations[i];
                }
            }
            for (int i = 0; i < bearingCheck.length; i++) {
                // Return first point that matches bearing
                if (bearingCheck[i]) {
                    return nearestLocations[i];
                }
            }
            // If no candidate passes either check the closest index is returned negated; an index
            // of 0 stays 0 when negated.
            for (int i = 0; i < bearingCheck.length; i++) {
                // Return first point that matches distance
                if (distanceCheck[i]) {
                    return nearestLocations[i];
                }
            }

            // Return negative closest point as indication it's not on track
            return -nearestLocations[0];
        }

        /**
         * Marks each candidate whose route segment heads within 90 degrees of bearing; the segment
         * leaves the candidate, or arrives at it for the last point, so points needs at least two
         * entries.
         */
        public static boolean[] getBearings(int[] nearestLocations, float bearing, LatLng[] points) {
            boolean[] isInBearing = new boolean[3];
            for(int i = 0; i < nearestLocations.length; i++) {
                if(nearestLocations[i] + 1 < points.length) {
                    float b = Position.StartLocation(points[nearestLocations[i]], points[nearestLocations[i] + 1]).getBearing();
                    isInBearing[i] = Position.SameDirection(bearing, b);
                } else {
                    float b = Position.StartLocation(points[nearestLocations[i] - 1], points[nearestLocations[i]]).getBearing();
                    isInBearing[i] = Position.SameDirection(bearing, b);
                }
            }

            return isInBearing;
        }

        public static boolean[] distanceTolerance(Ghost ghost, double distanceTravelled, int[] nearestLocations) {
            boolean[] withinTolerance = new boolean[nearestLocations.length];
            for(int i = 0; i < nearestLocations.length; i++) {
                // Percentage of the ghost's distance covered since distanceStarted, compared with
                // the candidate's position as a percentage of the point count. Example: distance
                // 10, started 0, travelled 4 gives 40; index 55 of 100 points gives 55, within 20,
                // so true.
                double ghostProgress = (float) (distanceTravelled - ghost.distanceStarted) / ghost.distance * 100;
                double ghostPointPercent = (((float) nearestLocations[i])/ghost.ghostpoints.length)*100;
                if(Math.abs(ghostProgress-ghostPointPercent) < 20) {
                    withinTolerance[i] = true;
                }
            }
            return withinTolerance;
        }

    /*
     * Estimates the seconds of the interval between the last and current fix that remain
     * at the projection of nearestLocation onto the segment between them
     */
    public static int startTimeEstimate(Location currentLocation, Location lastLocation, Location nearestLocation, long nearestTime) {
        // Fraction measured from currentLocation toward lastLocation where nearestLocation
        // projects, clamped to 0..1.
        float percent = PointerWithPercent.NearestPointOnLine(currentLocation.getLatitude(), currentLocation.getLongitude(), lastLocation.getLatitude(),
                lastLocation.getLongitude(), nearestLocation.getLatitude(), nearestLocation.getLongitude(), true);
        float locationTime = Math.round((currentLocation.getTime() - lastLocation.getTime())/1000d);

        // Scales the interval by the share between the last fix and the projection, assuming
        // steady speed: fixes 10 s apart with percent 0.3 give 7 s.
        float differenceTime = locationTime - locationTime*percent;

        return (int) Math.round((double) differenceTime);
    }

    /**
     * Haversine great-circle distance in kilometres between two points given in degrees.
     */
    public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
        double earthRadius = 6371.0; //km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        return (float) (earthRadius * c);
    }

    public static float speedBetweenLocations(Location location, Location ghostLocation) {
        float distance = location.distanceTo(ghostLocation);
        // Both times are cut to whole seconds before subtracting, so fixes within the same second
        // return 0; the result is metres per second and is negative when the ghost fix is the
        // later one.
        long time = (location.getTime() / 1000) - (ghostLocation.getTime() / 1000);
        if(time == 0)
            return 0;
        return distance / time;
    }
}
