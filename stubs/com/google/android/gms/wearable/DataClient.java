// Stand-in for play-services-wearable's DataClient: the Data Layer runs in the Google Play services
// host program, which is not here. Items are kept by the stand-in host in WatchNode.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;

public class DataClient {

    private final Context context;
    private final Looper looper;

    DataClient(Context context, Looper looper) {
        this.context = context.getApplicationContext();
        this.looper = looper;
    }

    /**
     * Each task here is already complete when it is returned, whereas the library's tasks complete
     * later, once the Google Play services call answers; an IOException from writing an asset's
     * bytes fails the task.
     */
    public Task<DataItem> putDataItem(PutDataRequest request) {
        try {
            return Tasks.forResult(WatchNode.put(context, WatchNode.PHONE, request));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DataItem> getDataItem(Uri uri) {
        DataItemBuffer items = WatchNode.items(uri);
        return Tasks.forResult(items.getCount() > 0 ? items.get(0) : null);
    }

    public Task<DataItemBuffer> getDataItems(Uri uri) {
        return Tasks.forResult(WatchNode.items(uri));
    }

    public Task<Integer> deleteDataItems(Uri uri) {
        return deleteDataItems(uri, 0);
    }

    /**
     * filter 0 matches the path literally, 1 as a prefix.
     */
    public Task<Integer> deleteDataItems(Uri uri, int filter) {
        return Tasks.forResult(WatchNode.delete(uri, filter == 1));
    }

    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        try {
            ParcelFileDescriptor fd = WatchNode.open(context, asset);
            return Tasks.forResult(new GetFdForAssetResponse() {
                @Override
                public ParcelFileDescriptor getFdForAsset() {
                    return fd;
                }

                @Override
                public InputStream getInputStream() {
                    return new ParcelFileDescriptor.AutoCloseInputStream(fd);
                }
            });
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        WatchNode.listen(listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(WatchNode.unlisten(listener));
    }

    public interface OnDataChangedListener {
        void onDataChanged(@NonNull DataEventBuffer dataEvents);
    }

    public abstract static class GetFdForAssetResponse implements Releasable {
        public abstract ParcelFileDescriptor getFdForAsset();

        public abstract InputStream getInputStream();

        @Override
        public void release() {
            try {
                getFdForAsset().close();
            } catch (IOException ignored) {
            }
        }
    }
}
