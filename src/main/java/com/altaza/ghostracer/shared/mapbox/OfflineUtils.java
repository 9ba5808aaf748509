/*
 * Converts between a region name and the UTF-8 JSON bytes stored as offline region metadata, using
 * the single key FIELD_REGION_NAME. On any failure both directions return null, and encoding also
 * logs the error.
 */
package com.altaza.ghostracer.shared.mapbox;

import org.json.JSONObject;

import timber.log.Timber;

public class OfflineUtils {

    private static final String JSON_CHARSET = "UTF-8";

    private static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";

    /**
     * For example, the bytes of {"FIELD_REGION_NAME":"Park"} give "Park".
     */
    public static String convertRegionName(byte[] metadata) {
        try {
            String json = new String(metadata, JSON_CHARSET);
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString(JSON_FIELD_REGION_NAME);
        } catch (Exception exception) {
            // Invalid JSON, a missing key or null bytes all end here as null.
            return null;
        }
    }

    public static byte[] convertRegionName(String regionName) {
        String json;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_FIELD_REGION_NAME, regionName);
            json = jsonObject.toString();
            return json.getBytes(JSON_CHARSET);
        } catch (Exception exception) {
            Timber.e("Failed to encode metadata: %s", exception.getMessage());
            return null;
        }
    }
}
