/*
 * Discovers fonts from a bundled asset index and from a fonts folder on storage, keeps them in a
 * shared typeface cache, and tracks a persisted favourites list. loadFonts fills the cache on a
 * background thread while holding a latch, and getAllFonts and refreshFonts take the same latch.
 * Favourites are read from JSON only after the cache is filled, so saved entries resolve to the
 * cached FontEntry objects where a match exists. Favourites are also what getFontCount and getFont
 * index into, not the full cache.
 */
package com.pelretix.vectordraw.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.store.ItemList;
import com.pelretix.vectordraw.store.JsonListStore;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.util.LockedCollection;
import com.pelretix.vectordraw.util.ObjectCache;
import com.pelretix.vectordraw.util.ReadWriteLatch;
import com.pelretix.vectordraw.StartupThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

public class FontManager {

    private final ReadWriteLatch                        lock        = new ReadWriteLatch();
    public final FontEntry                              defaultFont = new FontEntry(FontEntry.FontLocation.Default, "Default", "");
    /**
     * Keyed by FontEntry; the typeface for an entry is built lazily by load when first requested
     * through getTypeface.
     */
    private final LockedCollection<FontEntry, Typeface> fontCache   = new ObjectCache<FontEntry, Typeface>() {
        @Override
        public Typeface load(FontEntry entry) {
            // A null key yields a null typeface instead of an exception.
            return entry == null ? null : entry.createTypeface();
        }
    };

    private final FavouriteCache favourites;

    public FontManager() {
        favourites = new FavouriteCache(getFavouritesFile());
    }

    /**
     * Returns null when the settings folder is missing or not writable, and FavouriteCache then
     * receives a null source.
     */
    public static File getFavouritesFile() {
        File settingsDir = AppStorage.getSettingsDir();
        if (settingsDir == null) return null;
        if (settingsDir.exists() && settingsDir.canWrite()) {
            return new File(settingsDir, "favouriteFonts.txt");
        } else {
            return null;
        }
    }

    /**
     * Walks the fonts folder breadth-first with a queue and returns paths relative to it. It
     * returns null if there is no fonts folder, and an empty list if nothing matches.
     */
    public static ArrayList<String> findFontFiles() {
        File fontsDir = AppStorage.getFontsDir();
        if (fontsDir == null) return null;
        final String prefix = fontsDir.getAbsolutePath();

        Queue<File> queue = new LinkedList<>();
        queue.add(fontsDir);
        File file;
        ArrayList<String> fontFiles = new ArrayList<>();

        while (!queue.isEmpty()) {
            file = queue.poll();
            if (file == null) continue;

            File[] dir = file.listFiles();
            // listFiles gives null for unreadable folders, which are skipped.
            if (dir == null) continue;

            for (File childFile : dir) {
                if (childFile == null) continue;
                if (childFile.isDirectory()) {
                    queue.offer(childFile);
                    continue;
                }
                if (!childFile.isFile() || !childFile.exists()) continue;
                String absPath = childFile.getAbsolutePath();
                if (absPath == null) continue;
                String ext = EnumParser.getFileExtension(absPath).toLowerCase();
                // The extension test uses endsWith, so any extension ending in ttf or otf passes,
                // in any letter case after lowering.
                if (ext == null || !(ext.endsWith("ttf") || ext.endsWith("otf"))) continue;

                if (!absPath.startsWith(prefix)) continue;
                // The extra character skips the separator after the prefix, so "/fonts/sub/A.ttf"
                // under "/fonts" becomes "sub/A.ttf".
                String relativePath = absPath.substring(prefix.length() + 1);
                // Drops paths of four characters or fewer: ".ttf" is skipped but "a.ttf" (five) is
                // kept.
                if (relativePath.length() <= 4) continue;
                fontFiles.add(relativePath);
            }
        }
        return fontFiles;
    }

    public boolean isLoaded() { return !lock.isLocked(); }

    /**
     * Blocks until the background loading started by loadFonts has ended.
     */
    public void finishLoading() { lock.awaitUnlocked(); }

    public Typeface getTypeface(FontEntry font) { return fontCache.get(font); }

    /**
     * Counts favourites only; getAllFonts gives every known font.
     */
    public int getFontCount() { return favourites.getCollection().size(); }

    public FontEntry getFont(int idx) {
        ItemList<FontEntry> collection = favourites.getCollection();
        return collection.getItem(idx);
    }

    public FavouriteCache getFavourites() { return favourites; }

    /**
     * Returns the fonts held in the font cache, not only the favourites.
     * @return list of all fonts discovered on the system
     */
    public ArrayList<FontEntry> getAllFonts() {
        // Uses the same latch that loadFonts holds for the whole background load.
        lock.acquire();
        try {
            return fontCache.keys();
        } finally {
            lock.release();
        }
    }

    public boolean isFavourite(FontEntry font) { return favourites.contains(font); }

    /**
     * The latch is taken on the calling thread and released by the worker in its finally block,
     * including on the early returns and on IOException.
     */
    public void loadFonts() {
        lock.acquire();

        final Runnable loadFontsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The default entry is added before any asset lookup, so it is present even if
                    // the asset manager or index is unavailable.
                    fontCache.add(defaultFont);

                    AssetManager assetMgr = App.getAssetManager();
                    if (assetMgr == null) {
                        App.log("FontManager", "failed to get asset manager");
                        return;
                    }

                    // A missing index file surfaces as IOException, which is caught below and
                    // shown as a message.
                    InputStream fontIndexFileStream = assetMgr.open("myFonts/fonts.index");

                    if (fontIndexFileStream == null) {
                        App.log("FontManager", "failed to get font index file");
                        return;
                    }

                    Scanner fontIndexScanner = new Scanner(new BufferedInputStream(fontIndexFileStream));
                    while (fontIndexScanner.hasNextLine()) {
                        String fontPath = fontIndexScanner.nextLine();
                        if (fontPath != null) {
                            String fontExtension = EnumParser.getFileExtension(fontPath);
                            FontEntry.FontFormat fontFormat = FontEntry.FontFormat.parse(fontExtension);
                            // Lines whose extension FontFormat does not recognise, such as blank
                            // lines, are ignored.
                            if (fontFormat == null) continue;

                            String fontName = EnumParser.getFileNameWithoutExtension(fontPath);
                            if (fontName.length() > 0) {
                                fontCache.add(new FontEntry(FontEntry.FontLocation.Asset, fontName, fontPath));
                            }
                        }
                    }
                    fontIndexScanner.close();
                    fontIndexFileStream.close();

                    ArrayList<String> fontFiles = findFontFiles();

                    if (fontFiles != null) {
                        for (String fontPath : fontFiles) {
                            if (fontPath == null) continue;
                            String fontName = EnumParser.getFileNameWithoutExtension(fontPath);
                            if (fontName.length() > 0) {
                                fontCache.add(new FontEntry(FontEntry.FontLocation.File, fontName, fontPath));
                            }
                        }
                    }

                    // Must run after the cache is filled: fromJson resolves saved favourites with
                    // findFont, and only creates new entries for fonts it cannot find.
                    favourites.getCollection(); //forces the load

                } catch (IOException e) {
                    e.printStackTrace();
                    App.showMessage("Error Loading Fonts", false);
                } finally {
                    lock.release();
                }
            }
        };

        new StartupThread(loadFontsRunnable).start(); //start loading fonts in background thread
    }

    /**
     * Linear scan returning the first cached entry that matches; iteration holds the backing map's
     * monitor so other code that synchronizes on that map cannot change it mid-scan.
     */
    public FontEntry findFont(FontEntry.FontLocation loc, String path) {
        synchronized (fontCache.backingMap()) {
            Iterator<FontEntry> iterator = fontCache.iterator();
            while (iterator.hasNext()) {
                FontEntry font = iterator.next();
                if (font.matches(loc, path)) {
                    return font;
                }
            }
            return null;
        }
    }

    /**
     * Returns true if any entry was removed or added. Only storage files are rescanned; asset
     * entries are kept as long as isAvailable reports them present.
     */
    public boolean refreshFonts() {
        boolean fontsChanged = false;
        lock.acquire();
        try {
            //check if any current fonts have been deleted
            synchronized (fontCache.backingMap()) {
                ArrayList<FontEntry> fontsToDelete = null;
                // Unavailable fonts are collected first and removed after the loop, so the cache
                // is not changed while it is being iterated.
                for (Iterator<FontEntry> iterator = fontCache.iterator(); iterator.hasNext();) {
                    FontEntry font = iterator.next();
                    if (font.isAvailable()) continue;
                    if (fontsToDelete == null) { fontsToDelete = new ArrayList<>(); }
                    fontsToDelete.add(font);
                }
                if (fontsToDelete != null) {
                    for (FontEntry font : fontsToDelete) {
                        // Removing from favourites as well keeps the favourites list from holding
                        // fonts that are no longer in the cache.
                        favourites.removeFont(font);
                        fontCache.remove(font);
                        fontsChanged = true;
                    }
                }
            }

            ArrayList<String> fontFiles = findFontFiles();

            if (fontFiles != null) {
                for (String fontPath : fontFiles) {
                    if (fontPath == null) continue;
                    String fontName = EnumParser.getFileNameWithoutExtension(fontPath);
                    if (fontName.length() > 0) {
                        FontEntry.FontLocation loc = FontEntry.FontLocation.File;
                        // findFont synchronizes on the same monitor; Java monitors are reentrant,
                        // so this nested use does not block the current thread.
                        if (findFont(loc, fontPath) == null) {
                            fontCache.add(new FontEntry(loc, fontName, fontPath));
                            fontsChanged = true;
                        }
                    }
                }
            }

        } finally {
            lock.release();
        }

        return fontsChanged;
    }

    public void saveFavourites() { favourites.save(); }

    /**
     * The list is re-sorted by key only after an addition.
     */
    public void toggleFavourite(FontEntry font) {
        if (favourites.contains(font)) {
            favourites.removeFont(font);
        } else {
            favourites.addFont(font);
            favourites.getCollection().sortByKey();
        }
    }

    /**
     * Releases the loading latch directly; it pairs with a prior acquire, such as the one in
     * loadFonts.
     */
    public void release() { lock.release(); }

    public class FavouriteCache extends JsonListStore<FontEntry> {

        /**
         * Starts at -1 and rises by one on every addFont or removeFont call, whether or not the
         * list actually changed, so callers can compare it against an earlier value to detect
         * edits.
         */
        int modCount = -1;

        public FavouriteCache(File source) {
            super(source);
        }

        @Override
        public FontEntry fromJson(JSONArray json) throws JSONException {
            String name     = json.getString(0);
            String location = json.getString(1);
            String path     = json.getString(2);

            FontEntry.FontLocation fontLoc = FontEntry.FontLocation.parse(location);
            if (fontLoc == null) return null;

            FontEntry font = findFont(fontLoc, path);
            if (font != null) return font;

            font = new FontEntry(fontLoc, name, path);
            if (font.isAvailable()) {
                // A saved favourite not yet in the cache, but present on disk, is added to the
                // cache so it shares the same instance.
                fontCache.add(font);
                return font;
            } else {
                return null;
            }
        }

        @Override
        public JSONArray toJson(FontEntry font) throws JSONException {
            JSONArray json = new JSONArray();
            json.put(0, font.getKey());
            json.put(1, font.getLocationName());
            json.put(2, font.getPath());
            return json;
        }

        /**
         * ensureLoaded reads the source before the list is returned, which is why loadFonts calls
         * this to force loading.
         */
        public synchronized ItemList<FontEntry> getCollection() {
            ensureLoaded();
            return list;
        }

        public synchronized boolean addFont(FontEntry fnt) {
            modCount++;
            return super.add(fnt);
        }

        public synchronized boolean removeFont(FontEntry fnt) {
            modCount++;
            return super.remove(fnt);
        }

        public int getModCount() { return modCount; }

        @Override
        public ItemList<FontEntry> createDefaultList() { return null; }
    }


}
