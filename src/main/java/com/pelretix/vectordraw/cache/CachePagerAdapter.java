package com.pelretix.vectordraw.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.cache.PictureCache.CacheEntry;
import com.pelretix.vectordraw.view.PictureAdapter;

/**
 * Works like a gallery adapter, but returns images detailing whether they broke, are loading etc.
 */
public class CachePagerAdapter extends PictureAdapter {

    private final ObjectRegistry registry;

    /**
     *
     * @param context context passed to the base adapter.
     * @param registry provider of cache items from a registry source. Must not be null.
     *
     */
    public CachePagerAdapter(Context context, int screenWidth, int screenHeight, ObjectRegistry registry) {
        super(context, screenWidth, screenHeight);
        App.check(registry != null);
        this.registry = registry;
    }

    @Override
    public Bitmap getBitmap(int index) {
        // The constructor requires a registry, so this check matters only if App.check does not stop
        // the call.
        if (this.registry == null) {
            return null;
        }
        // The index is a list position in the cache, and positions outside the list give null.
        CacheEntry entry = registry.getBinding().getPicture(index);
        if (entry != null) {
            return entry.getBitmap();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Counts the list of the registry's binding, so it follows adds and removes right away.
        return (this.registry == null) ? 0 : this.registry.getBinding().count();
    }

    @Override
    public int getRotation(int index) {
        if (this.registry == null) {
            return 0;
        }
        CacheEntry entry = registry.getBinding().getPicture(index);
        if (entry != null) {
            return entry.getRotation();
        }
        return 0;
    }

    @Override
    public CacheEntry getItem(int index) {
        return (this.registry == null) ? null : this.registry.getBinding().getPicture(index);
    }

}
