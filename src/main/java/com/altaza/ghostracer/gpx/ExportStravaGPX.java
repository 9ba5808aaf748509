/*
 * Writes one track to a fixed temp.gpx file in the app's external storage folder, in a plainer GPX
 * 1.1 form without Garmin namespaces. The single static method reads the track_history rows for
 * the id and drops the pause and resume marker rows. It writes every other row into one trkseg,
 * with cadence, heart rate and power as bare extension elements. It returns true on success and
 * false when writing fails, closing the cursor and writer on both paths.
 */
package com.altaza.ghostracer.gpx;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ExportStravaGPX {
	
	private static final String TAG_GPX =
		      "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" "
		          + "version=\"1.1\" creator=\"Ghostracer" + " - http://Url/\""
		          + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
		          + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1"
		          + " http://www.topografix.com/GPX/1/1/gpx.xsd \">";

	private static final String TAG = "Strava Gpx";
	private static final SimpleDateFormat pointDateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final Pattern FILENAME_CHARS_BLACKLIST_PATTERN = Pattern.compile("[ '\"/\\\\*?~@<>]");

	static {
		pointDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static boolean ExportStravaGPX(Context context, long id) {
		TrackingDatabaseHelper MyTrackingHelper = TrackingDatabaseHelper.getInstance(context);
		SQLiteDatabase db = MyTrackingHelper.getReadableDatabase();
		
	    int type = MyTrackingHelper.getActivityTypeForRow(id);
	    boolean halfCadence = false;
	    // Unlike the preference-driven export, every running track halves cadence here, using
	    // integer division.
	    if(type == Constants.RUNNING)
	    	halfCadence = true;

		String track_key_str = Long.toString(id);
		String statement = "SELECT timeStamp,latitude," + " longitude, distance, altitude, speed,cadence ,heartRate ,power FROM "
				+ "track_history WHERE key = " + track_key_str;
		Cursor points = db.rawQuery(statement, null);
		points.getCount();
		// The file name is fixed, so each call overwrites the previous temp.gpx.
		String filename = "temp";
		BufferedWriter out = null;
		
		try {

			File sd = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ File.separator
					+ context.getString(R.string.ghostracer_app_name));
			if (!sd.exists()) {
				sd.mkdir();
			}
			File output = new File(sd, filename + ".gpx");

			FileWriter fWriter = new FileWriter(output);
			out = new BufferedWriter(fWriter);
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			out.write(TAG_GPX + "\n");
			out.write("<trk>\n");
			String n = "GhostRacer";
			out.write("<name>" + String.format(Locale.US, n) + "</name>\n");
			// The segment opens unconditionally, so a track with one row or none still yields an
			// empty trkseg.
			out.write("<trkseg>\n");

			if (points.getCount() > 1) {
				while (points.moveToNext()) {
					// rows with a latitude of 100 or 200 are segment markers, not points
					if (points.getDouble(1) != DB.Track.RESUME_LATITUDE && points.getDouble(1) != DB.Track.PAUSE_LATITUDE) {
						// Because marker rows are skipped instead of becoming segment breaks, time
						// spent paused shows up as a gap between consecutive points in the same
						// segment.
						boolean cad_null = points.isNull(6);
						boolean hr_null = points.isNull(7);
						boolean power_null = points.isNull(8);
						String extensions = "";
	
						if(!cad_null || !hr_null || !power_null)
						{
							extensions = "<extensions>\n";
	
							if(!cad_null)
							{
								if(halfCadence)
									extensions += "<cadence>" + (points.getInt(6)/2) + "</cadence>\n";
								else
									extensions += "<cadence>" + points.getInt(6) + "</cadence>\n";	
							}
							if(!hr_null)
								extensions += "<heartrate>" + points.getInt(7) + "</heartrate>\n";
							if(!power_null)
								extensions += "<power>" + points.getInt(8) + "</power>\n";
							extensions += "</extensions>\n";
						}
	
	
						// No ele element is written; the time is the stored seconds value times
						// 1000, formatted in UTC.
						out.write("<trkpt lat=\"" + points.getDouble(1)
								+ "\" lon=\""
								+ points.getDouble(2) + "\">" +
								 "\n<time>"
								+ pointDateFormatter.format(new Date(points
										.getLong(0) * 1000))
								+ "</time>\n" 
								+ extensions
								+ "</trkpt>\n");
					}
				}
			}
	
			out.write("</trkseg>\n");
			out.write("</trk>\n");
			out.write("</gpx>");
			out.close();
			points.close();
	
		} catch (IOException e) {
			e.getMessage();
			// On a write failure, the cursor and, if it was opened, the writer are both closed
			// before returning false.
			points.close();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			return false;
		}
		return true;

	}
}
