package com.altaza.ghostracer.wear;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

/**
 * Adds the last recording that a watch put in the Data Layer again, for when its first import
 * failed: each watch's /database/history item goes through the same import as a new one.
 */
public class ReSaveLast extends AsyncTask<Void, Void, Integer> {

    private Context mContext;

    public ReSaveLast(Context context) {
        mContext = context;
    }

    /**
     * Returns how many watch recordings were imported again.
     */
    @Override
    public Integer doInBackground(Void... params) {
        List<String> nodes = new ArrayList<>();
        try {
            DataItemBuffer items = Tasks.await(Wearable.getDataClient(mContext).getDataItems(Uri.parse("wear://*/database/history")));
            for (DataItem item : items) {
                nodes.add(item.getUri().getHost());
            }
            items.release();
        } catch (ExecutionException | InterruptedException e) {
            Timber.w(e, "no watch recording to add again");
        }
        for (String node : nodes) {
            new saveActivity(mContext, node).doInBackground();
        }
        return nodes.size();
    }

    @Override
    public void onPostExecute(Integer count) {
        mContext = null;
    }
}
