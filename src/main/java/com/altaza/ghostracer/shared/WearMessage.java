/*
 * Holds a single path constant, kept apart from WearConstants.
 */
package com.altaza.ghostracer.shared;

public class WearMessage {
    public static final String GETGHOSTS = "/ghosts";
}
