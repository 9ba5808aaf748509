/*
 * Holds the app's two custom permission name strings for reading and writing track data.
 */
package com.altaza.ghostracer;

public final class Manifest {

    public static final class permission {
        public static final String WRITE_TRACK_DATA = "com.altaza.ghostracer.WRITE_TRACK_DATA";
        public static final String READ_TRACK_DATA = "com.altaza.ghostracer.READ_TRACK_DATA";
    }
}
