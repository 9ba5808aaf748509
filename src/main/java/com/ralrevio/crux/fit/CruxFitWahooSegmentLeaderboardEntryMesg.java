/*
 * Exposes one segment leaderboard entry held by a native object. Numeric ids and keys pass through
 * CruxFitValid as unsigned values. Names, the id string and the segment UUID are returned as the
 * native layer gives them. The handle bound in the constructor is released through
 * onDestroyCppObj.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.SegmentLeaderboardType;
import com.ralrevio.crux.CruxObject;

public class CruxFitWahooSegmentLeaderboardEntryMesg extends CruxObject implements ICruxFitWahooSegmentLeaderboardEntryMesg {

    public CruxFitWahooSegmentLeaderboardEntryMesg(long cppObj) {
        super();
        initCppObj(cppObj);
    }

    @Override
    public Long getActivityId() {
        // The id is read as unsigned 32-bit, so a raw int of -2 becomes 4294967294 and only -1
        // becomes null.
        return CruxFitValid.uint32(get_activity_id(mCppObj));
    }

    @Override
    public String getActivityIdString() {
        return get_activity_id_string(mCppObj);
    }

    @Override
    public Long getGroupPrimaryKey() {
        // Same unsigned handling as the activity id, so the key is never negative when present.
        return CruxFitValid.uint32(get_group_primary_key(mCppObj));
    }

    @Override
    public Integer getMessageIndex() {
        return CruxFitValid.uint16(get_message_index(mCppObj));
    }

    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    @Override
    public SegmentLeaderboardType getType() {
        return null;
    }

    @Override
    public Float getSegmentTime() {
        final int segment_time = get_segment_time(mCppObj);
        // The unsigned helper is used only for its invalid check. The value returned is the raw
        // int cast to float with no mask or scale, so a raw 42 gives 42.0.
        final Long f = CruxFitValid.uint32(segment_time);
        return f != null ? ((float) segment_time) : null;
    }

    @Override
    public String getSegmentUuid() {
        return get_segment_uuid(mCppObj);
    }

    //
    // CruxObject
    //


    @Override
    public String TAG() {
        return "CruxFitWahooSegmentLeaderboardEntryMesg";
    }

    @Override
    public void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    //
    // Natives
    //

    private native static int get_activity_id(long cppObj);

    private native static String get_activity_id_string(long cppObj);

    private native static int get_group_primary_key(long cppObj);

    private native static int get_message_index(long cppObj);

    private native static String get_name(long cppObj);

    private native static int get_segment_time(long cppObj);

    private native static String get_segment_uuid(long cppObj);
}
