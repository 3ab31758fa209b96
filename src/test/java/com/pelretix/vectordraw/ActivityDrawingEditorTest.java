package com.pelretix.vectordraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelretix.vectordraw.cache2.PageCache;
import com.pelretix.vectordraw.dialog.PageSizeDialog;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.pagesize.PageSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** The editor screen's jobs, started as the main menu starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDrawingEditorTest {

	@Test
	public void newDrawingOfChosenPageSize() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		PageSize size = PageSize.ofPoints(400, 300);
		menu.receiveResult(1, new PageSizeDialog.Arguments(PageSizeDialog.Mode.NEW, size));
		ActivityDrawingEditor editor = startEditor(menu);
		EditorController p = presenter(editor);
		assertNotNull(p);
		assertEquals(400f, p.getPage().getPageSize().getWidth(), 0.01f);
		assertEquals(300f, p.getPage().getPageSize().getHeight(), 0.01f);
		screenshot(editor, "editor-new");
	}

	private static ActivityDrawingEditor startEditor(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(ActivityDrawingEditor.class.getName(), intent.getComponent().getClassName());
		ActivityController<ActivityDrawingEditor> c = Robolectric.buildActivity(ActivityDrawingEditor.class, intent);
		ActivityDrawingEditor editor = c.setup().get();
		settle();
		return editor;
	}

	/** Runs the main looper until every LoadingTask (loads, exports) has finished. */
	@SuppressWarnings("unchecked")
	private static void settle() throws Exception {
		Field f = PageCache.class.getDeclaredField("pages");
		f.setAccessible(true);
		Map<String, ?> pages = (Map<String, ?>) f.get(PageCache.getInstance());
		for (int i = 0; i < 2000; i++) {
			ShadowLooper.idleMainLooper();
			synchronized (pages) {
				if (pages.isEmpty()) break;
			}
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	private static EditorController presenter(ActivityDrawingEditor editor) throws Exception {
		Field f = ActivityDrawingEditor.class.getDeclaredField("presenter");
		f.setAccessible(true);
		return (EditorController) f.get(editor);
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
