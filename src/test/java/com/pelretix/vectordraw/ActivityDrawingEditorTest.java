package com.pelretix.vectordraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.cache2.PageCache;
import com.pelretix.vectordraw.dialog.PageSizeDialog;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.ExportSettings;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.file.DocFileChooserActivity;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.shape.ShapeFactory;
import com.pelretix.vectordraw.stroke.SolidStroke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** The editor screen's jobs, started as the main menu starts it, and its dialogs' results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class ActivityDrawingEditorTest {

	private MainMenuActivity menu;

	@Before
	public void startMenu() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE);
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	@Test
	public void newDrawingOfChosenPageSizeShowsWithBanner() throws Exception {
		menu.receiveResult(1, new PageSizeDialog.Arguments(PageSizeDialog.Mode.NEW, PageSize.ofPoints(400, 300)));
		ActivityDrawingEditor editor = startEditor(menu).get();
		Page page = presenter(editor).getPage();
		assertEquals(400f, page.getPageSize().getWidth(), 0.01f);
		assertEquals(300f, page.getPageSize().getHeight(), 0.01f);
		assertEquals(1, page.getItemCount());
		// The Free version shows the banner ad above the editor's bars.
		assertTrue(editor.overlayView instanceof AdView);
		assertTrue(editor.overlayView.isShown());
		screenshot(editor, "editor-new");
	}

	@Test
	public void savedDrawingOpensByPath() throws Exception {
		File file = saveDrawing("open");
		menu.receiveResult(0, file.getPath());
		ActivityDrawingEditor editor = startEditor(menu).get();
		Page page = presenter(editor).getPage();
		assertEquals(500f, page.getWidth(), 0.01f);
		assertEquals(1, page.getItem(0).getShapes().getChildCount());
		assertEquals(file.getPath(), App.getRecentFiles().getFile(0).getPath());
		assertFalse(presenter(editor).hasUnsavedChanges());
	}

	@Test
	public void saveAsWritesTheChosenFile() throws Exception {
		ActivityDrawingEditor editor = newDrawing().get();
		editor.chooseFile(null);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(DocFileChooserActivity.class.getName(), chooser.getComponent().getClassName());
		File target = new File(AppStorage.getDrawingsDir(), "saved-as.ivydraw");
		editor.getActivityRequest().deliverResult(53, target);
		settle();
		assertTrue(target.isFile());
		assertEquals(640f, new com.pelretix.vectordraw.document.DrawingDocument(target).loadDrawing().getPage(0).getWidth(), 0.01f);
		assertFalse(presenter(editor).hasUnsavedChanges());
	}

	@Test
	public void exportImageWritesPng() throws Exception {
		ActivityDrawingEditor editor = newDrawing().get();
		File png = new File(AppStorage.loadExportDir(), new ExportSettings().withExtension("drawing"));
		png.delete();
		Field f = EditorController.class.getDeclaredField("drawingMenu");
		f.setAccessible(true);
		((com.pelretix.vectordraw.menu.PopupMenu) f.get(presenter(editor))).showAtBottom(editor.getWindow().getDecorView());
		View label = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Export Image");
		assertTrue(((View) label.getParent()).performClick());
		settle();
		assertEquals("Export Successfull", ShadowToast.getTextOfLatestToast());
		assertTrue(png.isFile());
		try (InputStream in = new java.io.FileInputStream(png)) {
			assertEquals(0x89, in.read());
		}
	}

	@Test
	public void svgExportShowsPremiumScreenInFreeVersion() throws Exception {
		ActivityDrawingEditor editor = newDrawing().get();
		editor.exportSvgToFile(new com.pelretix.vectordraw.icon.ExportOptions());
		Dialog dialog = latestDialog();
		screenshot(dialog, "svg-export");
		click(dialog, "Export");
		Intent premium = shadowOf(editor).getNextStartedActivity();
		assertEquals(AppFeatureActivity.class.getName(), premium.getComponent().getClassName());
		screenshot(Robolectric.buildActivity(AppFeatureActivity.class, premium).setup().get(), "svg-premium");
	}

	@Test
	public void previewThenShareSendsImageThroughFileProvider() throws Exception {
		menu.receiveResult(0, saveDrawing("share").getPath());
		ActivityController<ActivityDrawingEditor> c = startEditor(menu);
		ActivityDrawingEditor editor = c.get();
		PageSize size = presenter(editor).getPage().getPageSize();
		editor.showImageOptions(new com.pelretix.vectordraw.drawing.ExportOptions(), size.getWidthPdu(), size.getHeightPdu());
		Dialog dialog = latestDialog();
		screenshot(dialog, "share-image");
		click(dialog, "Preview");
		settle();
		Intent preview = shadowOf(editor).getNextStartedActivity();
		assertEquals(TemporaryBitmapActivity.class.getName(), preview.getComponent().getClassName());
		c.pause();
		TemporaryBitmapActivity viewer = Robolectric.buildActivity(TemporaryBitmapActivity.class, preview).setup().get();
		screenshot(viewer, "preview");
		File image = new File(AppStorage.getImagesDir(), "tempImage.png");
		java.nio.file.Files.copy(image.toPath(), new File(System.getProperty("screens.dir", "target/screens"), "preview-image.png").toPath(),
			java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		click(viewer.getWindow().getDecorView(), "Share");
		c.resume();
		settle();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		try (InputStream in = editor.getContentResolver().openInputStream(uri)) {
			assertEquals(0x89, in.read());
		}
	}

	@Test
	public void fillStrokeAndEffectDialogsReachTheSelectedItem() throws Exception {
		menu.receiveResult(0, saveDrawing("styles").getPath());
		ActivityDrawingEditor editor = startEditor(menu).get();
		EditorController p = presenter(editor);
		p.onRelease(0, 0, 0, 0);
		ItemSingle item = (ItemSingle) p.getPage().getItem(0).getShapes().getChild(0);

		p.styleBar.toolbarMenu.fillItem.perform();
		Dialog fill = latestDialog();
		screenshot(fill, "fill-style");
		click(fill, "Gradient");
		Dialog gradient = latestDialog();
		screenshot(gradient, "gradient");
		click(gradient, "OK");
		click(fill, "OK");
		settle();
		assertTrue(item.getFillInternal() instanceof FillGradient);

		p.styleBar.toolbarMenu.outlineItem.perform();
		Dialog stroke = latestDialog();
		screenshot(stroke, "stroke");
		click(stroke, "None");
		click(stroke, "OK");
		settle();
		assertNull(item.getStrokeInternal());

		p.styleBar.toolbarMenu.effectsItem.perform();
		Dialog effects = latestDialog();
		screenshot(effects, "effects");
		click(effects, "Shadow");
		Dialog shadow = latestDialog();
		screenshot(shadow, "fx-shadow");
		click(shadow, "OK");
		click(effects, "OK");
		settle();
		assertTrue(item.getEffect() instanceof ShadowEffect);
		assertTrue(p.hasUnsavedChanges());
	}

	@Test
	public void drawingLeftByPausingIsRestored() throws Exception {
		ActivityController<ActivityDrawingEditor> c = newDrawing();
		c.pause();
		Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceBackgroundSave.class.getName(), save.getComponent().getClassName());
		Robolectric.buildService(ServiceBackgroundSave.class, save).create().get().onHandleIntent(save);
		assertTrue(new File(AppStorage.getRestoreDir(), "restore.ivydraw").isFile());
		c.stop().destroy();
		assertTrue(ServiceBackgroundSave.hasRestoreState(menu));
		// The app starts again: the main menu finds the restore state and reopens the editor.
		ActivityDrawingEditor editor = startEditor(Robolectric.buildActivity(MainMenuActivity.class).setup().get()).get();
		assertEquals("Recovered Last Drawing", ShadowToast.getTextOfLatestToast());
		assertEquals(640f, presenter(editor).getPage().getWidth(), 0.01f);
		assertTrue(presenter(editor).hasUnsavedChanges());
		assertFalse(ServiceBackgroundSave.hasRestoreState(editor));
	}

	@Test
	public void backWithUnsavedChangesAsksToDiscard() throws Exception {
		ActivityController<ActivityDrawingEditor> c = newDrawing();
		ActivityDrawingEditor editor = c.get();
		editor.receiveResult(59, new PageSizeDialog.Arguments(PageSizeDialog.Mode.RESIZE,
			PageSize.ofPoints(640, 480), PageSize.ofPoints(300, 300), null));
		assertTrue(presenter(editor).hasUnsavedChanges());
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		Dialog dialog = latestDialog();
		assertTrue(hasText(dialog.getWindow().getDecorView(), "Discard changes?"));
		screenshot(dialog, "discard");
		click(dialog, "OK");
		assertTrue(editor.isFinishing());
		// The discarded drawing is not saved for recovery.
		c.pause();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private ActivityController<ActivityDrawingEditor> newDrawing() throws Exception {
		menu.receiveResult(1, new PageSizeDialog.Arguments(PageSizeDialog.Mode.NEW, PageSize.ofPoints(640, 480)));
		return startEditor(menu);
	}

	/** A 500 x 400 drawing holding one red rectangle with a black outline, saved as the app saves. */
	private static File saveDrawing(String name) throws Exception {
		Document drawing = new Document();
		Page page = new Page(PageSize.ofPoints(500, 400));
		drawing.addPage(page);
		Shape rect = ShapeFactory.createShapeDefault(Shape.ShapeType.Rectangle);
		ItemSingle item = new ItemSingle(0, 0, 0, new PaintableShape(200, 100, rect));
		item.setFill(new SolidFill(Color.RED));
		item.setStroke(new SolidStroke(false, 2f, android.graphics.Paint.Cap.ROUND, android.graphics.Paint.Join.ROUND, 4f, Color.BLACK));
		page.getItem(0).getShapes().addChild(item);
		File file = new File(AppStorage.getDrawingsDir(), name + ".ivydraw");
		drawing.openFile(file).saveDrawingAs(file);
		return file;
	}

	private static ActivityController<ActivityDrawingEditor> startEditor(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(ActivityDrawingEditor.class.getName(), intent.getComponent().getClassName());
		ActivityController<ActivityDrawingEditor> c = Robolectric.buildActivity(ActivityDrawingEditor.class, intent);
		c.setup();
		settle();
		assertNotNull(presenter(c.get()));
		return c;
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

	private static Dialog latestDialog() {
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(Dialog dialog, String text) {
		click(dialog.getWindow().getDecorView(), text);
	}

	private static void click(View root, String text) {
		View view = find(root, text);
		assertNotNull("no view shows " + text, view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static boolean hasText(View root, String text) {
		return find(root, text) != null;
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void screenshot(Dialog dialog, String name) throws Exception {
		screenshot(dialog.getWindow().getDecorView(), name);
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		screenshot(activity.getWindow().getDecorView(), name);
	}

	private static void screenshot(View root, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
