/*
 * Draws a rotated bounding box around an object's centre with circular handles at its anchors, and
 * turns pointer-0 touches into rotation angles and local drag offsets. layout stores centre, size
 * and handle radius and places each visible Handle in the box's unrotated frame. Touch and hit
 * tests subtract the centre and apply unrotateX/unrotateY to compare in that same frame. A touch
 * on a handle accumulates rotation around the centre; a touch in the box, with bounds enabled,
 * marks it inside. enable must come first, since setTransform, layout, touches and draw do nothing
 * while disabled.
 */
package com.pelretix.vectordraw.selection;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.paintable.ItemPlacement;

/** Rotate/Pan 2D object using point handles at the corners and edge centres. */
public class TransformHandles {
    /**
     * Box outline colours used by draw: red while pressed, blue while a touch is inside, green
     * otherwise, each in the darker shade when alternate colours are set.
     */
    private static final int RED = Color.rgb(255,0,0);
    private static final int DARK_RED = Color.rgb(150,0,0);

    private static final int BLUE = Color.rgb(0,0,255);
    private static final int DARK_BLUE = Color.rgb(0,0,150);

    private static final int GREEN = Color.rgb(0,255,0);
    private static final int DARK_GREEN = Color.rgb(0,150,0);

    private float originX = 0f, originY = 0f;
    private float width = 0f, height = 0f;
    private float rotation = 0f, startRotation = 0f, radius = 0f, strokeWidth = 0f;
    /**
     * halfWidth/halfHeight include half the handle stroke and bound the inside test;
     * extentX/extentY are the same halves but never below 1.2928932 handle radii, and set how far
     * handles sit from the centre.
     */
    private float halfWidth = 0f, halfHeight = 0f, extentX = 0f, extentY = 0f;
    private boolean enabled = false;
    private boolean handlesEnabled = false;
    private boolean boundsEnabled = false;
    private boolean inside = false;
    private ItemPlacement.Flip shape;
    /**
     * Semi-transparent fill for idle handles and outline colour for the active handle.
     */
    private int fillColor = Color.argb(100, Color.red(Color.LTGRAY),Color.blue(Color.LTGRAY), Color.green(Color.LTGRAY));
    private int selectedColor = Color.argb(100, Color.red(Color.BLUE),Color.green(Color.BLUE), Color.blue(Color.BLUE));

    /** A single handle at one anchor of the bounding box. */
    public class Handle {
        boolean visible = false;
        float x = 0f, y = 0f;
        /**
         * Anchor whose horizontal and vertical factors place this handle and whose opposite is
         * looked up for the snap marker.
         */
        final Anchor shape;

        Handle(Anchor shape) {
            this.shape = shape;
        }
        /**
         * Hidden handles are skipped, so a handle shown later keeps its old position until the
         * next layout. With extentX 50, radius 10, stroke 1 and a horizontal factor of 1, x is 61,
         * and for a corner it is pulled in to about 58.07.
         */
        public void updatePosition() {
            if(visible) {
                float hSide = shape.horizontal.toFactor(); // horizontal direction factor of this anchor
                float vSide = shape.vertical.toFactor(); // vertical direction factor of this anchor
                x = (extentX + radius + strokeWidth) * hSide;
                y = (extentY + radius + strokeWidth) * vSide;
                if((Math.abs(hSide) > 0) && (Math.abs(vSide) > 0)) {
                    // pull corner handles inwards by (1 - sin45) of the radius
                    x = (float) (x - hSide * 0.29289321881999997 * radius);
                    y = (float) (y - vSide * 0.29289321881999997 * radius);
                }
            }
        }
        /** The opposite handle, but only if it exists. */
        public Handle findOppositeHandle() {
            // Linear search of the outer handles array for the handle whose anchor equals this
            // anchor's opposite; null when there is none or it is not in the array.
            if(shape != null) {
                Anchor pair = shape.opposite();
                if (pair != null) {
                    for (int i = 0; i < handles.length; i++) {
                        if(handles[i].shape == pair) {
                            return handles[i];
                        }
                    }
                }
            }
            return null;
        }
    }
    /**
     * Indices 0 to 3 are the corners and 4 to 7 the edge centres; the show methods address them by
     * index, and findHandle checks corners first.
     */
    private Handle[] handles = new Handle[] {
        new Handle(Anchor.BottomLeft),
        new Handle(Anchor.BottomRight),
        new Handle(Anchor.TopRight),
        new Handle(Anchor.TopLeft),
        new Handle(Anchor.LeftCentre),
        new Handle(Anchor.BottomCentre),
        new Handle(Anchor.RightCentre),
        new Handle(Anchor.TopCentre)};
    private Handle activeHandle = null;

    /**
     * dashEffect is built once here and applied only to the box outline when setStyle asks for
     * dashes.
     */
    public TransformHandles() {
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.STROKE);
        dashEffect = new DashPathEffect(new float[]{2f, 2f}, 0.5f);
    }

    private boolean pressed = false;
    private boolean alternateColors = false;
    private boolean dashed = false;
    private DashPathEffect dashEffect = null;
    private boolean snapEnabled = false;

    /** Angle of the last touch position relative to the centre of rotation. */
    private float currentAngle = 0f;
    /** Accumulated rotation angle since initial touch. */
    float accumulatedAngle = 0f;

    /** Current rotation factor cosine and sine components. */
    private float cosAngle = 0f, sinAngle = 0f, invCos = 0f, invSin = 0f;
    /** Paint object used to draw object. */
    private final Paint paint = PaintFactory.createPaint();
    /**
     * touchOffset holds the boundsExtent from setTransform and only places the snap marker;
     * localX/localY are the touch-down point in the box's unrotated frame.
     */
    private float touchOffset = 0f, localX = 0f, localY = 0f;

    /**
     * Records the start angle of the vector (x, y) in degrees, within the -180 to 180 range of
     * atan2, and clears the accumulated angle.
     */
    private void beginRotation(float x, float y) {
        App.log("setDownR", "dx: " + x + " dy: " + y);
        currentAngle = (float) Math.toDegrees(Math.atan2(y, x));
        accumulatedAngle = 0f;
        App.log("setCurrentR", "currentR:" + currentAngle);
    }
    /** Calculate angle delta between last set angle and new angle. */
    private void accumulateRotation(float x, float y) {
        float next = (float) Math.toDegrees(Math.atan2(y, x));
        float delta = next - currentAngle;

        // atan2 jumps by 360 when the vector crosses the negative X axis: going from 170 to -170
        // gives a raw delta of -340, corrected here to 20, and the reverse case below turns 340
        // into -20.
        if(currentAngle > 90f && next < -90f) {
            App.log("setCurrentR", "   delta: " + delta);
            App.log("setCurrentR", " current: " + next);
            App.log("setCurrentR", "currentR: " + currentAngle);
            delta += 360f;
            App.log("setCurrentR", "   delta: " + delta);
        } else if(currentAngle < -90f && next > 90f) {
            App.log("setCurrentR", " current: " + next);
            App.log("setCurrentR", "currentR: " + currentAngle);
            delta -= 360f;
            App.log("setCurrentR", "   delta: " + delta);
        }

        accumulatedAngle += delta;
        currentAngle = next;
    }
    /**
     * Expects a point in the box's unrotated frame. A handle matches when the squared distance is
     * strictly below the squared radius; the first visible match in array order wins, so a corner
     * beats an overlapping edge centre.
     */
    private Handle findHandle(float x, float y) {
        if(enabled && handlesEnabled) {
            float rr = radius * radius;
            for (int i = 0; i < handles.length; i++) {
                if (handles[i].visible) {
                    if ((((x - handles[i].x) * (x - handles[i].x)) + ((y - handles[i].y) * (y - handles[i].y))) < rr) {
                        return handles[i];
                    }
                }
            }
        }
        return null;
    }

    // ---------------- Touch events -----------------------

    private float downX = 0f, downY = 0f;
    /**
     * dragOriginX/Y freeze the centre at touch-down so move and up events measure against it even
     * if layout moves the centre mid-drag.
     */
    private float dragOriginX = 0f, dragOriginY = 0f;
    private float currentX = 0f, currentY = 0f;

    /**
     * Only pointer id 0 starts an interaction. The result is isTouching(): true when a handle was
     * hit or, with bounds enabled, the point lies in the box.
     */
    public boolean touchDown(int id, float x, float y) {
        if(enabled) {
            switch (id) {
                case 0:
                    downX = x;
                    downY = y;
                    currentX = x;
                    currentY = y;
                    // offset drag point
                    dragOriginX = originX;
                    dragOriginY = originY;
                    startRotation = rotation;
                    // Converts to the box frame; with rotation 90 the offset (0,1) becomes (1,0).
                    // Seeding lastLocal below makes getDeltaX/getDeltaY zero until the first move.
                    x -= originX;
                    y -= originY;
                    localX = unrotateX(x, y);
                    localY = unrotateY(x, y);
                    lastLocalX = localX;
                    lastLocalY = localY;
                    // within a small distance from one of the handles

                    activeHandle = findHandle(localX, localY);
                    if(activeHandle == null) {
                        // Missing a handle tracks no rotation, and accumulatedAngle keeps its
                        // value from the previous drag.
                        currentAngle = 0f;
                    } else {
                        if (snapEnabled && activeHandle.shape != null) {
                            // With snapping, the angle is taken for the screen-frame touch offset
                            // plus the anchor's box point (half width and height times its
                            // factors) rotated by the starting rotation.
                            double ox = activeHandle.shape.horizontal.toFactor() * width * 0.5d;
                            double oy = activeHandle.shape.vertical.toFactor() * height * 0.5d;
                            double r = Math.toRadians(startRotation);
                            double cr = Math.cos(r);
                            double ar = Math.sin(r);
                            x += ox * cr - oy * ar;
                            y += ox * ar + oy * cr;
                        }
                        beginRotation(x, y);
                    }

                    // inside is only set here and is cleared by touchUp or clearSelection, so it
                    // holds for the whole drag.
                    if (boundsEnabled) {
                        // within the bounding box
                        if (localX >= -halfWidth && localX <= halfWidth) {
                            if (localY >= -halfHeight && localY <= halfHeight) {
                                inside = true;
                            }
                        }
                    }
                    break;
            }
        }
        return isTouching();
    }
    /**
     * Does the same update as touchMove, then clears the active handle and inside flag; the angle
     * and deltas stay readable afterwards.
     */
    public boolean touchUp(int id, float x, float y) {
        if(enabled && (id == 0)) {
            if(isTouching()) {
                currentX = x;
                currentY = y;
                x -= dragOriginX;
                y -= dragOriginY;
                lastLocalX = unrotateX(x, y);
                lastLocalY = unrotateY(x, y);
                if (activeHandle != null) {
                    if (snapEnabled && activeHandle.shape != null) {
                        double ox = activeHandle.shape.horizontal.toFactor() * width * 0.5d;
                        double oy = activeHandle.shape.vertical.toFactor() * height * 0.5d;
                        double r = Math.toRadians(startRotation);
                        double cr = Math.cos(r);
                        double ar = Math.sin(r);
                        x += ox * cr - oy * ar;
                        y += ox * ar + oy * cr;
                    }
                    accumulateRotation(x, y);
                }
                this.activeHandle = null;
                this.inside = false;
                return true;
            }
        }
        return false;
    }
    /**
     * Ignored unless a handle or the box was hit at touch-down. Offsets use dragOriginX/Y but the
     * current rotation, so a setTransform mid-drag changes later local deltas.
     */
    public boolean touchMove(int id, float x, float y) {
        if(enabled && (id == 0)) {
            if(isTouching()) {
                currentX = x;
                currentY = y;
                x -= dragOriginX;
                y -= dragOriginY;
                lastLocalX = unrotateX(x, y);
                lastLocalY = unrotateY(x, y);
                if (activeHandle != null) {
                    if (snapEnabled && activeHandle.shape != null) {
                        double ox = activeHandle.shape.horizontal.toFactor() * width * 0.5d;
                        double oy = activeHandle.shape.vertical.toFactor() * height * 0.5d;
                        double r = Math.toRadians(startRotation);
                        double cr = Math.cos(r);
                        double ar = Math.sin(r);
                        x += ox * cr - oy * ar;
                        y += ox * ar + oy * cr;
                    }
                    accumulateRotation(x, y);
                }
                return true;
            }
        }
        return false;
    }

    // ---------------- Public API -----------------------

    /** Defines appearance when pressed and style information. */
    public void setStyle(boolean alternateColors, boolean dashed) {
        this.alternateColors = alternateColors;
        this.dashed = dashed;
    }

    /** Selects the pressed appearance. */
    public void setActive(boolean active) {
        this.pressed = active;
    }

    /**
     * Re-runs layout with the stored centre, size and placement, changing only the handle size.
     */
    public void refresh(float handleSize) {
        layout(handleSize, originX, originY, width, height, shape);
    }

    /**
     * Ignored while disabled. Caches cosine and sine of the new rotation for the touch and hit
     * conversions, then lays out the box; boundsExtent is kept only for the snap marker.
     */
    public void setTransform(float handleSize, float x, float y, float width, float height, float rotation, ItemPlacement.Flip shape, float boundsExtent) {
        if(enabled) {
            this.rotation = rotation;
            touchOffset = boundsExtent;
            updateRotation();
            layout(handleSize, x, y, width, height, shape);
        }
    }

    private float lastLocalX = 0f, lastLocalY = 0f;

    /**
     * @param handleSize Radius of handle base
     * @param centreX Center X coordinate of rotation
     * @param centreY Center Y coordinate of rotation
     * @param width   Current width of the bounding box
     * @param height  Current height of the bounding box
     * @param shape   Placement kept for later refreshes
     */
    public void layout(float handleSize, float centreX, float centreY, float width, float height, ItemPlacement.Flip shape) {
        if(enabled) {
            isTouching();

            this.originX = centreX;
            this.originY = centreY;

            this.width = width;
            this.height = height;
            this.shape = shape;

            // Stroke is a tenth of the handle radius: handleSize 10 and width 8 give stroke 1,
            // halfWidth 4.5 and, since 4.5 is below 12.93, extentX 12.93.
            this.radius = handleSize;
            this.strokeWidth = handleSize * 0.1f;
            this.halfWidth = (width + strokeWidth) * 0.5f;
            this.halfHeight = (height + strokeWidth) * 0.5f;

            // With handles disabled the extents and handle positions keep their previous values.
            if (handlesEnabled) {
                extentX = Math.max(halfWidth, handleSize * 1.2928932f); // 1.2929 = (2 - sin45)
                extentY = Math.max(halfHeight, handleSize * 1.2928932f); // 1.2929 = (2 - sin45)

                for (int i = 0; i < handles.length; i++) {
                    this.handles[i].updatePosition();
                }
            }
        }
    }
    /**
     * invCos/invSin belong to the negative angle and drive unrotateX/unrotateY, mapping screen
     * offsets into the box frame; cosAngle/sinAngle drive rotateX/rotateY.
     */
    public void updateRotation() {
        cosAngle = (float) Math.cos(Math.toRadians(this.rotation));
        sinAngle = (float) Math.sin(Math.toRadians(this.rotation));
        invCos = (float) Math.cos(Math.toRadians(-this.rotation));
        invSin = (float) Math.sin(Math.toRadians(-this.rotation));
        rotateX(0f, 1f);
        rotateY(0f, 1f);
        rotateX(1f, 0f);
        rotateY(1f, 0f);
    }
    /**
     * Runs the same box and handle tests as touchDown without changing any state; the box counts
     * only when bounds are enabled, edges included.
     */
    public boolean hitTest(float x, float y) {
        if(enabled) {
            x -= originX;
            y -= originY;
            float px = unrotateX(x, y);
            float py = unrotateY(x, y);
            // within the bounding box
            if (boundsEnabled) {
                if (px >= -halfWidth && px <= halfWidth) {
                    if (py >= -halfHeight && py <= halfHeight) {
                        return true;
                    }
                }
            }
            if(findHandle(px, py) != null) {
                return true;
            }
        }
        return false;
    }
    /**
     * Disabling also turns snapping off, so setSnapEnabled has to be called again after a later
     * enable.
     */
    public void disable() {
        enabled = false;
        snapEnabled = false;
    }
    /**
     * Turns off both handles and the box hit area; each handle's visibility flag is kept.
     */
    public void disableHandles() {
        handlesEnabled = false;
        boundsEnabled = false;
    }
    public void enable() {
        enabled = true;
    }
    public void disableBounds() {
        boundsEnabled = false;
    }
    public void enableBounds() {
        boundsEnabled = true;
    }
    /**
     * Visibility changes do not move handles; positions update on the next layout or refresh.
     */
    public void showAllHandles() {
        handlesEnabled = true;
        for (int i = 0; i < handles.length; i++) {
            handles[i].visible = true;
        }
    }
    public void showCentreHandles() {
        handlesEnabled = true;
        handles[0].visible = false;
        handles[1].visible = false;
        handles[2].visible = false;
        handles[3].visible = false;

        handles[4].visible = true;
        handles[5].visible = true;
        handles[6].visible = true;
        handles[7].visible = true;
    }
    public void showHorizontalHandles() {
        handlesEnabled = true;
        handles[0].visible = false;
        handles[1].visible = false;
        handles[2].visible = false;
        handles[3].visible = false;

        handles[4].visible = true;
        handles[5].visible = false;
        handles[6].visible = true;
        handles[7].visible = false;
    }
    /**
     * Unlike the other show methods, this does nothing unless handles are already enabled, and it
     * repositions the corners at once from the last layout's extents.
     */
    public void showCornerHandles() {
        if(handlesEnabled) {
            handles[0].visible = true;
        handles[0].updatePosition();
            handles[1].visible = true;
        handles[1].updatePosition();
            handles[2].visible = true;
        handles[2].updatePosition();
            handles[3].visible = true;
        handles[3].updatePosition();
        }
    }
    public Anchor getActiveShape() {
        return activeHandle == null ? null : activeHandle.shape;
    }
    /**
     * With rotation 90, rotateX(1,0) is 0 and rotateY(1,0) is 1.
     */
    public float rotateX(float x, float y) {
        return (x * cosAngle) - (y * sinAngle);
    }
    public float rotateY(float x, float y) {
        return (y * cosAngle) + (x * sinAngle);
    }
    public float unrotateX(float x, float y) {
        return (x * invCos) - (y * invSin);
    }
    public float unrotateY(float x, float y) {
        return (y * invCos) + (x * invSin);
    }
    public boolean isTouching() {
        return (activeHandle != null) || inside;
    }
    public float getCurrentX() {
        return currentX;
    }
    public float getCurrentY() {
        return currentY;
    }
    public float getAccumulatedAngle() {
        return accumulatedAngle;
    }
    /**
     * Displacement since touch-down in the box's unrotated frame, unlike getTouchDeltaX/Y, which
     * are raw screen differences.
     */
    public float getDeltaX() {
        return lastLocalX - localX;
    }
    public float getDeltaY() {
        return lastLocalY - localY;
    }
    public float getTouchDeltaX() {
        return currentX - downX;
    }
    public float getTouchDeltaY() {
        return currentY - downY;
    }
    public boolean isInside() {
        return inside;
    }
    public void clearSelection() {
        activeHandle = null;
        inside = false;
    }
    public void setSnapEnabled(boolean enabled) {
        snapEnabled = enabled;
    }

    /**
     * Translating to the centre and rotating the canvas lets handle coordinates from layout be
     * drawn as they are. The box colour is picked with pressed first, then inside, then idle, and
     * its alpha is forced to 100.
     */
    public void draw(ShapeDrawer canvas) {
        if(enabled) {
            canvas.saveState();
            canvas.translateCanvas(originX, originY);
            canvas.glRotate(rotation);

            canvas.setPaint(paint);
            paint.setStrokeWidth(strokeWidth);
            if(pressed) {
                paint.setColor(alternateColors ? DARK_RED : RED);
            } else if(inside) {
                paint.setColor(alternateColors ? DARK_BLUE : BLUE);
            } else {
                paint.setColor(alternateColors ? DARK_GREEN : GREEN);
            }
            paint.setAlpha(100);
            paint.setStyle(Paint.Style.STROKE);
            if(dashed) {
                paint.setPathEffect(dashEffect);
            }
            canvas.drawCenteredRect(0,0, halfWidth * 2f, halfHeight * 2f);
            // The dash is cleared before the handles so they are drawn solid.
            paint.setPathEffect(null);

            // Handles are hidden while a touch is inside the box. With no active handle, every
            // visible handle gets a filled disc and a light grey outline; otherwise only the
            // active handle is outlined.
            if(handlesEnabled && !isInside()) {
                if (activeHandle == null) {
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    for (int i = 0; i < handles.length; i++) {
                        if (handles[i].visible) {
                            canvas.drawCircle(handles[i].x, handles[i].y, radius);
                        }
                    }
                    paint.setColor(Color.LTGRAY);
                    paint.setStyle(Paint.Style.STROKE);
                    for (int i = 0; i < handles.length; i++) {
                        if (handles[i].visible) {
                            canvas.drawCircle(handles[i].x, handles[i].y, radius);
                        }
                    }
                } else {
                    paint.setColor(selectedColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(activeHandle.x, activeHandle.y, radius);

                    if (snapEnabled) {
                        Handle opposite = activeHandle.findOppositeHandle();
                        if(opposite != null) {
                            // The opposite anchor is marked at its box point shrunk by
                            // touchOffset: width 100, touchOffset 10 and a factor of 1 put it at x
                            // 45, drawn with radius strokeWidth.
                            float x = opposite.shape.horizontal.toFactor() * (width - this.touchOffset) * 0.5f;
                            float y = opposite.shape.vertical.toFactor() * (height - this.touchOffset) * 0.5f;
                            paint.setColor(Color.RED);
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawCircle(x, y, strokeWidth);
                        }
                    }
                }
            }
            // Restoring undoes the translate and rotate for later drawing; useBasePaint then
            // switches away from this paint.
            canvas.restoreState();
            canvas.useBasePaint();
        }
    }
}
