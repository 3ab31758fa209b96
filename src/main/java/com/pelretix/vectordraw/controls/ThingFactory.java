package com.pelretix.vectordraw.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.pelretix.vectordraw.colourpicker.SwatchDrawable;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.thing.Thing;
import com.pelretix.vectordraw.thing.ThingView;

public class ThingFactory {

    /**
     * A thing that just fills its canvas with a single colour.
     */
    public static class FillThing extends Thing {
        float width, height;
        int color;

        FillThing(float width, float height, int color) {
            super();
            this.width = width;
            this.height = height;
            this.color = color;
        }

        @Override
        public float getHeight() {
            return height;
        }

        @Override
        public float getWidth() {
            return width;
        }

        @Override
        public void draw(Canvas c, Viewport unused) {
            c.drawColor(color);
        }
    }

    /**
     * Creates a view that displays an arrow, in a specified orientation.
     * @param context        app context
     * @param sizeMode       fixed view or view that wraps thing
     * @param orientation    orientation for arrow
     * @param sz             size in pixels, used to set width and height
     */
    public static ThingView createArrow(Context context, ThingView.SizeMode sizeMode, ArrowThing.Orientation orientation, float sz) {
        ThingView v = new ThingView(context, sizeMode);
        ArrowThing t = new ArrowThing(orientation, sz);
        v.setThing(t);
        return v;
    }

    /**
     * Creates a view that appears as a button.
     * @param context        app context
     * @param sizeMode       fixed view or view that wraps thing
     * @param squareSide     size in pixels, used to set width and height
     * @param listener       listener to invoke when clicked
     */
    public static ThingView createButton(Context context, ThingView.SizeMode sizeMode, float squareSide, final View.OnClickListener listener) {
        final ThingView layout = new ThingView(context, sizeMode);
        final ToggleThing t = new ToggleThing(squareSide);
        layout.setThing(t);

        // Acts like a button: checked while the finger is inside, and a click only when released
        // while still checked.
        TouchListener touchLis = new TouchListener(false) {

            public boolean onPress(float x, float y, float unused1, float unused2) {
                if (t.setChecked(true))
                    layout.invalidate();
                return super.onPress(x, y, unused1, unused2);
            }

            public boolean onDrag(float x, float y, float unused1, float unused2) {
                boolean inside = x >= t.getLeft()
                        && x <= t.getRight()
                        && y >= t.getTop()
                        && y <= t.getBottom();
                // Leaving the bounds unchecks the button, so a later release does not click.
                if (t.setChecked(inside))
                    layout.invalidate();
                return super.onDrag(x, y, unused1, unused2);
            }

            public boolean onRelease(float unused1, float unused2, float unused3, float unused4) {
                // setChecked returns true only when the state actually changes, so a release after
                // dragging out does nothing.
                if (t.setChecked(false)){
                    listener.onClick(layout);
                    layout.invalidate();
                }
                return super.onRelease(unused1, unused2, unused3, unused4);
            }
        };

        layout.setMyListener(touchLis);

        return layout;
    }

    /**
     * Creates a panel that fills the background with a colour.
     * @param context        app context
     * @param sizeMode       fixed view or view that wraps thing
     * @param width          width in pixels
     * @param height         height in pixels
     * @param color          fill colour
     */
    public static ThingView createColorBox(Context context, ThingView.SizeMode sizeMode, float width, int height, int color){
        ThingView v = new ThingView(context, sizeMode);
        FillThing f = new FillThing(width, height, color);
        v.setThing(f);
        return v;
    }

    /**
     * Creates a view that displays a brush swatch in a specified size.
     * @param context        app context
     * @param sizeMode       fixed view or view that wraps thing
     * @param radius         brush radius in pixels
     * @param strokeColor    color for brush strokes
     */
    public static ThingView createBrush(Context context, ThingView.SizeMode sizeMode, float radius, int strokeColor){
        ThingView v = new ThingView(context, sizeMode);
        SwatchDrawable t = new SwatchDrawable(radius, strokeColor);
        v.setThing(t);
        return v;
    }
}
