/*
 * Writes CSV rows to a file, either plain or gzip-compressed. Builder collects the column headers,
 * opens the stream and writes the header row. The resulting CsvLogger keeps one string cell per
 * header: setCell fills cells by header, and newLine writes the row and then blanks every cell.
 * Call close when done, which closes the writer and the streams beneath it.
 */
package com.ralrevio.common.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CsvLogger {

    public static class Builder {

        public final File file;

        public final boolean zip;

        public final List<Object> columnHeaders = new ArrayList<>();

        public Builder(File file, boolean zip) {
            this.file = file;
            this.zip = zip;
        }

        public Builder addColumn(Object columnHeader) {
            columnHeaders.add(columnHeader);
            return this;
        }

        public CsvLogger build() throws IOException {
            OutputStream ostream;
            if (zip) {
                // In zip mode only the given path with ".zip" appended is written,
                // gzip-compressed; the plain path is never created.
                File zipFile = new File(file.getAbsolutePath() + ".zip");
                FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                try {
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    ostream = new GZIPOutputStream(bufferedOutputStream);
                } catch (IOException e) {
                    fileOutputStream.close();
                    throw e;
                }

            } else {
                ostream = new FileOutputStream(file);
            }

            Writer writer = new OutputStreamWriter(ostream);
            try {
                writeCsvLine(writer, columnHeaders);
            } catch (IOException e) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
                throw e;
            }

            return new CsvLogger(writer, columnHeaders);
        }
    }

    public final Writer writer;

    public final List<Object> columnHeaders;

    public final List<Object> cellValues = new ArrayList<>();

    private CsvLogger(Writer writer, List<Object> columnHeaders) {
        this.writer = writer;
        this.columnHeaders = columnHeaders;

        // One empty string per column gives setCell an index to replace; a row with no cells set
        // is written as all empty fields.
        for (int ii = 0, cnt = columnHeaders.size(); ii < cnt; ii++) {
            cellValues.add("");
        }
    }

    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void newLine() {
        try {
            // A write failure is only printed; the cells are still reset, so that row is lost.
            writeCsvLine(writer, cellValues);
        } catch (IOException e) {
            e.printStackTrace();
        }

        resetValues();
    }

    /**
     * @param columnHeader - The column header
     * @param value - Objects are passed to toString(), null becomes an empty string.
     */
    public void setCell(Object columnHeader, Object value) {
        // Headers are matched with equals through indexOf, so with duplicate headers only the
        // first matching column is ever set.
        int idx = columnHeaders.indexOf(columnHeader);
        if (idx == -1) throw new IllegalArgumentException("Column not found " + columnHeader);

        String stringValue = (value != null) ? value.toString() : "";
        cellValues.set(idx, stringValue);
    }

    public final void resetValues() {
        for (int ii = 0, cnt = cellValues.size(); ii < cnt; ii++) {
            cellValues.set(ii, "");
        }
    }

    /**
     * Every field is followed by a comma, the last one included; fields with a comma, quote, CR or
     * LF are quoted with inner quotes doubled, so a and b"c give a,"b""c",\n.
     */
    public static void writeCsvLine(Writer writer, List<Object> values) throws IOException {
        for (Object value : values) {
            String text = value.toString();
            if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
                text = "\"" + text.replace("\"", "\"\"") + "\"";
            }
            writer.write(text);
            writer.write(",");
        }
        writer.write("\n");
    }

}
