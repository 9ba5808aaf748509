package com.ralrevio.common.io;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonHelper {

    public static final Logger L = new Logger("JsonHelper");

    /**
     * SimpleDateFormat is not thread-safe, so threads sharing this instance must synchronize on
     * it. Z formats the offset numerically, e.g. +0000.
     */
    public static final DateFormat ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public static boolean bool(JSONObject jobj, final String key, boolean defaultBool) {
        // opt returns null for a missing key. JSONObject.NULL is neither Boolean nor Integer, so
        // it is logged and gives the default.
        Object o = jobj.opt(key);
        if (o == null) return defaultBool;
        else if (o instanceof Boolean) return (Boolean) o;
        else if (o instanceof Integer) return (((Integer) o) > 0);
        else L.es("Unexpected type for " + key + " " + o.getClass().getSimpleName());
        return defaultBool;
    }

    public static boolean isNull(Object o) {
        if (o == null) return true;
        // JSONObject.NULL is the sentinel for an explicit JSON null.
        if (JSONObject.NULL.equals(o)) return true;
        return false;
    }

    /**
     * Queries the JSONObject using : as a delimiter.
     * 
     * @param jobj - the root json object
     * @param query - eg "key:submap:0:subsubmap:0"
     * @return null if not found
     */
    public static Object query(JSONObject jobj, String query) {
        return query(jobj, query, false);
    }

    public static double queryDouble(JSONObject jobj, String query, double defaultDouble) {
        Double d = queryDouble(jobj, query);
        return d != null ? d : defaultDouble;
    }

    /**
     * Queries the JSONObject using : as a delimiter.
     * 
     * @param jobj - the root json object
     * @param query - a : delimited string into the map eg drivers:0:base-metrics:distance
     * @return null if doesn't exist (or misspelling).
     */
    public static Double queryDouble(JSONObject jobj, String query) {
        Number number = queryNumber(jobj, query);
        return number != null ? number.doubleValue() : null;
    }

    public static Number queryNumber(JSONObject jobj, String query) {
        return toNumber(query(jobj, query));
    }

    public static Number toNumber(Object o) {
        if (isNull(o)) return null;

        if (o instanceof Number) return (Number) o;

        if (o instanceof String) {
            String s = (String) o;
            // Strings are parsed by Convert.toNumber, and its result is returned as is.
            return Convert.toNumber(s);
        }

        return null;
    }

    /**
     * Queries the JSONObject using : as a delimiter. e.g. "metadata:segments:0:id"
     * 
     * @param jobj
     * @param query - "key" or "key:subkey" or if currently a jarray use ints for index "key:0:subsubkey"
     * @param remove - Set to true if you want to remove the object that is found.
     * @return null if not found
     */
    public static Object query(JSONObject jobj, String query, boolean remove) {
        try {
            Object value = jobj; // start at the root
            // For "drivers:0:distance", the query reads key "drivers", then array index 0, then
            // key "distance".
            String[] keys = query.split(":");
            for (int ii = 0; ii < keys.length; ii++) {
                // Only the final segment is removed when remove is set. Intermediate containers
                // are left untouched.
                final boolean deleteOnFound = (ii == keys.length - 1);

                String key = keys[ii];
                if (value instanceof JSONObject) {
                    JSONObject subJobj = (JSONObject) value;
                    // get throws JSONException for a missing key. It is caught below and returns
                    // null without logging.
                    value = subJobj.get(key);
                    // Removal happens before the empty and null checks, so a found "" or JSON null
                    // is removed but still reported as null.
                    if (deleteOnFound && remove) subJobj.remove(key);

                } else if (value instanceof JSONArray) {
                    // A non-numeric key at an array throws NumberFormatException. The generic
                    // handler catches it, logs it verbose and returns null.
                    int idx = Integer.parseInt(key);
                    JSONArray jarr = (JSONArray) value;
                    value = jarr.get(idx);
                    if (deleteOnFound && remove) jarr.remove(idx);

                } else {
                    // A path that continues past a scalar value returns null.
                    return null;
                }
            }
            // An empty string and JSON null are both reported as null, the same as a missing key.
            if ((value instanceof String) && (value.toString().isEmpty())) {
                return null;
            }

            if (JSONObject.NULL.equals(value)) {
                return null;
            }
            return value;
        } catch (JSONException e) {
            return null;
        } catch (Exception e) {
            L.v("query", query, "FAILED", e);
            return null;
        }
    }

}
