/*
 * Reads a file from a given position and streams it as blob packets on a background task. The
 * constructor opens and positions the file, and start() launches MyAsyncTask at most once. The
 * task reads chunks of up to 4096 bytes, optionally gzips each one, splits it with BlobUtils into
 * packets and hands each packet to onPacket. It then returns a result code that reaches
 * onComplete. The remaining byte count in ML is shared by the task and the progress getters, so
 * every access takes the ML lock; stop() cancels the task, which then ends as CANCELLED.
 */
package com.ralrevio.connector.packets.bolt.file;

import com.ralrevio.common.android.AsyncTask;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltFile.BoltFileStopFileTransferResult;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public abstract class BFileEncoder {

    private final static String CLASS = "BFileEncoder";

    public final String mTag;

    public final int mRequestId;

    public final File mFile;

    /**
     * Number of bytes to send starting at filePosition, which need not be the file's full length;
     * progress and percentages are measured against it.
     */
    public final long mTotalBytesToEncode;

    public final int mMaxPacketSize;

    public final boolean mZip;

    public final RandomAccessFile mRaf;

    public final long mStartTimeMs;

    /**
     * Holds the state that the background task and callers on other threads both read and write;
     * this code touches these fields only while synchronized on ML.
     */
    public static class MustLock {
        public long bytesRemaining;
        public boolean started;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final MyAsyncTask mAsyncTask;

    public BFileEncoder(String tag, int requestId, File file, long filePosition, long fileSize, int maxPacketSize, boolean zip)
            throws IOException {
        mRequestId = requestId;
        mFile = file;
        ML.bytesRemaining = fileSize;
        mTotalBytesToEncode = fileSize;
        mMaxPacketSize = maxPacketSize;
        mZip = zip;

        // If seek fails, the file is closed before the exception is rethrown, so a failed
        // constructor leaves no open handle behind.
        mRaf = new RandomAccessFile(mFile, "r");
        try {
            mRaf.seek(filePosition);
        } catch (IOException e) {
            mRaf.close();
            throw e;
        }

        mStartTimeMs = TimePeriod.upTimeMs();

        mAsyncTask = new MyAsyncTask(tag);
        mTag = tag;
    }

    // ---------------------------------------------------------------------------------------------

    public int getRequestId() {
        return mRequestId;
    }

    /**
     * The started flag is checked and set under the lock, so a second call only logs instead of
     * launching the task again.
     */
    public void start() {
        synchronized (ML) {
            if (!ML.started) {
                Log.i(mTag, "start");
                mAsyncTask.start();
                ML.started = true;
            } else {
                Log.i(mTag, "start already started");
            }
        }
    }

    public void stop() {
        Log.i(mTag, "stop");
        mAsyncTask.cancel(true);
    }

    @Override
    public String toString() {
        return "BFileEncoder [" + mRequestId + " " + mFile + "]";
    }

    // ---------------------------------------------------------------------------------------------

    public int getProgressPercent() {
        // Guards the division for an empty transfer; otherwise, for example, 5000 sent of 10000
        // gives 5000 * 100 / 10000 = 50.
        if (mTotalBytesToEncode == 0) {
            return 0;
        } else {
            return (int) (getProgressBytes() * 100 / mTotalBytesToEncode);
        }
    }

    public long getProgressBytes() {
        synchronized (ML) {
            return mTotalBytesToEncode - ML.bytesRemaining;
        }
    }

    /**
     * Bytes sent so far divided by seconds since construction; for example, 8192 bytes after 2000
     * ms gives 8192 / 2.0 = 4096.
     */
    public int getAvgBps() {
        double duration = TimePeriod.upTimeElapsedMs(mStartTimeMs);
        double totalBytesSent = getProgressBytes();
        return (int) (totalBytesSent / (duration / 1000));
    }

    /**
     * Remaining bytes divided by the average rate; for example, 12288 remaining at 4096 B/s gives
     * 3 seconds, and 0 is returned while no rate is known.
     */
    public int getEstTimeRemainSec() {
        synchronized (ML) {
            int avgBps = getAvgBps();
            if (avgBps == 0) {
                return 0;
            }
            return (int) (ML.bytesRemaining / avgBps);
        }
    }

    private void closeRaf() {
        try {
            mRaf.close();
        } catch (IOException e) {
            Log.e(mTag, "closeRaf IOException", e);
        }
    }

    public abstract void onPacket(byte[] packetData, int packetIndex, int sequence);

    public abstract void onComplete(int resultCode);

    // ---------------------------------------------------------------------------------------------

    public class MyAsyncTask extends AsyncTask<Void, Integer> {

        public MyAsyncTask(String tag) {
            super(tag, CLASS);
        }

        @Override
        public Integer onBackground(Void... params) {
            Log.v(mTag, "onBackground sending", mFile, "using maxPacketSize", mMaxPacketSize);
            // Counts packets across all chunks, while the index passed to onPacket restarts at 0
            // for each chunk's blob.
            int sequence = 0;
            while (!isCancelled()) {
                try {
                    final byte[] chunk;
                    final int chunkBytes;
                    final long bytesRemaining;
                    synchronized (ML) {
                        // Reads at most 4096 bytes per pass; a 10000-byte transfer reads 4096,
                        // 4096 and 1808, and the fourth pass finds 0 remaining and returns
                        // SUCCESS.
                        int bytesToCopy = (int) Math.min(4096L, ML.bytesRemaining);
                        if (bytesToCopy <= 0) {
                            Log.v(mTag, "onBackground no more data needed, COMPLETE");
                            closeRaf();
                            return BoltFileStopFileTransferResult.SUCCESS;
                        }
                        byte[] fileBytes = new byte[bytesToCopy];

                        chunkBytes = mRaf.read(fileBytes);
                        ML.bytesRemaining -= chunkBytes;
                        bytesRemaining = ML.bytesRemaining;
                        // A read that yields no bytes before the expected count is reached still
                        // ends the transfer as SUCCESS, after the file is closed.
                        if (chunkBytes <= 0) {
                            Log.e(mTag, "onBackground more data expected, but not available, send COMPLETE");
                            closeRaf();
                            return BoltFileStopFileTransferResult.SUCCESS;
                        }
                        // A short read is trimmed so the encoded blob carries only the bytes
                        // actually read.
                        if (chunkBytes != 4096) {
                            chunk = Arrays.copyOf(fileBytes, chunkBytes);
                        } else {
                            chunk = fileBytes;
                        }
                    }
                    int rawBytes = chunk.length;
                    final byte[] dataToSend;
                    if (mZip) {
                        byte[] bytesToCompress = chunk;
                        dataToSend = GZipHelper.compress(bytesToCompress, bytesToCompress);
                    } else {
                        dataToSend = chunk;
                    }
                    int zipBytes = dataToSend.length;
                    // chunkBytes is above zero here, so rawBytes is never zero and this
                    // percentage, used only in the log line, cannot divide by zero.
                    int compressionPct = zipBytes * 100 / rawBytes;

                    // Each chunk becomes its own blob under mRequestId with op codes 10 and 11,
                    // the pair that BFilePacket.create decodes as non-last and last file data
                    // parts.
                    Array<byte[]> blobPackets = BlobUtils.encodeBlobToPackets(dataToSend, mRequestId, 0,
                            10, 11, mMaxPacketSize);
                    int blobPacketsCount = blobPackets.size();
                    Log.v(mTag, "onBackground", rawBytes + ">" + zipBytes, blobPacketsCount + " packets",
                            compressionPct + "%", ToString.getSizeString(bytesRemaining, "?") + " remain");
                    // Checking isCancelled here lets stop() interrupt a chunk between packets
                    // rather than only between chunks.
                    for (int i = 0; i < blobPacketsCount && !isCancelled(); i++) {
                        byte[] blobPacket = blobPackets.get(i);
                        onPacket(blobPacket, i, sequence++);
                    }
                } catch (IOException e) {
                    // Any IOException from reading or compressing closes the file and ends the
                    // task as FAILED.
                    Log.e(mTag, "onBackground IOException", e);
                    e.printStackTrace();
                    closeRaf();
                    return BoltFileStopFileTransferResult.FAILED;
                }
            }
            closeRaf();
            return BoltFileStopFileTransferResult.CANCELLED;
        }

        public void onComplete(Integer resultCode, boolean cancelled) {
            // A missing result is reported to BFileEncoder.onComplete as CANCELLED.
            if (resultCode == null) {
                resultCode = BoltFileStopFileTransferResult.CANCELLED;
            }
            BFileEncoder.this.onComplete(resultCode);
        }
    }
}
