/*
 * Streams the downloaded body into mLocalFile. The file is opened when the body starts, written
 * chunk by chunk, and closed at the end. Completion, failure and progress are then passed to the
 * observer on the main thread. Each start truncates the file, and after a failure it may hold part
 * of the body, which stays on disk.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a URL's body into a local file.
 */
public class AsyncFileDownload extends AsyncDownload {

    public interface Observer {

        void onDownloadComplete(AsyncFileDownload download, File localFile);

        void onDownloadFailed(AsyncFileDownload download, AsyncDownloadError error);

        void onDownloadProgressChanged(AsyncFileDownload download, int percent);
    }

    public final File mLocalFile;

    public final Observer mObserver;

    /**
     * Opened on the download thread in onStart; stays null if the download fails before the body
     * starts, which onFailed checks.
     */
    private OutputStream mOut;

    public AsyncFileDownload(String url, File localFile, Context context, Observer observer) {
        super(url, context);
        mLocalFile = localFile;
        mObserver = observer;
    }

    @Override
    protected void onStart() throws IOException {
        mOut = new FileOutputStream(mLocalFile);
    }

    @Override
    protected void onData(byte[] buf, int n) throws IOException {
        mOut.write(buf, 0, n);
    }

    @Override
    protected void onEnd() throws IOException {
        mOut.close();
    }

    @Override
    protected void onComplete() {
        mObserver.onDownloadComplete(this, mLocalFile);
    }

    @Override
    protected void onFailed(AsyncDownloadError error) {
        // Closes the stream when the download stopped before onEnd; after a normal onEnd the
        // stream is already closed, and closing a FileOutputStream twice has no effect.
        if (mOut != null) {
            try {
                mOut.close();
            } catch (IOException ignored) {
            }
        }
        mObserver.onDownloadFailed(this, error);
    }

    @Override
    protected void onProgress(int percent) {
        mObserver.onDownloadProgressChanged(this, percent);
    }
}
