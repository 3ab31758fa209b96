/*
 * Hosts a SurfaceView on which a background thread renders a Page through a pan-and-zoom Viewport,
 * and turns touch, hover and gesture input into transform changes or touch-listener calls. Gesture
 * handlers and setters change transform and dirty under transformLock, then call invalidate, which
 * wakes the DrawingThread. Each frame copies transform into canvasTransform, draws the page, runs
 * the DrawCallback and paints the overlay. The page and display options are guarded by drawLock,
 * and wherever both locks are nested drawLock is taken before transformLock. The thread exists
 * only between startDrawThread and stopDrawThread and draws only while the surface is alive.
 */
package com.pelretix.vectordraw.drawing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.StartupThread;
import com.pelretix.vectordraw.HoverType;
import com.pelretix.vectordraw.MultiTouchTracker;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layer.LayerRenderer;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.menu.EditorSettings;
import com.pelretix.vectordraw.menu.GridSettings;
import com.pelretix.vectordraw.menu.Tool;
import com.pelretix.vectordraw.menu.TooltipOverlay;

/**
 * The main drawing view.
 */
public class DrawingView extends SurfaceView implements SurfaceHolder.Callback {

    // region Fields

    private DrawingThread drawingThread = null;      // The drawing thread, which waits until a redraw is requested.
    /**
     * Set by the surface callbacks; startDrawThread starts a new thread at once only when this is
     * true, otherwise surfaceCreated starts it later.
     */
    private boolean surfaceReady = false;            // True when the SurfaceView is ready to be drawn on.
    /**
     * Monitor handed to the DrawingThread: requestRedraw notifies it, and the idle thread waits on
     * it.
     */
    private final Object threadLock = new Object();  // The thread lock allows the thread to wait until it needs to draw.
    /**
     * Held through the whole join in stopDrawThread, so invalidate calls on other threads wait
     * until the drawing thread has exited.
     */
    private final Object threadGuard = new Object(); // Ensures access to the drawing thread is thread safe.
    /**
     * Guards transform, dirty, touchPan and viewLocked; invalidate is sometimes called while it is
     * held, which then takes threadGuard and threadLock inside it.
     */
    private final Object transformLock = new Object(); // Public transformation variable lock.
    private final Object drawLock = new Object(); // Used to lock the drawing function to ensure data is not changed while drawing.
    private boolean touchPan = true; // True to enable using touch to pan.
    private TouchListener touchListener = null; // The touch listener interface.
    private DrawCallback drawingCallback = null; // Called on every redraw.
    /**
     * Changed by gesture handlers and setters; the drawing thread only reads it, when copying it
     * into canvasTransform at the start of a frame.
     */
    private Viewport transform = null; // Vector to world transformation.
    /**
     * Written only in init and drawFrame while drawLock is held, so code that holds drawLock sees
     * a stable frame transform.
     */
    private Viewport canvasTransform = null; // Transformation buffer for drawing with, this is a copy of the current transformation for use when actually drawing.
    private final EditorSettings displayOptions = new EditorSettings();
    /**
     * Set whenever transform changes; drawFrame clears it and hands the old value to the callback
     * as isDirty, except while the view is locked, when it is left set.
     */
    private boolean dirty = false;
    /**
     * While locked, drags still pan the view even when touchPan is false.
     */
    private boolean viewLocked = false; // When true, touch input does not reach the listener and the draw callback is skipped.
    private float viewHeight = 0f; // View height in pixels.
    private float viewWidth = 0f; // View width in pixels.
    private Page drawing = null; // The active drawing, only set while the draw lock is held.
    private LayerRenderer drawState = new LayerRenderer(); // Render state passed when drawing the page.
    private TooltipOverlay overlayPainter = new TooltipOverlay(); // Draws information over the drawing.
    /**
     * Buffers for the zoom window, reused on every call to drawHandleImage and guarded by
     * synchronizing on this object.
     */
    private final ScratchClip scratch = new ScratchClip();

    /**
     * Fed by onTouchEvent and onGenericMotionEvent; drag, pinch and scale gestures change
     * transform directly, while taps, presses, pointer and hover events are converted to world
     * coordinates and passed to touchListener.
     */
    MultiTouchTracker touchGestures = new MultiTouchTracker(true) {



        /**
         * Called when The user starts a drag.
         *
         * @param viewPanX The amount the mouse has been dragged in the view x direction.
         * @param viewPanY The amount the mouse has been dragged in the view y direction.
         */
        @Override
        public void onDrag(float viewPanX, float viewPanY) {
            // A locked listener blocks all panning; with no listener set, drags pan whenever
            // panning is allowed.
            if (
                    touchListener == null ||
                            !touchListener.isLocked()) {
                synchronized (transformLock) {
                    // A locked view pans even when touchPan is false and requests its redraw at
                    // once.
                    if (viewLocked) {
                        transform.panScreen(viewPanX, viewPanY);
                        dirty = true;
                        invalidate();
                        return;
                    } else if (touchPan) {
                        transform.panScreen(viewPanX, viewPanY);
                        dirty = true;
                    }
                }
                // dirty may also be left over from an earlier change not yet drawn, so this can
                // request a redraw even when touchPan is off.
                if (dirty) {
                    invalidate();
                }

            }
        }

        /**
         * Called when the user starts to pinch to zoom.
         *
         * @param panX        The change in the x pan location.
         * @param panY        The change in the y pan location.
         * @param focusX      The focus x location.
         * @param focusY      The focus y location.
         * @param scaleFactor The change in zoom.
         */
        @Override
        public void onPinchRotate(float panX, float panY,
                                  float focusX, float focusY, float scaleFactor) {
            if (
                    touchListener == null ||
                            !touchListener.isLocked()) {
                // Pan and zoom are applied under one lock so a frame never copies the pan without
                // its matching zoom.
                synchronized (transformLock) {
                    transform.panScreen(panX, panY);
                    transform.zoomAt(focusX, focusY, scaleFactor);
                    dirty = true;
                }
                invalidate();
            }
        }

        /**
         * Called when the user starts to pinch to zoom.
         *
         * @param x           The focus x location.
         * @param y           The focus y location.
         * @param scaleFactor The change in zoom.
         */
        @Override
        public void onScale(float x, float y, float scaleFactor) {
            if (
                    touchListener == null ||
                            !touchListener.isLocked()) {
                synchronized (transformLock) {
                    transform.zoomAt(x, y, scaleFactor);
                    dirty = true;
                }
                invalidate();
            }
        }

        /**
         * Called when the user holds a finger down.
         *
         * @param viewX The view x location in pixels.
         * @param viewY The view y location in pixels.
         */
        @Override
        public void onLongPress(float viewX, float viewY) {
            if (touchListener != null) {
                final float worldX, worldY;
                // World coordinates are read under transformLock so both match one transform
                // state; the listener itself is called after the lock is released.
                synchronized (transformLock) {
                    worldX = transform.toWorldX(viewX);
                    worldY = transform.toWorldY(viewY);
                    // A locked view drops the event here, after the conversion, so the listener
                    // never sees it.
                    if (viewLocked) {
                        return;
                    }
                }
                // Redraws only when the listener reports that it changed something.
                if (touchListener.onPress(viewX, viewY,
                        worldX, worldY)) {
                    invalidate();
                }
            }
        }

        /**
         * Called when the user taps once on the display.
         *
         * @param viewX The view x location in pixels.
         * @param viewY The view y location in pixels.
         */
        @Override
        public void onSingleTap(float viewX, float viewY) {
            if (touchListener != null) {
                final float worldX, worldY;
                // Same pattern as a long press: convert under the lock, drop the event when the
                // view is locked, redraw only on a true result.
                synchronized (transformLock) {
                    worldX = transform.toWorldX(viewX);
                    worldY = transform.toWorldY(viewY);
                    if (viewLocked) {
                        return;
                    }
                }
                if (touchListener.onRelease(viewX, viewY,
                        worldX, worldY)) {
                    invalidate();
                }
            }
        }

        /**
         * Called when a pointer is released.
         *
         * @param pid     The pointer id.
         * @param index   The pointer index.
         * @param viewX The view x location in pixels.
         * @param viewY The view y location in pixels.
         */
        @Override
        public void onPointerUp(int pid, int index,
                                float viewX, float viewY) {
            if (touchListener != null) {
                final float worldX, worldY;
                // Converted and filtered the same way as a tap.
                synchronized (transformLock) {
                    worldX = transform.toWorldX(viewX);
                    worldY = transform.toWorldY(viewY);
                    if (
                            viewLocked) {
                        return;
                    }
                }
                if (touchListener.onPointerPress(pid, index,
                        viewX, viewY, worldX, worldY)) {
                    invalidate();
                }
            }
        }

        /**
         * Called when there is a pointer drag event.
         *
         * @param pid     The pointer id.
         * @param index   The pointer index.
         * @param viewX The view x location in pixels.
         * @param viewY The view y location in pixels.
         */
        @Override
        public void onPointerPressed(int pid, int index, float viewX, float viewY, boolean b) {
            if (touchListener != null) {
                final float worldX, worldY;
                // Converted and filtered the same way as a tap; the extra flag is passed through
                // unchanged.
                synchronized (transformLock) {
                    worldX = transform.toWorldX(viewX);
                    worldY = transform.toWorldY(viewY);
                    if (
                            viewLocked) {
                        return;
                    }
                }
                if (touchListener.onPointerDrag(pid, index,
                        viewX, viewY, worldX, worldY, b)) {
                    invalidate();
                }
            }
        }

        /**
         * Hover events.
         *
         * @param type  The hover event type.
         * @param viewX The view x location in pixels.
         * @param viewY The view y location in pixels.
         * @param b     Optional button pressed boolean.
         */
        @Override
        public boolean onHover(HoverType type,
                               float viewX, float viewY, boolean b) {
            if (touchListener != null) {
                final float worldX, worldY;
                synchronized (transformLock) {
                    worldX = transform.toWorldX(viewX);
                    worldY = transform.toWorldY(viewY);
                    if (
                            viewLocked) {
                        // A locked view reports the hover as not handled.
                        return false;
                    }
                }
                if (touchListener.onPointerHit(type, viewX, viewY, worldX, worldY, b)) {
                    invalidate();
                    // True tells the gesture tracker the hover was handled after requesting a
                    // redraw.
                    return true;
                }
            }
            return false;
        }

        /**
         * Called when the pointer moves.
         *
         * @param pid     The pointer id.
         * @param index   The pointer index.
         * @param viewX The view x location in pixels.
         * @param viewY The view y location in pixels.
         */
        @Override
        public void onPointerMove(int pid, int index,
                                  float viewX, float viewY) {
            if (touchListener != null) {
                final float worldX, worldY;
                // Converted and filtered the same way as a tap.
                synchronized (transformLock) {
                    worldX = transform.toWorldX(viewX);
                    worldY = transform.toWorldY(viewY);
                    if (
                            viewLocked) {
                        return;
                    }
                }

                if (touchListener.onPointerRelease(pid, index,
                        viewX, viewY, worldX, worldY)) {
                    invalidate();
                }
            }
        }
    };

    /**
     * Zoom recorded by saveZoom and multiplied in zoomRelative; it stays 0 until saveZoom runs
     * with a drawing set.
     */
    float baseZoom = 0;
    /**
     * Held for the whole of drawFrame, including the callback and overlay, and exposed through
     * getLockLagDraw so other code can wait out a complete frame.
     */
    private final Object lagDrawLock = new Object();

    // endregion

    public DrawingView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Both transforms start at the screen size; onSizeChanged later resizes transform to the real
     * view size.
     */
    private void init(Context context) {
        setBackgroundDrawable(null);
        surfaceReady = false;
        setFocusable(true);
        viewWidth = App.getScreenWidth();
        viewHeight = App.getScreenHeight();
        synchronized (transformLock) {
            transform = new Viewport(viewWidth, viewHeight);
        }
        synchronized (drawLock) {
            displayOptions.setPreferencesName("DisplayOptions");
            displayOptions.loadPreferences();
            overlayPainter.setView(this);
            overlayPainter.adjustAnchor(displayOptions);
            canvasTransform = new Viewport(viewWidth, viewHeight);
            drawing = null;
        }
        // Registering this callback is what lets surfaceCreated and surfaceDestroyed start and
        // stop rendering.
        getHolder().addCallback(this);
    }

    // region Inline Classes

    /**
     * Background thread that renders frames to the surface whenever a redraw is requested.
     */
    private final class DrawingThread extends StartupThread {
        /**
         * Volatile so a stop request from another thread is seen by the render loop without
         * holding the monitor.
         */
        private volatile boolean running = true;
        /**
         * Set by requestRedraw and cleared at the start of each frame; a request that arrives
         * mid-frame leaves it true, so the loop draws again without waiting.
         */
        private volatile boolean redrawPending = false;
        private final ShapeDrawer renderCanvas;
        private final Object monitor;

        DrawingThread(final Object monitor) {
            super("SurfaceViewThread");
            this.monitor = monitor;
            this.renderCanvas = new ShapeDrawer();
            getHolder().setFormat(App.getWindowFormat());
        }

        /**
         * The flag is set under the monitor before notifying, so a thread checking it in its wait
         * loop cannot miss the request.
         */
        public void requestRedraw() {
            if (monitor != null) {
                synchronized (monitor) {
                    redrawPending = true;
                    monitor.notifyAll();
                }
            }
        }

        /**
         * Clears running and wakes the thread on every pass, then joins; an interrupt during the
         * join is printed and the loop retries, so this returns only after the thread has ended.
         */
        public void requestExitAndWait() {
            boolean retry = true;
            while (retry) {

                App.log(false, "DrawingView", "RequestExitAndWait");
                running = false;
                if (monitor != null) {
                    synchronized (monitor) {
                        App.log(false, "DrawingView", "requestExitAndWait, notify");
                        monitor.notifyAll();
                    }
                }

                try {
                    App.log(false, "DrawingView", "requestExitAndWait, join");
                    join();
                    retry = false;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void run() {

            // Each pass draws one frame, then sleeps until a redraw is requested or the thread is
            // stopped.
            while (running) {
                App.log(false, "DrawingView", "run, Running");
                Canvas canvas = null;
                final SurfaceHolder holder = getHolder();
                // Clearing the flag before drawing rather than after is what keeps redraw requests
                // made during the frame.
                redrawPending = false;
                if (holder != null) {
                    try {
                        // lockCanvas may return null when the surface is not available; the frame
                        // is then skipped and the loop goes on to wait.
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            renderCanvas.setCanvas(canvas);
                            drawFrame(renderCanvas);
                        }
                    } finally {
                        // Posting in finally releases the surface even if drawFrame throws.
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }

                if (redrawPending) {
                    App.log(false, "DrawingView", "run, PendingReDraw");

                    continue;
                } else if (monitor != null) {
                    synchronized (monitor) {
                        try {
                            // The condition is checked again under the monitor, so a request made
                            // between the check above and entering this block is not lost, and a
                            // spurious wakeup just waits again.
                            while (running && !redrawPending) {
                                App.log(false, "DrawingView", "run, Waiting");
                                monitor.wait();
                            }
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            App.log(false, "DrawingView", "run, ThreadStop");
        }
    }


    public enum GridButtonLocation {
        Hidden(0),
        TopLeft(1),
        TopRight(2);

        GridButtonLocation(int i) {

        }
    }

    /**
     * Position of the zoom window drawn by drawHandleImage; value is the index used by fromIndex
     * and by the labels in createSetting.
     */
    public enum ZoomWindowLocation {
        Hidden(0),
        TopLeft(1),
        Top(2),
        TopRight(3),
        Left(4),
        Right(5),
        BottomLeft(6),
        Bottom(7),
        BottomRight(8);

        final int value;

        ZoomWindowLocation(int i) {
            value = i;
        }

        /**
         * Any index outside 0 to 8 reaches default and falls through to Hidden.
         */
        public static ZoomWindowLocation fromIndex(int index) {
            switch (index) {
                default:
                case 0:
                    return Hidden;
                case 1:
                    return TopLeft;
                case 2:
                    return Top;
                case 3:
                    return TopRight;
                case 4:
                    return Left;
                case 5:
                    return Right;
                case 6:
                    return BottomLeft;
                case 7:
                    return Bottom;
                case 8:
                    return BottomRight;
            }
        }

        public static ChoiceOption createSetting(final int id, final String text, final ZoomWindowLocation pos) {
            // A null position is stored as Hidden's 0; the labels are listed in value order so the
            // chosen index equals value.
            final int setting = pos != null ? pos.value : Hidden.value;
            return new ChoiceOption(id, text, setting, new String[]{"hidden", "top left", "top", "top right",
                    "left", "right", "bottom left", "bottom", "bottom right"});

        }

        public int getValue() {
            return value;
        }

        /**
         * Width 400, screenWidth 1080 and margin 5 give 675 for the right column, 5 for the left
         * and 340 for the centre; height and screenHeight are not used.
         */
        public int anchorX(int width, int height, int screenWidth, int screenHeight, int margin) {
            switch (this) {
                case TopRight:
                case Right:
                case BottomRight:
                    return screenWidth - width - margin;
                case TopLeft:
                case Left:
                case BottomLeft:
                    return margin;
                case Top:
                case Bottom:
                case Hidden:
                default:
                    return (screenWidth - width) / 2;
            }
        }

        /**
         * Height 400, screenHeight 1920 and margin 5 give 1515 for the bottom row, 5 for the top
         * and 760 for the middle; width and screenWidth are not used.
         */
        public int anchorY(int width, int height, int screenWidth, int screenHeight, int margin) {

            switch (this) {
                case Bottom:
                case BottomRight:
                case BottomLeft:
                    return screenHeight - height - margin;
                case Top:
                case TopRight:
                case TopLeft:
                    return margin;
                case Left:
                case Right:
                case Hidden:
                default:
                    return (screenHeight - height) / 2;
            }
        }

        /**
         * Row and column tests; Hidden counts as none of them.
         */
        public boolean isBottom() {
            return this == Bottom || this == BottomLeft || this == BottomRight;
        }

        public boolean isTop() {
            return this == Top || this == TopLeft || this == TopRight;
        }

        public boolean isLeft() {
            return this == Left || this == TopLeft || this == BottomLeft;
        }

        /**
         * True when the finger view is shown, so it has a border to draw.
         */
        public boolean hasBorder() {
            return this != Hidden;
        }
    }

    /**
     * The external touch listener interface.
     */
    public interface TouchListener {

        /**
         * True blocks drag, pinch and scale gestures; taps, presses, pointer and hover events are
         * still forwarded.
         */
        boolean isLocked();

        boolean onPointerDrag(int pointerId, int pointerIndex, float viewX, float viewY, float localX, float localY, boolean useSnap);

        boolean onPointerHit(HoverType type, float viewX, float viewY, float localX, float localY, boolean useSnap);

        boolean onPointerPress(int pid, int idx, float viewX, float viewY, float worldX, float worldY);

        boolean onPointerRelease(int pointerId, int pointerIndex, float viewX, float viewY, float localX, float localY);

        boolean onPress(float viewX, float viewY, float localX, float localY);

        boolean onRelease(float viewX, float viewY, float localX, float localY);
    }

    /**
     * Called on the drawing thread after the page is drawn, outside drawLock but inside
     * lagDrawLock, with the frame transform; skipped while the view is locked.
     */
    public interface DrawCallback {

        void onDrawn(ShapeDrawer renderCanvas, Viewport transform, boolean isDirty);
    }
    // endregion

    public boolean unlockView() {
        // Returns true only when the lock state actually changed; invalidate runs under
        // transformLock.
        synchronized (transformLock) {
            if (viewLocked) {
                viewLocked = false;
                invalidate();
                return true;
            }
            return false;
        }
    }

    public boolean lockView() {
        synchronized (transformLock) {
            if (!viewLocked) {
                viewLocked = true;
                invalidate();
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the live frame transform that the drawing thread overwrites every frame, not a
     * snapshot; hold getLockDraw() to read it steadily.
     */
    public Viewport getCanvasTransformation() {

        return canvasTransform;
    }

    /**
     * Built under drawLock so the returned settings reflect one consistent state; changes go back
     * through setDisplayOptions.
     */
    public EditorSettings getDisplayOptions() {
        synchronized (drawLock) {
            return new EditorSettings(displayOptions);
        }
    }

    public Page getDrawing() {
        // Must only call from synchronised drawing.
        return drawing;
    }

    public boolean getGridButtonIsShown() {
        synchronized (drawLock) {
            return displayOptions.hasGridButton();
        }
    }

    public boolean getGridButtonOnLeft() {
        synchronized (drawLock) {
            return displayOptions.isPanelOnRight();
        }
    }

    public boolean getLayerPanelUIOnRight() {
        synchronized (drawLock) {
            return displayOptions.isLayerPanelOnRight();
        }
    }

    /**
     * Holding this lock pauses the page-drawing part of a frame and blocks setDrawing, zoom and
     * option changes.
     */
    public Object getLockDraw() {
        return drawLock;
    }

    public Object getLockLagDraw() {
        return lagDrawLock;
    }

    public boolean getTouchPan() {
        synchronized (transformLock) {
            return touchPan;
        }
    }

    /**
     * Read without a lock; updated by onSizeChanged.
     */
    public float getViewHeight() {
        return viewHeight;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public boolean getZoomBarIsShown() {
        synchronized (drawLock) {
            return displayOptions.isZoomBarShow();
        }
    }

    public boolean getZoomBarOnLeft() {
        synchronized (drawLock) {
            return displayOptions.isZoomBarOnLeft();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Guards against calls made from the View constructor, before this class's field
        // initializers have run.
        if (threadGuard != null) {
            synchronized (threadGuard) {
                if (drawingThread != null) {
                    drawingThread.requestRedraw();
                }
            }
        }
    }

    /**
     * Writes the result into pos[0] and pos[1], so pos needs at least two elements.
     */
    public void viewToCanvas(float viewX, float viewY, float[] pos) {
        synchronized (transformLock) {
            pos[0] = transform.toViewX(viewX);
            pos[1] = transform.toViewY(viewY);
        }
    }

    /**
     * Locks nest as lagDrawLock, drawLock, then briefly transformLock; transform is copied into
     * canvasTransform under that lock so gestures can keep changing transform while the page draws
     * from the copy.
     */
    protected void drawFrame(final ShapeDrawer canvas) {
        App.traceFrame();
        synchronized (lagDrawLock) {
            canvas.saveState();
            boolean mustCallback = false;
            boolean wasDirty = false;
            synchronized (drawLock) {
                synchronized (transformLock) {
                    canvasTransform.copyFrom(transform);
                    // While the view is locked, dirty is kept and the callback skipped, so the
                    // first frame after unlocking reports the pending change.
                    if (viewLocked) {
                        mustCallback = true;
                    } else {
                        wasDirty = dirty;
                        dirty = false;
                    }
                }
                canvasTransform.applyToCanvas(canvas.getCanvas());
                // With highlighting outside the page enabled, no background fill is done here;
                // clipPage still receives the background colour.
                if (!displayOptions.isHighlightOutsidePage()) {
                    canvas.getCanvas().drawColor(displayOptions.getBackgroundColour());
                }
                if (drawing != null) {
                    // The options cache is filled only for this page draw and reset right after
                    // it.
                    displayOptions.updateCacheFromThis();
                    drawing.draw(drawState, canvas, canvasTransform);
                    drawing.clipPage(canvas, displayOptions.getBackgroundColour());
                    displayOptions.resetCache();
                }
            }
            // The callback runs after drawLock is released.
            if (drawingCallback != null && !mustCallback) {
                drawingCallback.onDrawn(canvas, canvasTransform, wasDirty);
            }
            // The overlay is painted after restoreState, so it is outside the canvas state saved
            // at the start of the frame.
            canvas.restoreState();
            overlayPainter.draw(canvas);
        }
        App.traceFrame();
    }

    /**
     * Only marks the view dirty when the data size grows; it requests no redraw and does nothing
     * without a drawing.
     */
    public void hoverAt(float x, float y) {

        synchronized (drawLock) {
            if (drawing != null) {
                synchronized (transformLock) {
                    if (transform.updateDataSize(x, y)) {
                        dirty = true;
                    }
                }
            }
        }


    }

    /**
     * threadGuard is held while waiting for the thread to exit; afterwards only startDrawThread
     * creates a new thread.
     */
    public void stopDrawThread() {
        synchronized (threadGuard) {
            if (drawingThread != null) {
                drawingThread.requestExitAndWait();
                drawingThread = null;
            }
        }
    }

    /**
     * A back press first leaves a locked view; returns true when it did.
     */
    public boolean handleBackPressed() {
        return unlockView();
    }

    /**
     * On pause: stops the draw thread and saves the display options.
     */
    public void persist() {
        // Rendering is stopped first, then the options are saved under drawLock.
        stopDrawThread();
        synchronized (drawLock) {
            displayOptions.savePreferences();
        }
    }

    /**
     * On resume: starts the draw thread again.
     */
    public void restore() {
        startDrawThread();
    }

    /**
     * Creates at most one thread; if the surface is not ready yet the thread is created unstarted
     * and surfaceCreated starts it.
     */
    public void startDrawThread() {
        synchronized (threadGuard) {
            if (drawingThread == null) {
                drawingThread = new DrawingThread(threadLock);
                if (surfaceReady) {
                    drawingThread.start();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @TargetApi(12)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (touchGestures.onHoverEvent(event)) {
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered by both specs, whatever the measure mode.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // The size fields are updated before the transform is resized to them.
        viewWidth = newWidth;
        viewHeight = newHeight;
        synchronized (transformLock) {
            transform.resize(viewWidth, viewHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        if (touchGestures.onTouchEvent(event)) {
            return true;
        }

        // Events the gesture tracker does not use are reported as unhandled so they can propagate.
        return false;
    }

    /**
     * Adds the view-space offset from touchStart, converted to a world length, to the current pan,
     * with the y offset reversed; it sets dirty but requests no redraw, so the next frame shows
     * it.
     */
    public void dragPan(float viewX, float viewY, float[] touchStart) {
        synchronized (transformLock) {
            float px = transform.getPanX();
            px += transform.toWorldLength(transform.toViewX(viewX) - touchStart[0]);
            float py = transform.getPanY();
            py += transform.toWorldLength(-transform.toViewY(viewY) + touchStart[1]);
            transform.setPan(px, py);
            dirty = true;
        }

    }

    public void setOverlayOption(String name, int value) {

        synchronized (drawLock) {
            // Redraws only when the overlay reports that the option changed.
            if (overlayPainter.show(name, value)) {
                invalidate();
            }
        }
    }

    /**
     * Sets the fit scale to value and resets zoom to 1 while keeping the pan; without a drawing
     * the transform is left alone but a redraw is still requested.
     */
    public void zoomTo(final float value) {

        synchronized (drawLock) {
            if (drawing != null) {
                synchronized (transformLock) {
                    transform.setFitScale(value);
                    transform.setZoom(1);
                    dirty = true;
                }
            }
        }

        invalidate();
    }

    public void zoomToFit() {

        synchronized (drawLock) {
            if (drawing != null) {
                synchronized (transformLock) {
                    // The 1.05 factor leaves a border: a 1000 by 800 page is fitted as 1050 by
                    // 840.
                    transform.fitToSize(drawing.getWidth() * 1.05f, drawing.getHeight() * 1.05f);
                    transform.setZoom(1);
                    transform.setPan(0, 0);
                    dirty = true;
                }
            }
        }

        invalidate();
    }

    /**
     * A null argument is ignored; the options are saved to preferences on every change.
     */
    public void setDisplayOptions(EditorSettings options) {
        if (options != null) {
            synchronized (drawLock) {
                displayOptions.copyFrom(options);
                displayOptions.savePreferences();
                overlayPainter.adjustAnchor(displayOptions);
            }
            invalidate();
        }
    }

    /**
     * Replaces the page and resets the view: the page size goes to setDataSize with 0.25f and 10f,
     * then is fitted with 5 percent padding, zoom 1 and pan 0,0. A null page leaves the transform
     * as it was.
     */
    public void setDrawing(Page set) {
        synchronized (drawLock) {
            drawing = set;

            if (drawing != null) {
                synchronized (transformLock) {
                    float zoomPadding = 1.05f;
                    transform.setDataSize(drawing.getWidth(), drawing.getHeight(), 0.25f, 10f);
                    transform.fitToSize(drawing.getWidth() * zoomPadding, drawing.getHeight() * zoomPadding);
                    transform.setZoom(1);
                    transform.setPan(0, 0);
                    dirty = true;
                }
            }
        }
        invalidate();
    }

    public void setDrawingCallback(DrawCallback newDrawingCallback) {
        drawingCallback = newDrawingCallback;
    }

    /**
     * Sets the pan straight to the two given values and marks dirty without requesting a redraw.
     */
    public void setLocalCameraPosition(float[] touchStart) {
        synchronized (transformLock) {
            transform.setPan(touchStart[0], touchStart[1]);
            dirty = true;
        }
    }

    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    public void setTouchPan(boolean enabled) {
        synchronized (transformLock) {
            this.touchPan = enabled;
        }

    }

    /**
     * Size changes are handled in onSizeChanged.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Start the draw thread.
        surfaceReady = true;
        // Starts only a thread that startDrawThread created; if none exists, nothing draws until
        // startDrawThread is called.
        synchronized (threadGuard) {
            if (drawingThread != null) {
                drawingThread.start();
                invalidate();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Stop the draw thread.
        surfaceReady = false;
        stopDrawThread();
    }

    /**
     * Records the current zoom as the base for zoomRelative; ignored without a drawing.
     */
    public void saveZoom() {
        synchronized (drawLock) {
            if (drawing != null) {
                synchronized (transformLock) {
                    baseZoom = (transform.getZoom());
                }
            }
        }
    }

    /**
     * Zoom becomes baseZoom times value: a base of 2 and value 1.5 give 3, and value 1 restores
     * the saved zoom.
     */
    public void zoomRelative(float value) {
        synchronized (drawLock) {
            if (drawing != null) {
                synchronized (transformLock) {
                    transform.setZoom(baseZoom * value);
                    dirty = true;
                }
            }
        }

        invalidate();
    }

    /**
     * Draws the zoom window onto canvas and returns true; returns false without a page or when the
     * window location is Hidden.
     */
    public boolean drawHandleImage(final float panX, final float panY, final Tool tool, final ShapeDrawer canvas,
                                   GridSettings grid, final float screenWidth,
                                   final float screenHeight) {
        // scratch is locked before drawLock; drawLock keeps canvasTransform stable, whose fit
        // scale and zoom the window copies.
        synchronized (scratch) {
            synchronized (drawLock) {
                final ZoomWindowLocation windowLocation = displayOptions.getZoomWindowLocation();
                if (drawing != null && windowLocation != null && windowLocation != ZoomWindowLocation.Hidden) {
                    // The window is a square whose side is two fifths of the canvas's smaller
                    // size, placed 5 pixels from the edges: a smaller size of 1000 gives a
                    // 400-pixel window.
                    final int margin = (int) ((canvas.getMinSize() * 2.0f) / 5.0f);
                    final int screenWidthInPixels = canvas.getCanvasWidth();
                    final int screenHeightInPixels = canvas.getCanvasHeight();
                    final int x = windowLocation.anchorX(margin, margin, screenWidthInPixels, screenHeightInPixels, 5);
                    final int y = windowLocation.anchorY(margin, margin, screenWidthInPixels, screenHeightInPixels, 5);
                    scratch.computeClipBounds(x, y, margin, margin, canvasTransform, panX, panY);
                    canvas.saveCanvas();
                    // The matrix is reset and replaced by the scratch transform, then translated
                    // by the world lengths of x and -y so the window contents land at the anchored
                    // spot.
                    canvas.resetCanvasMatrix();
                    scratch.scratchTransform.applyToCanvas(canvas.getCanvas());
                    canvas.translateCanvas(scratch.scratchTransform.toWorldLength(x),
                            scratch.scratchTransform.toWorldLength(-y));
                    canvas.setPaintColor(Color.GRAY);
                    // Five pixels converted to world units, so the border keeps that on-screen
                    // width at any zoom.
                    canvas.setStrokeStyle(scratch.scratchTransform.toWorldLength(5));
                    canvas.drawRectBounds(scratch.clipBounds);
                    // Clipping before the black fill keeps the fill, page, grid and tool extras
                    // inside the window.
                    canvas.getCanvas().clipRect(scratch.clipBounds);
                    canvas.getCanvas().drawColor(Color.BLACK);
                    drawing.draw(null, canvas, scratch.scratchTransform);
                    // The grid spans half the given screen width and height either side of the
                    // origin.
                    grid.drawGrid(canvas, scratch.scratchTransform, -0.5f * screenWidth, 0.5f * screenWidth, -0.5f * screenHeight, 0.5f * screenHeight);
                    if (tool != null) {
                        tool.drawExtras(canvas, scratch.scratchTransform);
                    }
                    drawing.clipPage(canvas, Color.BLACK);
                    // Restoring the canvas undoes the clip and matrix so later drawing on the same
                    // canvas is unaffected.
                    canvas.restoreCanvas();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reused on every zoom-window draw; drawHandleImage holds its monitor while using it.
     */
    private static class ScratchClip {
        Region clipRegion = new Region();
        RectF clipBounds = new RectF();
        Viewport scratchTransform = new Viewport(1, 1);

        /**
         * Builds scratchTransform with the given transform's fit scale and zoom, the window size
         * as view size and the pan from panX and panY, then sets clipBounds to the window in world
         * coordinates; the bottom edge is the top minus the world height, matching the negated y
         * used in drawHandleImage's translation.
         */
        public void computeClipBounds(final int x, final int y, final int width, final int height, final Viewport transform, final float panX, final float panY) {
            clipRegion.set(x, y, x + width, y + height);
            scratchTransform.setScaleFactor(transform.getFitScale());
            scratchTransform.setZoom(transform.getZoom());
            scratchTransform.setViewSize(width, height);
            scratchTransform.setPan(panX, panY);
            scratchTransform.updateBounds();
            clipBounds.set(scratchTransform.toWorldX(x), scratchTransform.toWorldY(y),
                    scratchTransform.toWorldX(x) + scratchTransform.toWorldLength(width),
                    scratchTransform.toWorldY(y) - scratchTransform.toWorldLength(height));
        }
    }
}
