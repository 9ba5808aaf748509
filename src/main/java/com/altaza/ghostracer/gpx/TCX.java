/*
 * Reads one activity's summary row, its lap rows and its recorded track points from an SQLite
 * database, and writes them as a Training Center XML document to a Writer the caller supplies. The
 * constructor sets up a UTC timestamp formatter and reads two preference flags. exportWithSport
 * opens the serializer, writes the Activity wrapper with its sport and Id, then hands off to
 * exportLaps. exportLaps chooses exportHasLaps, which walks the stored laps and one shared
 * track-point cursor together, or exportNoLaps, which writes every point as a single lap. Both
 * writers use the mXML serializer field, the sport field and addExtensions, and split a lap's
 * points into separate Track elements wherever a pause or resume marker row appears.
 */
package com.altaza.ghostracer.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;

import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.database.DB;

import org.kxml2.io.KXmlSerializer;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Exports the selected activity into a Garmin Training Center XML file (.TCX format)
 */
public class TCX {
    /**
     * Column positions in the track_history projection built in exportLaps; they must stay in step
     * with the order of that projection array.
     */
    private static final int TIME = 0;
    private static final int LATITUDE = 1;
    private static final int LONGITUDE = 2;
    private static final int ALTITUDE = 3;
    private static final int SPEED = 4;
    private static final int HEARTRATE = 5;
    private static final int CADENCE = 6;
    private static final int POWER = 7;
    /**
     * Database handle stored by the constructor and queried by exportWithSport and exportLaps; it
     * is not closed here.
     */
    SQLiteDatabase mDB;
    /**
     * Serializer for the export in progress; it is created in exportWithSport and set back to null
     * when that export ends or fails, so the lap writers only work during an export.
     */
    KXmlSerializer mXML = null;
    String notes = null;
    /**
     * One formatter per instance, reused by formatTime for every timestamp written.
     */
    SimpleDateFormat simpleDateFormat = null;
    /**
     * Picks between the plain Cadence element for cycling and the RunCadence extension for
     * running; exportWithSport overwrites it only when the activity column is not null.
     */
    int sport = Constants.CYCLING;
    /**
     * If this value is true then a lap without any exported trackpoints still gets a track
     * holding a single trackpoint with the activity start time.
     * Otherwise, no track section is added for such a lap.
     */
    private boolean addGratuitousTrack = false;
    
    /**
     * If set to true, the running cadence will be halved when exporting.
     */
    boolean halfCadence = true;
    
    /**
     * If set to true, the speed column will be exported to .tcx files
     */
    boolean exportSpeed = false;
    /**
     * Assigns the database and sets date/time format to UTC.<br>
     * <br>
     * You need to call this method before calling export()
     */
    public TCX(Context context, SQLiteDatabase mDB) {
        this.mDB = mDB;
        // The pattern writes a literal 'Z', so the formatter has to run in UTC, which the next
        // statement sets; otherwise local times would carry a UTC marker.
        this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);       
        /* "2012-01-20T19:42:15Z" */
        this.simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // The preferences are read once here, so changes made later do not affect an instance that
        // already exists.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        halfCadence = prefs.getBoolean("pref_half_cadence", true);
        exportSpeed = prefs.getBoolean("pref_export_speed", false);
        Timber.d("half cadence = %b", halfCadence);
    }
    
    /**
     * Uses the ISO 8601 format for UTC time:<br>
     * Eg:<br>
     * "2012-01-20T19:42:15Z"
     * @param unixTimeInSeconds 
     * @return time as a ISO8601 formatted string
     */
    public String formatTime(long unixTimeInSeconds) {
        // Input is whole seconds and is scaled to the milliseconds Date expects, e.g. 0 gives
        // "1970-01-01T00:00:00Z" and 86400 gives "1970-01-02T00:00:00Z".
        return this.simpleDateFormat.format(new Date(unixTimeInSeconds * 1000));
    }
    
    /**
     * Passes the arguments straight to exportWithSport; both produce the same document.
     */
    public void export(long activityToExport, Writer writer) throws IOException {
        exportWithSport(activityToExport, writer);
    }
  
    /**
     * Formats the activity to a .tcx document and allows for dynamic activityToExport sports.
     * @param activityToExport id of the activity row
     * @param writer
     * @throws IOException
     */
    public void exportWithSport(long activityToExport, Writer writer) throws IOException {
        
        // Projection indexes used below: 1 is the start time (date), 2 the sport code (activity),
        // 3 the calories.
        String[] keyProjection = {"name", "date", "activity", "calories"};
        // Expects exactly one summary row for the id; only the first row is read.
        Cursor key = mDB.query("key", keyProjection, "_id = " + activityToExport, null, null, null, null);
        key.moveToFirst();
        
        // get the start time of the activityToExport
        long startTime = key.getLong(1);
        // On an IOException the cursor is closed and the serializer dropped before the exception
        // is rethrown, so the instance can start a new export.
        try {
            mXML = new KXmlSerializer();
            mXML.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone="yes".
            mXML.startDocument("UTF-8", true);
            mXML.startTag("", "TrainingCenterDatabase");
            // Declares the ext prefix on the root element; addExtensions also puts the same
            // namespace URI on each TPX element as its default namespace.
            mXML.attribute("", "xmlns:ext", "http://www.garmin.com/xmlschemas/ActivityExtension/v2");
            mXML.attribute("", "xmlns", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2");
            mXML.startTag("", "Activities");
            
            mXML.startTag("", "Activity");
            // A null sport column gives "Running"; known codes map to Biking or Running, and any
            // other code gives "Other".
            if (key.isNull(2)) {
                mXML.attribute("", "Sport", "Running");
            } else {
                sport = key.getInt(2);
                switch (sport) {
                case Constants.CYCLING:
                    mXML.attribute("", "Sport", "Biking");
                    break;
                case Constants.RUNNING:
                    mXML.attribute("", "Sport", "Running");
                    break;
                default:
                    mXML.attribute("", "Sport", "Other");
                }
            }
            
            // The activity Id is its start time in ISO 8601 form.
            mXML.startTag("", "Id");
            {
                String timeStamp = formatTime(startTime);
                mXML.text(timeStamp);
            }
            mXML.endTag("", "Id");
            
            // Calories come from column 3 but are only written by exportNoLaps; the stored-lap
            // path ignores them.
            exportLaps(activityToExport, startTime, key.getInt(3));    
            
            mXML.endTag("", "Activity");
            mXML.endTag("", "Activities");
    
            mXML.endTag("", "TrainingCenterDatabase");
            // The writer is flushed but not closed; the caller owns it.
            mXML.flush();
            mXML.endDocument();
            mXML = null;
            key.close();
        } catch (IOException e) {
            key.close();
            mXML = null;
            throw e;
        }
    }

    /**
     * Writes the laps for this activity
     * @param activityToExport
     * @param startTime UNIX time 
     * @param calories
     * @throws IOException
     */
    private void exportLaps(long activityToExport, long startTime, int calories) throws IOException {
        // Column indexes used in exportHasLaps: 0 lap number, 1 distance, 2 time, 3 type, 4 total
        // time, 5 timestamp.
        String[] columns = {DB.LAP.LAP_NUMBER, DB.LAP.DISTANCE, DB.LAP.TIME, DB.LAP.TYPE, DB.LAP.TOTAL_TIME, DB.LAP.TIMESTAMP};
        // Only laps of this activity with a positive distance are selected; no order is given, so
        // laps arrive in the order the database returns them.
        Cursor laps = mDB.query(DB.LAP.TABLE, columns, DB.LAP.DISTANCE + " > " + 0 + " and " + DB.LAP.KEY + " = " + activityToExport, null, null, null, null);
        
        String[] projection = {"timeStamp", "latitude", "longitude", "altitude", "speed", "heartRate", "cadence", "power"};
        // Points are read in the order the database returns them, and the lap walk hands them out
        // in that order against each lap's end time.
        Cursor trackpoints = mDB.query("track_history", projection, "key = ?", new String[]{String.valueOf(activityToExport)}, null, null, null);
        
        try {
            // Any lap with positive distance selects the stored-lap writer; otherwise the whole
            // track becomes one lap.
            if (laps.getCount() > 0) {
                // Export the laps as they were recorded
                exportHasLaps(startTime, laps, trackpoints);
            } else {
                exportNoLaps(startTime, trackpoints, calories);
            }
        } finally {
            // The cursors are closed here whether or not the writer throws.
            laps.close();
            trackpoints.close();
        }
    }
    
    /**
     * This section treats laps true to what the user saved in the DB
     * @param startTime
     * @param laps
     * @param trackpoints
     * @throws IOException
     */
    private void exportHasLaps(long startTime, Cursor laps, Cursor trackpoints) throws IOException {
        
        // Turns true once a point is written for the current lap; it decides whether the
        // placeholder track is added.
        boolean lapHasTrackpoints = false;
        
        // Laps form the outer loop, and the track-point cursor is shared and never rewound, so
        // each point goes to the first exported lap whose end time is at or after its timestamp.
        boolean isNextLap = laps.moveToFirst();
        boolean isNextTrackpoint = trackpoints.moveToFirst();
        laps.getCount();
        // Holds the previous exported lap's end time, which becomes the next lap's StartTime.
        long lapStartTime = 0;
        long lapEndTime;
        
        // Running distance across all laps, so each Trackpoint's DistanceMeters counts from the
        // activity start and not from the lap start.
        float totalDist = 0;
        float lat = 0;
        float lon = 0;
        long time = 0;
        while (isNextLap) {
            float lapDistance = laps.getFloat(1);
            
            // We don't export laps with no distance or no duration
            if (lapDistance != 0 && (laps.getLong(2) != 0)) {
                // Lap number 1 takes its start from the first remaining track point; every other
                // lap starts where the previous exported lap ended.
                int lapNumber = laps.getInt(0);
                
                /*
                 * This is a new lap, so reset this boolean
                 */
                lapHasTrackpoints = false;
                
                mXML.startTag("", "Lap");
                
                /*
                 * The startTime of the first lap is the first track timestamp. Otherwise it's the end of the previous lap
                 */
                if (isNextTrackpoint && lapNumber == 1) {
                    mXML.attribute("", "StartTime", formatTime(trackpoints.getLong(TIME)));
                } else {
                    mXML.attribute("", "StartTime", formatTime(lapStartTime));
                }
    
                /* The lap ends at its stored timestamp, or at the activity start time
                 * plus the lap's total time if no timestamp was stored
                 */
                if (laps.isNull(5) || laps.getLong(5) == 0) {
                    // Example: start time 1000 and total time 600 with no stored timestamp give an
                    // end time of 1600.
                    lapEndTime = startTime + laps.getLong(4);
                } else {
                    lapEndTime = laps.getLong(5);
                }
                
                mXML.startTag("", "TotalTimeSeconds");
                // Lap time and distance are the stored lap values, not totals worked out from the
                // points.
                mXML.text("" + laps.getLong(2));
                mXML.endTag("", "TotalTimeSeconds");
                
                mXML.startTag("", "DistanceMeters");
                mXML.text("" + laps.getFloat(1));
                mXML.endTag("", "DistanceMeters");
                
                mXML.startTag("", "Intensity");
                mXML.text("Active");
                mXML.endTag("", "Intensity");
                
                mXML.startTag("", "TriggerMethod");
                mXML.text("Manual");
                mXML.endTag("", "TriggerMethod");
                
                // Heart rate figures are reset for each lap, so the average and maximum cover only
                // this lap's written points.
                long heartRateTotal = 0;
                long heartBeatCount = 0;
                int maxHR = 0;
                
                // While we are within the bounds of the lap
                if (isNextTrackpoint && (trackpoints.getLong(TIME) <= lapEndTime)){
                    mXML.startTag("", "Track");
                    boolean closedTrack = false;
                    // The previous position is reset for each lap, so the first point of a lap
                    // adds no distance from the last point of the lap before it.
                    float prevLat = 0;
                    float prevLon = 0;
                    long prevTime = 0;

                    while (isNextTrackpoint && trackpoints.getLong(TIME) <= lapEndTime) {
                        time = trackpoints.getLong(TIME);
                        lat = trackpoints.getFloat(LATITUDE);
                        lon = trackpoints.getFloat(LONGITUDE);
                        
                        // A point is written only if its time or position differs from the last
                        // written point, it is not a pause or resume marker, and no pause is open.
                        if ((time != prevTime || lat != prevLat || lon != prevLon) && lat != DB.Track.RESUME_LATITUDE && lat != DB.Track.PAUSE_LATITUDE && !closedTrack) {
                            /*
                             * Export the track data for this point. We won't export the line if it's the same data as the previous line
                             */
                            lapHasTrackpoints = true;
                            
                            mXML.startTag("", "Trackpoint");
                            
                            // Time
                            mXML.startTag("", "Time");
                            mXML.text(formatTime(time));
                            mXML.endTag("", "Time");
                            
                            // Position
                            mXML.startTag("", "Position");
                                    mXML.startTag("", "LatitudeDegrees");
                                    mXML.text("" + lat);
                                    mXML.endTag("", "LatitudeDegrees");
                                    mXML.startTag("", "LongitudeDegrees");
                                    mXML.text("" + lon);
                                    mXML.endTag("", "LongitudeDegrees");
                            mXML.endTag("", "Position");
    
                            // Altitude
                            if (!trackpoints.isNull(ALTITUDE)) {
                                mXML.startTag("", "AltitudeMeters");
                                mXML.text("" + trackpoints.getInt(ALTITUDE));
                                mXML.endTag("", "AltitudeMeters");
                            }
                            
                            // The result stays 0 m until a previous position has been written, so
                            // the lap's first point leaves totalDist unchanged.
                            float[] res = { 0 };
                            if (prevLat != 0 || prevLon != 0) {
                                Location.distanceBetween(prevLat, prevLon, lat, lon, res);
                            }
                            totalDist += res[0];
                            mXML.startTag("", "DistanceMeters");
                            mXML.text("" + totalDist);
                            mXML.endTag("", "DistanceMeters");
                            
                            // Heart rate
                            if (!trackpoints.isNull(HEARTRATE)) {
                                int hr = trackpoints.getInt(HEARTRATE);
                                if (hr > maxHR) {
                                    maxHR = hr;
                                }
                                heartRateTotal += hr;
                                heartBeatCount++;
                                
                                mXML.startTag("", "HeartRateBpm");
                                    mXML.startTag("", "Value");
                                    String hrStr = Integer.toString(hr);
                                    mXML.text(hrStr);
                                    mXML.endTag("", "Value");
                                mXML.endTag("", "HeartRateBpm");
                            }
                            
                            // For cycling, cadence goes in the plain Cadence element; running
                            // cadence is written in the extensions instead.
                            if (!trackpoints.isNull(CADENCE) && sport == Constants.CYCLING) {
                                mXML.startTag("", "Cadence");
                                String cad = Integer.toString(trackpoints.getInt(CADENCE));
                                mXML.text(cad);
                                mXML.endTag("", "Cadence");
                            }
                            
                            // Extensions are written if any of their three fields applies: running
                            // cadence, a power value, or the speed preference.
                            if ((!trackpoints.isNull(CADENCE) && sport == Constants.RUNNING) || !trackpoints.isNull(POWER) || exportSpeed) {
                                addExtensions(trackpoints);
                            }
                            
                            mXML.endTag("", "Trackpoint");
                            // The previous values change only for written points, so duplicates
                            // are compared against the last exported point.
                            prevLat = lat;
                            prevLon = lon;
                            prevTime = time;
                        } else if (trackpoints.getDouble(LATITUDE) == DB.Track.PAUSE_LATITUDE) {
                            // Pause was detected here.
                            if (!closedTrack) {
                                mXML.endTag("", "Track");
                            }
                            // While a pause is open, points are skipped by the closedTrack check
                            // until a resume marker reopens a Track.
                            closedTrack = true;
                        } else if (trackpoints.getDouble(LATITUDE) == DB.Track.RESUME_LATITUDE) {
                            // Resume was detected
                            if (closedTrack) {
                                // A resume reopens a Track only when one was closed, so repeated
                                // resume markers do not nest Track elements.
                                mXML.startTag("", "Track");
                            }
                            closedTrack = false;
                        }
                        // This cursor move also carries across laps, because the cursor is not
                        // reset when the next lap begins.
                        isNextTrackpoint = trackpoints.moveToNext();
                    }
                    
                    // Close the track if the last thing we did was not a pause event
                    if (!closedTrack) {
                        // A lap that ends during a pause already had its Track closed at the pause
                        // marker.
                        mXML.endTag("", "Track");
                    }
                }
                
                /*
                 * Add a placeholder track when the lap has no trackpoints.
                 */
                if (!lapHasTrackpoints && addGratuitousTrack) {
                    // Placeholder track holding one trackpoint with the activity start time; it is
                    // written only if addGratuitousTrack is set.
                    mXML.startTag("", "Track");
                    
                    mXML.startTag("", "Trackpoint");
                    
                    mXML.startTag("", "Time");
                    mXML.text(formatTime(startTime));
                    mXML.endTag("", "Time");

                    mXML.endTag("", "Trackpoint");
                    
                    mXML.endTag("", "Track");
                }
                
                // End heart rate section for lap
                if (heartBeatCount > 0) { 
                    // Integer division truncates, e.g. readings of 150 and 151 give 301 / 2 = 150.
                    int averageHeartRate = (int) (heartRateTotal / heartBeatCount);
                    mXML.startTag("", "AverageHeartRateBpm");
                        mXML.startTag("", "Value");
                        mXML.text(Integer.toString(averageHeartRate));
                        mXML.endTag("", "Value");
                    mXML.endTag("", "AverageHeartRateBpm");
                    
                    mXML.startTag("", "MaximumHeartRateBpm");
                    mXML.startTag("", "Value");
                    mXML.text(Integer.toString(maxHR));
                    mXML.endTag("", "Value");
                    mXML.endTag("", "MaximumHeartRateBpm");
                }
                mXML.endTag("", "Lap");
                // Set only for exported laps, so a lap skipped for zero distance or time does not
                // move the next lap's start.
                lapStartTime = lapEndTime;
            }
            // A skipped lap takes no points, so its points fall into the next exported lap whose
            // end time covers them.
            isNextLap = laps.moveToNext();
        }
        
        laps.close();
        trackpoints.close();
    }
    
    
    /**
     * Writes all the extensions that are supported.
     * @param pointsCursor Contains the point data
     * @throws IOException
     */
    private void addExtensions(Cursor pointsCursor) throws IOException {
        // The TPX element declares the extension namespace as its default, so Speed, RunCadence
        // and Watts are in that namespace.
        mXML.startTag("", "Extensions");
            mXML.startTag("", "TPX").attribute("", "xmlns", "http://www.garmin.com/xmlschemas/ActivityExtension/v2");
            
            if (exportSpeed) {
                // Speed is written for every point that reaches here while the preference is on,
                // whatever the sport.
                float speed = pointsCursor.getFloat(SPEED);
                mXML.startTag("", "Speed");
                mXML.text(Float.toString(speed));
                mXML.endTag("", "Speed");
            }
            
            if (!pointsCursor.isNull(CADENCE) && sport == Constants.RUNNING) {
                int cad = pointsCursor.getInt(CADENCE);
                
                if (halfCadence) {
                    // The cast truncates, e.g. 170 becomes 85 and 171 becomes 85.5, which is cut
                    // to 85.
                    cad= (int) (cad * 0.5f);
                }
                mXML.startTag("", "RunCadence");
                mXML.text(Integer.toString(cad));
                mXML.endTag("", "RunCadence");
            }

            // Power is written whenever the column is not null, for any sport.
            if (!pointsCursor.isNull(POWER)) {
                int watts = pointsCursor.getInt(POWER);
                mXML.startTag("", "Watts");
                mXML.text(Integer.toString(watts));
                mXML.endTag("", "Watts");
            }
            mXML.endTag("", "TPX");
        mXML.endTag("", "Extensions");
    }

    /**
     * Used when the activity has no laps with a distance; all trackpoints are exported as a single lap.
     * @param startTime
     * @param trackpoints
     * @param calories 
     * @throws IOException
     */
    private void exportNoLaps(long startTime, Cursor trackpoints, int calories) throws IOException {
        boolean isNextTrackpoint;
        
        float lat = 0;
        float lon = 0;
        float prevLat = 0;
        float prevLon = 0;
        float totalDist = 0;
        long totalTime = 0;
        float[] res = { 0 };
        long heartRateTotal = 0;
        long heartBeatCount = 0;
        int maxHR = 0;
        
        // Leading resume markers are skipped so that the lap StartTime comes from the first row
        // that is not a resume marker.
        isNextTrackpoint = trackpoints.moveToFirst();
        while (isNextTrackpoint && trackpoints.getDouble(LATITUDE) == DB.Track.RESUME_LATITUDE) {
            isNextTrackpoint = trackpoints.moveToNext();
        }
        
        mXML.startTag("", "Lap");
        mXML.attribute("", "StartTime", formatTime(trackpoints.getLong(TIME)));
        
        // Calories from the summary row are written only when positive.
        if (calories > 0) {
            mXML.startTag("", "Calories");
            mXML.text(String.valueOf(calories));
            mXML.endTag("", "Calories");
        }
        
        mXML.startTag("", "Intensity");
        mXML.text("Active");
        mXML.endTag("", "Intensity");
        
        mXML.startTag("", "TriggerMethod");
        mXML.text("Manual");
        mXML.endTag("", "TriggerMethod");

        // One Track is opened before the loop; pause and resume markers close and reopen it.
        mXML.startTag("", "Track");
        long time = 0;
        long startPause = 0;
        long prevTime = 0;
        int rc = 0; // Record count
        boolean closedTrack = false; // Set while paused; trackpoints are skipped until a resume.
        while (isNextTrackpoint) {
            time = trackpoints.getLong(TIME);
            lat = trackpoints.getFloat(LATITUDE);
            lon = trackpoints.getFloat(LONGITUDE);
            // Uses the same filter as exportHasLaps: a point that changed, not a marker, and no
            // open pause.
            if ((time != prevTime || lat != prevLat || lon != prevLon) && lat != DB.Track.RESUME_LATITUDE && lat != DB.Track.PAUSE_LATITUDE && !closedTrack) {
                rc++;
                mXML.startTag("", "Trackpoint");
                
                mXML.startTag("", "Time");
                mXML.text(formatTime(time));
                mXML.endTag("", "Time");
                
                mXML.startTag("", "Position");
                        mXML.startTag("", "LatitudeDegrees");
                        mXML.text("" + lat);
                        mXML.endTag("", "LatitudeDegrees");
                        mXML.startTag("", "LongitudeDegrees");
                        mXML.text("" + lon);
                        mXML.endTag("", "LongitudeDegrees");
                mXML.endTag("", "Position");

                // Altitude
                if (!trackpoints.isNull(ALTITUDE)) {
                    mXML.startTag("", "AltitudeMeters");
                    mXML.text("" + trackpoints.getInt(ALTITUDE));
                    mXML.endTag("", "AltitudeMeters");
                }
                
                // Time and distance are added only from the second written point onward. Pause and
                // resume markers reset prevTime, so paused time is not counted. Example: a point
                // at 100, pause at 110, resume at 200 and a point at 205 add only 5 s.
                if (prevLat != 0 || prevLon != 0) {
                    Location.distanceBetween(prevLat, prevLon, lat, lon, res);
                    totalDist += res[0];
                    totalTime += time - prevTime;
                }
                mXML.startTag("", "DistanceMeters");
                mXML.text("" + totalDist);
                mXML.endTag("", "DistanceMeters");
                
                if (!trackpoints.isNull(HEARTRATE)) {
                    int hr = trackpoints.getInt(HEARTRATE);
                    if (hr > maxHR) {
                        maxHR = hr;
                    }
                    heartRateTotal += hr;
                    heartBeatCount++;
                    
                    mXML.startTag("", "HeartRateBpm");
                    mXML.startTag("", "Value");
                    String hrStr = Integer.toString(hr);
                    mXML.text(hrStr);
                    mXML.endTag("", "Value");
                    mXML.endTag("", "HeartRateBpm");
                }

                if (!trackpoints.isNull(CADENCE) && sport == Constants.CYCLING) {
                    mXML.startTag("", "Cadence");
                    String cad = Integer.toString(trackpoints.getInt(CADENCE));
                    mXML.text(cad);
                    mXML.endTag("", "Cadence");
                }

                if ((!trackpoints.isNull(CADENCE) && sport == Constants.RUNNING) || !trackpoints.isNull(POWER) || exportSpeed) {
                    addExtensions(trackpoints);
                }
                
                mXML.endTag("", "Trackpoint");
                prevLat = lat;
                prevLon = lon;
                prevTime = time;
            } else if (trackpoints.getDouble(LATITUDE) == DB.Track.RESUME_LATITUDE) {
                if (closedTrack) {
                    mXML.startTag("", "Track");
                }
                startPause = trackpoints.getLong(TIME);
                // prevTime is taken from the resume marker, so the next point's time gap starts at
                // the resume and not at the last point before the pause.
                prevTime = startPause;
                closedTrack = false;
            } else if (trackpoints.getDouble(LATITUDE) == DB.Track.PAUSE_LATITUDE) {
                if (!closedTrack) {
                    mXML.endTag("", "Track");
                }
                // Points that come after this marker are skipped until a resume marker reopens a
                // Track.
                closedTrack = true;
                startPause = trackpoints.getLong(TIME);
                prevTime = startPause;
            }
            isNextTrackpoint = trackpoints.moveToNext();
        }
        // If no point was written and addGratuitousTrack is set, a placeholder trackpoint with the
        // activity start time is added.
        if (rc == 0 && addGratuitousTrack) {
            mXML.startTag("", "Trackpoint");
            mXML.startTag("", "Time");
            mXML.text(formatTime(startTime));
            mXML.endTag("", "Time");
            mXML.endTag("", "Trackpoint");
        }
        // The Track was already closed if the data ended on a pause marker.
        if (!closedTrack) {
            mXML.endTag("", "Track");
        }
        
        // End heart rate section for lap
        if (heartBeatCount > 0) { 
            // Average over this lap's written points, truncated by integer division.
            int averageHeartRate = (int) (heartRateTotal / heartBeatCount);
            mXML.startTag("", "AverageHeartRateBpm");
                mXML.startTag("", "Value");
                mXML.text(Integer.toString(averageHeartRate));
                mXML.endTag("", "Value");
            mXML.endTag("", "AverageHeartRateBpm");
            
            mXML.startTag("", "MaximumHeartRateBpm");
            mXML.startTag("", "Value");
            mXML.text(Integer.toString(maxHR));
            mXML.endTag("", "Value");
            mXML.endTag("", "MaximumHeartRateBpm");
        }

        // Lap time and distance here are built from the written points, unlike exportHasLaps,
        // which uses the stored lap values.
        mXML.startTag("", "TotalTimeSeconds");
        mXML.text("" + totalTime);
        mXML.endTag("", "TotalTimeSeconds");
        
        mXML.startTag("", "DistanceMeters");
        mXML.text("" + totalDist);
        mXML.endTag("", "DistanceMeters");
        
        mXML.endTag("", "Lap");
        
        // Closes the point cursor; exportLaps also closes it in its finally block.
        trackpoints.close();
    }
}
