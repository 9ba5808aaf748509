/*
 * Buffers log entries as quoted CSV lines in memory and writes them to timestamped files on a
 * background thread. add filters entries by level and formats them, and saveLogFile swaps the
 * buffer out and hands the old list to a SaveFileThread. That thread halves an oversized file,
 * appends the list, prunes old files, then posts the listener on mHandler. The level, the buffer
 * and the running-thread reference share one MustLock object and are accessed while synchronized
 * on it, so at most one save runs at a time.
 */
package com.ralrevio.common.log;

import android.os.Handler;
import android.util.Log;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LogFileSaver {

    private static final String TAG = "LogFileSaver";

    /**
     * This shared formatter is used only inside add, under the ML lock, since SimpleDateFormat is
     * not thread-safe.
     */
    private static final SimpleDateFormat TIME_FMT = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

    private Handler      mHandler;

    private String       mPrefix;
    private File         mFolder;
    private SimpleDateFormat   mFilenameTimeFormat;
    /**
     * Compared against the file size in whole megabytes before each append.
     */
    private float        mMaxFileSizeMb;
    private int          mMaxFilesToKeep;
    
    /**
     * Mutable state that must be touched only while holding the lock on the ML instance itself.
     */
    private static class MustLock {
        int level;
        List<String> buffer;
        SaveFileThread saveFileThread;
    }
    private MustLock ML;

    public interface SaveLogFileListener {
        void onSaveLogFileComplete(File f);
    }

    /**
     * Entries below ML.level are dropped. Once the buffer holds more than 2000 entries a save
     * starts first, so the triggering entry lands in the fresh buffer. If a save is already
     * running, the buffer keeps growing until a later save succeeds.
     */
    void add(int level, String tag, String msg) {
        synchronized (ML) {
            if (level >= ML.level) {
                if (ML.buffer.size() > 2000)
                    saveLogFile(null);

                String date = TIME_FMT.format(new Date(System.currentTimeMillis()));
                // Each field is wrapped in double quotes and the line ends in a newline, so
                // entries append directly as CSV rows.
                ML.buffer.add("\"" + date + "\",\"" + level + "\",\"" + tag + "\",\"" + msg + "\"\n");
            }
        }
    }

    void purgeOldLogFiles() {
        purgeOldLogFiles(mFolder, mPrefix, mMaxFilesToKeep);
    }

    /**
     * Swapping in a new list lets add continue while the thread writes the old one. A call made
     * while a save is running only logs a warning: its entries stay buffered, but its listener is
     * never notified.
     */
    void saveLogFile(SaveLogFileListener listener) {
        synchronized (ML) {
            if (ML.saveFileThread == null) {
                ML.saveFileThread = new SaveFileThread(ML.buffer, listener);
                ML.buffer = new ArrayList<String>();
                ML.saveFileThread.start();
            } else {
                Log.w(TAG, "saveLogFile cannot run, thread already running");
            }
        }
    }

    private File getLogFile() {
        // Saves whose timestamps format to the same string append to one file; a different string
        // starts a new file.
        String timestampStr = TimeInstant.now().format(mFilenameTimeFormat);
        String filename = mPrefix + "." + timestampStr + ".csv";
        return new File(mFolder, filename);
    }

    /**
     * Matches names that start with the prefix and end in .csv, sorted by full path, so the oldest
     * file comes first only when the timestamp format sorts lexicographically. A null listing,
     * such as from a missing folder, becomes an empty array.
     */
    static File[] getAllLogFiles(final File folder, final String prefix) {
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix) && filename.endsWith(".csv");
            }
        });
        if (files != null) {
            Arrays.sort(files);
        } else {
            files = new File[0];
        }
        return files;
    }

    static void purgeOldLogFiles(File folder, String prefix, int maxFilesToKeep) {
        //
        //  Delete any files with FUTURE datestamps
        //

        final long now = System.currentTimeMillis();

        // Any file whose modification time is later than now is deleted regardless of the keep
        // limit.
        for (File file : getAllLogFiles(folder, prefix)) {
            if (file.lastModified() > now) {
                if (file.delete()) {
                    Log.w(TAG, "purgeOldLogFiles FUTURE delete OK " + file);
                } else {
                    Log.e(TAG, "purgeOldLogFiles FUTURE delete FAILED " + file);
                }
            }
        }

        //
        //  Only keep the last <maxFilesToKeep> log files
        //

        final File[] files = getAllLogFiles(folder, prefix);
        // Uses the fresh listing so earlier deletions are not counted. With 12 files and
        // maxFilesToKeep 10, count is 2 and the first two files in sorted order are deleted; fewer
        // files than the limit give 0.
        final int count = Math.max(files.length - maxFilesToKeep, 0);

        Log.i(TAG, "purgeOldLogFiles deleting " + count + " of " + files.length + " files");

        for (int i = 0; i < count; i++) {
            File file = files[i];
            if (file.delete()) {
                Log.i(TAG, "purgeOldLogFiles delete OK " + file);
            } else {
                Log.e(TAG, "purgeOldLogFiles delete FAILED " + file);
            }
        }
    }

    /**
     * Writes one detached buffer; only one instance runs at a time because saveLogFile checks
     * ML.saveFileThread before starting it.
     */
    private class SaveFileThread extends Thread {

        private final List<String> buffer;

        private final SaveLogFileListener listener;

        public SaveFileThread(List<String> buffer, SaveLogFileListener listener) {
            this.buffer = buffer;
            this.listener = listener;
        }

        @Override
        public void run() {
            long utms = TimePeriod.upTimeMs();

            final File file = getLogFile();

            FileWriter writer = null;

            try {
                // Long division truncates to whole megabytes before the float conversion, so
                // 2,500,000 bytes gives 2.0 and a file is halved only once its truncated size
                // exceeds mMaxFileSizeMb.
                float sizeMb = file.length() / 1000000l;
                if (sizeMb > mMaxFileSizeMb) {
                    Log.i(TAG, "saveLogFile file size max reached " + sizeMb + "mb"
                            + ", halving " + file);
                    half(file);
                    sizeMb = file.length() / 1000000l;
                }
                Log.i(TAG, "saveLogFile writing " + buffer.size() + " entries to " + file + " "
                        + sizeMb + "KB");
                // Append mode, so repeated saves to the same file name accumulate.
                writer = new FileWriter(file, true);

                for (String entry : buffer) {
                    writer.write(entry);
                }

                // Closing here flushes the writer before the try ends; the second close in finally
                // has no effect on an already closed writer and covers the failure path.
                writer.close();

            } catch (IOException e) {
                Log.e(TAG, "saveLogFile (write) " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Log.e(TAG, "saveLogFile (close) " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            Log.i(TAG, "saveLogFile took " + TimePeriod.upTimeElapsedMs(utms) + "ms");

            // Pruning runs before ML.saveFileThread is cleared, so no new save can start until old
            // files are removed.
            purgeOldLogFiles();

            // Clearing the reference lets the next saveLogFile call start a thread.
            synchronized (ML) {
                ML.saveFileThread = null;
            }

            // Posted to mHandler so the listener runs on that handler's thread; it is called even
            // when the write failed.
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSaveLogFileComplete(file);
                    }
                });
            }
        }

        /**
         * Drops the leading part of an estimated line count, assuming about 100 bytes per line. A
         * 3,000,000-byte file gives 15,000, so lines at indexes 0 through 15,000 are skipped and
         * the rest are copied to a .tmp file.
         */
        private void half(File file) {
            long linesToDelete = ((file.length() / 100) / 2);

            File temp = new File(file.getAbsolutePath() + ".tmp");

            BufferedReader reader = null;
            PrintWriter writer = null;
            boolean copied = false;

            try {
                reader = new BufferedReader(new FileReader(file));
                writer = new PrintWriter(new FileWriter(temp));

                String line = null;
                int lineI = 0;
                int remaining = 0;

                while ((line = reader.readLine()) != null) {
                    if (lineI > linesToDelete) {
                        writer.println(line);
                        remaining++;
                    }
                    lineI++;
                }

                Log.i(TAG, "half deleted first " + linesToDelete + " lines, " + remaining
                        + " lines remain");
                copied = true;

            } catch (Exception e) {
                Log.e(TAG, "half " + e.getMessage());
                e.printStackTrace();

            } finally {

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (writer != null)
                    writer.close();
            }

            // The original is replaced only if the copy loop finished, the PrintWriter recorded no
            // error and both files exist; otherwise the file keeps its full content.
            if (copied && !writer.checkError() && file.exists() && temp.exists()) {
                if (!file.delete()) {
                    Log.e(TAG, "delete FAILED" + file);
                }
                if (!temp.renameTo(file)) {
                    Log.e(TAG, "renameTo FAILED" + file + " " + temp);
                }
            }
        }

    }

}
