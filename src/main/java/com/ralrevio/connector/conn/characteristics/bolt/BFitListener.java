/*
 * Receives FIT file transfer callbacks keyed by workoutId: a start response with its offset,
 * result and total FIT size, data chunks tagged with their file offset, and a stop result.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.connector.capabilities.bolt.BoltFit;

/**
 * Listener of BFitHelper's FIT file transfers.
 */
public interface BFitListener {

    void onFitData(int workoutId, long fileOffset, byte[] fitData);

    void onStartFitTransferRsp(int workoutId, long fileOffset, BoltFit.BStartFitTransferResult result, long totalFitSize);

    void onStopFitTransferRsp(int workoutId, BoltFit.BStopFitTransferResult result);

}
