/*
 * Checks how MultiTouchTracker sorts raw MotionEvents into gestures. A recording subclass logs
 * each gesture callback as a string and sums the pan, scale and focus that drags and pinches
 * report. The event helper builds multi-pointer events with fixed times, so each test feeds a
 * hand-written sequence and then compares the log and the sums. Hold timing is not driven by the
 * event times but by advancing the main looper's clock, which runs the tracker's posted hold
 * check.
 */
package com.pelretix.vectordraw;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * MultiTouchTracker turning the MotionEvents a view gets into a tap, a drag, a hold and long
 * press, or a two-finger pinch.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiTouchTrackerTest {

    /** Records the gesture callbacks in order. */
    private static class Recorder extends MultiTouchTracker {
        /**
         * Tap, long press, hold and swipe calls in the order they arrived, with tap and swipe
         * positions cut to whole pixels so they compare as plain strings.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Pan sums every dx, dy from drags and pinches; factor multiplies each pinch step from 1,
         * so two steps of 2 and 1 leave 2; focus keeps only the last pinch centre.
         */
        float panX, panY, factor = 1f, focusX, focusY;

        Recorder() {
            super(false);
        }

        @Override public void onSingleTap(float x, float y) { calls.add("tap " + (int) x + "," + (int) y); }
        @Override public void onLongPress(float x, float y) { calls.add("longPress"); }
        @Override public void onHoldTimeout(float x, float y) { calls.add("hold"); }
        @Override public void onSwipe(float x, float y) { calls.add("swipe " + (int) x + "," + (int) y); }
        @Override public void onDrag(float dx, float dy) { panX += dx; panY += dy; }
        @Override public void onPinchRotate(float dx, float dy, float fx, float fy, float f) {
            panX += dx; panY += dy; factor *= f; focusX = fx; focusY = fy;
        }
    }

    private static final long DOWN = 1000;

    /** An event at time DOWN + ms with one pointer per x, y pair (ids 0, 1, ...). */
    private static MotionEvent event(long ms, int action, float... xy) {
        // Each pointer takes two values, so a trailing odd value is ignored; pointer i gets id i
        // and the i-th x, y pair.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // Down time is DOWN for every event and the event time is DOWN + ms; meta state, buttons,
        // device, edge flags, source and flags are all 0, and both precisions are 1.
        return MotionEvent.obtain(DOWN, DOWN + ms, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * Puts pointer index 1 into the action's pointer-index bits, so the event says the second
     * pointer went down rather than the first.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void tapIsToldFromDrag() {
        Recorder tap = new Recorder();
        // The tracker must accept the down, or it would not be sent the rest of the gesture.
        assertTrue(tap.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100)));
        // A wobble inside the touch slop is still a tap.
        tap.onTouchEvent(event(50, MotionEvent.ACTION_MOVE, 103, 101));
        tap.onTouchEvent(event(100, MotionEvent.ACTION_UP, 103, 101));
        assertEquals(List.of("tap 103,101"), tap.calls);
        // No pan at all shows that the wobble did not count as a drag.
        assertEquals(0f, tap.panX, 0f);

        Recorder drag = new Recorder();
        drag.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
        drag.onTouchEvent(event(50, MotionEvent.ACTION_MOVE, 150, 100));
        drag.onTouchEvent(event(100, MotionEvent.ACTION_MOVE, 180, 90));
        drag.onTouchEvent(event(150, MotionEvent.ACTION_UP, 180, 90));
        // The drag ends in a swipe at the up position, and no tap.
        assertEquals(List.of("swipe 180,90"), drag.calls);
        // Pan amounts are the last position less the new one, from the point the drag began.
        assertEquals(-80f, drag.panX, 0.01f);
        assertEquals(10f, drag.panY, 0.01f);
        // The first move is 50 px, so this guards the premise that it lies beyond the slop and
        // starts a drag.
        assertTrue(DisplayUtil.getTouchSlop() < 50f);
    }

    @Test
    public void holdingStillIsALongPress() {
        long timeout = ViewConfiguration.getLongPressTimeout();
        Recorder held = new Recorder();
        held.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
        // Advancing the looper past the long-press timeout runs the tracker's posted check, which
        // reports the hold while the finger is still down.
        ShadowLooper.idleMainLooper(timeout + 10, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(List.of("hold"), held.calls);
        held.onTouchEvent(event(timeout + 20, MotionEvent.ACTION_UP, 100, 100));
        // The long press is only reported on the up that ends the hold, after the hold itself.
        assertEquals(List.of("hold", "longPress"), held.calls);

        // A drag before the timeout cancels the hold.
        Recorder moved = new Recorder();
        moved.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
        // A 60 px move goes beyond the slop, so the drag starts before the timeout runs out.
        moved.onTouchEvent(event(50, MotionEvent.ACTION_MOVE, 160, 100));
        ShadowLooper.idleMainLooper(timeout + 10, java.util.concurrent.TimeUnit.MILLISECONDS);
        moved.onTouchEvent(event(timeout + 20, MotionEvent.ACTION_UP, 160, 100));
        // Only the swipe is logged: no hold, and no long press on the up.
        assertEquals(List.of("swipe 160,100"), moved.calls);
    }

    @Test
    public void twoFingersPinch() {
        Recorder pinch = new Recorder();
        pinch.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
        // Both pointers are given again with the second down event, with the second finger at
        // 200,100, so the start distance is 100 and the centre is 150,100.
        pinch.onTouchEvent(event(10, SECOND_DOWN, 100, 100, 200, 100));
        // The fingers spread to twice the distance about the same centre, then the pair moves 10 down.
        pinch.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        pinch.onTouchEvent(event(30, MotionEvent.ACTION_MOVE, 50, 110, 250, 110));
        // Distance 100 to 200 gives 2 on the first move; the second move keeps 200 and gives 1.
        assertEquals(2f, pinch.factor, 0.001f);
        assertEquals(150f, pinch.focusX, 0.01f);
        assertEquals(110f, pinch.focusY, 0.01f);
        // The centre stays at x 150 throughout, and moves from y 100 to 110, so the pan is 100 -
        // 110 = -10 in y and nothing in x.
        assertEquals(0f, pinch.panX, 0.01f);
        assertEquals(-10f, pinch.panY, 0.01f);
        // The second finger lifts first, and the remaining finger lifts after it.
        pinch.onTouchEvent(event(40, SECOND_UP, 50, 110, 250, 110));
        pinch.onTouchEvent(event(50, MotionEvent.ACTION_UP, 50, 110));
        // Neither a tap nor a long press, however short the touch.
        assertTrue(pinch.calls.toString(), pinch.calls.isEmpty());
    }
}
