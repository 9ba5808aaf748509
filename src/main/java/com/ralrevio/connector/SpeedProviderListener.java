package com.ralrevio.connector;

import com.ralrevio.connector.capabilities.SpeedProvider;

/**
 * Receives the speeds a speed provider (e.g. GpsConnector) reports.
 */
public interface SpeedProviderListener {

    void onSpeedData(SpeedProvider.Data data);
}
