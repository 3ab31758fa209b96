/*
 * Keeps a most-recent-first list of document paths in a fixed array of 15 slots, stored in the
 * file preferences as a count plus keys made of "RecentDoc" and a two-digit index. After
 * construction the first count slots hold paths and the slots after them are null: add moves a
 * path to the front, remove closes the gap, and prune drops paths that are no longer readable
 * files. Changes only set a dirty flag, and nothing is written until save or saveIfDirty. Stored
 * paths pass through AppStorage's compact and expand conversions.
 */
package com.pelretix.vectordraw.file;

import android.content.SharedPreferences;

import com.pelretix.vectordraw.document.DrawingDocument;

import java.io.File;

public class RecentFiles {
    private String[] paths;
    private int count;
    private boolean dirty = false;


    /**
     * Counts the leading non-null paths, then prune checks each path against the file system and
     * compacts the array, resetting count to the number of surviving entries.
     */
    public RecentFiles() {
        this.paths = loadRecent();

        this.count = 0;
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null) {
                count++;
            } else {
                break;
            }
        }
        prune();
    }

    /**
     * Pads single digits, so index 3 becomes "03" and 12 stays "12"; indices of 99 and above yield
     * null, and callers skip those keys.
     */
    public static synchronized String formatIndex(int i) {
        if (i < 10) {
            return "0" + String.valueOf(i);
        } else if (i < 99) {
            return String.valueOf(i);
        } else {
            return null;
        }
    }

    /**
     * An exception, a null preferences object or a stored count of zero gives an empty 15-slot
     * array; entries whose key is absent stay null.
     */
    private synchronized static String[] loadRecent() {
        try {
            SharedPreferences pref = FileUtils.getPreferences();
            if (pref != null) {
                int count = pref.getInt("RecentDocCount", 0);
                if (count > 0) {
                    String[] items = new String[15];
                    for (int i = 0; i < count; i++) {
                        String num = formatIndex(i);
                        if (num != null) {
                            items[i] = pref.getString("RecentDoc"
                                    + num, null);
                            if (items[i] != null) {
                                items[i] = AppStorage.expandPath(items[i]);
                            }
                        }
                    }
                    return items;
                }
            }
        } catch (Exception e) {
        }
        return new String[15];
    }

    private synchronized static boolean saveRecent(String[] items) {
        try {
            SharedPreferences pref = FileUtils.getPreferences();
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                // The count saved is the array length, not the number of non-null paths.
                edit.putInt("RecentDocCount", items.length);
                for (int i = 0; i < items.length; i++) {
                    String num = formatIndex(i);
                    if (num != null) {
                        String path = AppStorage.compactPath(items[i]);
                        edit.putString("RecentDoc" + num, path);
                    }
                }

                // Removes leftover keys past the array length, stopping at the first index with no
                // stored value.
                for (int i = items.length; i < 15; i++) {
                    String num = formatIndex(i);
                    if (num != null) {
                        String key = "RecentDoc" + num;
                        if (pref.getString(key, null) != null) {
                            edit.remove(key);
                        } else {
                            break;
                        }
                    }
                }

                // commit writes synchronously, and its result decides whether the dirty flag is
                // cleared.
                return edit.commit();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public synchronized int size() {
        return count;
    }

    /**
     * Builds a new document object on each call; index must be below size().
     */
    public synchronized DrawingDocument getFile(int index) {
        return new DrawingDocument(new File(paths[index]));
    }

    /**
     * Example with {a, b, c}: adding "c" finds idx 2, copies slots 0 and 1 up one to give {a, a,
     * b}, then writes c into slot 0 to give {c, a, b}. A new path is shifted in at the front; when
     * all 15 slots are full the last path falls off and count stays 15. Adding the path already at
     * the front changes nothing and leaves dirty untouched.
     */
    public synchronized boolean add(String path) {
        int count = size();

        if (path == null) {
            return false;
        }

        int idx = -1;
        for (int i = 0; i < size(); i++) {
            if (path.equals(paths[i])) {
                idx = i;
            }
        }

        if (idx == 0) {
            return true;
        } else if (idx < 0) {
            if (count == paths.length) {
                System.arraycopy(paths, 0, paths, 1, count - 1);
            } else {
                System.arraycopy(paths, 0, paths, 1, count);
                this.count++;
            }
            paths[0] = path;
            dirty = true;
            return true;
        } else {
            System.arraycopy(paths, 0, paths, 1, idx);
            paths[0] = path;
            dirty = true;
            return true;
        }
    }

    public synchronized void save() {
        saveIfDirty();
    }

    public synchronized boolean remove(String path) {
        if (path == null) {
            return false;
        }

        int idx = -1;
        for (int i = 0; i < count; i++) {
            if (path.equals(paths[i])) {
                idx = i;
            }
        }

        // Shifts every later slot down by one and nulls the last slot, so the null tail is kept.
        if (idx >= 0) {
            for (int i = idx; i < paths.length - 1; i++) {
                paths[i] = paths[i + 1];
            }
            paths[paths.length - 1] = null;
            this.count--;
            dirty = true;

            return true;
        } else {
            return false;
        }
    }

    /**
     * When saveRecent fails, the flag stays set so a later call retries.
     */
    public synchronized void saveIfDirty() {
        if (dirty) {
            if (saveRecent(paths)) {
                dirty = false;
            }
        }
    }

    public synchronized void prune() {
        //Check if files still exist
        for (int i = 0; i < paths.length; i++) {
            // Dropping any path marks the list dirty so the shorter list is saved next time.
            if (paths[i] != null) {
                File file = new File(paths[i]);
                if (!file.exists() || !file.canRead() || !file.isFile()) {
                    paths[i] = null;
                    dirty = true;
                }
            }
        }

        //Shift items down
        count = 0;
        // Example: {a, null, c} becomes {a, c, null} with count 2.
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null) {
                // The moved entry's old slot is cleared, so only the first count entries are set.
                if (count < i) {
                    paths[count] = paths[i];
                    paths[i] = null;
                }
                count++;
            }
        }
    }
}
