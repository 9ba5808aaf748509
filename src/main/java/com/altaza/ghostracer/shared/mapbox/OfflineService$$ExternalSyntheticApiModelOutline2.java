/*
 * Declares an empty abstract class in the mapbox package, with no members.
 */
package com.altaza.ghostracer.shared.mapbox;

public abstract class OfflineService$$ExternalSyntheticApiModelOutline2 {}
