/*
 * Draws an interactive colour chooser of three handles centred on the origin: an alpha slider on
 * the left, a hue-and-saturation swatch moved in two dimensions, and a brightness slider on the
 * right. Handles and their parts are built lazily on the first draw and rebuilt after a size
 * change. Dragging a handle recomputes the stored colour from the three handles' fractions and
 * marks dependent slider parts dirty. setColor works the other way, placing the handles from a
 * colour. The hsv array is scratch space shared by colorAt, setColor and updateColorFromHandles.
 */
package com.pelretix.vectordraw.colourpicker;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelretix.vectordraw.drawing.PrimitiveBitmap;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.thing.Thing;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

import java.util.Objects;

public class ColorPicker extends Thing {
    /**
     * Bitmap reused by the swatch part; when null, the part creates its own.
     */
    PrimitiveBitmap swatch = null;
    /**
     * Cleared by reset, so the next draw rebuilds the handles.
     */
    private boolean ready = false;
    private int color = Color.BLACK;
    /**
     * Null, or exactly three handles in the order alpha, swatch, brightness; methods that index
     * them check for length 3 first.
     */
    Handle[] handles = null;
    private int selectedHandle = -1;
    private float padding = 10f;
    private float handleMargin = 4f;
    private float width = 0f;
    private float height = 0f;
    private Paint paint = null;
    private float[] hsv = new float[] { 0f, 0f, 0f };

    public ColorPicker(PrimitiveBitmap colorSwatch) {
        this.swatch = colorSwatch;
    }

    /**
     * Index 0 needs no extra work and goes straight to the colour update. Returns false only when
     * the handles are not built.
     */
    private boolean adjustForHandle(int handle) {
        if(handles == null || handles.length != 3) return false;
        switch(handle) {
            // Brightness fractionY feeds HSV value in updateColorFromHandles, so 0 would give
            // black; fraction 1 gives full value.
            case 1:  // the choice of colour (hue and saturation)
                // keep the brightness slider off zero so the chosen colour is visible
                if(handles[2].getFractionY() == 0f) handles[2].setFraction(0.5f, 1.0f);
                // re-calc the alpha and brightness sliders
                handles[0].invalidatePart();
                // These calls only mark parts dirty; shaders are rebuilt on the next draw, after
                // updateColorFromHandles below has stored the colour that AlphaPart reads.
                handles[2].invalidatePart();
                break;
            case 2:  // the brightness slider
                // re-calc the alpha slider
                handles[0].invalidatePart();
                break;
        }
        // update the selected colour
        updateColorFromHandles();
        return true;
    }

    public static int roundToInt(final float value) {
        // NaN is the only float unequal to itself and maps to 0; other values add 0.5 and
        // truncate, so 2.5 gives 3 and -1.7 gives -1.
        return (value != value) ? 0 : (int)(value + 0.5f);
    }

    private boolean updateColor(int updatedColor) {
        if(updatedColor == color) return false;
        color = updatedColor;
        return true;
    }


    @Override
    public float getHeight() { return height; }
    @Override
    public float getWidth() { return width; }

    @Override
    public void draw(Canvas canvas, Viewport viewPort) {
        ensureInitialized();
        if(handles == null) return;

        // Outlines are stroked at twice handleMargin, centred on each edge, so they reach
        // handleMargin outside the handle; initialize leaves room for this.
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(handleMargin * 2);
        for(int i = 0; i < handles.length; i++) {   // Note: Handle (slider) widgets can be different sizes and occupy different positions on the canvas.  This is the backing (outlines).
            handles[i].drawBounds(canvas, viewPort, paint);
            handles[i].drawPart(canvas, viewPort);
        }

        float m = padding * 0.8f;      // outset markers a bit from the handle size

        // Note: Handle widgets can be different sizes and occupy different positions on the canvas
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(handleMargin * 2);
        // Markers are stroked twice, wide dark grey and then narrow white on top. They are drawn
        // after all parts, so no part covers them.
        for(int i = 0; i < handles.length; i++) {
            handles[i].drawMarker(canvas, viewPort, m, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(handleMargin);
        for(int i = 0; i < handles.length; i++) {
            handles[i].drawMarker(canvas, viewPort, m, paint);
        }
     }

    @Override
    public void setScale(float newWidth, float newHeight) {
        // A width of 600 caps the height at 400, so 500 becomes 400 while 300 is kept; a NaN
        // height also takes the cap.
        float maxHeight = Math.round(newWidth/6*4);
        if(!(maxHeight > newHeight)) newHeight = maxHeight;   // get the shorter of the two
        // Any size change drops the handles, which are rebuilt for the new size at the next draw.
        if(this.width != newWidth || this.height != newHeight) {
            reset();
        }
        this.width = newWidth;
        this.height = newHeight;
    }

    public void ensureInitialized() {
        if(!ready) initialize();
    }

    /**
     * Swatch colour at full value: fractionX 0.5 and fractionY 0.25 give hue 180 and saturation
     * 0.75.
     */
    public int colorAt(float fractionX, float fractionY) {
        hsv[0] = fractionX * 360;
        hsv[1] = 1 - fractionY;
        hsv[2] = 1f;
        return Color.HSVToColor(hsv);
    }


    /**
     * Returns true whenever the three handles exist, even if the colour comes out unchanged.
     */
    public boolean updateColorFromHandles() {
        if(handles == null || handles.length != 3) return false;
        float alpha = handles[0].getFractionY();
        float hFraction = handles[1].getFractionX();
        float sFraction = handles[1].getFractionY();
        float vFraction = handles[2].getFractionY();
        hsv[0] =  hFraction * 360;
        hsv[1] = sFraction;
        hsv[2] = vFraction;
        int argb = Color.HSVToColor(hsv);
        updateColor(Color.argb(ColorUtils.scaleToInt(alpha, 1.0, 255), Color.red(argb), Color.green(argb), Color.blue(argb)));
        return true;
    }


    /**
     * Rectangle given by a centre and half extents; fractionX and fractionY in 0..1 place the
     * marker at (x, y), and axis limits its movement. Part classes are inner classes so they draw
     * with the owning handle's bounds.
     */
    public static class Handle {
        public enum Axis { XY, X, Y }
        public Axis axis;
        public final float left, top, right, bottom, centerX, centerY, halfWidth, halfHeight;
        public float fractionX, fractionY, x, y;
        public Part part = null;

        // Inner classes
        public abstract class Part {
            public boolean built = false;
            public boolean dirty = true;

            public abstract void build();
            public abstract void release();
            public abstract void updateShader();
            // The Canvas and viewPort arguments are not used here but are included for use from overridden methods
            public abstract void draw(Canvas canvas, Viewport viewPort);

            /**
             * Build comes first because it can mark the part dirty.
             */
            protected void ensureUpdated() {
                if(!built) build();
                if(dirty) updateShader();
            }
            public void markDirty() {
                dirty = true;
            }
        }

        public abstract class BitmapPart extends Part {     // ***** Slider can either be a fill with solid colour or complex fill or bitmap with complex colour
            public int width = 0;                               // pixels
            public int height = 0;                              // pixels
            public PrimitiveBitmap swatch = null;

            public BitmapPart(PrimitiveBitmap colorSwatch) {
                this.swatch = colorSwatch;  // if passed in, re-use
            }
            @Override
            public void build() {
                // Sizes come from the rounded handle extents. A new bitmap, or a resize that
                // returns true, forces a refill; a resize that returns false leaves the part
                // clean.
                width = roundToInt(right - left);
                height = roundToInt(bottom - top);
                // setup a bitmap we can reuse
                if(swatch == null) {
                    swatch = new PrimitiveBitmap(width, height);
                    markDirty();
                } else if(!swatch.resize(width, height)) {
                    dirty = false;
                } else {
                    markDirty();
                }
                this.built = true;
            }
            @Override
            public void release() { }

            @SuppressLint("WrongCall")  // the bitmap's draw is not a View draw call
            @Override
            public void draw(Canvas canvas, Viewport viewPort) {
                ensureUpdated();
                if(swatch != null) {
                        swatch.draw(canvas, viewPort, centerX, centerY, null);
                }
            }
        }

        public abstract class FillPart extends Part {
            Paint paint = null;

            @Override
            public void build() {
                paint = PaintFactory.createPaint();
                paint.setStyle(Paint.Style.FILL);
                built = true;
                markDirty();
            }
            @Override
            public void release() {
                // Clearing built makes the next draw create a new paint and shader.
                paint = null;
                built = false;
                markDirty();
            }
            @Override
            public void draw(Canvas canvas, Viewport viewPort) {
                ensureUpdated();
                if(paint != null) {
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        }


        // Its a handle (control) consisting of three parts; a bounding rect showing the extent of the control, the contents of the control, and a handle
        public Handle(float centerX, float centerY, float halfWidth, float halfHeight, Axis axis) {
            // Bounds are final, so a size change means building new handles.
            this.centerX = centerX;
            this.centerY = centerY;
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
            this.left = centerX - halfWidth;
            this.right = centerX + halfWidth;
            this.top = centerY - halfHeight;
            this.bottom = centerY + halfHeight;
            this.axis = axis;
        }

        public void drawBounds(Canvas canvas, Viewport viewPort, Paint paint) {
            canvas.drawRect(left, top, right, bottom, paint);
        }

        @SuppressLint("WrongCall")  // the part's draw is not a View draw call
        public void drawPart(Canvas canvas, Viewport viewPort) {
            if(part != null) part.draw(canvas, viewPort);
        }

        public void drawMarker(Canvas canvas, Viewport viewPort, float margin, Paint paint) {
            // Bars span the handle's full cross extent plus margin on each side; XY markers are
            // circles of radius margin.
            switch(axis) {
                case X:
                    canvas.drawRect(x - margin, y - halfHeight - margin, x + margin, y + halfHeight + margin, paint); break;
                case Y:
                    canvas.drawRect(x - halfWidth - margin, y - margin, x + halfWidth + margin, y + margin, paint); break;
                case XY:
                    canvas.drawCircle(x, y, margin, paint); break;
            }
        }

        public float getFractionX() { return fractionX; }
        public float getFractionY() { return fractionY; }
        public boolean contains(float x, float y) {
            return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
        }
        public void invalidatePart() {
            if(part == null) return;
            part.markDirty();
        }

        public void setFraction(float fractionX, float fractionY) {
            // Fractions are clamped to 0..1, with no axis pinning. Fraction 0.5 on a handle with
            // left -20 and halfWidth 10 gives x = -10, its centre.
            this.fractionX = Math.min(1, Math.max(0, fractionX));
            this.fractionY = Math.min(1, Math.max(0, fractionY));
            this.x = left + this.fractionX * halfWidth  * 2;
            this.y = top  + this.fractionY * halfHeight * 2;
        }

        public void setPart(Part part) { if(this.part != null) this.part.release(); this.part = part; }

        public boolean moveTo(float x, float y) {
            // A move that keeps the same rounded position returns false and leaves the fractions
            // as they were.
            x = Math.min(right, Math.max(left, x));
            y = Math.min(bottom, Math.max(top, y));
            if(roundToInt(x) == roundToInt(this.x) && roundToInt(y) == roundToInt(this.y)) return false;
            this.x = x;
            this.y = y;
            fractionX = (x - left) / (halfWidth * 2);
            fractionY = (y - top) / (halfHeight *2);
            // Single-axis handles pin the other coordinate to the centre and its fraction to 0.5.
            switch(axis) {
                case X:
                    this.y = centerY;
                    fractionY = 0.5f;
                    break;
                case Y:
                    this.x = centerX;
                    fractionX = 0.5f;
                    break;
            }
            return true;
        }
    }



    public int getColor() { return color; }

    /**
     * Only marks the alpha and brightness parts dirty; handles and paints stay.
     */
    public void releaseHandles() {
        if(handles == null || handles.length != 3) return;
        handles[0].invalidatePart();
        handles[2].invalidatePart();
    }

    public boolean onTouchDown(float x, float y) {
        selectedHandle = -1;
        if(handles != null) {
            for (int i = 0; i < handles.length; i++) {
                // The last handle containing the point wins. A touch outside all of them leaves
                // -1, and moveSelected then returns false.
                if (handles[i].contains(x, y)) selectedHandle = i;  // touch on multiple handles
            }
        }
        return moveSelected(x, y);  // handle == -1 is ok here
    }

    public void clearSelection() { selectedHandle = -1; }

    /**
     * Example: 0x80FF0000 gives alpha 128/255 (about 0.5), hue 0, saturation 1 and value 1, so the
     * swatch marker sits at (0, 1).
     */
    public boolean setColor(int color) {
        float alpha = Color.alpha(color)/255f;
        Color.colorToHSV(color, hsv);
        float hue = hsv[0] / 360f;
        float sat = hsv[1];
        float bright = hsv[2];
        boolean updateAnything = false;
        if(handles != null && handles.length == 3) {
            handles[0].setFraction(0.5f, alpha);
            handles[1].setFraction(hue, sat);
            handles[2].setFraction(0.5f, bright);
            updateAnything = true;
        }
        // True whenever the handles exist, since repositioning them counts as an update.
        return (updateColor(color) || updateAnything);
    }
    public boolean onTouchUp(float x, float y) {
        boolean retVal = moveSelected(x, y);
        // Clearing after the final move means later moves do nothing until the next touch down.
        selectedHandle = -1;
        return retVal;
    }
    public boolean onTouchMove(float x, float y) {
        return moveSelected(x, y);
    }
    public boolean moveSelected(float viewportX, float viewportY) {
        if(selectedHandle != -1 && handles != null && selectedHandle < handles.length) {
            if(handles[selectedHandle].moveTo(viewportX, viewportY)) return adjustForHandle(selectedHandle);
        }
        return false;
    }

    public void initialize() {
        if(ready) reset();
        paint =  PaintFactory.createPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(handleMargin);
        handles = new Handle[3];
        // Layout is centred on the origin. With width 600, height 400, padding 10 and margin 4:
        // totalHeight is 372, totalWidth 536 and chunkWidth about 89.33. The swatch spans ±178.67,
        // and each one-chunk slider is centred at ±241.33 and ends at ±286, leaving an 18-unit gap
        // to the swatch.
        float totalHeight = height - ((padding + handleMargin) * 2);
        float totalWidth = width - ((padding + handleMargin) * 4) - (handleMargin*2);
        float chunkWidth = totalWidth/6;
        float xOffset = (chunkWidth*4)*0.5f;
        float chunkHandleWidth = chunkWidth*0.5f;    // viewPort width of handles to the side
        handles[0] = new Handle(-xOffset-padding-(handleMargin*2)-chunkHandleWidth, 0, chunkHandleWidth, totalHeight * 0.5f, Handle.Axis.Y);            // alpha handle
        handles[1] = new Handle(0, 0, xOffset, totalHeight * 0.5f, Handle.Axis.XY);                              // color swatch
        handles[2] = new Handle(xOffset+padding+(handleMargin*2)+chunkHandleWidth, 0, chunkHandleWidth, totalHeight * 0.5f, Handle.Axis.Y);   // luminance handle

        // AlphaPart gets the slider's centre x and width so its checks line up with the slider.
        handles[0].setPart(new AlphaPart(this, Objects.requireNonNull(handles[0]), -xOffset-padding-(handleMargin*2)-chunkHandleWidth, chunkWidth, totalHeight));
        handles[1].setPart(new SaturationValuePart(this, Objects.requireNonNull(handles[1]), swatch));
        handles[2].setPart(new HuePart(this, Objects.requireNonNull(handles[2]), totalHeight));
        this.ready = true;
        // Places the handles from the stored colour, which needs the handles built above.
        setColor(this.color);
    }

    public void reset() {
        // Does nothing before initialize; parts are dropped with the handles, not released.
        if(ready) {
            paint = null;
            handles = null;
            ready = false;
        }
    }

}
