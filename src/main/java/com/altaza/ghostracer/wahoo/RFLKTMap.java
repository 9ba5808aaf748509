/*
 * Renders a 128x128 map bitmap centred on the service's last location, with a red circle for the
 * rider and, when the current ghost is a NORMAL or GUIDE ghost with points, a black ghost route
 * underneath. Each LatLng is projected with Web Mercator into 256-unit world coordinates and then
 * scaled by 2^zoomLevel to integer pixels. createMap sets topLeft first, and the drawPath methods
 * subtract it from every pixel, so they must only run after it is set. Projected ghost points are
 * cached in ghostWorldPoints and reprojected when the zoom level or ghost id changes. ZoomIn and
 * ZoomOut clamp the zoom to 8..18 and re-render.
 */
package com.altaza.ghostracer.wahoo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import com.altaza.ghostracer.PhoneRecordService;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.Position;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostRealTime;
import com.google.android.gms.maps.model.LatLng;
import com.ralrevio.common.display.DisplayIcon;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RFLKTMap {

    private final String TAG = "smartwatch bitmap";
    /**
     * Upper zoom bound: at 18 the world is 256 * 2^18 = 67,108,864 pixels wide, which still fits
     * in an int Point.
     */
    private final int zoomLevelMax = 18;
    private final int zoomLevelMin = 8;
    private int zoomLevel = 16;
    private int previousZoomLevel = 16;
    /**
     * Id of the ghost whose points are cached in ghostWorldPoints; createMap compares it with the
     * current ghost id to decide whether to reproject.
     */
    private int previousGhost = -1;
    private boolean autoZoom = true;
    /**
     * Set by ZoomIn and ZoomOut, and cleared again at the end of a createMap call that reaches
     * full drawing.
     */
    private boolean zoomTemp = false;
    /**
     * Output size in pixels; half of it is the centring offset, and the Point-based drawPath sizes
     * its overlay from it.
     */
    private Point screen = new Point(128, 128);
    /**
     * A projected position in 0..256 world units, before zoom scaling.
     */
    public class WorldPoint {
        double x;
        double y;
    }

    /**
     * Pixel coordinate, at the current zoom, of the bitmap's top-left corner; subtracting it turns
     * world pixels into bitmap pixels.
     */
    private Point topLeft = new Point(0, 0);
    /**
     * Pixel projections of ghost.ghostpoints at previousZoomLevel.
     */
    private Point[] ghostWorldPoints;

    private Context mContext;

    /**
     * Set on each createMap call; null when the current ghost is not NORMAL or GUIDE, which skips
     * the route.
     */
    GhostRealTime ghost;

    PhoneRecordService mService;

    /**
     * With a null service createMap returns null instead of a bitmap.
     */
    public RFLKTMap(Context context, PhoneRecordService service) {
        super();
        mService = service;
        mContext = context;
    }

    /**
     * Raises the zoom one step, up to 18 at most, then re-renders; for example, calling it at 18
     * leaves the zoom at 18.
     */
    public Bitmap ZoomIn() {
        zoomTemp = true;
        zoomLevel++;
        if (zoomLevel > zoomLevelMax) zoomLevel = zoomLevelMax;
        return createMap();
    }

    /**
     * Lowers the zoom one step, down to 8 at least, then re-renders.
     */
    public Bitmap ZoomOut() {
        zoomTemp = true;
        zoomLevel--;
        if (zoomLevel < zoomLevelMin) zoomLevel = zoomLevelMin;
        return createMap();
    }


    public Bitmap createMap() {
        if (mService == null) return null;
        Ghost currentGhost = mService.getGhostManager().getCurrentGhost();

        // Only these two ghost types are cast to GhostRealTime, so the cast cannot meet other
        // types.
        if (currentGhost.type == Ghost.NORMAL || currentGhost.type == Ghost.GUIDE) {
            ghost = (GhostRealTime) currentGhost;
        } else {
            ghost = null;
        }

        // The drawing surface starts as a 128x128 region of the bitmap from
        // DisplayIcon.toBitmap(5).
        Bitmap canvasBitmap = Bitmap.createBitmap(DisplayIcon.toBitmap(5), 0, 0, 128, 128);
        ByteArrayOutputStream stream=new ByteArrayOutputStream();
        canvasBitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
        stream.toByteArray();
        Canvas canvas = new Canvas(canvasBitmap);

        // With no locations this returns early, drawing a circle at (110, 64), so topLeft, the
        // ghost cache and previousZoomLevel stay unchanged.
        if (mService.noLocations()) {
            Paint paint = new Paint();
            // Set the paint color to Red
            paint.setColor(Color.RED);
            // Set stroke width to 4f
            paint.setStrokeWidth(4f);
            // Set style to stroke
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            // Draw the circle with radius 15
            canvas.drawCircle(110, screen.y/2, 15, paint);
            return canvasBitmap;
        }

        getPosOnGhost();

        LatLng latlng = new LatLng(mService.getLastLocation().getLatitude(), mService.getLastLocation().getLongitude());
        Point dLatLng = latlngToPoint(latlng);

        // Centre the view on the current location
        topLeft.x = dLatLng.x - screen.x/2;
        topLeft.y = dLatLng.y - screen.y/2;

        if (ghost != null) {
            if (ghost.ghostpoints != null) {
                // Reprojects when there is no cache, when the zoom changed since the last full
                // render, or when the ghost changed, because cached pixels depend on both.
                if (ghostWorldPoints == null || previousZoomLevel != zoomLevel || previousGhost != ghost.id) {
                    ghostWorldPoints = latlngToPoints(ghost.ghostpoints);
                }
                // The overlay matches the screen size, so it is drawn at the origin.
                if (ghostWorldPoints != null) canvas.drawBitmap(drawPath(this.ghostWorldPoints, Color.BLACK, 6), 0, 0, null);
            }
            previousGhost = ghost.id;
        }

        // Since topLeft was derived from this same point, the subtraction always lands the rider
        // at (64, 64).
        Point latlngWorld = latlngToPoint(latlng);
        latlngWorld.x = latlngWorld.x - topLeft.x;
        latlngWorld.y = latlngWorld.y - topLeft.y;

        Paint paint = new Paint();
        // Set the paint color to Red
        paint.setColor(Color.RED);
        // Set stroke width to 4f
        paint.setStrokeWidth(4f);
        // Set style to stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // Draw the circle at the current location with radius 15
        canvas.drawCircle(latlngWorld.x, latlngWorld.y, 15, paint);

        zoomTemp = false;
        // Recorded only after drawing, so the next call can detect a zoom change against this
        // render.
        previousZoomLevel = zoomLevel;
        return canvasBitmap;
    }

    /**
     * Builds a red route from the track_live table, reading latitude from column 1 and longitude
     * from column 2. With fewer than 40 rows it uses every row. Otherwise it takes the 19 newest
     * rows, walking backwards, and then 20 older rows sampled evenly. It returns null when there
     * are 0 or 1 rows.
     */
    private Bitmap UpdateRoute(){
        Cursor cursor = TrackingDatabaseHelper.getInstance(mContext).getReadableDatabase().rawQuery("SELECT * FROM track_live", null);
        int numRows;
        if (cursor != null && (numRows = cursor.getCount()) > 1) {
            List<LatLng> locations = new ArrayList<>();
            if (numRows < 40) {
                while (cursor.moveToNext()) {
                    double tLat = cursor.getDouble(1);
                    double tLng = cursor.getDouble(2);
                    locations.add(new LatLng(tLat, tLng));
                }
            } else {
                cursor.moveToLast();
                for (int i = 0; i < 19; i++) {
                    double tLat = cursor.getDouble(1);
                    double tLng = cursor.getDouble(2);
                    locations.add(new LatLng(tLat, tLng));
                    cursor.move(-1);
                }
                // Sample the older part of the track at a fixed interval
                float interval = (float)(numRows-20)/(float)(40-20);
                // Each sample sits at row (i - 1) * interval; for example, with 100 rows the
                // interval is 80 / 20 = 4, so it visits rows 76, 72, ..., 4, 0.
                for (int i = 20; i > 0; i--) {
                    cursor.getPosition();
                    int temp = (int) ((float) i * interval - interval);
                    if (temp < 0) temp = 0;
                    cursor.moveToPosition(temp);
                    cursor.getPosition();
                    double tLat = cursor.getDouble(1);
                    double tLng = cursor.getDouble(2);
                    locations.add(new LatLng(tLat, tLng));
                }
            }
            LatLng[] points = locations.toArray(new LatLng[locations.size()]);
            cursor.close();
            return drawPath(points, Color.RED, 8);
        }
        if (cursor != null) cursor.close();
        return null;
    }

    public void setZoom(Boolean zoom) {
        autoZoom = zoom;
    }

    /**
     * Projects each LatLng at the current zoom while drawing, instead of using the cache, and
     * draws onto a 128x128 copy of the DisplayIcon bitmap. The first point starts the path and the
     * others add line segments. An empty array gives an empty path.
     */
    private Bitmap drawPath(LatLng[] ghostpoints, int colour, int width) {
        Canvas canvas = new Canvas();
        Bitmap ghostBitmap = Bitmap.createBitmap(DisplayIcon.toBitmap(5), 0, 0, 128, 128);
        canvas.setBitmap(ghostBitmap);
        Path path = new Path();


        for (int i = 0; i < ghostpoints.length; i++) {
            Point point = new Point(latlngToPoint(ghostpoints[i]));
            if (i == 0) {
                path.moveTo((float) point.x - topLeft.x, (float) point.y - topLeft.y);
            } else {
                path.lineTo((float) point.x - topLeft.x, (float) point.y - topLeft.y);
            }
        }
        Paint paint = new Paint();
        // Set the paint color
        paint.setColor(colour);
        // Set stroke width
        paint.setStrokeWidth(width);
        // Set style to stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        return ghostBitmap;
    }

    public static Bitmap getBitmap() {
        // The circle at (4, 2) with radius 2 reaches x = 6, so its right edge is clipped by this
        // 5x5 bitmap.
        Bitmap noticeBitmap = Bitmap.createBitmap(DisplayIcon.toBitmap(5), 0, 0, 5, 5);
        Canvas canvas = new Canvas();
        canvas.setBitmap(noticeBitmap);
        Paint paint = new Paint();
        // Set the paint color to Black
        paint.setColor(Color.BLACK);
        // Set stroke width to 1f
        paint.setStrokeWidth(1f);
        // Set style to stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // Draw the circle at (4,2) with radius 2
        canvas.drawCircle(4, 2, 2, paint);
        return noticeBitmap;
    }


    /**
     * Define the path on the map to be drawn
     */
    private Bitmap drawPath(Point[] ghostpoints, int colour, int width) {
        // The overlay is a transparent ARGB_8888 bitmap, so only the stroke covers the map when
        // createMap draws it. The points must already be projected at the zoom that topLeft used.
        Canvas canvas = new Canvas();
        Bitmap ghostBitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(ghostBitmap);
        Path path = new Path();


        for (int i = 0; i < ghostpoints.length; i++) {
            if (i == 0) {
                path.moveTo((float) ghostpoints[i].x - topLeft.x, (float) ghostpoints[i].y - topLeft.y);
            } else {
                path.lineTo((float) ghostpoints[i].x - topLeft.x, (float) ghostpoints[i].y - topLeft.y);
            }
        }
        Paint paint = new Paint();
        // Set the paint color
        paint.setColor(colour);
        // Set stroke width
        paint.setStrokeWidth(width);
        // Set style to stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // Round caps and joins keep the thick route line smooth at sharp turns.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        return ghostBitmap;
    }

    /**
     * Returns the ghost's interpolated position. It returns null without route data, or the
     * segment's start point when percent is not positive or the point is the last one. Otherwise
     * it walks percent of the segment length from the start; for example, a 200 m segment at
     * percent 0.25 gives 50 m, passed on as 0.05.
     */
    private LatLng getPosOnGhost() {
        if (ghost == null || ghost.ghostpoints == null || ghost.racerPosition == null) {
            return null;
        }
        if (ghost.racerPosition.percent <= 0 || ghost.racerPosition.point == ghost.ghostpoints.length - 1) {
            return ghost.ghostpoints[ghost.racerPosition.point];
        }
        float rDist[] = new float[1];
        Location.distanceBetween(
                ghost.ghostpoints[ghost.racerPosition.point].latitude,
                ghost.ghostpoints[ghost.racerPosition.point].longitude,
                ghost.ghostpoints[ghost.racerPosition.point + 1].latitude,
                ghost.ghostpoints[ghost.racerPosition.point + 1].longitude,
                rDist);
        float xDist = rDist[0] * ghost.racerPosition.percent;
        Location loc = Position.StartLocation(ghost.ghostpoints[ghost.racerPosition.point], ghost.ghostpoints[ghost.racerPosition.point + 1]);
        // distanceBetween yields metres, so dividing by 1000 converts to kilometres.
        return Position.DistanceBearing(xDist/1000, loc.getLatitude(), loc.getLongitude(), loc.getBearing());
    }

    private Point latlngToPoint(LatLng latlng) {
        WorldPoint temp = latlngToWorld(latlng);
        Point tempPoint = worldToPixel(temp);
        return tempPoint;
    }

    private Point[] latlngToPoints(LatLng[] latlngArray) {
        Point[] pointArray = new Point[latlngArray.length];
        for (int i = 0; i < latlngArray.length; i++) {
            WorldPoint temp = latlngToWorld(latlngArray[i]);
            Point tempPoint = worldToPixel(temp);
            pointArray[i] = tempPoint;
        }
        return pointArray;
    }

    // Web Mercator projection into 256x256 world coordinates
    private WorldPoint latlngToWorld(LatLng latlng) {
        WorldPoint world = new WorldPoint();
        // Longitude maps linearly onto 0..256; for example, 0° gives 128.
        world.x = (latlng.longitude + 180) / 360 * 256;

        double latRad = latlng.latitude * Math.PI / 180;
        // Latitude 0 gives log(1) = 0 and so y = 128. y grows without bound toward the poles, and
        // Math.pow(2, 0) is 1.
        world.y = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * Math.pow(2, 0) * 256;
        return world;
    }

    private Point worldToPixel(WorldPoint worldPoint) {
        // Each zoom level doubles the scale; at 16 the scale is 65536, so world x 128 becomes
        // pixel 8,388,608, with the int cast truncating.
        int scale = 1 << zoomLevel;

        Point pixel = new Point();
        pixel.x = (int) (worldPoint.x * scale);
        pixel.y = (int) (worldPoint.y * scale);
        return pixel;
    }
}
