/*
 * Gives the screen tests their shared actions. They walk a view tree to find text or a type, click
 * or tap what was found, launch the activity another one asked for, and read private fields by
 * reflection to reach the editor's presenter and the page cache. Almost every action ends by
 * idling the main looper, so posted work such as dialogs, listeners and results has already run
 * before the next step looks at the screen. settle polls the page cache until its background loads
 * are gone, and screenshot and save write PNG files under screens.dir.
 */
package com.pelretix.vectordraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelretix.vectordraw.cache2.PageCache;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.menu.ToolBar;
import com.pelretix.vectordraw.menu.ToolBarPanel;
import com.pelretix.vectordraw.menu.ToolEntry;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.shape.ShapeFactory;
import com.pelretix.vectordraw.stroke.SolidStroke;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The steps the screen tests share: finding and clicking what a screen shows, starting the
 * activity another one started, waiting for the editor's loads, and screenshots for looking.
 */
public final class Steps {

    private Steps() {
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static View root(Dialog dialog) {
        // Fails at once if the dialog was dismissed, rather than walking a window that no longer
        // shows.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    public static Dialog latestDialog() {
        // Runs posted work first, so a dialog that a click only queued has been shown before the
        // latest one is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The first visible view showing text. */
    public static View find(View view, String text) {
        // An invisible view hides its whole subtree; the search is depth first in child order, so
        // the first match in that order wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth first like find, but with no visibility check, so it can return a hidden view.
     */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or the list row or clickable parent holding it. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        // Climbs until it reaches a view with a click listener, a row whose parent is a list, or
        // the top of the tree, whose parent is not a View.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)
                && view.getParent() instanceof View) view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            // List rows go through performItemClick with their position and id, which is what runs
            // the list's item listener.
            assertTrue(list.performItemClick(view, position, list.getItemIdAtPosition(position)));
        } else {
            // performClick returns false when no listener ran, so text found on an unclickable
            // tree fails here.
            assertTrue(text + " is not clickable", view.performClick());
        }
        ShadowLooper.idleMainLooper();
    }

    /** A finger down and up at the view's centre. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are local to the view, because the events go straight to its
        // dispatchTouchEvent.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A tap, or a long press, on the entry captioned so in the bar that panel shows, found as the bar hit-tests it. */
    public static void tapEntry(ToolBarPanel panel, String caption, boolean longPress) throws Exception {
        // Reads the panel's private toolBar field, so renaming that field breaks this helper.
        ToolBar bar = (ToolBar) field(panel, "toolBar");
        assertNotNull("the panel shows no bar", bar);
        View view = panel.getView();
        int w = view.getWidth(), h = view.getHeight();
        // Scans along the longer side, one pixel at a time, through the middle of the other side.
        boolean row = w >= h;
        for (int i = 0; i < Math.max(w, h); i++) {
            float x = row ? i : w / 2f, y = row ? h / 2f : i;
            // The bar's own coordinates: origin at the view's centre, y up.
            ToolEntry entry = bar.hitTest(x - w / 2f, h / 2f - y);
            if (entry != null && caption.contentEquals(entry.getModel().getCaption())) {
                // The scan stops on the entry's first pixel, so half its size along the scan moves
                // the touch point to the entry's middle on that axis.
                x += row ? entry.getWidth() / 2 : 0;
                y += row ? 0 : entry.getHeight() / 2;
                int[] at = new int[2];
                view.getLocationInWindow(at);
                View window = view.getRootView();
                // The point is checked in window coordinates, so an entry scrolled or laid out
                // past the window's edge fails instead of receiving a touch the user could not
                // make.
                assertTrue(caption + " is off the screen", at[0] + x >= 0 && at[0] + x < window.getWidth()
                        && at[1] + y >= 0 && at[1] + y < window.getHeight());
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // Advancing the looper past the long-press timeout between down and up lets the
                // view's posted long-press check fire.
                if (longPress) ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
                now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no pixel on the scan line hits an entry with that caption.
        throw new AssertionError("the bar shows no " + caption);
    }

    /** Starts the activity that from started last, as Android would. */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        // Takes the intent from the shadow's record of activities that from started, then checks
        // that it names the expected class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the activity from that same intent, so its extras reach it as they would on a
        // device.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Starts the editor that from started last and waits until its drawing is loaded. */
    public static ActivityController<ActivityDrawingEditor> startEditor(Activity from) throws Exception {
        ActivityController<ActivityDrawingEditor> editor = start(from, ActivityDrawingEditor.class);
        settle();
        // A presenter that is set means the editor finished starting after the loads settled.
        assertNotNull(presenter(editor.get()));
        return editor;
    }

    /** Launches the main menu and taps New Drawing, then OK: the editor of the new drawing, loaded. */
    public static ActivityController<ActivityDrawingEditor> newDrawing() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        click(root(menu), "New Drawing");
        // New Drawing opens a dialog, and OK on it is what starts the editor.
        click(root(latestDialog()), "OK");
        return startEditor(menu);
    }

    public static EditorController presenter(ActivityDrawingEditor editor) throws Exception {
        return (EditorController) field(editor, "presenter");
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the main looper until every LoadingTask (loads, exports) has finished. */
    @SuppressWarnings("unchecked")
    public static void settle() throws Exception {
        // The private pages map of the PageCache singleton; it is taken as empty once no load is
        // left.
        Map<String, ?> pages = (Map<String, ?>) field(PageCache.getInstance(), "pages");
        // At most 2000 rounds of 10 ms sleep, about 20 s in all; if the map never empties, the
        // loop ends without failing.
        for (int i = 0; i < 2000; i++) {
            // Idling each round lets results that background threads posted back run, and those
            // results can empty the map.
            ShadowLooper.idleMainLooper();
            // Reads the map under its own lock, since other threads change it while the test
            // thread waits.
            synchronized (pages) {
                if (pages.isEmpty()) break;
            }
            Thread.sleep(10);
        }
        // One more idle runs whatever the last finished load posted.
        ShadowLooper.idleMainLooper();
    }

    /** A 500 x 400 drawing holding one red rectangle with a black outline, saved as the app saves. */
    public static File saveDrawing(String name) throws Exception {
        Document drawing = new Document();
        Page page = new Page(PageSize.ofPoints(500, 400));
        drawing.addPage(page);
        Shape rect = ShapeFactory.createShapeDefault(Shape.ShapeType.Rectangle);
        // A 200 by 100 paintable built on the default rectangle shape.
        ItemSingle item = new ItemSingle(0, 0, 0, new PaintableShape(200, 100, rect));
        item.setFill(new SolidFill(Color.RED));
        item.setStroke(new SolidStroke(false, 2f, android.graphics.Paint.Cap.ROUND, android.graphics.Paint.Join.ROUND, 4f, Color.BLACK));
        page.getItem(0).getShapes().addChild(item);
        // Written into the app's drawings directory with the .ivydraw extension, so the app lists
        // it with its own drawings.
        File file = new File(AppStorage.getDrawingsDir(), name + ".ivydraw");
        drawing.openFile(file).saveDrawingAs(file);
        return file;
    }

    /** Saves what root shows to screens.dir/name.png, for looking at. */
    public static void screenshot(View root, String name) throws Exception {
        // Bitmap.createBitmap throws on a zero width or height, so a view not yet laid out gives a
        // 1 by 1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    public static void save(Bitmap bitmap, String name) throws Exception {
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        // The result of mkdirs is ignored; if the directory cannot be made, the stream below
        // throws.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
