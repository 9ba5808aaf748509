/*
 * Holds a device time reading with its time zone and a separate offset in seconds as final fields,
 * and adds no methods beyond toString.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltTimeInfo;

import java.util.TimeZone;

/**
 * Implementation of BBoltTimeInfo.
 * 
 */
public class BBoltTimeInfoImplem implements BoltCfg.BBoltTimeInfo {

    public final TimeInstant time;
    public final TimeZone timeZone;
    /**
     * Stored apart from timeZone, so nothing here ties it to the offset timeZone would give for
     * time.
     */
    public final int timeZoneOffsetSec;

    public BBoltTimeInfoImplem(TimeInstant time, TimeZone timeZone, int timeZoneOffsetSec) {
        this.time = time;
        this.timeZone = timeZone;
        this.timeZoneOffsetSec = timeZoneOffsetSec;
    }

    @Override
    public String toString() {
        return "BBoltTimeInfoImplem [time=" + time + " timeZone=" + timeZone + " timeZoneOffsetSec=" + timeZoneOffsetSec + "]";
    }

}
