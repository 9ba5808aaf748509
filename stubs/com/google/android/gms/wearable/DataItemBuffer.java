// Stand-in for play-services-wearable's DataItemBuffer: the real one reads rows that the Google Play
// services host program hands over, and that host is not here. This one holds items of the
// stand-in host in WatchNode.
package com.google.android.gms.wearable;

import java.util.List;

public class DataItemBuffer extends ListBuffer<DataItem> {

    DataItemBuffer(List<DataItem> items) {
        super(items);
    }
}
