/*
 * Keeps a process-wide registry of named data loggers, each writing gzip-compressed lines to
 * "<name>.csv.gz" in an output folder. The map and folder in sML are guarded by synchronizing on
 * sML, and each logger's writer in ML by synchronizing on ML. register adds a logger under a
 * unique name and starts it when a folder is set. startLogging opens the file and writes the
 * column names, write appends a row only while the writer is open, and stopLogging flushes, closes
 * and clears it, so later writes are ignored until the next start.
 */
package com.ralrevio.common.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Records comma separated values to writer if enabled.
 * 
 */
public class DataLogger {

    public static final Logger sL = new Logger("DataLogger");

    public static class StaticMustLock {
        public File outputFolder;
        public final Map<String, DataLogger> loggerMap = new HashMap<String, DataLogger>();

        private StaticMustLock() {
        }
    }

    public static final StaticMustLock sML = new StaticMustLock();

    public static class MustLock {
        public Writer writer;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public final String mName;
    public final String[] mColumns;
    public final Logger L;

    public DataLogger(String name, String[] columns) {
        mName = name;
        mColumns = columns;
        L = new Logger("DataLogger-" + name);
    }

    /**
     * @param name - name and column headings for data log
     */
    public static DataLogger register(String name, String... columns) {
        synchronized (sML) {
            // Collisions add suffixes cumulatively, because name keeps the previous attempt: if
            // "speed" and "speed-1" are both taken, the next name tried is "speed-1-2".
            DataLogger dataLoggger = sML.loggerMap.get(name);
            int cnt = 1;
            while (dataLoggger != null) {
                name = name + "-" + cnt++;
                dataLoggger = sML.loggerMap.get(name);
            }
            dataLoggger = new DataLogger(name, columns);
            sL.i("register", name, "as", dataLoggger);

            sML.loggerMap.put(name, dataLoggger);
            // The new logger starts at once only when sML.outputFolder is non-null; otherwise it
            // stays stopped and its write calls are dropped.
            if (sML.outputFolder != null) {
                dataLoggger.startLogging(sML.outputFolder);
            }
            return dataLoggger;
        }
    }

    public final void startLogging(File outputFolder) {
        synchronized (ML) {
            // A second start keeps the open writer. A stopped logger opens a new FileOutputStream,
            // which truncates any earlier file with the same name.
            if (ML.writer == null) {
                L.i("startLogging");
                File logFile = new File(outputFolder, mName + ".csv.gz");
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(logFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    GZIPOutputStream gzipStream;
                    try {
                        gzipStream = new GZIPOutputStream(bufferedOutputStream);
                    } catch (IOException e) {
                        fileOutputStream.close();
                        throw e;
                    }
                    ML.writer = new OutputStreamWriter(gzipStream);
                    // mColumns is a String[], which is passed as the varargs Object[], so each
                    // column name becomes one header field; write re-enters the ML monitor, which
                    // Java allows for the thread that holds it.
                    write(mColumns);
                } catch (FileNotFoundException e) {
                    L.e("startLogging FileNotFoundException", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    L.e("startLogging IOException", e);
                    e.printStackTrace();
                }
            } else {
                L.i("startLogging already started");
            }
        }
    }

    public final void stopLogging() {
        synchronized (ML) {
            if (ML.writer != null) {
                L.i("stopLogging");

                try {
                    ML.writer.flush();
                } catch (IOException e) {
                    L.e("stopLogging IOException (flush)", e);
                    e.printStackTrace();
                }

                try {
                    ML.writer.close();
                } catch (IOException e) {
                    L.e("stopLogging IOException (close)", e);
                    e.printStackTrace();
                }

                // The writer is cleared even after a failed flush or close, which returns the
                // logger to the stopped state so startLogging can reopen it.
                ML.writer = null;
            } else {
                L.i("stopLogging already stopped");
            }
        }
    }

    /**
     * Logs a comma separated data file to the output folder if the logging is started, does nothing if stopped.
     */
    public void write(Object... values) {
        synchronized (ML) {
            if (values.length == 0) {
                L.e("write invalid empty values");
            } else if (ML.writer != null) {
                // Values are joined with commas and ended by a newline, with no quoting and no
                // trailing comma: write(1, 2.5, null) gives "1,2.5,null\n".
                StringBuilder builder = new StringBuilder();
                for (int ii = 0; ii < values.length - 1; ii++) {
                    builder.append(values[ii]).append(',');
                }
                builder.append(values[values.length - 1]).append("\n");
                try {
                    ML.writer.write(builder.toString());
                } catch (IOException e) {
                    L.e("write IOException", e);
                    e.printStackTrace();
                }
            } // else not started
        }
    }

    public static void unregister(DataLogger dataLoggger) {
        sL.i("unregister", dataLoggger);
        // Logging is stopped before the sML lock is taken, so closing the file holds only this
        // logger's ML lock.
        dataLoggger.stopLogging();
        synchronized (sML) {
            if (sML.loggerMap.remove(dataLoggger.mName) == null) {
                sL.e("unregister", dataLoggger, "not found");
            }
        }
    }

    @Override
    public String toString() {
        return "DataLogger [" + mName + ", cols=" + Arrays.toString(mColumns) + "]";
    }

}
