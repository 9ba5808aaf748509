/*
 * Publishes the offline region list to connected wear devices as a Wearable data item at path
 * "/offlineList". Each call replaces the item's "list" entry with one DataMap per region, holding
 * its name, id, style and north, east, south and west bounds. The item is marked urgent before it
 * is put.
 */
package com.altaza.ghostracer.shared.mapbox;

import android.content.Context;

import androidx.collection.LongSparseArray;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

public class WearOfflineList {

    private Context context;

    public WearOfflineList(Context context) {
        this.context = context;
    }

    /**
     * Walks the array by index and looks each item up by its key. An empty array publishes an
     * empty list, and a non-Offline value makes the cast throw.
     */
    public void updateList(LongSparseArray offlineItems) {
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/offlineList");
        ArrayList<DataMap> mapList = new ArrayList();
        for (int i = 0 ; i < offlineItems.size(); i++) {
            Offline offlineItem = (Offline) offlineItems.get(offlineItems.keyAt(i));
            DataMap map = new DataMap();
            map.putString("name", offlineItem.name);
            map.putLong("id",offlineItem.id);
            map.putInt("style",offlineItem.getStyle());
            map.putDouble("north", offlineItem.getBounds().getLatNorth());
            map.putDouble("east", offlineItem.getBounds().getLonEast());
            map.putDouble("south", offlineItem.getBounds().getLatSouth());
            map.putDouble("west", offlineItem.getBounds().getLonWest());
            mapList.add(map);
        }
        dataMapRequest.getDataMap().putDataMapArrayList("list",mapList);
        PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
        // Urgent items are synced right away instead of being batched.
        putDataRequest.setUrgent();
        Wearable.getDataClient(context.getApplicationContext()).putDataItem(putDataRequest);
    }
}
