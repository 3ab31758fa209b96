/*
 * Runs the drawing editor under Robolectric, opened the way the main menu opens it. Each test
 * gives the menu a page-size result or a saved drawing's path, and starts the editor from it
 * through Steps. It then works the editor's dialogs, popups and lifecycle, and checks the page,
 * the files written, the intents and services started, and the toasts shown. startMenu runs before
 * every test and builds a fresh MainMenuActivity. newDrawing opens a 640 by 480 point page from
 * that menu. Screenshots of each screen reached are saved along the way.
 */
package com.pelretix.vectordraw;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.field;
import static com.pelretix.vectordraw.Steps.find;
import static com.pelretix.vectordraw.Steps.first;
import static com.pelretix.vectordraw.Steps.latestDialog;
import static com.pelretix.vectordraw.Steps.presenter;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.saveDrawing;
import static com.pelretix.vectordraw.Steps.screenshot;
import static com.pelretix.vectordraw.Steps.settle;
import static com.pelretix.vectordraw.Steps.startEditor;
import static com.pelretix.vectordraw.Steps.tap;
import static com.pelretix.vectordraw.Steps.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.dialog.PageSizeDialog;
import com.pelretix.vectordraw.drawing.ExportSettings;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.file.DocFileChooserActivity;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.ChoiceBar;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.menu.ModeButton;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.paintable.ItemSingle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/** The editor screen's jobs, started as the main menu starts it, and its dialogs' results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class ActivityDrawingEditorTest {

	/**
	 * Built fresh for every test by startMenu; tests hand it results and start the editor from it,
	 * and the restore test checks restore state against it.
	 */
	private MainMenuActivity menu;

	@Before
	public void startMenu() {
		// Storage permissions are granted before the menu is built, so its setup and the file
		// steps of later tests already see them as allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE);
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	@Test
	public void newDrawingOfChosenPageSizeShowsWithBanner() throws Exception {
		// Request code 1 with NEW arguments hands the menu a 400 by 300 point page size, which the
		// editor then opens.
		menu.receiveResult(1, new PageSizeDialog.Arguments(PageSizeDialog.Mode.NEW, PageSize.ofPoints(400, 300)));
		ActivityDrawingEditor editor = startEditor(menu).get();
		Page page = presenter(editor).getPage();
		assertEquals(400f, page.getPageSize().getWidth(), 0.01f);
		assertEquals(300f, page.getPageSize().getHeight(), 0.01f);
		// A new page is expected to hold exactly one item.
		assertEquals(1, page.getItemCount());
		// The Free version shows the banner ad above the editor's bars.
		assertTrue(editor.overlayView instanceof AdView);
		assertTrue(editor.overlayView.isShown());
		screenshot(root(editor), "editor-new");
	}

	@Test
	public void saveAsWritesTheChosenFile() throws Exception {
		ActivityDrawingEditor editor = newDrawing().get();
		// chooseFile(null) only starts the chooser activity; its answer comes back separately,
		// below, through the editor's activity request.
		editor.chooseFile(null);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(DocFileChooserActivity.class.getName(), chooser.getComponent().getClassName());
		File target = new File(AppStorage.getDrawingsDir(), "saved-as.ivydraw");
		// Result code 53 carries the chosen target file, and settle lets the save finish before
		// the checks.
		editor.getActivityRequest().deliverResult(53, target);
		settle();
		assertTrue(target.isFile());
		// Reading the file back proves it was written: its page width is the 640 points newDrawing
		// chose.
		assertEquals(640f, new com.pelretix.vectordraw.document.DrawingDocument(target).loadDrawing().getPage(0).getWidth(), 0.01f);
		assertFalse(presenter(editor).hasUnsavedChanges());
	}

	@Test
	public void exportImageWritesPng() throws Exception {
		ActivityDrawingEditor editor = newDrawing().get();
		// The file name comes from ExportSettings for the base name "drawing", in the export
		// folder; it is deleted first, so the check below passes only if this export wrote it.
		File png = new File(AppStorage.loadExportDir(), new ExportSettings().withExtension("drawing"));
		png.delete();
		((com.pelretix.vectordraw.menu.PopupMenu) field(presenter(editor), "drawingMenu")).showAtBottom(root(editor));
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Export Image");
		settle();
		assertEquals("Export Successfull", ShadowToast.getTextOfLatestToast());
		assertTrue(png.isFile());
		try (InputStream in = new java.io.FileInputStream(png)) {
			// 0x89 is the first byte of the PNG signature, so the file must be a PNG and not
			// merely exist.
			assertEquals(0x89, in.read());
		}
	}

	@Test
	public void svgExportShowsPremiumScreenInFreeVersion() throws Exception {
		ActivityDrawingEditor editor = newDrawing().get();
		// In the Free version, the Export button of this dialog starts the premium screen instead
		// of writing a file.
		editor.exportSvgToFile(new com.pelretix.vectordraw.icon.ExportOptions());
		Dialog dialog = latestDialog();
		screenshot(root(dialog), "svg-export");
		click(root(dialog), "Export");
		Intent premium = shadowOf(editor).getNextStartedActivity();
		assertEquals(AppFeatureActivity.class.getName(), premium.getComponent().getClassName());
	}

	/**
	 * Menu, Share Image, a format, Preview; then Share in the viewer, which pauses before the editor
	 * resumes: the chooser gets the image in that format. Back shares nothing.
	 */
	@Test
	public void previewThenShareSendsImageThroughFileProvider() throws Exception {
		// saveDrawing writes a drawing named "share", and request code 0 with its path makes the
		// editor open it.
		menu.receiveResult(0, saveDrawing("share").getPath());
		ActivityController<ActivityDrawingEditor> c = startEditor(menu);
		ActivityDrawingEditor editor = c.get();
		// Each run holds a format, the viewer button to press, and the expected MIME type; null
		// means no chooser may start.
		String[][] runs = {{"PNG", "Share", "image/png"}, {"JPEG", "Share", "image/jpeg"}, {"PNG", "Back", null}};
		for (String[] run : runs) {
			tapEntry(presenter(editor).bottomBar, "Menu", false);
			click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Share Image");
			Dialog dialog = latestDialog();
			View format = find(root(dialog), "PNG");
			// A spinner shows only its selected entry, so whichever label is found is the selected
			// view, and its parent is the Spinner.
			if (format == null) format = find(root(dialog), "JPEG");
			((Spinner) format.getParent()).setSelection("JPEG".equals(run[0]) ? 0 : 1);
			// Running the queued work lets the spinner's selection reach the dialog before the
			// screenshot and Preview.
			ShadowLooper.idleMainLooper();
			screenshot(root(dialog), "share-image");
			click(root(dialog), "Preview");
			settle();
			Intent preview = shadowOf(editor).getNextStartedActivity();
			assertEquals(TemporaryBitmapActivity.class.getName(), preview.getComponent().getClassName());
			// The editor pauses before the viewer is built, as when a started activity covers it.
			c.pause();
			ActivityController<TemporaryBitmapActivity> viewer = Robolectric.buildActivity(TemporaryBitmapActivity.class, preview).setup();
			// Turning the screen rebuilds the viewer; its buttons and the request stay.
			viewer.recreate();
			screenshot(root(viewer.get()), "preview");
			click(root(viewer.get()), run[1]);
			// The editor resumes only after the viewer pauses, and the viewer is destroyed only
			// after settle, so the share chosen in the viewer must outlast the viewer itself.
			viewer.pause();
			c.resume();
			settle();
			viewer.stop().destroy();
			Intent chooser = shadowOf(editor).getNextStartedActivity();
			// The Back run must start nothing.
			if (run[2] == null) {
				assertNull(chooser);
				continue;
			}
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(run[2], send.getType());
			// A content scheme means the image is shared through a provider, not by a file path.
			Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("content", uri.getScheme());
			try (InputStream in = editor.getContentResolver().openInputStream(uri)) {
				// 0xFF starts a JPEG file and 0x89 starts a PNG file, so the format chosen in the
				// spinner must reach the shared bytes.
				assertEquals("JPEG".equals(run[0]) ? 0xFF : 0x89, in.read());
			}
		}
	}

	@Test
	public void fillStrokeAndEffectDialogsReachTheSelectedItem() throws Exception {
		menu.receiveResult(0, saveDrawing("styles").getPath());
		ActivityDrawingEditor editor = startEditor(menu).get();
		EditorController p = presenter(editor);
		// A release at the origin comes before the style actions; the item read next is the first
		// shape of the page's first item, the one the dialogs must change.
		p.onRelease(0, 0, 0, 0);
		ItemSingle item = (ItemSingle) p.getPage().getItem(0).getShapes().getChild(0);

		p.styleBar.toolbarMenu.fillItem.perform();
		Dialog fill = latestDialog();
		screenshot(root(fill), "fill-style");
		click(root(fill), "Gradient");
		Dialog gradient = latestDialog();
		screenshot(root(gradient), "gradient");
		// Radial, then the corner menu's Reset All (a linear gradient), then Radial again. The Type
		// bar's panel is an anonymous ToolBarPanel, which tapEntry cannot read: its entry runs as a tap would.
		Object dialog = editor.getSupportFragmentManager().findFragmentByTag("DialogGradient");
		// The fragment found by the tag "DialogGradient" gives its private typeSelector by
		// reflection; the selector's model is the Type entry, performed directly.
		ActionItem type = (ActionItem) ((ChoiceBar<?>) field(dialog, "typeSelector")).getWrapper().getModel();
		type.perform();
		click(latestPopup(), "Radial");
		// The first ModeButton of the gradient dialog opens its corner menu.
		tap(first(root(gradient), ModeButton.class));
		click(latestPopup(), "Reset All");
		type.perform();
		click(latestPopup(), "Radial");
		click(root(gradient), "OK");
		click(root(fill), "OK");
		settle();
		// Radial is expected because it was chosen again after Reset All.
		assertEquals(FillGradient.GradientType.Radial, ((FillGradient) item.getFillInternal()).getType2());

		p.styleBar.toolbarMenu.outlineItem.perform();
		Dialog stroke = latestDialog();
		screenshot(root(stroke), "stroke");
		click(root(stroke), "None");
		click(root(stroke), "OK");
		settle();
		// Choosing None in the stroke dialog leaves the item with no stroke at all.
		assertNull(item.getStrokeInternal());

		p.styleBar.toolbarMenu.effectsItem.perform();
		Dialog effects = latestDialog();
		screenshot(root(effects), "effects");
		click(root(effects), "Shadow");
		Dialog shadow = latestDialog();
		screenshot(root(shadow), "fx-shadow");
		click(root(shadow), "OK");
		click(root(effects), "OK");
		settle();
		assertTrue(item.getEffect() instanceof ShadowEffect);
		// The style changes leave the drawing marked as unsaved.
		assertTrue(p.hasUnsavedChanges());
	}

	/** Auto height turned off, then the corner menu's Reset: the row shows the new box's auto height. */
	@Test
	public void textDialogResetShowsTheNewBoxInItsRows() throws Exception {
		EditorController p = presenter(newDrawing().get());
		// Font loading is finished before the text editor opens.
		App.getFontManager().finishLoading();
		p.showTextEditor();
		View text = root(latestDialog());
		// The checkbox is the first CheckBox in the row that holds the "Auto height" label.
		CheckBox autoHeight = first((View) find(text, "Auto height").getParent(), CheckBox.class);
		assertTrue(autoHeight.isChecked());
		click(text, "Auto height");
		assertFalse(autoHeight.isChecked());
		tap(first(text, ModeButton.class));
		click(latestPopup(), "Reset");
		// The expected state comes from a fresh TextBox's default rather than from a fixed value.
		assertEquals("Auto height after Reset", new TextBox().isAutoHeight(), autoHeight.isChecked());
	}

	private static View latestPopup() {
		// The content of the most recent popup window Robolectric recorded.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void drawingLeftByPausingIsRestored() throws Exception {
		ActivityController<ActivityDrawingEditor> c = newDrawing();
		c.pause();
		// Pausing starts ServiceBackgroundSave; Robolectric only records started services, so the
		// test builds the service and runs onHandleIntent itself.
		Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceBackgroundSave.class.getName(), save.getComponent().getClassName());
		Robolectric.buildService(ServiceBackgroundSave.class, save).create().get().onHandleIntent(save);
		assertTrue(new File(AppStorage.getRestoreDir(), "restore.ivydraw").isFile());
		// The editor is destroyed, and the restore state is left for the next start.
		c.stop().destroy();
		assertTrue(ServiceBackgroundSave.hasRestoreState(menu));
		// The app starts again: the main menu finds the restore state and reopens the editor.
		ActivityDrawingEditor editor = startEditor(Robolectric.buildActivity(MainMenuActivity.class).setup().get()).get();
		assertEquals("Recovered Last Drawing", ShadowToast.getTextOfLatestToast());
		assertEquals(640f, presenter(editor).getPage().getWidth(), 0.01f);
		assertTrue(presenter(editor).hasUnsavedChanges());
		// Reopening uses up the restore state, so the same drawing is not recovered twice.
		assertFalse(ServiceBackgroundSave.hasRestoreState(editor));
	}

	@Test
	public void drawingTurnedAfterABackgroundSaveIsNotRecoveredLater() throws Exception {
		ActivityController<ActivityDrawingEditor> c = newDrawing();
		c.pause();
		Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(ServiceBackgroundSave.class, save).create().get().onHandleIntent(save);
		// Recreating and resuming keeps the 640 point page and clears the restore state the save
		// left.
		c.recreate().resume();
		assertEquals(640f, presenter(c.get()).getPage().getWidth(), 0.01f);
		assertFalse(ServiceBackgroundSave.hasRestoreState(c.get()));
	}

	@Test
	public void backWithUnsavedChangesAsksToDiscard() throws Exception {
		ActivityController<ActivityDrawingEditor> c = newDrawing();
		ActivityDrawingEditor editor = c.get();
		// Request code 59 resizes the page from 640 by 480 to 300 by 300 points, which is an
		// unsaved change.
		editor.receiveResult(59, new PageSizeDialog.Arguments(PageSizeDialog.Mode.RESIZE,
			PageSize.ofPoints(640, 480), PageSize.ofPoints(300, 300), null));
		assertTrue(presenter(editor).hasUnsavedChanges());
		editor.onBackPressed();
		// Back does not finish while changes are unsaved; it asks first.
		assertFalse(editor.isFinishing());
		Dialog dialog = latestDialog();
		assertNotNull(find(root(dialog), "Discard changes?"));
		screenshot(root(dialog), "discard");
		click(root(dialog), "OK");
		assertTrue(editor.isFinishing());
		// The discarded drawing is not saved for recovery.
		c.pause();
		// No service starts on pause, so nothing is saved for recovery.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/**
	 * The menu receives a new 640 by 480 point page; the controller is returned so that tests can
	 * drive the editor's lifecycle.
	 */
	private ActivityController<ActivityDrawingEditor> newDrawing() throws Exception {
		menu.receiveResult(1, new PageSizeDialog.Arguments(PageSizeDialog.Mode.NEW, PageSize.ofPoints(640, 480)));
		return startEditor(menu);
	}
}
