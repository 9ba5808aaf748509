/*
 * Fetches mUrl on a new background thread and streams the body through the subclass hooks onStart,
 * onData and onEnd on that thread. Progress, completion and failure are then posted to the
 * main-thread handler as onProgress, onComplete and onFailed. The completion post is made only
 * after download() has returned, so main-thread callbacks see whatever state the background hooks
 * left. begin() starts at most one thread per instance. cancel() only sets a flag that the read
 * loop checks between chunks.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.threading.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads a URL on a background thread. Subclasses consume the body; results and progress are
 * reported on the main thread. A download begins once and can be cancelled.
 */
public abstract class AsyncDownload {

    /**
     * Outcome of begin() and of a finished download; only SUCCESS counts as success.
     */
    public enum AsyncDownloadError {

        SUCCESS,

        CONNECTION_ERROR,

        CONNECTION_TIMEOUT,

        SERVER_ERROR,

        CANCELLED;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Used for both the connect and the read timeout; a read stalling longer than this ends the
     * download as CONNECTION_TIMEOUT.
     */
    public static final int TIMEOUT_MS = 30000;

    public final Logger L = new Logger("AsyncDownload");

    public final String mUrl;

    public final Context mContext;

    public final Handler mHandler = Handler.main("AsyncDownload");

    /**
     * Volatile because cancel() runs on another thread than the download loop that reads it.
     */
    private volatile boolean mCancelled;

    /**
     * Set by begin() and never cleared, so an instance can download only once.
     */
    private Thread mThread;

    public AsyncDownload(String url, Context context) {
        mUrl = url;
        mContext = context;
    }

    /**
     * @return SUCCESS if the download started, else why not
     */
    public synchronized AsyncDownloadError begin() {
        // A second begin() is refused with CONNECTION_ERROR, not a value of its own; the first
        // download carries on.
        if (mThread != null) {
            L.e("begin already started", mUrl);
            return AsyncDownloadError.CONNECTION_ERROR;
        }
        mThread = new Thread("AsyncDownload") {
            @Override
            public void run() {
                // download() runs entirely on this thread, including the onStart, onData and onEnd
                // hooks.
                final AsyncDownloadError result = download();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.success()) {
                            onComplete();
                        } else {
                            // Cancellation outranks the failure reason, so an error that follows a
                            // cancel is reported as CANCELLED. A SUCCESS result is still delivered
                            // as complete even if cancel() came after the loop ended.
                            onFailed(mCancelled ? AsyncDownloadError.CANCELLED : result);
                        }
                    }
                });
            }
        };
        mThread.start();
        return AsyncDownloadError.SUCCESS;
    }

    public void cancel() {
        L.i("cancel", mUrl);
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    private AsyncDownloadError download() {
        HttpURLConnection connection = null;
        try {
            connection = HttpURLConnectionFactory.create(new URL(mUrl));
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode() sends the request; any status other than 200, for example 204 or
            // 404, becomes SERVER_ERROR before the subclass sees anything.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                L.e("download HTTP", code, mUrl);
                return AsyncDownloadError.SERVER_ERROR;
            }
            // -1 when the server sends no length; progress is then never reported.
            final int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream()) {
                // onStart runs only after a 200 response and an opened stream, so a request that
                // fails earlier never reaches the subclass's setup.
                onStart();
                final byte[] buf = new byte[4096];
                long total = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked after each read, so a cancel drops the chunk just read and returns
                    // before onEnd; try-with-resources still closes the stream.
                    if (mCancelled) return AsyncDownloadError.CANCELLED;
                    onData(buf, n);
                    total += n;
                    if (length > 0) {
                        // Long arithmetic keeps total * 100 from overflowing for large bodies; for
                        // example, length 10000 with total 8192 gives 81. A post is made only when
                        // the whole percent changes.
                        final int percent = (int) (total * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            // percent is a new final per chunk, so each posted runnable reports
                            // its own value even if the main thread runs it later.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onProgress(percent);
                                }
                            });
                        }
                    }
                }
                onEnd();
            }
            // A cancel that lands after the last read still yields CANCELLED, although onEnd has
            // already run.
            return mCancelled ? AsyncDownloadError.CANCELLED : AsyncDownloadError.SUCCESS;
        } catch (SocketTimeoutException e) {
            L.e("download timeout", mUrl, e);
            return AsyncDownloadError.CONNECTION_TIMEOUT;
        } catch (IOException e) {
            L.e("download failed", mUrl, e);
            return AsyncDownloadError.CONNECTION_ERROR;
        } finally {
            // Runs on every return path, including the early SERVER_ERROR and CANCELLED returns.
            if (connection != null) connection.disconnect();
        }
    }

    /** Background thread: the body is about to arrive. */
    protected abstract void onStart() throws IOException;

    /** Background thread: the next n bytes of the body. */
    protected abstract void onData(byte[] buf, int n) throws IOException;

    /** Background thread: the whole body arrived. */
    protected abstract void onEnd() throws IOException;

    /** Main thread. */
    protected abstract void onComplete();

    /** Main thread. */
    protected abstract void onFailed(AsyncDownloadError error);

    /** Main thread. */
    protected abstract void onProgress(int percent);

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + mUrl + "]";
    }
}
