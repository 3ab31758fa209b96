package com.pelretix.vectordraw.layout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;

public class Sizes {


    /**
     * Line width of 2dp.
     */
    public static int getThickLineWidth() {
        return DisplayUtil.dpToPixels(2f);
    }

    public static int getThinLineWidth() {
        return DisplayUtil.dpToPixels(1f);
    }

    public static int getMediumLineWidth() {
        return DisplayUtil.dpToPixels(3f);
    }

    /**
     * Size of the handles around UI elements.
     */
    public static int getHandleSize() {
        // Unlike the line widths, this truncates the float result directly instead of going
        // through dpToPxInt.
        return (int) DisplayUtil.dpToPx(48);
    }

    /**
     * Width of the accent line.
     */
    public static int getBoldLineWidth() {
        return DisplayUtil.dpToPixels(5f);
    }

    /**
     * Size of the area where handles can be touched.
     */
    public static int getTouchTargetSize() {
        return (int) DisplayUtil.dpToPx(64);
    }

    /**
     * Clamps a size so it never exceeds a fraction of the screen width.
     *
     * @param sizePx the desired size in pixels
     * @param divisor the divisor applied to the screen width (e.g. 4 means max 1/4 of screen width)
     * @return the clamped size
     */
    public static int clampToScreenWidth(int sizePx, int divisor) {
        // Float division keeps the fractional limit; for a 1080 px width and divisor 4 the limit
        // is 270.0, so any size above 270 returns 270. A zero divisor gives an infinite limit, so
        // the size is returned unchanged.
        float maxPx = (float) App.getScreenWidth() / divisor;
        if (sizePx > maxPx) {
            // The cast truncates toward zero, so a limit of 154.28 becomes 154 and the result
            // never exceeds the fraction.
            return (int) maxPx;
        }
        return sizePx;
    }

    /**
     * Clamps a size so it never exceeds a fraction of the screen height.
     *
     * @param sizePx the desired size in pixels
     * @param divisor the divisor applied to the screen height (e.g. 7 means max 1/7 of screen height)
     * @return the clamped size
     */
    public static int clampToScreenHeight(int sizePx, int divisor) {
        // Same rule as the width clamp: 1920 / 7 is about 274.3, so a requested 300 returns 274.
        float maxPx = (float) App.getScreenHeight() / divisor;
        if (sizePx > maxPx) {
            return (int) maxPx;
        }
        return sizePx;
    }

    /**
     * Clamps a size so it never exceeds a fraction of the larger screen dimension.
     *
     * @param sizePx the desired size in pixels
     * @param divisor the divisor applied to the larger screen dimension
     * @return the clamped size
     */
    public static int clampToScreenMax(int sizePx, int divisor) {
        // Uses the larger of the two screen dimensions, so the limit does not change when the
        // device rotates.
        float maxPx = (float) App.getMaxScreenDimension() / divisor;
        if (sizePx > maxPx) {
            return (int) maxPx;
        }
        return sizePx;
    }

    /**
     * The default opacity.
     */
    public static float getDefaultOpacity() {
        return 0.7f;
    }

}
