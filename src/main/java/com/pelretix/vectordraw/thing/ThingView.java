/*
 * Android View that shows one Thing through a Viewport, sizes itself by a SizeMode and forwards
 * touches to a TouchListener. onMeasure takes the view size from the thing. onSizeChanged resizes
 * the viewport, and updateFit then fits it or resets its zoom. onDraw applies the viewport before
 * the thing draws. Touches pass through a lazily built MultiTouchTracker whose callbacks turn view
 * pixels into centred, y-up local coordinates and tell the parent whether it may intercept.
 */
package com.pelretix.vectordraw.thing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.MultiTouchTracker;
import com.pelretix.vectordraw.controls.TouchListener;
import com.pelretix.vectordraw.drawing.Viewport;

public class ThingView extends View {
    protected Thing thing = null;
    protected Object userObject = null;
    /**
     * Used both for drawing and for fitting: onSizeChanged sizes it to the view and updateFit sets
     * its zoom.
     */
    protected Viewport transform = new Viewport(1.0f, 1.0f);
    protected TouchListener listener = null;
    /**
     * Built on the first touch event that arrives while a listener is set, then reused.
     */
    MultiTouchTracker touchHandler = null;
    protected SizeMode sizeMode;
    public enum SizeMode {
        FitBest, WrapThing, MeasureThing
    }

    /**
     * Renders in software where the API level has layer types, and drops the background drawable
     * so only the thing is painted.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ThingView(Context context, SizeMode sizeMode) {
        super(context);
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setBackgroundDrawable(null);
        setDrawingCacheEnabled(false);
        this.sizeMode = sizeMode;
    }

    /**
     * FitBest fits the viewport to the thing; the other two modes reset zoom because onMeasure
     * already sized the view to the thing. Does nothing while there is no thing.
     */
    public void updateFit() {
        if (thing != null) {
            if (sizeMode == SizeMode.FitBest) {
                transform.fitToSize(thing.getWidth(), thing.getHeight());
            } else if (sizeMode == SizeMode.WrapThing || sizeMode == SizeMode.MeasureThing) {
                transform.resetZoom();
            }
        }
    }

    /**
     * Expects centred local coordinates such as those from toLocalX and toLocalY; points on the
     * edges count as outside.
     */
    public boolean containsPoint(float x, float y) {
        float hw = getMeasuredWidth() * 0.5f;
        float hh = getMeasuredHeight() * 0.5f;
        return (x > -hw && x < hw && y > -hh && y < hh);
    }

    float toLocalX(float x) {
        return x - getMeasuredWidth() * 0.5f;
    }

    /**
     * Moves the origin to the centre and flips y so up is positive; in a 200 by 100 view, (150,
     * 20) becomes (50, 30).
     */
    float toLocalY(float y) {
        return (y - getMeasuredHeight() * 0.5f)*-1.0f;
    }

    public Thing getThing() {
        return thing;
    }

    public Object getUserObject() {
        return userObject;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thing != null) {
            // Hands the user object to the thing just before drawing, and only when the thing
            // reports a different one.
            if (thing.getUserData() != userObject) {
                thing.setUserData(userObject);
            }
            // save and restore keep the viewport transform out of any later drawing on this
            // canvas.
            canvas.save();

            transform.applyToCanvas(canvas);
            thing.draw(canvas, transform);

            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (thing == null || sizeMode == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else switch (sizeMode) {
            case FitBest: {
                // super.onMeasure runs first, but setMeasuredDimension below replaces its result.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                // An unspecified side counts as unbounded, so the other side and the aspect ratio
                // decide.
                int widthSize = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int heightSize = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
                float ratio = thing.getAspectRatio();
                int width, height;
                if (heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.EXACTLY) {
                    width = widthSize;
                    height = heightSize;
                } else if (heightMode == MeasureSpec.EXACTLY) {
                    //Height is fix. Make width good fit.
                    width = (int) Math.min(widthSize, heightSize * ratio);
                    // Example: height exactly 200, width at most 500 and ratio 2 give width
                    // min(500, 400) = 400 and height 200.
                    height = (int) (width / ratio);
                } else if (widthMode == MeasureSpec.EXACTLY) {
                    //Width is fix. Make height good fit.
                    height = (int) Math.min(heightSize, widthSize / ratio);
                    width = (int) (height * ratio);
                } else {
                    //Both unknown, make best fit.
                    if ((float) widthSize > (float) heightSize * ratio) {
                        width = (int) ((float) heightSize * ratio);
                        height = heightSize;
                    } else {
                        width = widthSize;
                        height = (int) ((float) widthSize / ratio);
                    }
                }
                setMeasuredDimension(width, height);
                break;
            }
            case MeasureThing: {
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                // Caps an unspecified side at 4096 before telling the thing how much space it has.
                if (widthMode == MeasureSpec.UNSPECIFIED) {
                    widthSize = 4096;
                }
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    heightSize = 4096;
                }

                // The thing scales itself to the space, and the view takes the resulting size,
                // rounded.
                thing.setScale(widthSize, heightSize);
                setMeasuredDimension(Math.round(thing.getWidth()), Math.round(thing.getHeight()));
                break;
            }
            case WrapThing: {
                // Measure specs are ignored, and the view takes exactly the thing's size, rounded.
                setMeasuredDimension(Math.round(thing.getWidth()), Math.round(thing.getHeight()));
                break;
            }
        }
    }

    @Override
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // The viewport follows the view size even while no thing is set, so a thing set later is
        // fitted to the real size; the fit is then worked out again.
        transform.resize(xNew, yNew);
        updateFit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            // Built only once, so isConsuming is read only at that moment.
            if (touchHandler == null) touchHandler = new MultiTouchTracker(listener.isConsuming()) {
                boolean pressed = false;

                @Override
                public void onPointerPressed(int pointerId, int pointerIndex, float x, float y, boolean first) {
                    // Only pointer 0 drives press, move and release; these callbacks pass over
                    // other pointers.
                    if (pointerId == 0) {
                        pressed = true;
                        // Global coordinates are the touch point plus the view's offset inside its
                        // parent.
                        float globalX = x + getLeft();
                        float globalY = y + getTop();
                        ViewParent parent = getParent();
                        if (parent != null) {
                            boolean press = listener.onPress(toLocalX(x), toLocalY(y), globalX, globalY);
                            // The listener's answer decides whether the parent may take over the
                            // rest of the gesture, for example to scroll.
                            parent.requestDisallowInterceptTouchEvent(press);
                        } else {
                            listener.onPress(toLocalX(x), toLocalY(y), globalX, globalY);
                        }
                    }
                }

                @Override
                public void onPointerUp(int pointerId, int pointerIndex, float x, float y) {
                    if (pointerId == 0) {
                        pressed = false;
                        float globalX = x + getLeft();
                        float globalY = y + getTop();
                        listener.onRelease(toLocalX(x), toLocalY(y), globalX, globalY);
                        ViewParent parent = getParent();
                        // Releasing always lets the parent intercept again.
                        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                    }
                }

                @Override
                public void onPointerMove(int pointerId, int pointerIndex, float x, float y) {
                    if (pointerId == 0) {
                        float globalX = x + getLeft();
                        float globalY = y + getTop();
                        ViewParent parent = getParent();
                        if (parent != null) {
                            boolean drag = listener.onDrag(toLocalX(x), toLocalY(y), globalX, globalY);
                            parent.requestDisallowInterceptTouchEvent(drag);
                        } else {
                            listener.onDrag(toLocalX(x), toLocalY(y), globalX, globalY);
                        }
                    }
                }

                @Override
                public void onDrag(float x, float y) {
                    super.onDrag(x, y);
                    if (pressed) {
                        // y is negated to match the y-up space, but unlike the other callbacks no
                        // centre offset is applied.
                        listener.onHover(x, -y);
                    }
                }

                @Override
                public void onSwipe(float x, float y) {
                    listener.onMove(toLocalX(x), toLocalY(y));
                }

                @Override
                public void onHoldTimeout(float x, float y) {
                    listener.onLongPress(toLocalX(x), toLocalY(y));
                }

                @Override
                public void onLongPress(float x, float y) {
                    listener.onDoubleTap(toLocalX(x), toLocalY(y));
                }

                @Override
                public void onReset() {
                    // Clears the press state, cancels on the listener and hands interception back
                    // to the parent.
                    pressed = false;
                    listener.onCancel();
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                }
            };
            if (touchHandler != null) {
                return touchHandler.onTouchEvent(event);
            }
        }
        // Without a listener, touches get the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Only the first listener is kept and later calls are logged and ignored; the tracker reads
     * this field on every callback.
     */
    public void setMyListener(TouchListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        } else {
            App.log("WidgetView", "Touch Listener already set");
        }
    }

    /**
     * Invalidates, swaps in the thing and refits the viewport; with null, updateFit and onDraw do
     * nothing.
     */
    public void setThing(Thing thing) {
        invalidate();
        this.thing = thing;
        updateFit();
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
        invalidate();
    }

}
