/*
 * Reads and writes a few settings in the default SharedPreferences through static methods: the id
 * of the track being recorded, a flag for clearing the watch database, the chosen activity type
 * and the heart-rate zone limits. Setters write synchronously with commit.
 */
package com.altaza.ghostracer.shared.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.altaza.ghostracer.shared.Constants;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class PreferencesUtils {
    public static final String PREF_RECORDING_TRACK = "recording_track_id";
    /**
     * Returned when no recording track id has been stored.
     */
    public static final long RECORDING_TRACK_ID_DEFAULT = -1;
    private static final String WEAR_CLEAR_ON_START = "wear_clear";

    public static long getRecordingTrackID(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(PREF_RECORDING_TRACK, RECORDING_TRACK_ID_DEFAULT);
    }

    /**
     * Overload for callers that already hold the SharedPreferences; it uses the same key and
     * default.
     */
    public static long getRecordingTrackID(SharedPreferences sharedPreferences) {
        return sharedPreferences.getLong(PREF_RECORDING_TRACK, RECORDING_TRACK_ID_DEFAULT);
    }

    /**
     * commit() writes to disk on the calling thread and returns a success flag, which is ignored
     * here.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setRecordingTrackID(Context context, @SuppressWarnings("SameParameterValue") long recordingTrackID) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_RECORDING_TRACK, recordingTrackID);
        editor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setWearDatabaseClear(Context context, @SuppressWarnings("SameParameterValue") boolean clear) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(WEAR_CLEAR_ON_START, clear);
        editor.commit();
    }

    public static boolean getWearShouldClearDatabase(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(WEAR_CLEAR_ON_START, false);
    }

    /**
     * Stored as an int under "pref_activity". When the key is missing, the default depends on the
     * device: running on a watch, cycling otherwise.
     */
    public static int getActivityType(Context mContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getInt("pref_activity", getDefaultActivity(mContext));
    }

    public static int getDefaultActivity(Context mContext) {
        if (SystemUtils.isWatch(mContext)) {
            return Constants.RUNNING;
        }
        return Constants.CYCLING;
    }

    /**
     * A stored set replaces the defaults completely, and the resting and maximum rates are then
     * ignored. The array length follows the set size rather than being fixed at five. A string set
     * has no defined order, so the values are sorted ascending. For example, {"150","120","175"}
     * becomes [120,150,175]. Duplicates cannot appear, and any entry that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    public static int[] getHeartrateZones(SharedPreferences sharedPreferences, int restingHeartrate, int maxHeartrate) {
        Set<String> zoneSet = sharedPreferences.getStringSet("pref_heartrate_zones", null);
        if (zoneSet == null) {
            return createDefaultHeartrateZones(restingHeartrate, maxHeartrate);
        } else {
            int[] zones = new int[zoneSet.size()];
            Iterator<String> iterator = zoneSet.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                zones[i++] = Integer.parseInt(iterator.next());
            }
            Arrays.sort(zones);
            return zones;
        }
    }

    /**
     * zones[0] holds restingHeartrate as given, and the rest are fractions of maxHeartrate. For max
     * 200 that gives 120, 154, 175 and 190.
     */
    public static int[] createDefaultHeartrateZones(int restingHeartrate, int maxHeartrate) {
        int[] zones = new int[5];
        zones[0] = restingHeartrate;
        // Math.round on a float rounds half up; for max 185 the values are 111, 142.45→142,
        // 161.875→162 and 175.75→176.
        zones[1] = Math.round(0.6f * maxHeartrate);
        zones[2] = Math.round(0.77f * maxHeartrate);
        zones[3] = Math.round(0.875f * maxHeartrate);
        zones[4] = Math.round(0.95f * maxHeartrate);
        return zones;
    }
}
