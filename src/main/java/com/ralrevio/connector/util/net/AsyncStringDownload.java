/*
 * Collects the whole body in memory and decodes it as UTF-8 only once the download completes, then
 * hands the string to the observer on the main thread. Failures and progress pass straight
 * through, and onEnd has nothing to close.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a URL's body as a UTF-8 string.
 */
public class AsyncStringDownload extends AsyncDownload {

    public interface Observer {

        void onDownloadComplete(AsyncStringDownload download, String body);

        void onDownloadFailed(AsyncStringDownload download, AsyncDownloadError error);

        void onDownloadProgressChanged(AsyncStringDownload download, int percent);
    }

    public final Observer mObserver;

    /**
     * Written on the download thread and read in onComplete on the main thread, which runs only
     * after download() has returned.
     */
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    public AsyncStringDownload(String url, Context context, Observer observer) {
        super(url, context);
        mObserver = observer;
    }

    @Override
    protected void onStart() {
        // Drops bytes from any earlier start, so the string holds only this body.
        mBody.reset();
    }

    @Override
    protected void onData(byte[] buf, int n) {
        mBody.write(buf, 0, n);
    }

    @Override
    protected void onEnd() {
    }

    @Override
    protected void onComplete() {
        mObserver.onDownloadComplete(this, new String(mBody.toByteArray(), StandardCharsets.UTF_8));
    }

    @Override
    protected void onFailed(AsyncDownloadError error) {
        mObserver.onDownloadFailed(this, error);
    }

    @Override
    protected void onProgress(int percent) {
        mObserver.onDownloadProgressChanged(this, percent);
    }
}
