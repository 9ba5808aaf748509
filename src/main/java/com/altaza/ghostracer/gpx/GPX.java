/*
 * Reads one recording's header from the key table and its samples from track_history, and streams
 * them as XML through a KXmlSerializer to the caller's Writer. export writes the document shell,
 * the metadata time and the track name, then exportTrack fills the trk element with segments and
 * points. The serializer and the cadence flag are fields that each export call sets for the length
 * of that call. Times are stored in seconds and written as UTC.
 */
package com.altaza.ghostracer.gpx;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

/**
 * Writes a recorded track as a GPX 1.1 file, with heart rate and cadence in Garmin's
 * TrackPointExtension. Pause markers (latitude 100) close a track segment and the next row starts
 * a new one, as in ExportGpx.
 */
public class GPX {

    /**
     * Namespace of the hr and cad extension elements; it is also paired with its schema file in
     * xsi:schemaLocation.
     */
    private static final String GPXTPX = "http://www.garmin.com/xmlschemas/TrackPointExtension/v1";
    private final SQLiteDatabase mDB;
    /**
     * The quoted Z together with the UTC zone gives ISO 8601 UTC times, the form the GPX time
     * element uses.
     */
    private final SimpleDateFormat simpleDateFormat;
    /**
     * Set at the start of export and cleared at its end; exportTrack writes through it, so it runs
     * only inside export.
     */
    private KXmlSerializer mXML;
    /**
     * Recomputed on each export, so a running recording with the setting on halves cadence and any
     * other activity keeps it as stored.
     */
    private boolean halfCadence = false;

    public GPX(SQLiteDatabase db) {
        mDB = db;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Writes the track of the key row trackID; the writer is flushed, not closed. Returns null when
     * the file was written, otherwise the error message.
     */
    public String export(long trackID, Writer writer, Context context) throws IOException {
        // Looks up the header row by primary key; no row means the id is unknown.
        Cursor key = mDB.query("key", new String[]{"name", "date", "activity"}, "_id = ?", new String[]{String.valueOf(trackID)}, null, null, null);
        if (!key.moveToFirst()) {
            key.close();
            // The error is returned rather than thrown, and nothing has been written to the writer
            // yet.
            return "No activity found";
        }
        String name = key.getString(0);
        // Seconds since the epoch; it is multiplied by 1000 below because Date takes milliseconds.
        long date = key.getLong(1);
        // Running cadence is stored per step; the setting halves it to strides.
        halfCadence = key.getInt(2) == Constants.RUNNING && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_half_cadence", false);
        key.close();

        mXML = new KXmlSerializer();
        mXML.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        mXML.setOutput(writer);
        // Writes the XML declaration with UTF-8 encoding and standalone set to yes.
        mXML.startDocument("UTF-8", true);
        mXML.startTag("", "gpx");
        mXML.attribute("", "version", "1.1");
        mXML.attribute("", "creator", "Ghostracer");
        // The default namespace and the prefixes are written as plain attributes, so the
        // gpxtpx-prefixed element names below are written as literal names.
        mXML.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
        mXML.attribute("", "xmlns:gpxtpx", GPXTPX);
        mXML.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        mXML.attribute("", "xsi:schemaLocation",
                "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd "
                        + GPXTPX + " http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd");
        mXML.startTag("", "metadata");
        mXML.startTag("", "time");
        mXML.text(simpleDateFormat.format(new Date(date * 1000)));
        mXML.endTag("", "time");
        mXML.endTag("", "metadata");
        mXML.startTag("", "trk");
        mXML.startTag("", "name");
        // A header row without a name still gives the track a name.
        mXML.text(name != null ? name : "Ghostracer");
        mXML.endTag("", "name");
        exportTrack(trackID);
        mXML.endTag("", "trk");
        mXML.endTag("", "gpx");
        mXML.endDocument();
        mXML.flush();
        mXML = null;
        return null;
    }

    private void exportTrack(long trackID) throws IOException {
        // This order fixes the column indexes used below: 0 time, 1 latitude, 2 longitude, 3
        // altitude, 4 heart rate, 5 cadence.
        String[] columns = {"timeStamp", "latitude", "longitude", "altitude", "heartRate", "cadence"};
        // No ORDER BY is given, so points are written in the order the query returns them.
        Cursor cursor = mDB.query("track_history", columns, "key = ?", new String[]{String.valueOf(trackID)}, null, null, null);
        try {
        // A segment is opened before the first row is read, so a track with no rows still gives
        // one empty trkseg.
        mXML.startTag("", "trkseg");
        // True from a pause marker until the next row opens a new segment.
        boolean paused = false;
        while (cursor.moveToNext()) {
            if (cursor.getDouble(1) == DB.Track.PAUSE_LATITUDE) {
                mXML.endTag("", "trkseg");
                paused = true;
            } else if (cursor.getDouble(1) == DB.Track.RESUME_LATITUDE || paused) {
                mXML.startTag("", "trkseg");
                paused = false;
            } else {
                mXML.startTag("", "trkpt");
                mXML.attribute("", "lat", Double.toString(cursor.getDouble(1)));
                mXML.attribute("", "lon", Double.toString(cursor.getDouble(2)));
                // A NULL altitude leaves ele out; the extensions block below is written only when
                // heart rate or cadence is present, and each of them only when its own column is
                // set.
                if (!cursor.isNull(3)) {
                    mXML.startTag("", "ele");
                    mXML.text(Float.toString(cursor.getFloat(3)));
                    mXML.endTag("", "ele");
                }
                mXML.startTag("", "time");
                // Stored in seconds; the factor 1000 turns them into milliseconds for Date.
                mXML.text(simpleDateFormat.format(new Date(cursor.getLong(0) * 1000)));
                mXML.endTag("", "time");
                if (!cursor.isNull(4) || !cursor.isNull(5)) {
                    mXML.startTag("", "extensions");
                    mXML.startTag("", "gpxtpx:TrackPointExtension");
                    if (!cursor.isNull(4)) {
                        mXML.startTag("", "gpxtpx:hr");
                        mXML.text(Integer.toString(cursor.getInt(4)));
                        mXML.endTag("", "gpxtpx:hr");
                    }
                    if (!cursor.isNull(5)) {
                        mXML.startTag("", "gpxtpx:cad");
                        // Integer division: a stored 171 with halving on is written as 85.
                        mXML.text(Integer.toString(halfCadence ? cursor.getInt(5) / 2 : cursor.getInt(5)));
                        mXML.endTag("", "gpxtpx:cad");
                    }
                    mXML.endTag("", "gpxtpx:TrackPointExtension");
                    mXML.endTag("", "extensions");
                }
                mXML.endTag("", "trkpt");
            }
        }
        // After a trailing pause marker the segment is already closed, so its end tag is not
        // written a second time.
        if (!paused) {
            mXML.endTag("", "trkseg");
        }
        } finally {
            // The cursor is closed even when the writer throws midway.
            cursor.close();
        }
    }
}
