/*
 * Declares two string constants named for offline map list updates and changes.
 */
package com.altaza.ghostracer.shared.mapbox;

public class Constants {
    public static final String MAP_OFFLINE_LIST_UPDATED = "mapOfflineListUpdated";
    public static final String MAP_OFFLINE_LIST_CHANGED = "mapOfflineListChanged";
}
