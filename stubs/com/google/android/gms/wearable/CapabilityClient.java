// Stand-in for play-services-wearable's CapabilityClient: the Google Play services host program that
// knows the paired watches is not here. The stand-in watch in WatchNode advertises one capability.
package com.google.android.gms.wearable;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class CapabilityClient {

    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    CapabilityClient() {
    }

    public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) {
        return Tasks.forResult(Collections.singletonMap(WatchNode.CAPABILITY, new CapabilityInfo() {
            @Override
            public String getName() {
                return WatchNode.CAPABILITY;
            }

            @Override
            public Set<Node> getNodes() {
                return Collections.singleton(WatchNode.NODE);
            }
        }));
    }

    /**
     * The watch stays connected, so its capabilities never change and no listener is called.
     */
    public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return Tasks.forResult(true);
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo);
    }
}
