package com.pelretix.vectordraw.menu;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.pagesize.PageSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** The editor as the main menu opens it: tools, selection actions, undo and SVG export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorControllerTest {

    private ActivityDrawingEditor editor;
    private EditorController controller;

    @Test
    public void startsAndDraws() throws Exception {
        start();
        assertNotNull(controller.getPage());
        screenshot("editor.png");
    }

    /** Opens the editor with a page size as MainMenuActivity does and waits for its load. */
    private void start() throws Exception {
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityDrawingEditor.startWithPageSize(menu, PageSize.ofPoints(600, 400));
        Intent intent = Shadows.shadowOf(menu).getNextStartedActivity();
        editor = Robolectric.buildActivity(ActivityDrawingEditor.class, intent).setup().get();
        Field field = ActivityDrawingEditor.class.getDeclaredField("presenter");
        field.setAccessible(true);
        for (int i = 0; i < 500 && field.get(editor) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        controller = (EditorController) field.get(editor);
        assertNotNull(controller);
        ShadowLooper.idleMainLooper();
    }

    private void screenshot(String name) throws Exception {
        View root = editor.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
