package com.altaza.ghostracer.sensors;

/**
 * One radio's sensor search. Results go to the SensorSearchResult given to the search.
 */
public interface DeviceSearch {

    void startSearch();

    void stopSearch();

    /**
     * Releases the radio. The search is not started again afterwards.
     */
    void destroy();
}
