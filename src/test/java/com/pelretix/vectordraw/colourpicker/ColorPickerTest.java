/*
 * Opens the colour dialog over the main menu activity, switches to its Picker tab and checks the
 * colour swatch both as drawn and as touched. The swatch is found by searching the dialog's view
 * tree for a ThingView that holds a ColorPicker. It is then drawn once into a bitmap, which also
 * lays out its handles before any touch. A press in the middle, dragged to the top-left corner,
 * must leave the dialog's held colour at opaque pure red.
 */
package com.pelretix.vectordraw.colourpicker;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.latestDialog;
import static com.pelretix.vectordraw.Steps.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelretix.vectordraw.MainMenuActivity;
import com.pelretix.vectordraw.thing.ThingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The Picker tab of the colour dialog, used by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {

    @Test
    public void topOfTheSwatchPicksAFullySaturatedColour() {
        // The dialog needs a real activity's fragment manager; black is passed as the starting
        // colour.
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        ColourPickerDialog dialog = new ColourPickerDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("colour", Color.BLACK);
        dialog.setArguments(arguments);
        dialog.show(menu.getSupportFragmentManager(), "ColourPickerDialog");
        // Runs pending main-looper work so the dialog is shown and its views exist before they are
        // searched.
        ShadowLooper.idleMainLooper();
        View root = root(latestDialog());
        click(root, "Picker");
        ThingView swatch = picker(root);
        assertNotNull(swatch);
        // The picker lays out its handles when first drawn, as on the screen; its strongest
        // colours are shown at the top.
        int w = swatch.getWidth(), h = swatch.getHeight();
        Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        swatch.draw(new Canvas(shown));
        assertTrue(saturation(shown.getPixel(w / 2, h / 4)) > saturation(shown.getPixel(w / 2, h * 3 / 4)));

        // Press in the middle of the swatch and drag to the top left: the marker stops at the
        // swatch's corner, which shows hue 0 fully saturated (pure red).
        long now = SystemClock.uptimeMillis();
        float x = w / 2f, y = h / 2f;
        // Event coordinates are relative to the swatch because it receives the events directly, so
        // the move to (0,0) is its top-left corner.
        swatch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        swatch.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 0, 0, 0));
        swatch.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        // Comparing hex strings makes a failure show both colours in readable ARGB form.
        assertEquals(Integer.toHexString(0xFFFF0000), Integer.toHexString(dialog.colourHolder.colour));
    }

    /**
     * Returns the HSV saturation, from 0 for grey to 1 for a full colour.
     */
    private static float saturation(int colour) {
        float[] hsv = new float[3];
        Color.colorToHSV(colour, hsv);
        return hsv[1];
    }

    /**
     * Depth-first search that returns the first matching view in child order, or null when the
     * tree holds none.
     */
    private static ThingView picker(View view) {
        if (view instanceof ThingView && ((ThingView) view).getThing() instanceof ColorPicker) return (ThingView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ThingView found = picker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
