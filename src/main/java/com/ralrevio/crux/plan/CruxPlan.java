package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A plan file known to CruxPlanManager. load() reads the file into a native plan editor and
 * explodes it; until then, and if loading fails, the plan has no schedule, primary action or
 * intervals. The scale percent is kept here and starts at 100.
 */
public class CruxPlan {

    private static final String TAG = "CruxPlan";

    @NonNull
    private final CruxPlanId mCruxPlanId;

    @NonNull
    private final File mFile;

    private int mScalePercent = 100;

    @Nullable
    private CruxPlanEditor mEditor;

    public CruxPlan(@NonNull CruxPlanId cruxPlanId, @NonNull File file) {
        mCruxPlanId = cruxPlanId;
        mFile = file;
    }

    @NonNull
    public CruxPlanId getCruxPlanId() {
        return mCruxPlanId;
    }

    @NonNull
    public File getFile() {
        return mFile;
    }

    @NonNull
    public String getPath() {
        return mFile.getAbsolutePath();
    }

    /**
     * @return true if the plan file was read, parsed and exploded.
     */
    public synchronized boolean load() {
        try {
            String workoutCode = new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8);
            CruxPlanEditor editor = new CruxPlanEditor();
            if (editor.load(workoutCode) && editor.explode()) {
                mEditor = editor;
                return true;
            }
            Log.e(TAG, "load FAILED", mFile);
        } catch (Exception e) {
            Log.e(TAG, "load", mFile, e);
        }
        return false;
    }

    public synchronized int getScalePercent() {
        return mScalePercent;
    }

    public synchronized void setScalePercent(int scalePercent) {
        mScalePercent = scalePercent;
    }

    @Nullable
    public synchronized TimeInstant getScheduledStartTime() {
        return mEditor != null ? mEditor.getScheduledStartTime() : null;
    }

    @Nullable
    public synchronized CruxPlanActionType getPrimaryActionType() {
        return mEditor != null ? mEditor.getPrimaryActionType() : null;
    }

    public synchronized int getExplodedIntervalCount() {
        return mEditor != null ? mEditor.getExplodedIntervalCount() : 0;
    }

    @Nullable
    public synchronized CruxPlanIntervalEditor getExplodedInterval(int index) {
        return mEditor != null ? mEditor.getExplodedInterval(index) : null;
    }

    @Override
    public String toString() {
        return "CruxPlan [" + mCruxPlanId + " " + mFile + "]";
    }
}
