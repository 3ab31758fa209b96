/*
 * Converts physical and density-independent sizes to screen pixels for the UI. Display metrics are
 * fetched once from the application context and cached under a lock, and resetMetrics replaces the
 * cached object. Millimetre sizes go through getPixelsPerMm, built from densityDpi, while dp and
 * sp sizes use the density and scaledDensity factors.
 */
package com.pelretix.vectordraw;

import android.util.DisplayMetrics;

public class DisplayUtil {
    private static DisplayMetrics metrics = null;

    public static DisplayMetrics getMetrics(){
        // The monitor is reentrant, so callers already holding the lock can call this.
        synchronized (lock) {
            if (metrics == null) {
                metrics = App.getContext().getResources().getDisplayMetrics();
            }
            return metrics;
        }
    }

    public static float getBaseSize(){
        return mmToPx(baseDp);
    }
    public static float getThinLine(){
        return mmToPx(0.75f);
    }
    public static float getMargin(){
        return mmToPx(5f);
    }
    public static float getDefaultSize(){
        return mmToPx(baseDp);
    }
    public static float getMinLine(){
        // Clamped to at least one pixel so a thin line stays visible on low-density screens.
        return Math.max(1f, mmToPx((1f)));
    }
    public static float getPadding(){
        return mmToPx(padDp);
    }

    public static float dpToPx(float dp) {
        synchronized (lock) {
            final DisplayMetrics metrics = getMetrics();
            return dp * metrics.density;
        }
    }
    public static float mmToPx(float mm){
        return mm * getPixelsPerMm();
    }
    /**
     * The argument is treated as a length and the pixel result squared: 2 at 6.3 px per mm gives
     * 12.6 px, squared about 158.8.
     */
    public static float areaMmToPx(float mmArea){
        final float px = mmToPx(mmArea);
        return px*px;
    }
    public static float spToPx(float sp) {
        synchronized (lock) {
            final DisplayMetrics metrics = getMetrics();
            return sp * metrics.scaledDensity;
        }
    }
    public static int spToPixels(float sp) {
        // Adding 0.5 before truncating rounds non-negative values to the nearest pixel: 10.6
        // becomes 11.
        final int pixels = (int) (spToPx(sp) + 0.5f);
        return pixels;
    }
    public static int dpToPixels(float dp) {
        final int pixels = (int) (DisplayUtil.dpToPx(dp) + 0.5f);
        return pixels;
    }
    /** Text size in pixels for a size given in sp. */
    public static float scaleText(int sp){
        return spToPx(sp);
    }
    /** Padding in pixels for a size given in dp. */
    public static int scalePadding(int dp){
        return dpToPixels(dp);
    }
    /** The default size of UI text, in pixels. */
    public static float getTextSize(){
        return spToPx(16f);
    }
    public static float getDensity(){
        return getMetrics().density;
    }
    public static float getMinMmLine(){
        return Math.max(1f, DisplayUtil.mmToPx((1f)));
    }

    /** Finger travel that counts as one step of a dragged value: one centimetre. */
    public static float getStepPixels(){
        return mmToPx(10f);
    }
    public static float getTouchSlop(){
        return mmToPx(2f);
    }
    public static float getFreehandTolerance(){
        return mmToPx(1f);
    }
    public static float getEdgeHitSize(){
        return mmToPx(4f);
    }
    public static float getPointSize(){
        return mmToPx(3f);
    }
    public static float lineWidth(float mm){
        return Math.max(1f, mmToPx(mm));
    }

    /**
     * Used as millimetres by getBaseSize, getDefaultSize and getPadding.
     */
    static float baseDp = 10f;
    static float padDp = 4f;

    public static float getAppScale(){
        return App.getScale();
    }

    public static float getPixelsPerMm(){


        synchronized (lock) {
            final DisplayMetrics metrics = getMetrics();
            final int dpi = metrics.densityDpi;
            // Pixels per millimetre are dots per inch divided by 25.4: at densityDpi 160 this is
            // about 6.3, so the 5 mm margin is about 31.5 px; densityDpi is the density bucket,
            // not always the exact panel density.
            double inchesPerMm = 0.03937007874015748;
            return (float) (dpi * inchesPerMm);
        }
    }

    private static final Object lock = new Object();

    public static void resetMetrics() {
        synchronized (lock) {
            metrics = App.getContext().getResources().getDisplayMetrics();
        }
    }
}
