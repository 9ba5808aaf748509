// Stand-in for play-services-wearable's DataEventBuffer: the real one reads rows that the Google Play
// services host program hands over, and that host is not here. This one holds the events of the
// stand-in host in WatchNode.
package com.google.android.gms.wearable;

import java.util.List;

public class DataEventBuffer extends ListBuffer<DataEvent> {

    DataEventBuffer(List<DataEvent> events) {
        super(events);
    }
}
