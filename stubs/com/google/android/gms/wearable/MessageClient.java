// Stand-in for play-services-wearable's MessageClient: messages go through the Google Play services
// host program, which is not here. They go to the stand-in watch node in WatchNode.
package com.google.android.gms.wearable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {

    MessageClient() {
    }

    /**
     * Fails with TARGET_NODE_NOT_CONNECTED (4000) unless nodeId is the connected watch.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!WatchNode.ID.equals(nodeId)) {
            return Tasks.forException(new ApiException(new Status(4000)));
        }
        return Tasks.forResult(WatchNode.receive(path, data));
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        WatchNode.listen(listener, null);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(WatchNode.unlisten(listener));
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(@NonNull MessageEvent messageEvent);
    }
}
