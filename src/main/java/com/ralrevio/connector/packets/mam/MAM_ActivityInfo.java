/*
 * Common base for the activity-specific sections of MAM_Packet, holding only the activity type
 * that selected the subclass.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.connector.capabilities.ActivityType;

public abstract class MAM_ActivityInfo {

    public final ActivityType mActivityType;

    public MAM_ActivityInfo(ActivityType activityType) {
        mActivityType = activityType;
    }
}
