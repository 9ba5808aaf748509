package com.altaza.ghostracer.shared.maps;

/**
 * Callbacks a map screen receives when colours, the rotate option or the track change.
 */
public abstract class MapController  {

    /**
     * Gets called when the track colour is changed
     */
    public abstract void updateTrackColour();

    /**
     * Gets called when the ghost colour is changed
     */
    public abstract void updateGhostColour();

    /**
     *  Gets called when the route colour is changed
     */
    public abstract void updateRouteColour();

    /**
     *  Gets called when the Options-rotate setting is changed.
     */
    public abstract void rotateCameraChanged();

    public abstract void updateTrack();


}
