package com.ralrevio.common.io;

import com.ralrevio.common.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Static file helpers that report failure through return values (null, false or a Result) rather
 * than exceptions, apart from exceptions thrown by a LineListener.
 */
public abstract class FileHelper {

    public interface LineListener {

        /**
         * Called when a line is read.
         * 
         * @param linenumber - line number (starting at zero)
         * @param line - line content without the terminator, may be empty string but will never be null.
         */
        public void onLineRead(int linenumber, String line);

    }

    public enum Result {
        FILE_NOT_FOUND, IO_ERROR, SUCCESS, CANCELLED
    }

    public static boolean isFile(String path) {
        try {
            // Any exception, such as the NullPointerException from a null path, gives false.
            return new File(path).isFile();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the file contents as a byte[], or null if the file cannot be opened.
     */
    public static byte[] readBytes(File file) {
        byte[] body = null;
        // try-with-resources closes the stream on both the success path and the failure path.
        try (InputStream in = new FileInputStream(file)) {
            // The array is sized from file.length() cast to int and filled by repeated read calls.
            // For an empty file, no read is made, so an empty array is returned.
            body = new byte[(int) file.length()];
            int off = 0;
            while (off < body.length) {
                int n = in.read(body, off, body.length - off);
                if (n == -1) {
                    throw new IOException("EOF reached while trying to read the whole file");
                }
                off += n;
            }
        } catch (IOException e) {
            Log.e("FileHelper", "readBytes", file, e.getMessage());
            e.printStackTrace();
            body = null;
        }
        // Null when the file cannot be opened or cannot be read in full.
        return body;
    }

    public static Result readLines(File file, LineListener out) {
        try {
            // The stream opened here is closed by the stream overload.
            return readLines(new FileInputStream(file), out);
        } catch (FileNotFoundException e) {
            Log.e("FileHelper", "readLines FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        }
    }

    public static Result readLines(InputStream in, LineListener out) {
        BufferedReader buffreader = null;

        try {
            // Bytes are decoded with the platform default charset.
            buffreader = new BufferedReader(new InputStreamReader(in));

            int linenumber = 0;

            String line;

            while ((line = buffreader.readLine()) != null) {
                // Lines are numbered from zero. readLine strips \n, \r or \r\n. An exception
                // thrown by the listener propagates, but the reader is still closed in finally.
                out.onLineRead(linenumber++, line);
            }

            return Result.SUCCESS;

        } catch (FileNotFoundException e) {
            Log.e("FileHelper", "readLines FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            Log.e("FileHelper", "readLines IOException", e);
            e.printStackTrace();
            return Result.IO_ERROR;

        } finally {
            if (buffreader != null) {
                try {
                    // Closing the reader also closes the caller's stream.
                    buffreader.close();
                } catch (IOException e) {
                    Log.w("FileHelper", "readLines IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }
    }

    public static Result readLines(File file, final List<String> lines) {
        return readLines(file, new LineListener() {
            @Override
            public void onLineRead(int linenumber, String line) {
                // Lines are appended, so existing entries in the list are kept.
                lines.add(line);
            }
        });
    }

    /**
     * @param filename - sdcard file name
     * @return true if exists
     */
    public static boolean isSdRootFileExists(String filename) {
        try {
            // The path is always resolved under the fixed /sdcard/ root.
            boolean isFile = new File("/sdcard/" + filename).isFile();
            if (isFile) {
                Log.w("FileHelper", "isSdRootFileExists", filename);
            }
            return isFile;
        } catch (Exception e) {
            return false;
        }
    }
}
