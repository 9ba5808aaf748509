/*
 * Declares an empty class that holds no fields or methods.
 */
package com.altaza.ghostracer.shared.mapbox;

public class GhostManager {

}
