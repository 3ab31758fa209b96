/*
 * Tests the whole picture flow from a new drawing's editor. It draws one rectangle through the
 * editor's touch dispatcher and touches inside it, then asks for a picture. It starts the picture
 * library the editor requested, answers the system picker with a generated PNG, imports it and
 * inserts it. The editor is paused and resumed around the library, as Android would do, and the
 * test then checks that the drawing's binding holds one picture and that the shape's fill uses
 * that very bitmap.
 */
package com.pelretix.vectordraw.activites;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.field;
import static com.pelretix.vectordraw.Steps.latestDialog;
import static com.pelretix.vectordraw.Steps.newDrawing;
import static com.pelretix.vectordraw.Steps.presenter;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.screenshot;
import static com.pelretix.vectordraw.Steps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.menu.ShapeTool;
import com.pelretix.vectordraw.paintable.ShapeGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The picture library, opened from the editor of a new drawing started in the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSelectionActivityTest {

    /** A picture imported through the picker and the add dialog, then inserted, fills the selected shape. */
    @Test
    public void importedPictureIsInsertedIntoTheDrawing() throws Exception {
        ActivityController<ActivityDrawingEditor> editor = newDrawing();
        EditorController controller = presenter(editor.get());
        ((ShapeTool) field(controller, "shapeTool")).shapeToolMode.toggle();
        // The drag's diagonal runs from 150,150 to 250,250.
        drag(controller, 150, 150, 250, 250);
        ((ShapeTool) field(controller, "shapeTool")).shapeToolMode.toggle();
        // Toggles the mode back, then a down and up at 200,200, which lies inside the rectangle
        // just drawn.
        drag(controller, 200, 200, 200, 200);
        ShapeGroup layer = controller.getActiveLayer();
        // Exactly one child means the drag drew a single shape and the touch inside it drew none.
        assertEquals(1, layer.getChildCount());

        editor.get().pickPicture();
        // Paused by hand, as Android pauses the editor when the library starts.
        editor.pause();
        ActivityController<PictureSelectionActivity> pictures = start(editor.get(), PictureSelectionActivity.class);
        // The drawing has no pictures yet, so the system picker is asked at once.
        Intent picker = shadowOf(pictures.get()).getNextStartedActivity();
        assertNotNull(picker);
        // Answers the picker's request with the file's Uri, as the picker would return it.
        shadowOf(pictures.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        ShadowLooper.idleMainLooper();
        click(root(latestDialog()), "Import");
        screenshot(root(pictures.get()), "picture-library");
        click(root(latestDialog()), "Insert onto Page");
        // Insert onto Page finishes the library.
        assertTrue(pictures.get().isFinishing());
        pictures.pause();
        // Pausing the library and resuming the editor follows the order Android uses when the
        // library closes.
        editor.resume();
        ShadowLooper.idleMainLooper();

        // The drawing's binding now holds exactly one picture.
        assertEquals(1, controller.getDrawingContext().getBinding().count());
        assertTrue(layer.getChild(0).getFillInternal() instanceof PictureFill);
        PictureFill fill = (PictureFill) layer.getChild(0).getFillInternal();
        // The fill uses the very bitmap stored under id 0, not a copy of it.
        assertEquals(controller.getDrawingContext().getBinding().findById(0), fill.getBitmap());
    }

    /** A small picture file, as the picker would return it. */
    private static File png() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Fills the 40 by 30 image with a single opaque colour.
        bitmap.eraseColor(0xff3366cc);
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void drag(EditorController controller, float x1, float y1, float x2, float y2) {
        long time = 1000;
        touch(controller, MotionEvent.ACTION_DOWN, x1, y1, time);
        for (int i = 1; i <= 4; i++) {
            // Four moves at quarter steps, 20 ms apart; traced for 150 to 250 they land on 175,
            // 200, 225 and 250.
            touch(controller, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, time += 20);
        }
        // After the loop, time is 1080, so the up comes at 1100.
        touch(controller, MotionEvent.ACTION_UP, x2, y2, time + 20);
    }

    private static void touch(EditorController controller, int action, float x, float y, long time) {
        // Every event keeps down time 1000, so the whole sequence reads as a single gesture.
        MotionEvent event = MotionEvent.obtain(1000, time, action, x, y, 0);
        // Goes through the controller's lockManager, so the events reach the editor the way a
        // screen touch does.
        controller.lockManager.dispatchTouchEvent(event);
        // The event is returned to the pool after dispatch, so nothing may keep a reference to it.
        event.recycle();
        ShadowLooper.idleMainLooper();
    }
}
