package com.pelretix.vectordraw.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.R;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.ImageSource;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.document.StringScanner;
import com.pelretix.vectordraw.document.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the pictures of a document as indexed entries, each decoding its bitmap from an
 * ImageSource, and supplies shared fallback images for entries without a bitmap.
 */
public class PictureCache {
    /**
     * Shared by every cache and guarded by lock, decoded on first use and decoded again if
     * recycled.
     */
    private static Bitmap placeholderImage;
    private static Bitmap outOfMemoryImage;
    private static Bitmap brokenLinkImage;
    private static final Object lock = new Object();
    private final ObjectRegistry source;
    private final ArrayList<CacheEntry> entries;
    private int nextIndex;

    /**
     * Create a new cache with a default capacity of 10.
     * @param source the registry the cache belongs to, must not be null.
     */
    public PictureCache(ObjectRegistry source) {
        // Fails through App.check when no registry is given; every entry reads its source and document
        // through this registry.
        App.check(source != null);
        this.source = source;
        this.entries = new ArrayList<>(10);
        this.nextIndex = 0;
    }

    /**
     * Get a common broken link image cached for use by all picture cache entries reporting {@link CacheEntry#STATE_FAILED}.
     * @return returns the broken link image.
     */
    public static Bitmap getBrokenLinkImage() {
        synchronized (lock) {
            if (brokenLinkImage == null) {
                brokenLinkImage = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.image_brokenlink1);
            }
            // A caller may recycle the shared bitmap, so it is decoded again rather than returned
            // recycled.
            if (brokenLinkImage.isRecycled()) {
                brokenLinkImage = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.image_brokenlink1);
            }
            return brokenLinkImage;
        }
    }

    /**
     * Get a common out of memory image cached for use by all picture cache entries reporting {@link CacheEntry#STATE_OOM}.
     * @return returns the out of memory image.
     */
    public static Bitmap getOutOfMemoryImage() {
        synchronized (lock) {
            if (outOfMemoryImage == null) {
                outOfMemoryImage = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.image_outofmem1);
            }
            if (outOfMemoryImage.isRecycled()) {
                outOfMemoryImage = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.image_outofmem1);
            }
            return outOfMemoryImage;
        }
    }

    /**
     * Get a common placeholder image cached for use by all picture cache entries in any other state.
     * @return returns the placeholder image.
     */
    public static Bitmap getPlaceholderImage() {
        synchronized (lock) {
            if (placeholderImage == null) {
                placeholderImage = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.image_placeholder);
            }
            if (placeholderImage.isRecycled()) {
                placeholderImage = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.image_placeholder);
            }
            return placeholderImage;
        }
    }

    /**
     * Add a new entry for the given image source and load its bitmap.
     * @return Returns the new cache entry, or null if it could not be added.
     */
    public synchronized CacheEntry addPicture(ImageSource source, int page, boolean detectBarcode) {
        // The index is taken even if the add fails, so indices only grow until reindex() runs.
        CacheEntry newEntry = new CacheEntry(nextIndex++, source, page, detectBarcode);
        if (entries.add(newEntry)) {
            // The entry is decoded while the cache lock is held, so other synchronized cache calls
            // wait for the decode.
            newEntry.load();
            return newEntry;
        }
        return null;
    }

    /**
     * Create an entry in this cache from an entry of another cache.
     * @param newEntry the entry to copy, it hands its bitmap over to the new entry.
     * @return Returns the new cache entry on success or null if the entry is recycled,
     * already belongs to this cache or could not be added.
     */
    public synchronized CacheEntry copyPicture(CacheEntry newEntry) {
        // The copy takes the bitmap from the other entry and leaves that entry STATE_NOT_LOADED,
        // so the source cache keeps an entry without a bitmap.
        if (!newEntry.isRecycled() && newEntry.getOwner() != this) {
            // Because the state is copied with the bitmap, load() below decodes only when the
            // copied bitmap is null.
            CacheEntry newEntry2 = new CacheEntry(nextIndex++, newEntry);
            if (entries.add(newEntry2)) {
                newEntry2.load();
                return newEntry2;
            }
        }
        return null;
    }

    /**
     * Create a new cache item by reading it from a StringScanner, in the form written by
     * {@link #writePicture(int, XmlWriter)}.
     */
    public synchronized boolean readPicture(StringScanner scan) throws IOException {
        // The form is "{index,page,flag,path}", for example "{3,0,false,...}", which makes
        // nextIndex at least 4.
        if (scan.accept('{')) {
            int index = scan.readInt(',');
            int page = scan.readInt(',');
            boolean flag = scan.readBoolean(',');
            ImageSource path = ImageSource.fromPrefixedPath(scan.readUntil('}'));
            // Keeps newly added entries from reusing an index read from the document.
            nextIndex = Math.max(nextIndex, index + 1);
            // Read entries are not decoded here; loadAll() or getBitmap() decodes them later.
            entries.add(new CacheEntry(index, path, page, flag));
            return true;
        }
        // Reached when the opening '{' is missing, despite the wording of the message.
        throw new IOException("Pictures: Expected character '}' not found");
    }

    /**
     * Calls CacheEntry.load() on all items in the cache.
     */
    public synchronized void loadAll() {
        for (int i = 0, n = entries.size(); i < n; i++) {
            entries.get(i).load();
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * Delete a cache item from the cache, does not recycle the cache item.
     * @return Returns true if the item was removed from this cache.
     */
    public synchronized boolean removePicture(CacheEntry entry) {
        if (entry.getOwner() == this) {
            // Removed entries keep their bitmap and owner so that restorePicture() can add them
            // back.
            return entries.remove(entry);
        }
        return false;
    }

    /**
     * @return returns the number of items in the cache.
     */
    public synchronized int count() {
        return this.entries.size();
    }

    /**
     * Get the ObjectRegistry this cache was created for.
     */
    public ObjectRegistry getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Find an entry showing the same picture, page and flag as the given one.
     */
    public synchronized CacheEntry findEquivalent(CacheEntry entry) {
        // Like the other lookups this loop is synchronized on the cache.
        CacheEntry i;
        for (int n = entries.size(), j = 0; j < n; ++j) {
            i = entries.get(j);
            if (i.isSamePicture(entry)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Get a reference to a cache item from its position in the cache.
     * @param index The position of the desired cache item.
     * @return Returns null if the position is out of range.
     */
    public synchronized CacheEntry getPicture(int index) {
        // This is a list position, not the entry index; the two differ after removals until
        // reindex() runs.
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        return entries.get(index);
    }

    /**
     * Add a CacheEntry of this cache back after it was removed, useful for undo.
     * @param entry the CacheEntry to be re-added to the cache.
     * @return returns true if the entry was added, false if it is recycled, belongs to
     * another cache or is already contained.
     */
    public synchronized boolean restorePicture(CacheEntry entry) {
        // Only entries of this cache that are not recycled and not contained yet are added, so an
        // entry is never listed twice.
        if (!entry.isRecycled() && entry.getOwner() == this && !entries.contains(entry)) {
            return entries.add(entry);
        }
        return false;
    }

    /**
     * Get a cache item from the index of the picture.
     * @param index of the desired picture.
     * @return null if index is negative, if no image was found with that index.
     */
    public synchronized CacheEntry findById(int index) {
        if (index < 0) {
            return null;
        }
        // Linear search by entry index, which may differ from list position.
        for (int i = 0, n = entries.size(); i < n; i++) {
            CacheEntry entry = entries.get(i);
            if (entry.matchesIndex(index)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Renumber the items in the cache in list order, starting from zero.
     */
    public synchronized void reindex() {
        // Changes the index of every entry, so data written earlier by writePicture() no longer
        // matches.
        nextIndex = 0;
        for (int i = 0, n = entries.size(); i < n; i++) {
            entries.get(i).setIndex(nextIndex++);
        }
    }

    public void onPictureChanged(int index) {

    }

    /**
     * Delete a CacheEntry, removes it from the cache and recycles its bitmap.
     * @param entry the entry to be removed from the cache.
     * @return Returns true if the image was removed from this cache.
     */
    public synchronized boolean deletePicture(CacheEntry entry) {
        // Remove comes before release so a recycled entry is never left in the list.
        if (!entry.isRecycled() && entry.getOwner() == this && entries.remove(entry)) {
            entry.release();
            return true;
        }
        return false;
    }

    /**
     * Save the picture at the given position to output which can later be rebuilt by #readPicture().
     * @param i The position of the item to save.
     * @param output The output document to save it to.
     * @return Returns returns the output for chaining.
     */
    public synchronized XmlWriter writePicture(int i, XmlWriter output) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        final CacheEntry entry = entries.get(i);
        // Locks the entry as well so its fields are written as one consistent set.
        synchronized (entry) {
            output.writeChar('{');
            output.writeInt(entry.index);
            output.writeChar(',');
            output.writeInt(entry.page);
            output.writeChar(',');
            output.writeBoolean(entry.flag);
            output.writeChar(',');
            output.writeString(entry.picture.getPrefixedPath());
            output.writeChar('}');
            return output;
        }
    }

    /**
     * An image of the cache with its source, page, flag, load state, rotation and decoded
     * bitmap, with synchronized access to them.
     */
    public class CacheEntry {
        public static final int STATE_NOT_LOADED = 0;
        public static final int STATE_OOM = 1;
        public static final int STATE_FAILED = 2;
        public static final int STATE_LOADED = 3;
        public static final int STATE_LOAD = 4;
        /**
         * A recycled entry is never decoded or replaced again.
         */
        public static final int STATE_RECYCLED = 5;

        int index;
        boolean flag;
        int page;
        int rotation;
        ImageSource picture;
        int state;
        Bitmap bitmap;

        private CacheEntry(int index, ImageSource source, int page, boolean flag) {
            this.state = STATE_NOT_LOADED;
            this.bitmap = null;
            this.rotation = 0;
            this.index = index;
            this.picture = source;
            this.page = page;
            this.flag = flag;
        }

        public CacheEntry(int index, CacheEntry copy) {
            this.index = index;
            this.picture = copy.picture;
            this.page = copy.page;
            this.flag = copy.flag;
            this.rotation = copy.rotation;
            this.state = copy.state;
            this.bitmap = copy.bitmap;
            // The bitmap has a single owner; the copied entry gives it up so that only one entry
            // ever recycles it.
            copy.bitmap = null;
            copy.state = STATE_NOT_LOADED;
        }

        private synchronized PictureCache getOwner() {
            return PictureCache.this;
        }

        private synchronized boolean matchesIndex(int index) {
            return this.index == index;
        }

        /**
         * Mark the entry as recycled, free its bitmap and notify the document.
         */
        private synchronized void release() {
            this.state = STATE_RECYCLED;
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            // Here source is the cache's registry, not an ImageSource.
            Document document = source.getOwner();
            if (document != null){
                // Notifies the document with 0 on release; replace() passes 1.
                document.notifyPages(this, 0);
            }
        }

        private synchronized void setIndex(int index) {
            this.index = index;
        }

        /**
         * Decode the bitmap from the image source unless it is loaded or recycled.
         */
        public synchronized void load() {
            // A bitmap already held or a recycled state skips decoding, so repeated calls are
            // cheap.
            if (bitmap == null && state != STATE_RECYCLED) {
                try {
                    bitmap = picture.decode(getSource(), page, flag);
                    if (bitmap == null) {
                        state = CacheEntry.STATE_FAILED;
                    } else {
                        state = CacheEntry.STATE_LOADED;
                    }
                } catch (OutOfMemoryError ex) {
                    bitmap = null;
                    state = CacheEntry.STATE_OOM;
                }
                if (bitmap != null) {
                    // Rotation is only read after a decode succeeds, otherwise the previous value
                    // stays.
                    rotation = picture.getOrientation(getSource());
                }
            }
        }

        /**
         * Switch the entry to another image source and reload it, fails on a recycled entry.
         */
        public synchronized boolean replace(ImageSource source, int page, boolean flag) {
            if (state == CacheEntry.STATE_RECYCLED) {
                return false;
            }
            if (this.bitmap != null) {
                // The old bitmap is recycled before the new source is decoded, so both are never
                // held at once.
                bitmap.recycle();
                bitmap = null;
            }
            this.picture = source;
            this.page = page;
            this.flag = flag;
            this.state = CacheEntry.STATE_NOT_LOADED;
            load();
            Document document = PictureCache.this.source.getOwner();
            if (document != null) {
                document.notifyPages(this, 1);
            }
            return true;
        }

        public synchronized boolean isSamePicture(CacheEntry entry) {
            // Locks both entries, this one first; two threads comparing the same pair in opposite
            // order can block each other.
            synchronized (entry) {
                return picture.isSameSource(entry.picture) && page == entry.page && flag == entry.flag;
            }
        }

        synchronized boolean isRotated() {
            return (rotation == 90 || rotation == 270);
        }

        /**
         * Get the ImageSource of this entry.
         *
         * @return Returns the image path.
         */
        public synchronized ImageSource getPicture() {
            return picture;
        }

        /**
         * Get the index of the image.
         */
        public synchronized int getIndex() {
            return index;
        }

        /**
         * Estimates bytes from the pixel config, for example 100 by 50 in ARGB_8888 is 20000; an
         * unknown config counts as 4 bytes per pixel.
         */
        public synchronized long getMemorySize() {
            if (bitmap == null) {
                return 0;
            }
            Bitmap.Config config = bitmap.getConfig();
            if (config == null) {
                return 0;
            }
            switch (config) {
                case ALPHA_8:
                    // Width and height are multiplied as int before widening to long.
                    return bitmap.getWidth() * bitmap.getHeight();
                case RGB_565:
                case ARGB_4444:
                    return bitmap.getWidth() * bitmap.getHeight() * 2;
                case ARGB_8888:
                default:
                    return bitmap.getWidth() * bitmap.getHeight() * 4;
            }
        }

        public synchronized int getRotation() {
            return rotation;
        }

        public synchronized boolean isFlag() {
            return flag;
        }

        public synchronized int getPage() {
            return page;
        }

        /**
         * At 90 or 270 degrees the width and height are swapped for display.
         */
        public synchronized int getDisplayHeight() {
            return isRotated() ? getWidth() : getHeight();
        }

        public synchronized int getDisplayWidth() {
            return isRotated() ? getHeight() : getWidth();
        }

        public synchronized int getWidth() {
            return (bitmap == null) ? 0 : bitmap.getWidth();
        }

        public synchronized int getHeight() {
            return (bitmap == null) ? 0 : bitmap.getHeight();
        }

        public synchronized boolean hasState(int value) {
            return (state == value);
        }

        public synchronized boolean isRecycled() {
            return state == STATE_RECYCLED;
        }

        /**
         * Get the bitmap, or a shared image matching the entry's state when there is none.
         */
        public synchronized Bitmap getBitmap() {
            if (bitmap != null) {
                return bitmap;
            }
            // STATE_LOAD marks an entry to be decoded on demand when its bitmap is first asked
            // for.
            if (hasState(CacheEntry.STATE_LOAD)) {
                load();
                if (bitmap != null) {
                    return bitmap;
                }
            }
            if (hasState(CacheEntry.STATE_FAILED)) {
                return PictureCache.getBrokenLinkImage();
            }
            if (hasState(CacheEntry.STATE_OOM)) {
                return PictureCache.getOutOfMemoryImage();
            }
            // Entries not loaded, recycled, or in STATE_LOAD whose decode did not give a bitmap
            // all show the placeholder.
            return PictureCache.getPlaceholderImage();
        }

    }
}
