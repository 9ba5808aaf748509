/*
 * Exports one recorded track as a GPX 1.1 file on external storage, running as an AsyncTask whose
 * doInBackground returns a status message. The constructor stores the context, output name and
 * track id. doInBackground then looks up the activity type, queries that id's track_history rows
 * and streams them through a BufferedWriter as trkpt elements. Pause and resume marker rows split
 * the output into separate trkseg elements, and cadence and heart rate go into Garmin
 * TrackPointExtension elements. The UTC formatter is static, so every instance shares it.
 */
package com.altaza.ghostracer.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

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

public class ExportGpx extends AsyncTask<String, Integer, String>
{
  private static final String TAG_GPX =
      "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" "
          + "version=\"1.1\" creator=\"Ghostracer" + " - http://Url/\""
          + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
          + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1"
          + " http://www.topografix.com/GPX/1/1/gpx.xsd"
          + " http://www.garmin.com/xmlschemas/GpxExtensions/v3"
          + " http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd"
          + " http://www.garmin.com/xmlschemas/TrackPointExtension/v1"
          + " http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\""
          + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/"
          + "TrackPointExtension/v1\""
          + " xmlns:gpxx=\"http://www.garmin.com/xmlschemas"
          + "/GpxExtensions/v3\">";
  /**
   * The pattern appends a literal Z instead of an offset, which matches the output only because
   * the static block below sets the zone to UTC.
   */
  private static final SimpleDateFormat pointDateFormatter = new SimpleDateFormat(
                                                               "yyyy-MM-dd'T'HH:mm:ss'Z'");
    
  private static final Pattern FILENAME_CHARS_BLACKLIST_PATTERN = Pattern.compile("[ '\"/\\\\*?~@<>]");
  static
  {
    pointDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  private String mName;
  private long id;
  private Context mContext;
  private TrackingDatabaseHelper MyTrackingHelper;
  private SQLiteDatabase db;
  /**
   * Stays false unless the track is a running activity and the pref_half_cadence preference is on;
   * when true, each written cadence is halved by integer division.
   */
  boolean halfCadence = false;

  public ExportGpx(Context context, String name, long id)
  {
    this.mName = name;
    this.mContext = context;
    this.id = id;
  }

  @Override
  public String doInBackground(String... params)
  {
    MyTrackingHelper = TrackingDatabaseHelper.getInstance(mContext);
    db = MyTrackingHelper.getReadableDatabase();
    int type = MyTrackingHelper.getActivityTypeForRow(id);
    if(type == Constants.RUNNING)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
      halfCadence = prefs.getBoolean("pref_half_cadence", false);
    }
    
    String track_key_str = Long.toString(id);
    String statement =
        "SELECT timeStamp,latitude,"
            + " longitude, distance, altitude, speed,cadence ,heartRate ,power FROM "
            + "track_history WHERE key = " + track_key_str;
    // Column indexes used below follow this select list: 0 timeStamp, 1 latitude, 2 longitude, 4
    // altitude, 6 cadence, 7 heartRate.
    Cursor points = db.rawQuery(statement, null);
    points.getCount();
    try
    {
    	
      File sd =
          new File(Environment.getExternalStorageDirectory().toString()
              + File.separator + mContext.getString(R.string.ghostracer_app_name));
      if(!sd.exists())
      {
        // mkdir creates only the final directory level of this path.
        sd.mkdir();
      }
      File output = new File(sd, mName + ".gpx");
      
      // A name of "temp" is overwritten in place. Any other name gets a numbered suffix until a
      // free file is found; for example, with run.gpx and run(1).gpx present, the export goes to
      // run(2).gpx.
      if (!mName.equals("temp"))
      {
    	  int i = 0;

          while(output.exists())
          {
            String fileName = mName + "(" + ++i + ")" + ".gpx";
            output = new File(sd, fileName);
          }
      }
      FileWriter fWriter = new FileWriter(output);
      BufferedWriter out = new BufferedWriter(fWriter);
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      out.write(TAG_GPX + "\n");
      out.write("<trk>\n");
      String n = "GhostRacer";
      out.write("<name>" + String.format(Locale.US, n) + "</name>\n");
      // Segments are written only when the query returns at least two rows.
      if(points.getCount() > 1)
      {
        out.write("<trkseg>\n");
        // Records that a pause marker has closed the segment, so the next row reopens one and the
        // closing tag after the loop is not written twice.
        boolean paused = false;
        while (points.moveToNext())
        {
          // a latitude of 100 ends a segment, 200 starts a new one
          if (points.getDouble(1) == DB.Track.PAUSE_LATITUDE )
          {
            out.write("</trkseg>\n");
            paused = true;
          }
          else if (points.getDouble(1) == DB.Track.RESUME_LATITUDE || paused)
          {
            out.write("<trkseg>\n");
            paused = false;
          }
          else if (!paused)
          {
            String extensions = "";
            
            // The extensions block is built only when cadence or heart rate is present. For
            // example, cadence 171 with halfCadence on and a null heart rate yields a single
            // <gpxtpx:cad>85</gpxtpx:cad> entry.
            boolean cad_null = points.isNull(6);
            boolean hr_null = points.isNull(7);
            
            if(!cad_null || !hr_null)
            {
            	extensions = "<extensions>\n";
            	if(!cad_null || !hr_null)
            		extensions += "<gpxtpx:TrackPointExtension>\n";
            	if(!cad_null)
            	{
            		if(halfCadence)
            		{
            			extensions += "<gpxtpx:cad>" + points.getInt(6)/2 + "</gpxtpx:cad>\n";
            		} else {
            			extensions += "<gpxtpx:cad>" + points.getInt(6) + "</gpxtpx:cad>\n";
            		}
            	}
            	if(!hr_null)
            		extensions += "<gpxtpx:hr>" + points.getInt(7) + "</gpxtpx:hr>\n";
            	if(!cad_null || !hr_null)
            		extensions += "</gpxtpx:TrackPointExtension>\n";
            	extensions += "</extensions>\n";
            }

            // Timestamps are stored in seconds and multiplied by 1000 for Date; elevation is read
            // from the altitude column as a float.
            out.write("<trkpt lat=\"" + points.getDouble(1) + "\" lon=\""
                + points.getDouble(2) + "\">" + "\n<ele>"
                + points.getFloat(4)
                + "</ele>\n" + "<time>"
                + pointDateFormatter.format(new Date(points.getLong(0) * 1000))
                + "</time>\n" + extensions  + "</trkpt>\n");
          }
        }
        
        // When the last row read was a pause marker, the segment is already closed.
        if(!paused)
          out.write("</trkseg>\n");
      
      }
      out.write("</trk>\n");
      out.write("</gpx>");
      out.close();
    }
    catch (IOException e)
    {
      e.getMessage();
      // A write failure returns this message instead of the export_ok string; the finally block
      // still closes the cursor.
      return "error - cannot write file?";
    }
    finally
    {
      points.close();
    }
    return mContext.getResources().getString(R.string.export_ok);
  }
}
