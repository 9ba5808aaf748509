// Stand-in for play-services-wearable's Wearable entry point: the Data Layer runs in the Google Play
// services host program and needs a paired watch, neither of which is here. Its clients talk to the
// stand-in host and watch node in WatchNode.
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

public class Wearable {

    /**
     * The GoogleApiClient route needs the host's service binding, which the stand-in does not
     * give; only the client classes below are served.
     */
    public static final Api<WearableOptions> API = null;
    public static final DataApi DataApi = null;

    public static DataClient getDataClient(Context context) {
        return new DataClient(context, null);
    }

    public static DataClient getDataClient(Context context, WearableOptions options) {
        return new DataClient(context, options.looper);
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }

    /**
     * The looper on which a client's listeners are called; the main looper when none is set.
     */
    public static final class WearableOptions implements Api.ApiOptions.Optional {
        final Looper looper;

        WearableOptions(Looper looper) {
            this.looper = looper;
        }

        public static class Builder {
            private Looper looper;

            public Builder setLooper(Looper looper) {
                this.looper = looper;
                return this;
            }

            public WearableOptions build() {
                return new WearableOptions(looper);
            }
        }
    }
}
