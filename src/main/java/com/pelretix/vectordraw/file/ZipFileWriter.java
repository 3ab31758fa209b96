/*
 * Writes a zip archive whose entries hold either text, encoded as UTF-8 by the Writer methods into
 * the current entry, or PNG images. Callers open a file, then for each entry call startEntry,
 * write and closeEntry; writePng does all three itself. Every text write flushes the encoder so
 * its bytes reach the current entry before that entry is closed.
 */
package com.pelretix.vectordraw.file;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileWriter extends Writer {
    private ZipOutputStream zipStream = null;
    private OutputStreamWriter writer = null;

    public void closeEntry() throws IOException {
        zipStream.closeEntry();
        zipStream.flush();
    }

    public boolean isOpen() {
        return zipStream != null;
    }

    @Override
    public void close() throws IOException {
        // Flushes the text encoder first so pending characters reach the archive; calling close
        // when nothing is open does nothing.
        if (isOpen()) {
            writer.flush();
            writer.close();
            writer = null;
            zipStream.close();
            zipStream = null;
        }
    }

    public void open(File f) throws IOException
    {
        // Any archive already open is finished and closed before the new file is created.
        close();
        zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
        writer = new OutputStreamWriter(zipStream, Charset.forName("UTF-8"));
    }

    @Override
    public void flush() throws IOException {
        zipStream.flush();
    }

    /**
     * Both choices use the DEFLATED method; with deflate false only the level drops to
     * NO_COMPRESSION, so the data is not shrunk but is still wrapped in deflate framing.
     */
    public void startEntry (String name, boolean deflate) throws IOException {
        if (deflate) {
            zipStream.setMethod(ZipOutputStream.DEFLATED);
            zipStream.setLevel(Deflater.BEST_COMPRESSION);

        } else {
            zipStream.setMethod(ZipOutputStream.DEFLATED);
            zipStream.setLevel(Deflater.NO_COMPRESSION);
        }
        ZipEntry entry = new ZipEntry(name);
        zipStream.putNextEntry(entry);
    }

    /**
     * Appends ".png" to the name and writes the entry at no compression; for PNG output the
     * quality value of 100 has no effect.
     */
    public void writePng(String name, Bitmap image) throws IOException {
        startEntry(name + ".png", false);
        image.compress(Bitmap.CompressFormat.PNG, 100, zipStream);
        closeEntry();
    }

    @Override
    public void write(String string) throws IOException {
        writer.write(string);
        writer.flush();
    }

    @Override
    public void write(char[] buffer) throws IOException {
        writer.write(buffer);
        writer.flush();
    }

    @Override
    public void write(char[] buffer, int offset, int count)
            throws IOException {
        writer.write(buffer, offset, count);
        writer.flush();
    }
}
