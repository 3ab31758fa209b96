/*
 * Shows a draggable preview of a dash pattern; the nested DashPainter does the drawing, and the
 * view supplies the size, touch scrolling and the fading hint arrows. Dragging along the painter's
 * axis changes its scroll offset and redraws, and while a drag is active the parent is asked not
 * to intercept touches. Each draw while the arrows are still visible schedules a fade that lowers
 * the painter's alpha and redraws. setPattern and setCap only forward to the painter, and
 * setPattern also requests a redraw.
 */
package com.pelretix.vectordraw.stroke;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.MultiTouchTracker;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.units.LengthUtil;

public class DashPreviewView extends View {
    /**
     * Colour for each dash within one period, indexed by dash number.
     */
    public static final int[] PRESET_COLORS = new int[]{0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF, 0xFFFF00FF, Color.rgb(0xFF, 0xA5, 0x00), Color.rgb(0, 0xbf, 0xff), Color.rgb(0, 0x64, 0), Color.rgb(0xff, 0xd7, 0), Color.rgb(0x98, 0x66, 0x48)};
    MultiTouchTracker touchTracker = null;
    final DashPainter painter;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DashPreviewView(Context context, boolean vertical) {
        super(context);
        // A software layer is requested only on API levels that have setLayerType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setBackgroundDrawable(null);
        setDrawingCacheEnabled(false);
        setWillNotDraw(false);

        // Starts with no pattern and a unit of 1.0, so until setPattern is called the painter
        // draws a plain line.
        this.painter = new DashPainter(vertical, null, 1.0f);
    }

    public void setPattern(DashPattern pattern, int rawUnit) {
        // rawUnit is a packed length and is converted to millimetres before the painter scales the
        // preview with it.
        this.painter.setPattern(pattern, LengthUtil.toMillimetres(rawUnit));
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Passes the full size twice: the first pair places the centre and the second gives the
        // drawing extent.
        painter.draw(canvas, w, h, w, h);

        // Fade out the scroll hint arrows
        if (this.painter.alpha > 0) {
            // Waits 400 ms, then lowers alpha by 0.1 every 75 ms and redraws until alpha reaches
            // zero, about ten steps from full opacity.
            App.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    painter.alpha -= 0.1f;
                    invalidate();
                    if (painter.alpha > 0) {
                        App.getHandler().postDelayed(this, 75);
                    }
                }
            }, 400);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is created on the first touch and kept, so lastPos persists across the
        // events of a gesture.
        if (touchTracker == null) {
            touchTracker = new MultiTouchTracker(false) {
                float lastPos;

                @Override
                public void onPointerPressed(int src, int id, float posX, float posY, boolean isStylus) {
                    // Only pointer source 0 scrolls; lastPos uses Y for a vertical preview and X
                    // otherwise.
                    if (src == 0) {
                        this.lastPos = painter.reversed ? posY : posX;

                        ViewParent parent = getParent();
                        if (parent != null) {
                            // Keeps a scrolling parent from taking over a drag that started here.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }

                }

                @Override
                public void onPointerMove(int src, int id, float posX, float posY) {
                    if (src == 0) {
                        // The delta is previous minus current, so dragging toward the start raises
                        // the offset and the pattern follows the finger; the painter clamps the
                        // offset at zero.
                        float scroll;
                        if (DashPreviewView.this.painter.reversed) {
                            scroll = this.lastPos - posY;
                            this.lastPos = posY;
                        } else {
                            scroll = this.lastPos - posX;
                            this.lastPos = posX;
                        }

                        ViewParent parent = DashPreviewView.this.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }

                        DashPreviewView.this.painter.scroll(scroll);
                        DashPreviewView.this.invalidate();
                    }

                }

                @Override
                public void onReset() {
                    // When the gesture is cancelled or ends, touch handling goes back to the
                    // parent.
                    ViewParent parent = DashPreviewView.this.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }

                }

                @Override
                public void onPointerUp(int src, int id, float x, float y) {
                    if (src == 0) {
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }
                    }

                }
            };
        }

        return this.touchTracker.onTouchEvent(event);
    }

    public void setCap(Paint.Cap c) {
        this.painter.setCap2(c);
    }

    /**
     * Draws a dash pattern centred on the canvas along the horizontal axis, or along the vertical
     * axis when reversed, plus the scroll hint arrows at the current alpha.
     */
    public static class DashPainter {
        /**
         * Cached total pattern extent in millimetres; zero makes draw fall back to a solid line.
         */
        private float dashLength = 0.0F;
        private DashPattern pattern = null;
        private Paint paint = PaintFactory.createPaint();
        /**
         * Millimetre length that draw maps onto one stroke thickness; zero selects a thin stroke
         * instead.
         */
        private float unit;
        private float scrollOffset = 0.0F;
        private float alpha = 1.0F;
        private boolean reversed = false;

        public DashPainter(boolean vertical, DashPattern pattern, float unit) {
            this.reversed = vertical;
            this.paint.setColor(-16777216);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeCap(Paint.Cap.BUTT);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            this.setPattern(pattern, unit);
        }

        /**
         * The centre is half of bSizeH and bSizeV; length is the extent along the drawing axis and
         * thickness the extent across it.
         */
        public void draw(Canvas canvas, float bSizeH, float bSizeV, float width, float height) {
            canvas.save();
            canvas.translate(bSizeH * 0.5F, bSizeV * 0.5F);
            float length = this.reversed ? height : width;
            float thickness = this.reversed ? width : height;
            if (this.alpha > 0.0F) {
                // Arrows hinting that the preview can be scrolled
                float a = thickness * 0.1F;
                float b = thickness * 0.35F;
                this.paint.setColor(Color.argb((int) (this.alpha * 255.0F), 0, 0, 0));
                this.paint.setStrokeWidth(thickness * 0.05F);
                if (this.reversed) {
                    canvas.drawLine(b, -a * 4.0F, b, a * 4.0F, this.paint);
                    canvas.drawLine(b, -a * 4.0F, b - a, -a * 3.0F, this.paint);
                    canvas.drawLine(b, -a * 4.0F, b + a, -a * 3.0F, this.paint);
                    canvas.drawLine(b, a * 4.0F, b - a, a * 3.0F, this.paint);
                    canvas.drawLine(b, a * 4.0F, b + a, a * 3.0F, this.paint);
                } else {
                    canvas.drawLine(-a * 4.0F, b, a * 4.0F, b, this.paint);
                    canvas.drawLine(-a * 4.0F, b, -a * 3.0F, b - a, this.paint);
                    canvas.drawLine(-a * 4.0F, b, -a * 3.0F, b + a, this.paint);
                    canvas.drawLine(a * 4.0F, b, a * 3.0F, b - a, this.paint);
                    canvas.drawLine(a * 4.0F, b, a * 3.0F, b + a, this.paint);
                }
            }

            // A fifth of the thickness is used as the stroke width, as the margin before the
            // pattern starts and as the pixel length of one unit.
            float transition = thickness * 0.2F;
            if (this.unit == 0.0F) {
                this.paint.setStrokeWidth(thickness * 0.05F);
            } else {
                this.paint.setStrokeWidth(transition);
            }

            if (this.pattern != null && !(this.dashLength <= 0.0F)) {
                float unitScale = this.pattern.getUnit();
                float dashLengthN = this.dashLength / (this.unit == 0.0F ? 1.0F : this.unit);
                // dashLength cancels out, leaving transition divided by unit pixels per
                // millimetre, or transition when unit is 0; with thickness 50 px, transition is 10
                // and a 2 mm unit gives 5 px per mm.
                float scaleToPixels = dashLengthN * transition / this.dashLength;
                float halfLength = length * 0.5F;
                float phaseOffset = this.pattern.getPhase() * unitScale;
                float max = Math.max(this.dashLength * 4.0F * scaleToPixels, length * 2.0F);
                // Caps the scroll at the larger of four pattern periods or twice the view length.
                this.scrollOffset = Math.min(this.scrollOffset, max);
                // Starts one whole period plus the phase remainder before the margin, minus the
                // scroll, so the pattern is already running, offset by its phase, when it reaches
                // the clip start. The int cast truncates phaseOffset / dashLength, leaving
                // phaseOffset modulo one period.
                float pos = -halfLength + transition - this.dashLength * scaleToPixels - (phaseOffset - (int) (phaseOffset / this.dashLength) * this.dashLength) * scaleToPixels - this.scrollOffset;
                // The clip start moves toward the start edge as scroll grows but stops one stroke
                // width beyond that edge.
                float min = Math.max(-halfLength + transition - this.scrollOffset, -halfLength - transition);
                int n = this.pattern.getSegmentCount() / 2;
                float max2 = halfLength + transition;

                // Repeat the pattern, one colour per dash, until the end of the view is reached
                int j = 0;
                // The dashLength guard rules out an all-zero pattern, which would never advance
                // pos here.
                while (pos < max2) {
                    float sectionLength = this.pattern.getSegment(2 * j) * unitScale * scaleToPixels;
                    this.paint.setColor(PRESET_COLORS[j]);
                    float clippedMin = Math.max(min, pos);
                    // Dashes that end before the clip start are skipped, and a partly hidden dash
                    // is drawn from the clip start.
                    if (pos + sectionLength > min) {
                        float fromX = this.reversed ? 0.0F : clippedMin;
                        float fromY = this.reversed ? clippedMin : 0.0F;
                        float toX = this.reversed ? 0.0F : pos + sectionLength;
                        float toY = this.reversed ? pos + sectionLength : 0.0F;
                        canvas.drawLine(fromX, fromY, toX, toY, this.paint);
                    }

                    pos += sectionLength;
                    pos += this.pattern.getSegment(2 * j + 1) * unitScale * scaleToPixels;
                    // j walks dash and gap pairs and wraps after the last pair, so an odd trailing
                    // segment is never drawn.
                    if (++j >= n) {
                        j = 0;
                    }
                }
            } else {
                // Without a usable pattern, the whole length is one opaque black line.
                this.paint.setColor(-16777216);
                float transitionD = length * 0.5F;
                if (this.reversed) {
                    canvas.drawLine(0.0F, -transitionD, 0.0F, transitionD, this.paint);
                } else {
                    canvas.drawLine(-transitionD, 0.0F, transitionD, 0.0F, this.paint);
                }
            }

            canvas.restore();
        }

        /**
         * Offsets below zero clamp to zero; the upper cap is applied in draw because it depends on
         * the view size.
         */
        public void scroll(float scroll) {
            this.scrollOffset += scroll;
            this.scrollOffset = this.scrollOffset < 0.0F ? 0.0F : this.scrollOffset;
        }

        public void setPattern(DashPattern pattern, float unit) {
            this.unit = unit;
            // Caches the total extent in millimetres so draw does not sum the segments every
            // frame; a null pattern gives 0, which selects the solid-line branch.
            this.dashLength = pattern == null ? 0.0F : pattern.getTotalExtent();
            this.pattern = pattern;
        }

        /**
         * Null keeps the current cap, which is BUTT from the constructor.
         */
        public void setCap2(Paint.Cap cap) {
            if (cap != null) {
                this.paint.setStrokeCap(cap);
            }

        }
    }
}
