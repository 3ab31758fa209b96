// Stand-in for com.google.android.gms.ads.AdSize (the ads service, which is not rebuilt here).
package com.google.android.gms.ads;

/**
 * The size of a banner in dp.
 */
public final class AdSize {

    /** The standard 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
