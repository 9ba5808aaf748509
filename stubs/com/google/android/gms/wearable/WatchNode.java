// Stand-in for the Wear OS Data Layer host (the Google Play services host program) and one paired
// watch, which can't run here. The watch node "watch" is connected and nearby. What the phone puts
// (data items by path) and sends to it (messages by path) is kept here; what the watch sends or puts
// goes to the phone's listeners and to the app's WearableListenerService, which the host binds with
// the MESSAGE_RECEIVED or DATA_CHANGED action and a wear://watch/<path> address, as it would.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class WatchNode {

    public static final String ID = "watch";
    static final String PHONE = "phone";
    static final String CAPABILITY = "watch";

    static final Node NODE = new Node() {
        @Override
        public String getId() {
            return ID;
        }

        @Override
        public String getDisplayName() {
            return "Watch";
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    };

    private static final Map<Uri, DataItem> items = new LinkedHashMap<>();
    private static final List<MessageEvent> received = new ArrayList<>();
    /** Phone-side listeners, each with the looper it is called on. */
    private static final Map<Object, Looper> listeners = new LinkedHashMap<>();
    private static int assets;

    private WatchNode() {
    }

    /** The data map the phone last put at path, or null. */
    public static synchronized DataMap dataMap(String path) {
        DataItem item = items.get(new Uri.Builder().scheme("wear").authority(PHONE).path(path).build());
        return item == null ? null : DataMapItem.fromDataItem(item).getDataMap();
    }

    /** The data of each message the phone sent to the watch at path, oldest first. */
    public static synchronized List<byte[]> messages(String path) {
        List<byte[]> data = new ArrayList<>();
        for (MessageEvent message : received) {
            if (message.getPath().equals(path)) data.add(message.getData());
        }
        return data;
    }

    /** The watch sends a message to the phone. */
    public static void sendMessage(Context context, String path, byte[] data) {
        MessageEvent event = new Message(ID, path, data);
        for (Map.Entry<Object, Looper> listener : listeners(MessageClient.OnMessageReceivedListener.class)) {
            new Handler(listener.getValue()).post(() -> ((MessageClient.OnMessageReceivedListener) listener.getKey()).onMessageReceived(event));
        }
        toService(context, "com.google.android.gms.wearable.MESSAGE_RECEIVED", path, service -> service.onMessageReceived(event));
    }

    /** The watch puts a data item, which the phone's data listeners and listener service get. */
    public static DataItem putDataItem(Context context, PutDataRequest request) throws IOException {
        DataItem item = put(context, ID, request);
        List<DataEvent> events = Collections.singletonList(new Event(item));
        for (Map.Entry<Object, Looper> listener : listeners(DataClient.OnDataChangedListener.class)) {
            new Handler(listener.getValue()).post(() -> ((DataClient.OnDataChangedListener) listener.getKey()).onDataChanged(new DataEventBuffer(events)));
        }
        toService(context, "com.google.android.gms.wearable.DATA_CHANGED", request.getUri().getPath(), service -> service.onDataChanged(new DataEventBuffer(events)));
        return item;
    }

    /** Binds the app's listener service that the manifest declares for the action, and calls it. */
    private static void toService(Context context, String action, String path, Consumer<WearableListenerService> call) {
        Intent intent = new Intent(action, new Uri.Builder().scheme("wear").authority(ID).path(path).build())
                .setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
        if (resolved == null) return;
        intent.setClassName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder instanceof WearableListenerService.ListenerBinder) {
                    WearableListenerService service = ((WearableListenerService.ListenerBinder) binder).service;
                    new Handler(service.getLooper()).post(() -> call.accept(service));
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private static synchronized List<Map.Entry<Object, Looper>> listeners(Class<?> type) {
        List<Map.Entry<Object, Looper>> found = new ArrayList<>();
        for (Map.Entry<Object, Looper> listener : listeners.entrySet()) {
            if (type.isInstance(listener.getKey())) found.add(new AbstractMap.SimpleEntry<>(listener));
        }
        return found;
    }

    static synchronized void listen(Object listener, Looper looper) {
        listeners.put(listener, looper == null ? Looper.getMainLooper() : looper);
    }

    static synchronized boolean unlisten(Object listener) {
        return listeners.remove(listener) != null;
    }

    /** A message from the phone reaches the watch; returns its request id. */
    static synchronized int receive(String path, byte[] data) {
        received.add(new Message(PHONE, path, data));
        return received.size();
    }

    /** Keeps the item under wear://node/path, its assets' bytes in the host's asset files. */
    static synchronized DataItem put(Context context, String node, PutDataRequest request) throws IOException {
        Item item = new Item(new Uri.Builder().scheme("wear").authority(node).path(request.getUri().getPath()).build(), request.getData());
        for (Map.Entry<String, Asset> asset : request.getAssets().entrySet()) {
            item.assets.put(asset.getKey(), new ItemAsset(store(context, asset.getValue()), asset.getKey()));
        }
        items.put(item.uri, item);
        return item;
    }

    /** An address without a node, or with node "*", matches every node. */
    private static boolean matches(Uri uri, Uri address, boolean prefix) {
        String node = address.getHost();
        return (node == null || node.equals("*") || node.equals(uri.getHost()))
                && (prefix ? uri.getPath().startsWith(address.getPath()) : uri.getPath().equals(address.getPath()));
    }

    static synchronized DataItemBuffer items(Uri address) {
        List<DataItem> found = new ArrayList<>();
        for (DataItem item : items.values()) {
            if (matches(item.getUri(), address, false)) found.add(item);
        }
        return new DataItemBuffer(found);
    }

    static synchronized int delete(Uri address, boolean prefix) {
        int count = 0;
        for (Iterator<Uri> it = items.keySet().iterator(); it.hasNext(); ) {
            if (matches(it.next(), address, prefix)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    private static File assetFile(Context context, String digest) {
        File dir = new File(context.getCacheDir(), "wear-assets");
        dir.mkdirs();
        return new File(dir, digest);
    }

    /**
     * An asset made from bytes is written to a file of its own; one that came with an item is
     * already stored under its digest. zza() is this build's accessor of an asset's bytes.
     */
    private static synchronized String store(Context context, Asset asset) throws IOException {
        if (asset.getDigest() != null) return asset.getDigest();
        String digest = "asset" + (++assets);
        try (OutputStream out = new FileOutputStream(assetFile(context, digest))) {
            out.write(asset.zza());
        }
        return digest;
    }

    static ParcelFileDescriptor open(Context context, Asset asset) throws IOException {
        return ParcelFileDescriptor.open(assetFile(context, store(context, asset)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static final class Item implements DataItem {
        final Uri uri;
        byte[] data;
        final Map<String, DataItemAsset> assets = new HashMap<>();

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Map<String, DataItemAsset> getAssets() {
            return assets;
        }

        @Override
        public DataItem freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static final class ItemAsset implements DataItemAsset {
        final String id;
        final String key;

        ItemAsset(String id, String key) {
            this.id = id;
            this.key = key;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDataItemKey() {
            return key;
        }

        @Override
        public DataItemAsset freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static final class Event implements DataEvent {
        final DataItem item;

        Event(DataItem item) {
            this.item = item;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public int getType() {
            return TYPE_CHANGED;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static final class Message implements MessageEvent {
        final String node;
        final String path;
        final byte[] data;

        Message(String node, String path, byte[] data) {
            this.node = node;
            this.path = path;
            this.data = data;
        }

        @Override
        public int getRequestId() {
            return 0;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return node;
        }
    }
}
