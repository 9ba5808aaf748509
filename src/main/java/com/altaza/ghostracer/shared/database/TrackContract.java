/*
 * Declares the content provider contract: the AUTHORITY, a base content URI and, for tracks and
 * for track points, a collection URI, MIME types for a directory and for a single row, and a
 * default sort by _id.
 */
package com.altaza.ghostracer.shared.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class TrackContract {

    public static final String AUTHORITY = "com.altaza.ghostracer";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Tracks table
     */
    public static final class Tracks implements BaseColumns {

        /**
         * Resolves to the base content URI followed by "/tracks".
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TrackContract.CONTENT_URI, "tracks");

        /**
         * The dir type describes a cursor of many tracks and the item type a single track,
         * following Android's vnd.android.cursor convention.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/track";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/track";
        /**
         * Order by _ID by default.
         */
        public static final String DEFAULT_SORT_ORDER = _ID;
    }

    /**
     * TrackPoints table
     */
    public static final class TrackPoints implements BaseColumns {

        /**
         * Resolves to the base content URI followed by "/trackpoints".
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TrackContract.CONTENT_URI, "trackpoints");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/track_point";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/track_point";
        /**
         * The point's geolocation coordinates Latitude
         */
        public static final String LATITUDE = "latitude";
        /**
         * The point's geolocation coordinates Longitude
         */
        public static final String LONGITUDE = "longitude";
        /**
         * Order by _ID by default.
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID;
    }

}
