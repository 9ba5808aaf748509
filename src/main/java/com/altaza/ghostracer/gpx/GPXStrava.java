/*
 * Serialises one track as GPX 1.1 through a KXmlSerializer onto a Writer supplied by the caller.
 * export reads the track's date and activity from the key table, writes the gpx header and a
 * metadata time, then calls exportTrack. exportTrack streams the track_history rows as trkpt
 * elements inside trkseg elements that split at pause and resume markers. The serializer lives in
 * mXML only while export runs, so exportTrack works only when called from there. export returns
 * the formatted start time and leaves the Writer open.
 */
package com.altaza.ghostracer.gpx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.database.DB;

import org.kxml2.io.KXmlSerializer;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GPXStrava {

  /**
   * Set on each export from the track's activity type; type-1 tracks halve cadence.
   */
  boolean halfCadence = false;
  long mID = 0;
  SQLiteDatabase mDB;
  KXmlSerializer mXML = null;
  /**
   * Per-instance formatter; its literal Z suffix relies on the UTC zone set in the constructor.
   */
  SimpleDateFormat simpleDateFormat = null;
  public GPXStrava(SQLiteDatabase db) {
    mDB = db;
    simpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    simpleDateFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));
  }
  
  
  /**
   * Takes milliseconds, so callers multiply stored second values by 1000.
   */
  public String formatTime(long time){
    return (simpleDateFormat.format(new Date(time)));
  }
  
  
  public String export(long trackID, Writer writer) throws IOException {
    String timeString = null;
    
    String[] cols = { "name", "date", "activity" };
    Cursor cursor = mDB.query("key", cols, "_id = " + trackID, null, null, null, null);
    cursor.moveToFirst();
    
    // The activity column of this row decides whether cadence is halved for the whole track.
    halfCadence = cursor.getInt(2) == Constants.RUNNING;
    
    // Stored in seconds; the metadata time below scales it to milliseconds.
    long time = cursor.getLong(1);
    
    try {
      mXML = new KXmlSerializer();
      // With indentation on, the serializer emits line breaks and nesting whitespace between tags.
      mXML.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      mXML.setOutput(writer);
      
      mXML.startDocument("UTF-8", true);

      mXML.startTag("", "gpx");
      mXML.attribute("", "version", "1.1");
      mXML.attribute("", "creator", "Ghostracer");
      mXML.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      mXML.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
      mXML.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
      
      mXML.startTag("", "metadata");
      mXML.startTag("", "time");
      timeString = formatTime(1000 * time);
      mXML.text(timeString);
      mXML.endTag("", "time");
        
      mXML.endTag("", "metadata");
      
      mXML.startTag("", "trk");
      
      mXML.startTag("", "name");
      mXML.text("Ghostracer");
      mXML.endTag("", "name");

      exportTrack(trackID);
      
      mXML.endTag("", "trk");
      mXML.endTag("", "gpx");
      
      // Flushing pushes buffered output to the Writer, which this method does not close.
      mXML.flush();
      mXML.endDocument();
      mXML = null;
      cursor.close();
      
      return timeString;
    }catch(IOException e){
      // On failure, the cursor is closed and the serializer dropped before the exception is
      // rethrown to the caller.
      cursor.close();
      mXML = null;
      throw e;
    }
  }
  
  
  private void exportTrack(long trackID) throws IOException
  {
    // Column indexes here differ from the file exports: 3 altitude, 4 heartRate, 5 cadence, 6
    // power.
    String[] columns = { "timeStamp", "latitude", "longitude", "altitude", "heartRate", "cadence", "power"};
    Cursor cursor = mDB.query("track_history", columns, "key = ?", new String[] { String.valueOf(trackID) }, null, null, null);
    try {
    
    // These start at zero, so a first point at time 0 and position 0,0 would count as a repeat and
    // be skipped; marker rows never update them.
    float lastLat = 0, lastLon = 0;
    long lastTime = 0;
    
    mXML.startTag("", "trkseg");
    boolean paused = false;
    while(cursor.moveToNext())
    {
      // a latitude of 100 ends a segment, 200 starts a new one
      if(cursor.getDouble(1) == DB.Track.PAUSE_LATITUDE)
      {
        mXML.endTag("", "trkseg");
        paused = true;
      }
      else if(cursor.getDouble(1) == DB.Track.RESUME_LATITUDE || paused)
      {
        mXML.startTag("", "trkseg");
        paused = false;
      }
      else
      {
        long curTime = cursor.getLong(0)*1000;
        // Coordinates are read as float, so the written values carry float precision and the
        // repeat check compares floats.
        float curLat = cursor.getFloat(1);
        float curLon = cursor.getFloat(2);
        // skip a point that repeats the previous one
        if(curTime == lastTime && curLat == lastLat && curLon == lastLon)
          continue;
        mXML.startTag("", "trkpt");
        mXML.attribute("", "lon", Float.toString(curLon));
        mXML.attribute("", "lat", Float.toString(curLat));
        // Elevation is optional and is written as a whole number through getLong.
        if (!cursor.isNull(3))
        {
          mXML.startTag("", "ele");
          mXML.text(""+cursor.getLong(3));
          mXML.endTag("", "ele");
        }
        mXML.startTag("", "time");
        mXML.text(formatTime(curTime));
        mXML.endTag("", "time");

        boolean cadence_null = cursor.isNull(5);
        boolean heartrate_null = cursor.isNull(4);
        boolean pow_null = cursor.isNull(6);

        if(!cadence_null || !heartrate_null || !pow_null)
        {
          mXML.startTag("", "extensions");
          if(!cadence_null)
          {
            mXML.startTag("", "cadence");
            String cad;
            if(halfCadence)
          	  cad = Integer.toString(cursor.getInt(5)/2);
            else
          	  cad = Integer.toString(cursor.getInt(5));
            mXML.text(cad);
            mXML.endTag("", "cadence");
          }
          if(!heartrate_null)
          {
            mXML.startTag("", "heartrate");
            String hr = Integer.toString(cursor.getInt(4));
            mXML.text(hr);
            mXML.endTag("", "heartrate");
          }
          if(!pow_null)
          {
            mXML.startTag("", "power");
            String watts = Integer.toString(cursor.getInt(6));
            mXML.text(watts);
            mXML.endTag("", "power");
          }
          mXML.endTag("", "extensions");
        }

        mXML.endTag("", "trkpt");
        lastLon = curLon;
        lastLat = curLat;
        lastTime = curTime;
      }
    }
    
    // A track that ends on a pause marker has already closed its segment.
    if(!paused)
      mXML.endTag("", "trkseg");
    } finally {
      cursor.close();
    }
  }
}
