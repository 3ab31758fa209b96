/*
 * Keeps the icons of one icon set in memory and answers exact lookups and prefix searches over
 * them. load opens the set's pak file from the app's SVGShapes assets and readIcons parses it.
 * Each entry is registered in a name map for exact lookups and in a prefix tree under its name and
 * every alias. The static find and findIn turn a set code or set into a manager, then look up by
 * exact name; the shared FontAwesome instance is the only manager they return. IconListing is a
 * view over the same data, either all entries sorted by codepoint or those matching a prefix
 * filter.
 */
package com.pelretix.vectordraw.icon;

import android.content.res.AssetManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DebugLog;
import com.pelretix.vectordraw.search.PrefixTree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ShapeIconManager {
    /**
     * Created empty when the class loads; entries appear only after load or readIcons is called on
     * it.
     */
    public static final ShapeIconManager defaultInstance = new ShapeIconManager(IconSet.FontAwesome);
    private final IconSet iconSet;
    private final HashMap<String, IconEntry> iconsByName;
    private final PrefixTree<IconEntry> index;

    public enum IconSet
    {
        FontAwesome("FA"),
        GoogleMaterialIcon("GMI");

        final String code;

        IconSet(String code) {
            this.code = code;
        }

        /**
         * Only "FA" maps to a set; null or any other code returns null, which find then logs.
         */
        public static IconSet fromCode(String code) {
            if (code != null) {
                switch (code) {
                    case "FA":
                        return FontAwesome;
                }
            }
            return null;
        }

        public String getCode() {
            return code;
        }

        public String getPakFile() {
            switch (this)
            {
                case FontAwesome:
                    return "FontAwesome.pak";
                case GoogleMaterialIcon:
                    return "GoogleMaterialIcon.pak";
            }
            return null;
        }
    }
    public static IconEntry find(String setCode, String name) {
        IconSet set = IconSet.fromCode(setCode);
        if (set != null) {
            return findIn(set, name);
        }
        else {
            DebugLog.log("Source is null " + setCode + ", " + name);
            return  null;
        }
    }


    private IconEntry lookup(String name) {
        return iconsByName.get(name);
    }



    public static IconEntry findIn(IconSet source, String name) {
        ShapeIconManager m = forIconSet(source);
        if (m == null) return null;
        return m.lookup(name);
    }

    /**
     * Only FontAwesome maps to a manager; any other set returns null, so findIn returns null for
     * it.
     */
    public static ShapeIconManager forIconSet(IconSet set) {
        if (set == null) return null;
        switch (set)
        {
            case FontAwesome:
                return defaultInstance;

        }
        return null;
    }

    public ShapeIconManager(IconSet iconSet) {
        this.iconSet = iconSet;
        iconsByName = new HashMap<>();
        index = new PrefixTree<>();
    }

    /**
     * A repeated name replaces the earlier entry in the name map, while the prefix tree is given
     * the name and each alias of every entry passed in.
     */
    public void register(IconEntry entry) {
        iconsByName.put(entry.getName(), entry);
        index.put2(entry.getName(), entry);
        for (String alias : entry.getAliases()) {
            index.put2(alias, entry);
        }
    }

    public IconListing newListing() {
        return new IconListing();
    }

    public IconSet getIconSet() {
        return iconSet;
    }

    /**
     * Failures are logged or printed and not rethrown, so entries registered before an error stay
     * in place.
     */
    public void load() {
        String filename = iconSet.getPakFile();
        if (filename == null) return;

        DataInputStream input = null;
        try {
            AssetManager assetManager = App.getAssetManager();
            if (assetManager == null) {
                App.log("ShapeIconManager", "failed to get asset manager");
                return;
            }
            InputStream stream = assetManager.open("SVGShapes/" + filename);
            if (stream == null) {
                App.log("ShapeIconManager", "failed to open icon pak file");
                return;
            }

            input = new DataInputStream(new BufferedInputStream(stream));
            readIcons(input);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the DataInputStream also closes the buffered and asset streams it wraps.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Codepoints are handed out in reading order, starting from the current count of distinct
     * names, so a second call continues the numbering after the entries already held.
     */
    public void readIcons(DataInputStream input) throws IOException {
        int index = size2();
        String[] useStrings = null;
        // optional shared string table for the aliases
        int xsize = input.readInt();
        // Only whether this first int is positive matters: if it is, a string table follows as an
        // int length and that many UTF strings, which IconEntry.read uses to resolve alias
        // indexes.
        if (xsize > 0) {
            int lz = input.readInt();
            useStrings = new String[lz];
            for (int i = 0; i < lz; i++) {
                useStrings[i] = input.readUTF();
            }
        }

        int count = input.readInt();
        for (int i = 0; i < count; i++) {

            IconEntry entry = IconEntry.read(this, input, index++, useStrings);
            register(entry);
        }
    }

    public int size2() {
        return iconsByName.size();
    }

    /**
     * Being an inner class, it reads the enclosing manager's map and prefix tree. Its entry list
     * is a snapshot taken at construction and is rebuilt only by setFilter.
     */
    public class IconListing {
        String filter = null;

        final ArrayList<IconEntry> entries;

        final PrefixTree<IconEntry>.Search matches;

        public IconListing() {
            // The capacity is just a size hint; sortEntries does the filling.
            entries = new ArrayList<>(iconsByName.values().size());
            matches = index.newSearch();
            sortEntries();
        }

        private void sortEntries() {
            entries.addAll(iconsByName.values());
            // Orders by IconEntry.compareTo, which means by codepoint.
            Collections.sort(entries);
        }

        public ArrayList<String> getMatchNames(String filter) {
            // Returns the keys of the search at the prefix most recently given by setFilter.
            return matches.keys();
        }

        public ArrayList<IconEntry> getEntries() {
            return entries;
        }

        public boolean setFilter(String newFilter) {
            // An unchanged non-null filter returns false and leaves the list alone; a null filter
            // rebuilds the full sorted list and returns true every time.
            if (filter != null && filter.equals(newFilter)) return false;
            entries.clear();
            if (newFilter == null) {
                sortEntries();
            } else {
                // When nothing matches the prefix, the list stays empty. The search keeps its last
                // prefix, so its results are taken even when setPrefix reports no change.
                matches.setPrefix(newFilter);
                matches.distinctValues(entries);
            }
            filter = newFilter;
            return true;
        }
    }
}
