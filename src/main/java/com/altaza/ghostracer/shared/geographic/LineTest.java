/*
 * Tests whether two straight segments in a plane touch or cross, and applies that test to whether
 * a move between two location fixes passed over a two-point line. crossLine reads longitude as x
 * and latitude as y, so degrees are treated as flat coordinates.
 */
package com.altaza.ghostracer.shared.geographic;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LineTest {
    /**
     * Returns true when segment (x1,y1)-(x2,y2) and segment (x3,y3)-(x4,y4) share at least one
     * point; touching at an endpoint counts as crossing.
     */
    public static boolean linesIntersect ( double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4)
    {
        //  Fail if either line segment is zero-length.
        if (x1 == x2 && y1 == y2)
            return false;
        if (x3 == x4 && y3 == y4)
            return false;

        // Both segment parameters must lie within the segments for them to cross.
        double denominator = ((x1 - x2) * (y3 - y4)) - ((y1 - y2) * (x3 - x4));
        double uNumerator = ((y3 - y4) * (x1 - x3)) - ((x3 - x4) * (y1 - y3));
        if (denominator > 0)
        {
            if (uNumerator < 0 || uNumerator > denominator)
            {
                return false;
            }
        }
        else if (denominator < 0)
        {
            if (uNumerator > 0 || uNumerator < denominator)
            {
                return false;
            }
        }

        double tNumerator = ((x2 - x1) * (y1 - y3)) - ((y2 - y1) * (x1 - x3));
        if (denominator > 0)
        {
            if (tNumerator < 0 || tNumerator > denominator)
                return false;
        }
        else if (denominator < 0)
        {
            if (tNumerator > 0 || tNumerator < denominator)
                return false;
        }
        // A zero denominator means the segments are parallel. The area term a is zero only when
        // the third point lies on the first segment's line, and collinear segments meet only when
        // their x ranges and y ranges both overlap.
        if (denominator == 0) {
            double a = x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2);
            if (a != 0.0) {
                // lines not collinear.
                return false;
            }

            boolean bx;
            if (x1 >= x3 && x1 <= x4)
                bx = true;
            else if (x1 <= x3 && x1 >= x4)
                bx = true;
            else if (x2 >= x3 && x2 <= x4)
                bx = true;
            else if (x2 <= x3 && x2 >= x4)
                bx = true;
            else if (x3 >= x1 && x3 <= x2)
                bx = true;
            else if (x3 <= x1 && x3 >= x2)
                bx = true;
            else
                return false;

            boolean by;
            if (y1 >= y3 && y1 <= y4)
                by = true;
            else if (y1 <= y3 && y1 >= y4)
                by = true;
            else if (y2 >= y3 && y2 <= y4)
                by = true;
            else if (y2 <= y3 && y2 >= y4)
                by = true;
            else if (y3 >= y1 && y3 <= y2)
                by = true;
            else if (y3 <= y1 && y3 >= y2)
                by = true;
            else
                return false;

            if (bx)
            {
                if (by)
                    return true;
                return false;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    public static boolean crossLine(Location currentLocation, Location oldLocation, LatLng[] points) {
            LatLng lineLocation1 = points[0];
            LatLng lineLocation2 = points[1];
            double x3 = lineLocation1.longitude;
            double y3 = lineLocation1.latitude;
            double x4 = lineLocation2.longitude;
            double y4 = lineLocation2.latitude;

            double x5 = currentLocation.getLongitude();
            double y5 = currentLocation.getLatitude();
            double x6 = oldLocation.getLongitude();
            double y6 = oldLocation.getLatitude();

            // The movement segment runs from the current fix back to the old one; points needs at
            // least two entries and only the first two are read.
            return linesIntersect(x3, y3, x4, y4, x5, y5, x6, y6);


        }
}
