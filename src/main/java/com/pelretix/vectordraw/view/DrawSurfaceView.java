/*
 * Abstract SurfaceView that draws its content on a background render thread while touch gestures
 * pan and zoom a shared Viewport. Gesture callbacks edit the live viewport under pathLock and then
 * call invalidate, which wakes the thread. Each frame copies the live viewport into a snapshot and
 * hands the snapshot to the subclass's drawContent. The thread starts only once startThread has
 * created it and surfaceCreated has marked the surface running, in whichever order these happen,
 * and surfaceDestroyed stops and joins it.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.StartupThread;
import com.pelretix.vectordraw.MultiTouchTracker;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Viewport;

public abstract class DrawSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private RenderThread renderThread = null;
    private boolean running = false;
    /**
     * Monitor shared with the render thread; requestRedraw and stopAndJoin notify on it to wake
     * the thread from its wait.
     */
    private final Object frameLock = new Object();
    private final Object threadLock = new Object();
    /**
     * pathLock guards path, the viewport that gestures and resizes change. drawLock guards
     * snapshot, the copy being drawn. Where both are held, drawLock is taken first.
     */
    private final Object pathLock = new Object();
    private final Object drawLock = new Object();
    private Viewport path;
    private Viewport snapshot;
    private float viewHeight = 0;
    private float viewWidth = 0;

    public DrawSurfaceView(Context context)
    {
        super(context);
        path = null;
        snapshot = null;
        init(context);
    }

    /**
     * Starts both viewports at 1x1 so neither is null before onSizeChanged reports the real size.
     */
    private void init(Context context)
    {
        getHolder().addCallback(this);
        running = false;
        setFocusable(true);
        viewWidth = 1;
        viewHeight = 1;
        synchronized(pathLock) {
            path = new Viewport(viewWidth, viewHeight);
        }
        synchronized(drawLock) {
            snapshot = new Viewport(viewWidth, viewHeight);
        }
    }

    /**
     * pathLock is held only for the copy, so gestures can keep changing path while drawContent
     * runs on the snapshot. drawLock keeps translateView from rewriting the snapshot mid-frame.
     */
    private void drawFrame(ShapeDrawer canvas)
    {
        synchronized(drawLock)
        {
            synchronized(pathLock)
            {
                snapshot.copyFrom(path);
            }
            drawContent(canvas, snapshot);
        }
    }

    /**
     * Resets zoom to 1 and fits the live viewport to x by y. It then copies the result into the
     * snapshot at once, so both agree before the next frame.
     */
    public void translateView(float x, float y)
    {
        synchronized(drawLock)
        {
            synchronized(pathLock)
            {
                path.setZoom(1);
                path.fitToSize(x, y);
                snapshot.copyFrom(path);
            }
        }
    }

    public float getViewHeight()
    {
        return viewHeight;
    }

    public float getViewWidth()
    {
        return viewWidth;
    }

    public abstract void drawContent(ShapeDrawer canvas, Viewport viewport);

    public void stopThread()
    {
        synchronized(threadLock) {
            if(renderThread != null) {
                renderThread.stopAndJoin();
                renderThread = null;
            }
        }
    }

    /**
     * Creates the thread if there is none. It starts here only if the surface already exists;
     * otherwise surfaceCreated starts it.
     */
    public void startThread() {
        synchronized (threadLock) {
            if (renderThread == null) {
                renderThread = new RenderThread(frameLock);
                if (running) renderThread.start();
            }
        }
    }

    /**
     * Besides the normal view invalidation, this wakes the render thread so a new frame is drawn.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();
        // May be called from the super constructor before the fields are set
        if(threadLock != null) {
            synchronized(threadLock) {
                if (renderThread != null) {
                    renderThread.requestRedraw();
                }
            }
        }
    }

    /**
     * Only path is resized here; the snapshot takes the new size on the next frame's copy.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = (float)w;
        viewHeight = (float)h;
        synchronized(pathLock) {
            path.resize((float) w, (float) h);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    /**
     * running is set first so that a later startThread call also starts its thread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        running = true;
        synchronized (threadLock) {
            if(renderThread != null) {
                renderThread.start();
                invalidate();
            }
        }
    }

    /**
     * Stops and joins the thread, so no frame is drawn after the surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        stopThread();
    }

   @Override
   public boolean onTouchEvent(MotionEvent e) {
       return gestures.onTouchEvent(e);
   }

    /**
     * Each callback changes path under pathLock and calls invalidate outside it. A pinch pans
     * before zooming.
     */
    MultiTouchTracker gestures = new MultiTouchTracker(true) {

        @Override
        public void onDrag(float dx, float dy ) {
            synchronized(pathLock) {
                path.panScreen(dx, dy);
            }
            invalidate();
        }

        @Override
        public void onScale(float cx, float cy, float factor ) {
            synchronized(pathLock) {
                path.zoomAt(cx, cy, factor);
            }
            invalidate();
        }

        @Override
        public void onPinchRotate(float dx, float dy, float cx, float cy, float factor) {
            synchronized(pathLock) {
                path.panScreen(dx, dy);
                path.zoomAt(cx, cy, factor);
            }
            invalidate();
        }
    };

    /**
     * Loops drawing a frame, then sleeps on the shared lock until requestRedraw or stopAndJoin
     * notifies it.
     */
    private final class RenderThread extends StartupThread {

        private boolean running = true;
        private final Object lock;
        private final ShapeDrawer renderer;

        /**
         * Volatile, so a request set from another thread is seen by the check after drawing.
         */
        volatile boolean redrawPending = false;

        RenderThread(Object cv)
        {
            super("SurfaceViewThread");
            lock = cv;
            renderer = new ShapeDrawer();
            getHolder().setFormat(App.getWindowFormat());
        }

        public void requestRedraw() {
            if(lock != null) {
                synchronized(lock) {
                    redrawPending = true;
                    lock.notifyAll();
                }
            }
        }

        /**
         * Clears running and notifies, so a waiting run loop wakes, sees running false and exits.
         * The join is retried if the calling thread is interrupted.
         */
        public void stopAndJoin()
        {
            boolean dead = true;
            while(dead) {
                running = false;
                if(lock != null) {
                    synchronized(lock) {
                        lock.notifyAll();
                    }
                }
                try {
                    this.join();
                    dead = false;
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run()
        {
            while(running)
            {
                SurfaceHolder h = getHolder();
                // Cleared before drawing, so a request that arrives during the draw sets it again
                // and causes another pass.
                redrawPending = false;
                if(h != null)
                {
                    Canvas c = null;
                    try {
                        // lockCanvas returns null when the surface is not available; the frame is
                        // then skipped.
                        c = h.lockCanvas();
                        if(c != null) {
                            renderer.setCanvas(c);
                            drawFrame(renderer);
                        }
                    } finally {
                        // Unlocking in finally releases the canvas even if drawContent throws.
                        if (c != null) h.unlockCanvasAndPost(c);
                    }
                }
                // A redraw was requested while drawing: draw again without waiting
                if(redrawPending) continue;
                if(lock != null) {
                    synchronized(lock) {
                        try {
                           // The flag is tested under the lock that requestRedraw also takes, so a
                           // request made just before waiting is not lost. The loop also absorbs
                           // spurious wakeups.
                           while (running && !redrawPending) {
                                lock.wait();
                        }
                            
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                        }
                    }
                }
            }
            System.out.println("ThreadStop");
        }
    }
}
