// Stand-in for play-services-wearable's NodeClient: the Google Play services host program that
// knows the paired watches is not here. The one node is the stand-in watch in WatchNode.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class NodeClient {

    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Collections.singletonList(WatchNode.NODE));
    }
}
