/*
 * Renders a simple track map for a watch screen, centred on the last location from RecordService.
 * Update stores the service and schedules a redraw. Each onDraw then builds a new bitmap in
 * drawMap: the current ghost's route goes down first, the live track from the track_live table on
 * top of it, and a circle marks the current position. Points are projected with the Web Mercator
 * formula at zoomLevel and shifted by topLeft, so the current position sits at the centre. Double
 * taps change the zoom, and the projected ghost route is cached until the zoom or ghost id
 * changes.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.shared.geographic.PointerWithPercent;
import com.altaza.ghostracer.shared.geographic.Position;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostRealTime;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/***
 * Drawing a polyline by the points on the map.
 */

public class WearViewMapBasic extends View {
    private final String TAG = "smartwatch bitmap";
    /**
     * Bounds that ZoomIn and ZoomOut clamp zoomLevel to.
     */
    private final int zoomLevelMax = 18;
    private final int zoomLevelMin = 8;
    /**
     * Exponent of the scale in worldToPixel: at 16 a zoom-0 world coordinate is multiplied by
     * 65536.
     */
    private int zoomLevel = 16;
    /**
     * Zoom of the last frame drawn with a location; drawMap compares it with zoomLevel to decide
     * whether ghostWorldPoints must be reprojected.
     */
    private int previousZoomLevel = 16;
    RecordService mService;
    GhostRealTime ghost;
    /**
     * Ghost route in pixel coordinates at the zoom it was computed for, reused across frames so
     * the route is not reprojected each draw.
     */
    private Point[] ghostWorldPoints;
    /**
     * Id of the ghost whose points are cached; -1 until a ghost has been drawn.
     */
    private int previousGhost = -1;


    private Paint trackPaint; //paint for the actual track
    private Paint ghostPaint; //paint for the ghost track

    private GestureDetector mDetector = null;
    private boolean autoZoom = true;
    private boolean zoomTemp = false;
    private Context mContext;

    /**
     * View size in pixels from onSizeChanged; it stays zero until the first layout, and every
     * bitmap is allocated at this size.
     */
    private Point screen = new Point(0, 0);
    /**
     * Pixel-space position of the screen's top-left corner, subtracted from every projected point
     * before drawing.
     */
    private Point topLeft = new Point(0, 0);


    /**
     * Display density, used to turn dp sizes into pixels.
     */
    private float mDips = 0;

    public WearViewMapBasic(Context context, Boolean Zoom) {
        super(context);
        autoZoom = Zoom;
        mContext = context;

        initDrawingTools();
        if (mDetector == null) {

            // Taps are routed through this detector to MyGestureListener for double-tap zooming.
            mDetector = new GestureDetector(context, new MyGestureListener());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event goes to the detector, and its result decides whether the view consumes
        // the event.
        return mDetector.onTouchEvent(event);
    }


    private void initDrawingTools() {
        Resources r = this.getResources();
        mDips = r.getDisplayMetrics().density;
        ghostPaint = new Paint();
        trackPaint = new Paint();
        ghostPaint.setColor(r.getColor(R.color.custom_theme_green));
        // 5 dp stroke: on a density-2 screen this is 10 pixels.
        ghostPaint.setStrokeWidth(5 * mDips);

        ghostPaint.setStyle(Paint.Style.STROKE);
        ghostPaint.setAntiAlias(true);
        ghostPaint.setStrokeCap(Paint.Cap.ROUND);
        ghostPaint.setStrokeJoin(Paint.Join.ROUND);

        trackPaint.setColor(getResources().getColor(R.color.custom_theme_red));
        trackPaint.setStrokeWidth(5 * mDips);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);

    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        screen.x = w;
        screen.y = h;

    }

    /**
     * let mView update map screen.
     */
    public void Update(RecordService mService) {
        this.mService = mService;
        // postInvalidate can be called from a non-UI thread; it schedules onDraw, which rebuilds
        // the whole map from the service.
        postInvalidate();

    }


    private Bitmap drawMap() {
        // The opaque base layer; the path layers are ARGB_8888 so their empty areas stay
        // transparent when composited onto it.
        Bitmap backgroundBitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(backgroundBitmap);
        if (mService != null) {
            Ghost ghost = mService.getGhostManager().getCurrentGhost();
            // Only NORMAL and GUIDE ghosts are cast to GhostRealTime; other types clear the field,
            // and a null current ghost leaves the previous one in place.
            if (ghost != null) {
                if (ghost.type == Ghost.NORMAL || ghost.type == Ghost.GUIDE) {
                    this.ghost = (GhostRealTime) ghost;
                } else {
                    this.ghost = null;
                }
            }

            if (!mService.noLocations()) {
                LatLng currentLatLng = new LatLng(mService.getLastLocation().getLatitude(), mService.getLastLocation().getLongitude());
                Point worldPoint = latlngToPoint(currentLatLng);
                // Centres the view on the current position: a world x of 1000 on a 320-pixel-wide
                // screen gives topLeft.x 840, so the position draws at x 160.
                topLeft.x = worldPoint.x - screen.x / 2;
                topLeft.y = worldPoint.y - screen.y / 2;


                if (this.ghost != null) {
                    LatLng[] ghostpoints = this.ghost.ghostpoints;
                    if (ghostpoints != null) {
                        // Reprojects when nothing is cached, when the zoom changed since the last
                        // located frame, or when a different ghost is now current.
                        if (ghostWorldPoints == null || previousZoomLevel != zoomLevel || previousGhost != this.ghost.id) {
                            ghostWorldPoints = latlngToPoints(ghostpoints);
                        }
                        if (ghostWorldPoints != null) {
                            Bitmap ghPath = drawPath(ghostWorldPoints, ghostPaint);
                            canvas.drawBitmap(ghPath, 0, 0, null);
                        }

                    }
                    previousGhost = this.ghost.id;

                }

                // Drawn after the ghost route, so the live track appears on top of it.
                Bitmap livePath = UpdateRoute();
                if (livePath != null)
                    canvas.drawBitmap(livePath, 0, 0, null);

                Point currentPoint = latlngToPoint(currentLatLng);

                //mark the current location
                currentPoint.x -= topLeft.x;
                currentPoint.y -= topLeft.y;
                canvas.drawCircle(currentPoint.x, currentPoint.y, 10 * mDips, trackPaint);
                zoomTemp = false;
                // Records the zoom the cache now matches, so later frames skip reprojection until
                // the next zoom change.
                previousZoomLevel = zoomLevel;

            } else {
                // no locations
                canvas.drawCircle(screen.x / 2, screen.y / 2, 15 * mDips, trackPaint);

            }
        } else {
            // no service
            canvas.drawCircle(screen.x / 2, screen.y / 2, 15 * mDips, trackPaint);

        }


        return backgroundBitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Skipped until the view has a size, since Bitmap.createBitmap rejects a zero width.
        if (screen.x > 0) {
            canvas.drawBitmap(drawMap(), 0, 0, null);
        }
    }


    private Bitmap UpdateRoute() {
        Bitmap livePath;

        // Reads every live track row; the path is rebuilt and reprojected on each draw.
        SQLiteDatabase db = TrackingDatabaseHelper.getInstance(mContext).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT latitude, longitude FROM track_live", null);
        if (c != null) {

            int rows = c.getCount();
            // A single point cannot form a line, so fewer than two rows give no path.
            if (rows > 1) {
                List<LatLng> latLngs = new ArrayList<LatLng>();
                if (rows < 40) {
                    double lat;
                    double lng;

                    while (c.moveToNext()) {
                        lat = c.getDouble(0);
                        lng = c.getDouble(1);
                        latLngs.add(new LatLng(lat, lng));
                    }
                } else {
                    // 19 most recent points
                    c.moveToLast();
                    double lat;
                    double lng;
                    for (int i = 0; i < 19; i++) {
                        lat = c.getDouble(0);
                        lng = c.getDouble(1);
                        latLngs.add(new LatLng(lat, lng));
                        c.move(-1);
                    }
                    // 20 points sampled from the rest of the track
                    float pointsLeft = rows - 20;
                    // Example with 100 rows: pointsLeft is 80 and the increment 4, so the sampled
                    // positions are 76, 72 and so on down to 0, after rows 99 to 81 from the loop
                    // above.
                    float incrementFloat = pointsLeft / (40 - 20);


                    for (int i = 20; i > 0; i--) {
                        int getLinePos = (int) (i * incrementFloat - (incrementFloat));
                        if (getLinePos < 0)
                            getLinePos = 0;
                        c.moveToPosition(getLinePos);
                        lat = c.getDouble(0);
                        lng = c.getDouble(1);
                        latLngs.add(new LatLng(lat, lng));

                    }
                }
                // The cursor is closed on both branches before returning.
                c.close();

                livePath = drawPath(latLngs.toArray(new LatLng[latLngs.size()]), trackPaint);
            } else {
                livePath = null;
                c.close();
            }


        } else {
            livePath = null;
        }
        return livePath;
    }

    /**
     * Projects each point at the current zoom and offsets it by topLeft; the first point starts
     * the path and each later one extends it. An empty array yields a blank layer.
     */
    private Bitmap drawPath(LatLng[] latlng, Paint paint) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        Path path = new Path();

        boolean firstRun = true;

        for (int i = 0; i < latlng.length; i++) {
            Point point = new Point(latlngToPoint(latlng[i]));

            if (firstRun) {

                path.moveTo(point.x - topLeft.x, point.y - topLeft.y);
                firstRun = false;

            } else {
                path.lineTo(point.x - topLeft.x, point.y - topLeft.y);
            }
        }

        canvas.drawPath(path, paint);
        return bitmap;

    }

    /**
     * Same drawing as the LatLng version, but takes points already projected, such as the cached
     * ghost route.
     */
    private Bitmap drawPath(Point[] points, Paint paint) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        Path path = new Path();

        for (int i = 0; i < points.length; i++) {

            if (i == 0) {

                path.moveTo(points[i].x - topLeft.x, points[i].y - topLeft.y);

            } else {
                path.lineTo(points[i].x - topLeft.x, points[i].y - topLeft.y);
            }
        }

        canvas.drawPath(path, paint);
        return bitmap;

    }

    /**
     * Interpolates the racer's position along the ghost route. At a vertex or the last point it
     * returns that vertex; otherwise it moves from the segment start along its bearing by the
     * segment length times percent. For example, a 200 m segment at percent 0.25 gives 50 m,
     * passed as 0.05 because the metres are divided by 1000.
     */
    private LatLng getPosOnGhost() {
        LatLng ghostPos = null;

        if (ghost != null && ghost.ghostpoints != null && ghost.racerPosition != null) {
            PointerWithPercent pos = ghost.racerPosition;
            if (pos.percent <= 0 || pos.point == ghost.ghostpoints.length - 1) {  //check if percent is more than zero and if last point has been reached
                ghostPos = ghost.ghostpoints[pos.point];
            } else {
                float[] dist = new float[1];
                LatLng pointA = ghost.ghostpoints[pos.point];
                LatLng pointB = ghost.ghostpoints[pos.point + 1];
                Location.distanceBetween(pointA.latitude, pointA.longitude, pointB.latitude, pointB.longitude, dist);
                float length = dist[0] * pos.percent;

                Location currentLoc = Position.StartLocation(ghost.ghostpoints[pos.point], ghost.ghostpoints[pos.point + 1]);
                ghostPos = Position.DistanceBearing(length / 1000, currentLoc.getLatitude(), currentLoc.getLongitude(), currentLoc.getBearing());
            }


        }

        return ghostPos;
    }

    private Point latlngToPoint(LatLng latLng) {
        // Zoom-0 world coordinates are scaled to pixels at the current zoom.
        return worldToPixel(latlngToWorld(latLng));
    }

    private Point[] latlngToPoints(LatLng[] latLngs) {
        Point[] points = new Point[latLngs.length];
        for (int i = 0; i < latLngs.length; i++) {
            WorldPoint worldPoint = latlngToWorld(latLngs[i]);
            points[i] = worldToPixel(worldPoint);
        }
        return points;
    }

    /**
     * Web Mercator at zoom 0 maps the world onto a 256-unit square: longitude -180 gives x 0, 0
     * gives 128 and 180 gives 256. Latitude 0 gives log(tan 0 + 1/cos 0) = log 1 = 0, so y is 128.
     * The (1 << 0) factor is 1.
     */
    private WorldPoint latlngToWorld(LatLng latLng) {
        WorldPoint worldPoint = new WorldPoint();
        worldPoint.x = ((latLng.longitude + 180.0) / 360.0 * 256.0);
        worldPoint.y = (1 - (Math.log(Math.tan(latLng.latitude * Math.PI / 180) + 1 / Math.cos(latLng.latitude * Math.PI / 180)) / Math.PI)) / 2 * (1 << 0) * 256;
        return worldPoint;

    }

    public void ZoomIn() {
        // The zoom change makes zoomLevel differ from previousZoomLevel, so the next draw
        // reprojects the ghost route.
        zoomTemp = true;

        zoomLevel++;
        if (zoomLevel > zoomLevelMax)
            zoomLevel = zoomLevelMax;
        postInvalidate();
    }

    public void ZoomOut() {
        zoomTemp = true;

        zoomLevel--;
        if (zoomLevel < zoomLevelMin)
            zoomLevel = zoomLevelMin;
        postInvalidate();
    }

    private Point worldToPixel(WorldPoint worldPoint) {

        // Scale is 2^zoom, and the result is truncated to int: at zoom 16, world x 128 becomes
        // 8388608. At the maximum zoom of 18 the largest value is 67108864, which fits an int.
        double scale = 1 << zoomLevel;
        return new Point((int) (worldPoint.x * scale), (int) (worldPoint.y * scale));
    }

    public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {

            // Claiming the down event lets the detector see the rest of the gesture, which it
            // needs to recognise a double tap.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap on the left half zooms out and one on the right half zooms in; on a
            // 320-pixel screen a tap at x 100 zooms out.
            if (e.getX() < screen.x / 2)
                ZoomOut();
            else
                ZoomIn();

            return true;
        }

    }

    /**
     * Zoom-0 Mercator coordinates in the 0 to 256 range, kept as doubles until worldToPixel scales
     * and truncates them.
     */
    public class WorldPoint {
        double x;
        double y;
    }


}
