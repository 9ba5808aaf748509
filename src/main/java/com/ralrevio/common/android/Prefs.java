package com.ralrevio.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;

/**
 * SharedPreferences wrapper which also performs some housekeeping.
 * 
 * Note: Prefs are NOT cached.
 * 
 * If the value has not changed, putInt and putString WILL NOT perform an edit.
 * 
 */
public class Prefs {

    public static final Logger L = new Logger("Prefs");

    public final Context context;

    public final String name;

    public final SharedPreferences prefs;

    public Prefs(Context context, String name) {
        this.context = context;
        this.name = name;

        long startTimeMs = TimePeriod.upTimeMs();

        // The first open of a preferences file loads it from disk. The log below reports how many
        // records it holds and how long the load took.
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        
        L.v("Prefs", name, prefs.getAll().size(), "records took", TimePeriod.upTimeElapsedMs(startTimeMs), "ms");
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    /**
     * Falls back to reading the value as a long if it was not stored as an int.
     */
    public int getInt(String key, int defaultValue) {
        try {
            // Throws if the key holds a different type, such as a long.
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            Log.e("Prefs", "getInt", key, e);
            try {
                // The cast keeps only the low 32 bits, so a stored 4294967297L reads as 1.
                return (int)prefs.getLong(key, defaultValue);
            } catch (Exception e2) {
                Log.e("Prefs", "getInt", key, e);
            }
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Will NOT store the value if it is the same as the current value.
     * 
     * @return true if the value was changed.
     */
    public boolean putInt(String key, int value) {
        // An absent key always counts as a change, even when the value is 0, so 0 is actually
        // stored.
        boolean changed = !contains(key) || (getInt(key, 0) != value);
        if (changed) {
            try {
                prefs.edit().putInt(key, value).apply();
            } catch (Exception e) {
                Log.e("Prefs", "putInt", key, e);
                // On failure, the key is removed and rewritten in a single edit.
                prefs.edit().remove(key).putInt(key, value).apply();
            }
        }
        return changed;
    }

    /**
     * Will NOT store the value if it is the same as the current value.
     * 
     * @return true if the value was changed.
     */
    public boolean putString(String key, String value) {
        // A null value always counts as changed. SharedPreferences treats putString with null as
        // removing the key.
        boolean changed = !contains(key) || (!getString(key, "").equals(value));
        if (changed) {
            // apply updates memory at once and writes to disk later, so the next read already sees
            // the new value.
            prefs.edit().putString(key, value).apply();
        }
        return changed;
    }

    @Override
    public String toString() {
        return "Prefs [" + name + "]";
    }

}
