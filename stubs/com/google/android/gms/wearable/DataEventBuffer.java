// Stand-in for play-services-wearable's DataEventBuffer: the real one reads rows that the Google Play
// services host program hands over, and that host is not here. This one holds the events of the
// stand-in host in WatchNode.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent>, Releasable {

    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public int getCount() {
        return events.size();
    }

    public DataEvent get(int i) {
        return events.get(i);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    @Override
    public void release() {
        events.clear();
    }
}
