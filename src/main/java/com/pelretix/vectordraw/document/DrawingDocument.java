/*
 * Ties one drawing file on disk to the Document held in memory. load reads the document, then the
 * manifest, then optionally a restore path through a DocReader. saveDrawingAs writes the same
 * parts in the same order through a DocWriter, plus a thumbnail of the first page. The header is
 * cached in a field and read from the file only when first needed; setPath drops it, so the next
 * getHeader reads the new file. A backup is the target path with ".bk" appended, made by renaming
 * the old file before each save.
 */
package com.pelretix.vectordraw.document;

import android.graphics.Bitmap;
import android.text.format.Time;

import com.pelretix.vectordraw.AppVersion;
import com.pelretix.vectordraw.drawing.Document;

import java.io.File;
import java.io.IOException;

/**
 * The drawing file on disk: its path, name and backup copy, its header, and the Document (pages
 * and pictures) loaded from it or saved to it through DocReader and DocWriter.
 */
public class DrawingDocument {
    public static final String EXTENSION = ".ivydraw";
    public static final String BACKUP_SUFFIX = ".bk";

    /**
     * The manifest of a drawing file: when it was created and last saved, and by which version.
     */
    public static class DocumentHeader {
        public Time created = new Time();
        public Time modified = new Time();
        public int majorVersion;
        public int minorVersion;
        /**
         * Nonzero makes saveDrawingAs write a thumbnail of page 0; zero skips it.
         */
        public int embedThumbnail = 1;
    }

    private File file;
    private Document drawing = null;
    /**
     * Cached manifest, set by createHeader, load or getHeader and cleared by setPath, so a changed
     * path never reports the old file's header.
     */
    private DocumentHeader header = null;

    public DrawingDocument() {
        this(null);
    }

    /**
     * The file may be null for a drawing that has not been saved yet.
     */
    public DrawingDocument(File file) {
        this.file = file;
    }

    /**
     * Drops ".ivydraw" or ".ivydraw.bk" from the end of a file name; other names come back as
     * they are.
     */
    public static String stripExtension(String name) {
        if (name == null) return null;
        // The combined suffix is tested first because a backup name ends in ".bk" and does not
        // match EXTENSION alone; for example "plan.ivydraw.bk" (15 characters) loses 8 + 3 and
        // becomes "plan".
        if (name.endsWith(EXTENSION + BACKUP_SUFFIX)) {
            return name.substring(0, name.length() - EXTENSION.length() - BACKUP_SUFFIX.length());
        }
        if (name.endsWith(EXTENSION)) {
            return name.substring(0, name.length() - EXTENSION.length());
        }
        return name;
    }

    public void setPath(String path) {
        file = path == null ? null : new File(path);
        header = null;
    }

    public String getPath() {
        return file == null ? null : file.getPath();
    }

    public File getFile() {
        return file;
    }

    /**
     * The file name without its extension, or null when there is no file.
     */
    public String getBaseName() {
        return file == null ? null : stripExtension(file.getName());
    }

    public boolean isBackup() {
        // Any name ending in ".bk" counts, whether or not it also carries EXTENSION.
        return file != null && file.getName().endsWith(BACKUP_SUFFIX);
    }

    public File getBackupFile() {
        // Always a new File next to the drawing, whether it exists or not; hasBackup then checks
        // that it is a regular file.
        return file == null ? null : new File(file.getPath() + BACKUP_SUFFIX);
    }

    public boolean hasBackup() {
        File backup = getBackupFile();
        return backup != null && backup.isFile();
    }

    public void setDrawing(Document drawing) {
        this.drawing = drawing;
    }

    public boolean hasDrawing() {
        return drawing != null;
    }

    public Document getDrawing() {
        return drawing;
    }

    /**
     * Reads the file into a new Document, which this object keeps. Returns null when the file was
     * written by a newer version.
     */
    public Document loadDrawing() throws IOException {
        return load(false);
    }

    /**
     * Reads a restore copy, then points this object at the file the copy was made from (null when
     * the drawing had never been saved).
     */
    public Document loadRestoreDrawing() throws IOException {
        return load(true);
    }

    private Document load(boolean restore) throws IOException {
        DocReader reader = new DocReader();
        // open sits before the try, so close is only called once open has returned.
        reader.open(file);
        try {
            // Document, manifest, restore path: the same order in which saveDrawingAs writes them.
            setDrawing(reader.readDocument());
            header = reader.readManifest();
            // Replaces this object's file with the path recorded in the copy, so a later save goes
            // to the drawing's own path.
            if (restore) file = reader.readRestoreFilePath();
        } finally {
            reader.close();
        }
        // A null result (a file from a newer version) leaves this object without a drawing and is
        // passed on to the caller.
        if (drawing != null) drawing.setFile(this);
        return drawing;
    }

    /**
     * Writes the drawing to the target; an existing target is kept as its ".bk" backup first.
     * This object keeps its own path, which is written as the copy's restore path.
     */
    public void saveDrawingAs(File target) throws IOException {
        DocumentHeader h = getHeader();
        // A drawing that was never saved, or whose file has no readable header, gets a fresh
        // header here.
        if (h == null) {
            createHeader();
            h = header;
        }
        h.modified.setToNow();

        // The old backup is deleted first so the rename finds its name free.
        if (target.exists()) {
            File backup = new File(target.getPath() + BACKUP_SUFFIX);
            backup.delete();
            target.renameTo(backup);
        }

        DocWriter writer = new DocWriter();
        writer.open(target);
        try {
            writer.writeDocument(drawing);
            writer.writeManifest(h);
            // file is still the path from before this save, null for a new drawing; callers such
            // as EditorController.importFile change it afterwards with setPath.
            writer.writeRestorePath(file);
            // Needs at least one page, since the thumbnail is rendered from page 0.
            if (h.embedThumbnail != 0 && drawing.getPageCount() > 0) {
                writer.writeThumbnail(BitmapRenderer.render(drawing.getPage(0)));
            }
        } finally {
            writer.close();
        }
    }

    /**
     * A new header for a new drawing: created and modified now, by this version.
     */
    public void createHeader() {
        header = new DocumentHeader();
        // created and modified get the same moment; later, only saveDrawingAs moves modified on.
        header.created.setToNow();
        header.modified.setToNow();
        header.majorVersion = AppVersion.MAJOR_VERSION;
        header.minorVersion = AppVersion.MINOR_VERSION;
        header.embedThumbnail = 1;
    }

    /**
     * The header, read from the file the first time; null when the file has none.
     */
    public DocumentHeader getHeader() {
        // A read happens only while no header is cached and the file is a regular file; a failed
        // read prints the error and leaves null, so the next call tries again.
        if (header == null && file != null && file.isFile()) {
            DocReader reader = new DocReader();
            try {
                reader.open(file);
                header = reader.readManifest();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(reader);
            }
        }
        return header;
    }

    /**
     * The thumbnail stored in the file, or null.
     */
    public Bitmap getThumbnail() {
        // Not cached: each call opens the file and reads the thumbnail again.
        if (file == null || !file.isFile()) return null;
        DocReader reader = new DocReader();
        try {
            reader.open(file);
            return reader.readThumbnail();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Keeps a failing close from replacing the caller's result or exception.
     */
    private static void closeQuietly(DocReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
