/*
 * Static helpers for deleting single files or whole trees, listing a directory with folders before
 * files and an optional extension filter, reading and writing whole text files as UTF-8, and
 * showing yes/no confirmation dialogs. The four confirm methods build a message and funnel into
 * showConfirmDialog, which orders the buttons by the user's swap setting and reports the choice
 * through ConfirmCallback. The quiet read and write variants wrap the throwing ones, printing the
 * stack trace and turning failure into null or false.
 */
package com.pelretix.vectordraw.file;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {
    /**
     * Deletes only regular files; null, a directory or a missing path give false without touching
     * anything.
     */
    public static boolean deleteFile(File f) {
        if (f == null) {
            return false;
        } else if (f.isFile()) {
            return f.delete();
        } else {
            return false;
        }
    }

    /**
     * Delete directory and all child items
     */
    public static boolean deleteRecursively(final File d) {
        // Children are removed depth first because File.delete fails on a non-empty directory. The
        // first child that cannot be deleted stops the walk and returns false, leaving the
        // remaining items in place. A null listFiles result skips straight to deleting the
        // directory itself.
        if (d == null) {
            return false;
        } else if (d.isFile()) {
            return d.delete();
        } else if (d.isDirectory()) {
            final File[] fileList = d.listFiles();
            if (fileList != null && fileList.length > 0) {
                //delete first child items
                for (final File f : fileList) {
                    if (!deleteRecursively(f)) {
                        return false;
                    }
                }
            }

            //delete directory
            return d.delete();
        } else {
            return false;
        }
    }

    /**
     * Returns directory names first, in the order dir.list yields them, then matching file names
     * sorted case-insensitively; null means the directory is null or missing, or neither listing
     * could be read. For example, with extensions {".svg"} a folder holding "b.SVG", "A.svg" and
     * "art" gives {"art", "A.svg"}, because endsWith is case-sensitive and "b.SVG" fails the
     * match.
     */
    public static String[] listFiles(File dir,
                                     final String[] extensions) {
        if (dir != null && dir.exists()) {
            final String[] dirItems = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return new File(dir, filename).isDirectory();
                }
            });

            final String[] fileItems;

            // A null extension array accepts every regular file; an empty array accepts none,
            // since the loop then finds no match.
            if (extensions == null) {
                fileItems = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return new File(dir, filename).isFile();
                    }
                });
            } else {

                fileItems = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (new File(dir, filename).isDirectory()) {
                            return false;
                        }

                        for (int i = 0; i < extensions.length; i++) {
                            if (filename.endsWith(extensions[i])) {
                                return true;
                            }
                        }

                        return false;
                    }
                });
            }

            if (fileItems != null) {
                Arrays.sort(fileItems, new Comparator<String>() {
                    @Override
                    public int compare(String object1, String object2) {
                        return object1.compareToIgnoreCase(object2);
                    }
                });
            }

            // Either listing can be null on its own, so the branches merge whichever arrays exist.
            if (fileItems != null && dirItems != null) {
                String[] items = new String[dirItems.length + fileItems.length];
                System.arraycopy(dirItems, 0, items, 0, dirItems.length);
                System.arraycopy(fileItems, 0, items, dirItems.length,
                        fileItems.length);
                return items;
            } else if (fileItems != null) {
                return fileItems;
            } else if (dirItems != null) {
                return dirItems;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * All file preferences, including the recent-files list, live in one private preferences file
     * named "FilePref".
     */
    public static SharedPreferences getPreferences() {
        return App.getInstance().getSharedPreferences("FilePref",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns null both for an I/O error and for a missing or unreadable file, so callers cannot
     * tell the two apart.
     */
    public static String readFileQuietly(final File f) {
        try {
            return readFile(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing or unreadable file gives null rather than an exception; only errors while opening
     * or reading throw.
     */
    public static String readFile(final File f) throws IOException {
        if (f.exists() && f.canRead()) {
            final StringBuilder builder = new StringBuilder();
            BufferedReader r = null;
            FileInputStream stream = null;

            try {
                stream = new FileInputStream(f);
                r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                String line = null;
                while ((line = r.readLine()) != null) {
                    builder.append(line);
                }

            } finally {
                // The raw stream is closed on its own as well, because the reader stays null if
                // setting it up fails after the stream was opened.
                EnumParser.closeQuietly(r);
                EnumParser.closeQuietly(stream);
            }

            return builder.toString();
        } else {
            return null;
        }
    }

    public static void confirmDeleteFile(Context context, String filename,
                                         ConfirmCallback callback) {
        // The Labels.plain return values are not used; the dialog receives the literal strings
        // passed below.
        Labels.plain("Confirm Delete");
        Labels.plain("Delete");
        String message = "'" + filename
                + "' will be permanently deleted, are you sure?";
        Labels.plain(message);
        showConfirmDialog(context, "Confirm Delete", "Delete", message, callback);
    }

    public static void confirmDeleteFolder(Context context, String filename,
                                           ConfirmCallback callback) {
        Labels.plain("Confirm Delete");
        Labels.plain("Delete");
        String message = "'" + filename
                + "' and all contents will be permanently deleted, are you sure?";
        Labels.plain(message);

        showConfirmDialog(context, "Confirm Delete", "Delete", message, callback);
    }

    public static void confirmSaveAs(Context context, String filename,
                                     ConfirmCallback callback) {
        Labels.plain("Confirm Save As");
        Labels.plain("Save");
        String message = filename + " already exists, are you sure?";
        Labels.plain(message);

        showConfirmDialog(context, "Confirm Save As", "Save", message, callback);
    }

    public static void confirmExport(Context context, String filename,
                                     ConfirmCallback callback) {
        Labels.plain("Confirm Export");
        Labels.plain("Export");
        String message = "The file, " + filename
                + ", already exists, do you wish to replace it?";
        Labels.plain(message);
        showConfirmDialog(context, "Confirm Export", "Export", message, callback);
    }

    /**
     * The title goes to the dialog label and the message to its header. The action button shows
     * heading and the other shows the Cancel word; with the swap setting on, Cancel comes first.
     * Item index 0 or 1 is mapped back through that order, so with swap off index 0 reports true
     * and with swap on it reports false. Any other index returns false and leaves the dialog open.
     * Both handled choices dismiss the dialog after the callback, and a null callback still
     * dismisses.
     */
    public static void showConfirmDialog(Context context, CharSequence title,
                                         CharSequence heading,
                                         CharSequence message,
                                         final ConfirmCallback callback) {
        final DialogBuilder builder = new DialogBuilder(context);
        builder.addLabel(title);
        builder.addHeader(message);

        final ItemListLayout actions = new ItemListLayout(context, false);

        boolean swapOkNo = false;
        // With no settings object the default order, action first, is used.
        AppSettings settings = App.getSettings();
        if (settings != null) {
            swapOkNo = settings.isOkCancelSwap();
        }

        if (swapOkNo) {
            actions.addTextItem(Labels.wordWithCase(Labels.Word.Cancel,
                    Labels.Capitalisation.CapitalFirst));
            actions.addTextItem(heading);
        } else {
            actions.addTextItem(heading);
            actions.addTextItem(Labels.wordWithCase(Labels.Word.Cancel,
                    Labels.Capitalisation.CapitalFirst));
        }

        // Copied into a final local so the anonymous listener can read the order chosen here.
        final boolean swapped = swapOkNo;
        actions.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(final ItemListLayout.Item item) {
                if (item.getIndex() == (swapped ? 0 : 1)) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                } else if (item.getIndex() == (swapped ? 1 : 0)) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    return false;
                }

                builder.dismiss();
                return true;
            }
        });

        builder.addDivider();
        builder.addFullWidth(actions);
        builder.show();
    }

    /**
     * True only when writeFile finished without an IOException.
     */
    public static boolean writeFileQuietly(final File f, final String text) {
        try {
            writeFile(f, text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * FileOutputStream creates or truncates the file, and the text is encoded as UTF-8. The close
     * inside try flushes the buffered writer so an error there is thrown to the caller; the
     * finally calls clean up when an earlier step failed.
     */
    private static void writeFile(final File f, final String text) throws IOException {
        BufferedWriter w = null;
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(f);
            w = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
            w.write(text);
            w.close();
        } finally {
            EnumParser.closeQuietly(w);
            EnumParser.closeQuietly(stream);
        }
    }


    /**
     * yes is true for the action button and false for Cancel.
     */
    public interface ConfirmCallback {
        void onResult(boolean yes);
    }
}
