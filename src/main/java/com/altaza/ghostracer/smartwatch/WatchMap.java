/*
 * Renders a 220 by 176 pixel map bitmap for a smartwatch, showing the ghost's route in green, the
 * track being recorded in red and the current GPS fix as a red ring. Positions are projected with
 * Web Mercator to absolute pixels at zoomLevel, and topLeft holds the pixel drawn at the bitmap's
 * corner. createMap must settle zoomLevel and topLeft before drawing any layer, because drawPath
 * and the ring subtract topLeft. ZoomIn and ZoomOut step zoomLevel and redraw at once, while
 * setZoom only takes effect on the next createMap.
 */
package com.altaza.ghostracer.smartwatch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import com.altaza.ghostracer.PhoneRecordService;
import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.database.DB.Track;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.PointerWithPercent;
import com.altaza.ghostracer.shared.geographic.Position;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostRealTime;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class WatchMap {
    /**
     * Readable database opened once in the constructor and reused by each UpdateRoute query.
     */
    private SQLiteDatabase DB;
    private Context mContext;
    PhoneRecordService mService;
    private final String TAG = "smartwatch bitmap";

    private final int zoomLevelMax = 18;
    private final int zoomLevelMin = 8;
    /**
     * Auto-zoom overwrites this on each createMap; the zoom buttons step it within 8 to 18.
     */
    private int zoomLevel = 16;
    /**
     * previousZoomLevel and previousGhost record what ghostWorldPoints was projected for, so that
     * cache is rebuilt only when either changes.
     */
    private int previousZoomLevel = 16;
    private int previousGhost = -1;
    private boolean autoZoom = true;
    /**
     * Set by the zoom buttons so the next createMap keeps the manual level instead of
     * auto-zooming.
     */
    private boolean zoomTemp = false;
    private Point screen = new Point(220,176);
    /**
     * Absolute pixel, at the current zoom, that lands on the bitmap's top-left corner; every layer
     * subtracts it to get screen coordinates.
     */
    private Point topLeft = new Point(0,0);
    /**
     * Ghost route already projected to absolute pixels; it stays valid across pans because the
     * topLeft offset is applied only at draw time.
     */
    private Point ghostWorldPoints[];
    GhostRealTime ghost;

    public WatchMap(Context context, PhoneRecordService rs, Boolean autoZoom) {
        mService = rs;
        mContext = context;
        this.autoZoom = autoZoom;
        DB = TrackingDatabaseHelper.getInstance(mContext).getReadableDatabase();
    }

    /**
     * Clamped at 18; pressing at the limit still redraws at the same level.
     */
    public Bitmap ZoomIn() {
        zoomTemp = true;
        zoomLevel++;
        if (zoomLevel > zoomLevelMax){
            zoomLevel = zoomLevelMax;
        }
        return createMap();
    }
    public Bitmap ZoomOut() {
        zoomTemp = true;
        zoomLevel--;
        if (zoomLevel < zoomLevelMin){
            zoomLevel = zoomLevelMin;
        }
        return createMap();
    }

    public Bitmap createMap() {

        // Without the recording service there is no ghost or location, so no bitmap is made and
        // callers get null.
        if (mService == null) {
            return null;
        }

        Ghost g = mService.getGhostManager().getCurrentGhost();
        // only ghost types 0 and 1 are real-time ghosts
        if (g != null && (g.type == Ghost.NORMAL || g.type == Ghost.GUIDE)) {
            ghost = (GhostRealTime) g;
        }
        else {
            ghost = null;
        }

        // RGB_565 has no alpha, so this base is opaque and the ARGB path layers are composited
        // onto it.
        Bitmap mapBitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.RGB_565);
        Canvas mapCanvas = new Canvas(mapBitmap);

        if (!mService.noLocations()) {
            LatLng posLatlng = getPosOnGhost();
            LatLng gpsLatlng = new LatLng(mService.getLastLocation().getLatitude(), mService.getLastLocation().getLongitude());
            Point posPoint;
            Point gpsPoint;

            // posLatlng is null when there is no real-time ghost, no ghost route or no racer
            // position; the view then centres on the GPS fix.
            if(posLatlng != null) {
                if (autoZoom && !zoomTemp) {
                    // Tries zoom 18 downward and keeps the first level where GPS and ghost
                    // position are within 40% of the screen on both axes, centred on the ghost.
                    // The loop stops above 8, so if nothing fits, zoomLevel ends at 9 and topLeft
                    // is centred on the ghost at that zoom.
                    for (int z = zoomLevelMax; z > zoomLevelMin; z--) {
                        zoomLevel = z;
                        gpsPoint = latlngToPoint(gpsLatlng);
                        posPoint = latlngToPoint(posLatlng);
                        topLeft.x = posPoint.x - screen.x / 2;
                        topLeft.y = posPoint.y - screen.y / 2;

                        if (Math.abs(posPoint.x - gpsPoint.x) < (screen.x * 0.4) && Math.abs(posPoint.y - gpsPoint.y) < (screen.y * 0.4)) {
                            break;
                        }
                    }
                } else {

                    gpsPoint = latlngToPoint(gpsLatlng);
                    posPoint = latlngToPoint(posLatlng);

                    Point centre = posPoint;
                    // The centre moves to the GPS fix only when it is beyond 40% of the screen on
                    // both axes, i.e. more than 88 px across and 70.4 px down at 220 by 176;
                    // otherwise the ghost stays centred.
                    if(Math.abs(posPoint.x - gpsPoint.x) > screen.x * 0.4 && Math.abs(posPoint.y - gpsPoint.y) > screen.y * 0.4) {
                        centre = gpsPoint;
                    }
                    topLeft.x = centre.x - (screen.x / 2);
                    topLeft.y = centre.y - (screen.y / 2);
                }

            } else {
                gpsPoint = latlngToPoint(gpsLatlng);
                topLeft.x = gpsPoint.x - screen.x / 2;
                topLeft.y = gpsPoint.y - screen.y / 2;
            }

            // Called only after topLeft is final, since the route path is offset by it.
            Bitmap routeLayer = UpdateRoute();

            if (ghost != null) {
                if (ghost.ghostpoints != null) {
                    // Reprojection is needed after a zoom change because worldToPixel scales by
                    // 2^zoomLevel, and after a ghost change because the points differ; a pan alone
                    // needs none.
                    if (ghostWorldPoints == null || (previousZoomLevel != zoomLevel || previousGhost != ghost.id)) {
                        ghostWorldPoints = latlngToPoints(ghost.ghostpoints);
                    }
                    if(ghostWorldPoints != null) {
                        // The ghost layer goes down first so the recorded route and the ring are
                        // drawn over it.
                        Bitmap ghostlayer = drawPath(ghostWorldPoints, Color.GREEN, 6);
                        mapCanvas.drawBitmap(ghostlayer, 0, 0, null);
                    }
                }
                previousGhost = ghost.id;
            }

            if (routeLayer != null) {
                mapCanvas.drawBitmap(routeLayer, 0, 0, null);
            }

            Point myPoint = latlngToPoint(gpsLatlng);

            // Converts the GPS fix from absolute pixels to bitmap coordinates.
            myPoint.x = myPoint.x - topLeft.x;
            myPoint.y = myPoint.y - topLeft.y;

            Paint myCircle = new Paint();
            myCircle.setColor(Color.RED);
            myCircle.setStrokeWidth(4);
            myCircle.setStyle(Paint.Style.STROKE);
            myCircle.setAntiAlias(true);

            mapCanvas.drawCircle(myPoint.x, myPoint.y, 15, myCircle);

            // Manual zoom lasts one redraw; the next createMap auto-zooms again if autoZoom is on.
            zoomTemp = false;
            previousZoomLevel = zoomLevel;
        }
        else {
            Paint myCircle = new Paint();
            myCircle.setColor(Color.RED);
            myCircle.setStrokeWidth(4);
            myCircle.setStyle(Paint.Style.STROKE);
            myCircle.setAntiAlias(true);

            // Without a fix the ring sits at the screen's middle; 110 is half the 220 px width.
            mapCanvas.drawCircle(110, screen.y / 2f, 15, myCircle);
        }
        return mapBitmap;
    }
    /**
     * Reads the recording track's rows from track_history and draws them as a red 8 px path;
     * returns null for fewer than two rows.
     */
    private Bitmap UpdateRoute() {
        /**
         * Get points from Database
         */
        long recordKey = PreferencesUtils.getRecordingTrackID(mContext);
        Cursor cursor = DB.rawQuery("SELECT latitude , longitude FROM track_history WHERE key = " + recordKey, null);
        if (cursor != null) {
            int cursorCount = cursor.getCount();
            if (cursorCount > 1) {
                List<LatLng> latLngs = new ArrayList<LatLng>();
                // Short tracks are drawn in full, skipping pause and resume markers.
                if (cursorCount < 40) {
                    while (cursor.moveToNext()) {
                        double lat = cursor.getDouble(0);
                        double lon = cursor.getDouble(1);
                        if (lat != Track.PAUSE_LATITUDE && lat != Track.RESUME_LATITUDE) {
                            latLngs.add(new LatLng(lat, lon));
                        }
                    }
                } else {
                    // latest points at full resolution, then older points sampled
                    cursor.moveToLast();
                    // Walks back 19 rows from the last one, adding the newest first.
                    int timeline = 20;
                    for (int i = 0;  i < (timeline - 1); i++) {
                        double lat = cursor.getDouble(0);
                        double lon = cursor.getDouble(1);
                        if (lat != Track.PAUSE_LATITUDE && lat != Track.RESUME_LATITUDE) {
                            latLngs.add(new LatLng(lat, lon));
                        }
                        cursor.move(-1);
                    }

                    float points = 20;
                    // Spreads 20 samples over the older rows: with 100 rows the increment is 4, so
                    // i from 20 down to 1 gives positions 76, 72, … 4, 0, continuing the line
                    // backward from row 81 to the first row.
                    float increment = (cursorCount - points) / (40 - points);
                    for (int i = (int) points; i > 0; i--) {
                        int newPos = (int)(i*increment - increment);
                        if(newPos < 0){
                            newPos = 0;
                        }
                        cursor.moveToPosition(newPos);
                        double lat = cursor.getDouble(0);
                        double lon = cursor.getDouble(1);
                        if (lat != Track.PAUSE_LATITUDE && lat != Track.RESUME_LATITUDE) {
                            latLngs.add(new LatLng(lat, lon));
                        }
                    }
                }
                // Closed before drawing, since only the collected list is needed from here.
                cursor.close();
                Bitmap pathlayer = drawPath(latLngs.toArray(new LatLng[latLngs.size()]), Color.RED, 8);

                return pathlayer;
            }
            else
                cursor.close();
        }

        return null;
    }
    public void setZoom(Boolean auto) {
        autoZoom = auto;
    }

    /**
     * Projects each LatLng at the current zoom, shifts it by topLeft and joins the points into one
     * round-capped stroke on a screen-sized ARGB layer; an empty array gives a blank layer.
     */
    private Bitmap drawPath(LatLng[] latlngs, int colour, int width){
        Canvas canvas = new Canvas();

        Bitmap bitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        Path path = new Path();
        for(int l=0 ; l < latlngs.length; l++){

            Point point = new Point(latlngToPoint(latlngs[l]));

            if(l == 0) path.moveTo(point.x - topLeft.x, point.y - topLeft.y);
            else path.lineTo(point.x - topLeft.x, point.y - topLeft.y);
        }
        Paint paint = new Paint();
        paint.setColor(colour);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Same drawing for points already in absolute pixels, letting the cached ghost route skip
     * reprojection on each redraw.
     */
    private Bitmap drawPath(Point[] latlngs, int colour, int width){
        Canvas canvas = new Canvas();

        Bitmap bitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        Path path = new Path();
        for(int l=0 ; l < latlngs.length; l++){

            if(l == 0) path.moveTo(latlngs[l].x - topLeft.x, latlngs[l].y - topLeft.y);
            else path.lineTo(latlngs[l].x - topLeft.x, latlngs[l].y - topLeft.y);
        }
        Paint paint = new Paint();
        paint.setColor(colour);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Finds where the racer is along the ghost route by interpolating inside the segment from
     * racerPosition.point to the next point; null when there is no ghost, route or racer position.
     */
    private LatLng getPosOnGhost(){

        if (ghost != null && ghost.ghostpoints != null && ghost.racerPosition != null) {

            if (!(ghost.racerPosition.percent <= 0) && ghost.racerPosition.point != ghost.ghostpoints.length - 1) {
                float[] result = new float[1];
                Location.distanceBetween(ghost.ghostpoints[ghost.racerPosition.point].latitude, ghost.ghostpoints[ghost.racerPosition.point].longitude,
                        ghost.ghostpoints[ghost.racerPosition.point+1].latitude, ghost.ghostpoints[ghost.racerPosition.point+1].longitude, result);
                // Segment length times the fraction covered, e.g. a 50 m segment at percent 0.4
                // gives 20 m, passed on as 0.02 after dividing by 1000.
                float dist = (result[0]) * ghost.racerPosition.percent;
                Location pos = Position.StartLocation(ghost.ghostpoints[ghost.racerPosition.point], ghost.ghostpoints[ghost.racerPosition.point+1]);
                return Position.DistanceBearing( dist / 1000, pos.getLatitude(),pos.getLongitude(), pos.getBearing());
            } else {
                // At percent zero or on the last route point there is no next point to move
                // toward, so the vertex itself is used.
                return ghost.ghostpoints[ghost.racerPosition.point];
            }
        }
        return null;
    }

    /**
     * Position in the 256 by 256 world square at zoom 0, kept as doubles so scaling up does not
     * compound rounding.
     */
    public class WorldPoint {
        double x; double y;
    }


    private Point latlngToPoint(LatLng latLng) {
        WorldPoint mp = latlngToWorld(latLng);
        Point p = worldToPixel(mp);
        return p;
    }

    /**
     * Projects at the current zoomLevel, which is why createMap rebuilds its cache when the zoom
     * changes.
     */
    private Point[] latlngToPoints(LatLng[] latlngs) {
        Point[] points = new Point[latlngs.length];
        for(int p = 0; p < latlngs.length; p++) {
            WorldPoint mp = latlngToWorld(latlngs[p]);
            points[p] = worldToPixel(mp);
        }
        return points;
    }

    // Web Mercator projection to world coordinates at zoom 0
    private WorldPoint latlngToWorld(LatLng latLng) {
        WorldPoint p=new WorldPoint();
        // Longitude -180 maps to 0, 0 to 128 and 180 to 256.
        p.x=(latLng.longitude+180)/360*256;
        // Latitude 0 gives log(1) = 0 and so y = 128, the middle of the square; the pow(2,0)
        // factor is 1.
        p.y=(1-(Math.log(Math.tan(latLng.latitude*Math.PI/180)+1/Math.cos(latLng.latitude*Math.PI/180))/Math.PI))/2*Math.pow(2,0)*256;
        return p;
    }

    private Point worldToPixel(WorldPoint w) {
        Point p = new Point();
        // At zoom 18 the world is 256 * 262144 = 67,108,864 px wide, within int range; fractions
        // are truncated by the casts.
        int scale=1 << zoomLevel;
        p.x = (int)(w.x*scale);
        p.y = (int)(w.y*scale);
        return p;
    }
}
