// Stand-in for play-services-wearable's DataItemBuffer: the real one reads rows that the Google Play
// services host program hands over, and that host is not here. This one holds items of the
// stand-in host in WatchNode.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem>, Releasable {

    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public DataItem get(int i) {
        return items.get(i);
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    @Override
    public void release() {
        items.clear();
    }
}
