/*
 * onTouchEvent keeps one gesture's state in fields, from the first pointer down until the last
 * pointer up or a cancel, and picks callbacks from it: one pointer moving past the touch slop
 * drags, two or more pinch, and a release that never had a second pointer decides between swipe,
 * long press and tap. A delayed runnable on the main handler reports a hold at the long press time
 * unless movement, a second pointer, the release or a cancel removes it first. onHoverEvent is
 * separate and keeps no state.
 */
package com.pelretix.vectordraw;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns a view's touch and hover events into callbacks: each pointer's press, move and release,
 * a one-finger drag, a two-finger pinch (pan and zoom together), a tap, a hold and a long press.
 * Every callback does nothing here; users override the ones they need. Positions are view pixels.
 */
public class MultiTouchTracker {

    /**
     * Fixed at construction; when false, events outside a gesture, such as a move with no prior
     * down, return false.
     */
    private final boolean consuming;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean tracking = false; // a gesture started by a first pointer going down
    private boolean moved = false;    // the gesture left the slop circle, so it is a drag
    private boolean multi = false;    // a second pointer took part, so it is no tap
    private boolean held = false;     // the hold timeout fired
    /**
     * Event time of the first down, compared with the release time to tell a long press from a
     * tap.
     */
    private long downTime = 0;
    /**
     * downX and downY stay at the first touch for the slop test; lastX and lastY are where the
     * last drag step ended.
     */
    private float downX, downY, lastX, lastY;
    /**
     * Last measured pinch centre and mean distance; each multi-finger move compares the new values
     * with these.
     */
    private float focusX, focusY, span;

    /**
     * The flags are checked again when it fires, so nothing is reported for a gesture that is no
     * longer a still, single-finger press.
     */
    private final Runnable holdCheck = new Runnable() {
        @Override
        public void run() {
            if (tracking && !moved && !multi) {
                held = true;
                onHoldTimeout(downX, downY);
            }
        }
    };

    /**
     * @param consuming true to report every touch event as handled; false to report only the
     *                  events of a gesture that began with a pointer going down.
     */
    public MultiTouchTracker(boolean consuming) {
        this.consuming = consuming;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // At entry this tells whether a gesture is in progress, so every event inside that gesture
        // reports handled.
        boolean handled = tracking;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                handled = tracking = true;
                // Every down starts a new gesture, so the previous gesture's flags are cleared.
                moved = multi = held = false;
                downX = lastX = event.getX(0);
                downY = lastY = event.getY(0);
                downTime = event.getEventTime();
                // Removing before posting keeps at most one hold check pending.
                handler.removeCallbacks(holdCheck);
                handler.postDelayed(holdCheck, ViewConfiguration.getLongPressTimeout());
                onPointerPressed(event.getPointerId(0), 0, downX, downY, true);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                multi = true;
                handler.removeCallbacks(holdCheck);
                onPointerPressed(event.getPointerId(index), index, event.getX(index), event.getY(index), false);
                // Measures with all pointers, the new one included, as the baseline the next move
                // compares against, so the first move after a second finger lands gives no jump in
                // pan or zoom.
                measurePinch(event, -1);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves without a down that started a gesture are ignored.
                if (!tracking) {
                    break;
                }
                for (int i = 0; i < event.getPointerCount(); i++) {
                    onPointerMove(event.getPointerId(i), i, event.getX(i), event.getY(i));
                }
                if (event.getPointerCount() >= 2) {
                    float oldX = focusX, oldY = focusY, oldSpan = span;
                    measurePinch(event, -1);
                    // The zoom is the ratio of mean spans: fingers spreading from 100 to 120
                    // pixels give 1.2; a zero span on either side gives 1, so nothing divides by
                    // zero or collapses.
                    float factor = (oldSpan > 0 && span > 0) ? span / oldSpan : 1f;
                    // Pan is the old centre less the new one: a centre moving from 200 to 230 in x
                    // gives -30.
                    onPinchRotate(oldX - focusX, oldY - focusY, focusX, focusY, factor);
                } else {
                    float x = event.getX(0), y = event.getY(0);
                    if (!moved) {
                        float dx = x - downX, dy = y - downY;
                        float slop = DisplayUtil.getTouchSlop();
                        // Compares squared lengths to avoid a square root: with a slop of 8, a
                        // move of 6 and 6 gives 72, over 64, so it becomes a drag.
                        if (dx * dx + dy * dy > slop * slop) {
                            moved = true;
                            handler.removeCallbacks(holdCheck);
                        }
                    }
                    // The first drag step starts from the down point, since lastX and lastY are
                    // still there, so the distance covered inside the slop is not lost.
                    if (moved) {
                        onDrag(lastX - x, lastY - y);
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                onPointerUp(event.getPointerId(index), index, event.getX(index), event.getY(index));
                // The lifting pointer is still in the event, so its index is skipped; the centre
                // of the rest becomes the new pinch baseline.
                measurePinch(event, index);
                // A finger left over goes on dragging from where it is.
                moved = true;
                // With one finger left the centre is that finger's own position, so the next drag
                // step starts without a jump.
                lastX = focusX;
                lastY = focusY;
                break;
            }
            case MotionEvent.ACTION_UP: {
                handler.removeCallbacks(holdCheck);
                float x = event.getX(0), y = event.getY(0);
                onPointerUp(event.getPointerId(0), 0, x, y);
                // A gesture that ever had a second pointer ends with none of swipe, long press or
                // tap.
                if (tracking && !multi) {
                    if (moved) {
                        onSwipe(x, y);
                    } else if (held || event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                        onLongPress(x, y);
                    } else {
                        onSingleTap(x, y);
                    }
                }
                // Cleared last, so a later move without a new down is ignored.
                tracking = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacks(holdCheck);
                tracking = false;
                // A cancel ends the gesture without a swipe, long press or tap.
                onReset();
                break;
            }
            default:
                break;
        }
        // consuming makes every touch event count as handled, even those outside a gesture.
        return consuming || handled;
    }

    /**
     * Hover enter, move and exit go to onHover; a scroll wheel zooms through onScale.
     */
    public boolean onHoverEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Any pressed mouse or stylus button makes this true.
        boolean button = event.getButtonState() != 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                return onHover(HoverType.ENTER, x, y, button);
            case MotionEvent.ACTION_HOVER_MOVE:
                return onHover(HoverType.MOVE, x, y, button);
            case MotionEvent.ACTION_HOVER_EXIT:
                return onHover(HoverType.EXIT, x, y, button);
            case MotionEvent.ACTION_SCROLL: {
                float wheel = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if (wheel != 0) {
                    // Each wheel step scales by 1.1: 1 gives 1.1, 2 gives 1.21, -1 gives about
                    // 0.91.
                    onScale(x, y, (float) Math.pow(1.1, wheel));
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Centre and mean distance from it of the pointers, leaving out the one at skipIndex.
     */
    private void measurePinch(MotionEvent event, int skipIndex) {
        int count = 0;
        float sumX = 0, sumY = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        // With no pointer left to count, focus and span keep their last values.
        if (count == 0) {
            return;
        }
        // Two pointers at 0,0 and 100,0 give a centre of 50,0 and, below, a span of 50.
        focusX = sumX / count;
        focusY = sumY / count;
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sum += (float) Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY);
            }
        }
        span = sum / count;
    }

    /**
     * A pointer went down; first is true for the pointer that starts the gesture.
     */
    public void onPointerPressed(int pointerId, int pointerIndex, float x, float y, boolean first) {
    }

    public void onPointerMove(int pointerId, int pointerIndex, float x, float y) {
    }

    public void onPointerUp(int pointerId, int pointerIndex, float x, float y) {
    }

    /**
     * One finger dragged past the touch slop. The amounts are the last position less the new one,
     * so panning a view by them keeps its content under the finger.
     */
    public void onDrag(float panX, float panY) {
    }

    /**
     * Zoom by factor about the view point x, y.
     */
    public void onScale(float x, float y, float factor) {
    }

    /**
     * Two or more fingers moved: pan by panX, panY (last centre less the new one), then zoom by
     * factor about the new centre focusX, focusY.
     */
    public void onPinchRotate(float panX, float panY, float focusX, float focusY, float factor) {
    }

    /**
     * One finger went down and up again, without moving, before the long press time.
     */
    public void onSingleTap(float x, float y) {
    }

    /**
     * One finger went down and up again, without moving, after the long press time.
     */
    public void onLongPress(float x, float y) {
    }

    /**
     * One finger is still held down, without moving, at the long press time.
     */
    public void onHoldTimeout(float x, float y) {
    }

    /**
     * One finger was lifted at x, y after a drag.
     */
    public void onSwipe(float x, float y) {
    }

    /**
     * The gesture was cancelled, e.g. taken over by a parent view.
     */
    public void onReset() {
    }

    /**
     * A hover event; button is true while a button is pressed. Return true if it was used.
     */
    public boolean onHover(HoverType type, float x, float y, boolean button) {
        // Unused hover events are reported unhandled unless a subclass says otherwise.
        return false;
    }
}
