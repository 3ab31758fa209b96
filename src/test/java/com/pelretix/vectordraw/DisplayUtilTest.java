/*
 * Checks DisplayUtil's mm, dp and sp conversions, its touch slop, drag step and minimum line width
 * on a 320 dpi screen with text scaled 1.5. DisplayUtil keeps the metrics it read, so resetMetrics
 * must run after each change to the screen and again after the test.
 */
package com.pelretix.vectordraw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * DisplayUtil's conversions, which size every control, the touch slop and line widths, on a
 * 320 dpi screen with large text.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayUtilTest {

    /** DisplayUtil keeps the metrics it read, so the next test gets the usual screen back. */
    @After
    public void usualScreen() {
        // Back to density 1 and normal text size.
        RuntimeEnvironment.setQualifiers("+mdpi");
        RuntimeEnvironment.setFontScale(1f);
        DisplayUtil.resetMetrics();
    }

    @Test
    public void convertsMmDpAndSpToPixels() {
        // xhdpi means 320 dpi and density 2.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        RuntimeEnvironment.setFontScale(1.5f);
        // As when a window attaches: the metrics are read again.
        DisplayUtil.resetMetrics();
        // 25.4 mm is one inch; the touch slop is 2 mm and a drag step 10 mm.
        assertEquals(320f, DisplayUtil.mmToPx(25.4f), 0.01f);
        // 2 mm at 320 dpi is 320 × 2 / 25.4, about 25.2 px.
        assertEquals(320f * 2f / 25.4f, DisplayUtil.getTouchSlop(), 0.01f);
        // 10 mm is 320 × 10 / 25.4, about 126.0 px.
        assertEquals(320f * 10f / 25.4f, DisplayUtil.getStepPixels(), 0.01f);
        // dp follow the density (2) and round to the nearest pixel.
        assertEquals(20f, DisplayUtil.dpToPx(10f), 0.001f);
        // 10.3 × 2 = 20.6, which rounds to 21.
        assertEquals(21, DisplayUtil.dpToPixels(10.3f));
        // sp follow the user's text size as well.
        assertEquals(30f, DisplayUtil.spToPx(10f), 0.001f);
        // 10.5 × 2 × 1.5 = 31.5, which rounds up to 32.
        assertEquals(32, DisplayUtil.spToPixels(10.5f));
        // A line is never thinner than one pixel.
        assertEquals(1f, DisplayUtil.lineWidth(0.01f), 0f);
    }
}
