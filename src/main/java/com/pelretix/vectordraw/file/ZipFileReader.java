/*
 * Reads named entries from one zip file at a time: open the archive, select an entry with
 * findEntry, then read it through openReader or openStream. The selected entry is shared state, so
 * each new stream belongs to the last entry found, and close drops both the entry and the archive.
 */
package com.pelretix.vectordraw.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileReader {
    private ZipFile file = null;
    private ZipEntry current = null;

    public void close() throws IOException {
        if (file != null) {
            current = null;
            file.close();
            file = null;
        }
    }

    /**
     * Must follow open, since it reads the archive field directly.
     */
    public boolean findEntry(String name) {
        current = file.getEntry(name);
        return (current != null);
    }

    /**
     * Decodes with the platform default charset; with no entry selected it returns null, where
     * openStream throws.
     */
    public Reader openReader() throws IOException
    {
        if (current != null) {
            return new InputStreamReader(file.getInputStream(current));
        } else {
            return null;
        }
    }

    public InputStream openStream() throws IOException
    {
        if (current != null)
        {
            return file.getInputStream(current);
        } else {
            throw new IOException("No Zip Entry");
        }
    }

    public void open(File f) throws IOException
    {
        close();
        file = new ZipFile(f);
    }
}
