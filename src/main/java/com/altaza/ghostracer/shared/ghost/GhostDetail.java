/*
 * Declares the queries a race ghost answers against a RecordService: advancing each update,
 * remaining distance, split time, speed and distance against the ghost, and elapsed time and speed
 * on it.
 */
package com.altaza.ghostracer.shared.ghost;

import com.altaza.ghostracer.shared.RecordService;

public abstract class GhostDetail extends Ghost {

    public abstract void update(RecordService s, Ghost g);

    public abstract float distanceToFinish(RecordService s);

    public abstract int getSplitTime(RecordService s);

    public abstract float getSplitSpeed(RecordService s);

    public abstract float getGhostSpeed();

    public abstract float getSplitDistance(RecordService s);

    public abstract int getTimeOnGhost(RecordService s);

    public abstract double getSpeedOnGhost(RecordService s);
}
