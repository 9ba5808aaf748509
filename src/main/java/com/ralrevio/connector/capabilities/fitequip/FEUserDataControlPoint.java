package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;
import java.util.List;

/**
 * Sending the user's data and workouts to a fitness equipment, and the issues it finds in them.
 * Results are 0 success, 1 failure, 3 cancelled, 6 timed out and 7 disconnected.
 */
public interface FEUserDataControlPoint extends Capability {

    /**
     * An item to upload, e.g. a workout.
     */
    public interface FEUploadItem {

        int getItemType();

        int getVendor();

        int getItemFormatID();

    }

    /**
     * An issue the equipment found in an uploaded item.
     */
    public interface FEUploadItemIssue {

    }

    public interface Listener {

        void onReportUserDataResult(int result);

        /**
         * vendor and supportedWorkouts are null when the request failed.
         */
        void onReportSupportedWorkouts(int result, Integer vendor, List<Integer> supportedWorkouts);

        void onReportUploadItemResult(int result, FEUploadItem uploadItem);

        void onReportUploadItemProgress(int progressPercent);

        void onReportIssuesResult(int result, Collection<FEUploadItemIssue> issues);

        void onReportIssuesProgress(int issuesCount);

        void onReportUserDataInEffect();

    }

}
