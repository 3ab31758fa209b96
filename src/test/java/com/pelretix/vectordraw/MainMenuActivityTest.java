package com.pelretix.vectordraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.activites.AppHelpActivity;
import com.pelretix.vectordraw.activites.AppSettingsActivity;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.file.DocFileChooserActivity;
import com.pelretix.vectordraw.file.PathChooserActivity;
import com.pelretix.vectordraw.font.FontActivity;
import com.pelretix.vectordraw.file.RecentFiles;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.pagesize.PageSizeActivity;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** The main menu's jobs, from the launcher: each button opens its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest {

    private ActivityController<MainMenuActivity> menuController;
    private MainMenuActivity menu;

    @Before
    public void startMenu() {
        menuController = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu = menuController.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newDrawingAsksPageSizeThenOpensEditorWithIt() throws Exception {
        click(root(menu), "New Drawing");
        Dialog dialog = ShadowDialog.getLatestDialog();
        screenshot(root(dialog), "page-size-dialog");
        // The size list: pick a standard size there, which the dialog takes over.
        click(root(dialog), "Page sizes");
        PageSizeActivity sizes = start(menu, PageSizeActivity.class);
        click(root(sizes), "Standard");
        screenshot(root(sizes), "page-size-list");
        click(root(sizes), "A5");
        assertTrue(sizes.isFinishing());
        click(root(dialog), "OK");
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityDrawingEditor.class.getName(), intent.getComponent().getClassName());
        PageSize a5 = PageSize.ofMillimetres("A5", 148, 210);
        PageSize chosen = PageSize.restore("PageSize", intent.getBundleExtra("PageSizeBundle"));
        assertEquals(a5.getWidthPdu(), chosen.getWidthPdu());
        assertEquals(a5.getHeightPdu(), chosen.getHeightPdu());
        assertEquals(a5.getWidthPdu(), App.getSettings().getLastPicked().getWidthPdu());
    }

    @Test
    public void loadDrawingOpensTheChosenFileInEditor() throws Exception {
        File file = new File(AppStorage.getDrawingsDir(), "walk.ivydraw");
        saveDrawing(file, 300, 200);
        click(root(menu), "Load Drawing");
        menuController.pause();
        DocFileChooserActivity chooser = start(menu, DocFileChooserActivity.class);
        click(root(chooser), "Explore Files");
        screenshot(root(chooser), "file-chooser");
        click(root(chooser), "walk.ivydraw");
        click(root(ShadowDialog.getLatestDialog()), "Open");
        assertTrue(chooser.isFinishing());
        menuController.resume();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(file.getAbsolutePath(), intent.getStringExtra("path"));
        menuController.pause();
        ActivityController<ActivityDrawingEditor> editor = Robolectric.buildActivity(ActivityDrawingEditor.class, intent).setup();
        assertEquals(300f, waitForEditor(editor.get()).getPage().getPageSize().getWidth(), 0.01f);
        // Back in the menu, the opened drawing is kept among the recent files and the menu works.
        editor.get().onBackPressed();
        editor.pause();
        menuController.resume();
        assertEquals(file.getAbsolutePath(), new RecentFiles().getFile(0).getFile().getAbsolutePath());
        click(root(menu), "New Drawing");
        assertNotNull(find(root(ShadowDialog.getLatestDialog()), "Page sizes"));
    }

    @Test
    public void settingsKeepTheirValuesWhenReopened() throws Exception {
        click(root(menu), "Settings");
        ActivityController<AppSettingsActivity> settings = startController(menu, AppSettingsActivity.class);
        ParameterPanel panel = panel(settings.get());
        first(panel.getRow(1).getView(), Spinner.class).setSelection(2);
        first(panel.getRow(2).getView(), EditText.class).setText("24");
        first(panel.getRow(3).getView(), EditText.class).setText("55");
        ShadowLooper.idleMainLooper();
        screenshot(root(settings.get()), "settings");
        settings.pause().stop().destroy();
        menuController.pause().resume();
        click(root(menu), "Settings");
        panel = panel(startController(menu, AppSettingsActivity.class).get());
        assertEquals(2, panel.getRow(1).getItem().getInt2());
        assertEquals(LengthUtil.packLength(Length.LengthUnit.uPoint, 24f), panel.getRow(2).getItem().getInt2());
        assertEquals(55, panel.getRow(3).getItem().getInt2());
        // and they are stored for the next start
        AppSettings stored = new AppSettings();
        stored.setPreferencesName("AppSettings");
        stored.loadPreferences();
        assertEquals(Length.LengthUnit.uInch, stored.getDefaultUnit());
        assertEquals(55, stored.getMaxUndoSteps());
    }

    @Test
    public void iconBarButtonsOpenTheirConfirmations() throws Exception {
        ViewGroup bar = (ViewGroup) first(root(menu), ImageView.class).getParent();
        String[] titles = {"Patch Notes", "Open Store Page", "Email Feedback", "Twitter", "Facebook Page"};
        for (int i = 0; i < titles.length; i++) {
            assertTrue(bar.getChildAt(i).performClick());
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(titles[i], find(root(dialog), titles[i]));
            if (i == 0) screenshot(root(dialog), "patch-notes");
            dialog.dismiss();
        }
        // The notes count as read once shown.
        assertFalse(ExternalLinks.shouldShowPatchNotes());
    }

    @Test
    public void upgradeListsFeaturesAndPurchaseLeavesAppFree() throws Exception {
        click(root(menu), "Upgrade");
        AppFeatureActivity features = start(menu, AppFeatureActivity.class);
        screenshot(root(features), "features");
        assertNotNull(find(root(features), App.getVersionManager().adFree.getName()));
        assertNotNull(find(root(features), App.getVersionManager().objectPropertiesDialog.getDescription()));
        assertEquals(App.getVersionManager().getFeatures().length, first(root(features), ListView.class).getCount());
        click(root(features), "Upgrade to Premium");
        assertFalse(features.isFinishing());
        assertFalse(App.isPremium());
        menuController.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(root(menu), "Upgrade"));
    }

    @Test
    public void resumeReopensAnInterruptedDrawing() throws Exception {
        File file = new File(AppStorage.getDrawingsDir(), "left.ivydraw");
        saveDrawing(file, 250, 150);
        // What the background save leaves when the editor is interrupted.
        menu.getSharedPreferences("ServiceBackgroundSave", 0).edit().putString("RememberDocPath", file.getPath()).commit();
        menuController.pause().resume();
        ActivityDrawingEditor editor = start(menu, ActivityDrawingEditor.class);
        assertEquals(250f, waitForEditor(editor).getPage().getPageSize().getWidth(), 0.01f);
    }

    @Test
    public void settingsFolderIsChosenInPathChooser() throws Exception {
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(AppStorage.loadSharedDir(), "Chosen");
        assertTrue(folder.mkdirs());
        click(root(menu), "Settings");
        ActivityController<AppSettingsActivity> settings = startController(menu, AppSettingsActivity.class);
        ViewGroup row = (ViewGroup) find(root(settings.get()), "Shared Image Folder").getParent();
        tap(row.getChildAt(row.getChildCount() - 1));
        settings.pause();
        PathChooserActivity chooser = start(settings.get(), PathChooserActivity.class);
        click(root(chooser), "Chosen");
        screenshot(root(chooser), "path-chooser");
        click(root(chooser), "Select");
        settings.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(folder.getAbsolutePath(), AppStorage.loadSharedDir().getAbsolutePath());
    }

    @Test
    public void fontScreenListsTheFonts() throws Exception {
        FontActivity.start(menu, menu.getActivityRequest(), 0, null);
        FontActivity fonts = start(menu, FontActivity.class);
        screenshot(root(fonts), "fonts");
        assertTrue(first(root(fonts), ListView.class).getCount() > 0);
    }

    @Test
    public void helpScreenStarts() throws Exception {
        AppHelpActivity help = Robolectric.buildActivity(AppHelpActivity.class).setup().get();
        screenshot(root(help), "help");
        assertFalse(help.isFinishing());
    }

    private static ParameterPanel panel(AppSettingsActivity activity) throws Exception {
        Field field = AppSettingsActivity.class.getDeclaredField("settingsPanel");
        field.setAccessible(true);
        return (ParameterPanel) field.get(activity);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void saveDrawing(File file, float width, float height) throws Exception {
        Document drawing = new Document();
        drawing.addPage(new Page(PageSize.ofPoints(width, height)));
        DrawingDocument doc = new DrawingDocument();
        doc.setDrawing(drawing);
        doc.saveDrawingAs(file);
    }

    /** Waits for the editor's background load and returns its controller. */
    private static EditorController waitForEditor(ActivityDrawingEditor editor) throws Exception {
        Field field = ActivityDrawingEditor.class.getDeclaredField("presenter");
        field.setAccessible(true);
        for (int i = 0; i < 500 && field.get(editor) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(field.get(editor));
        return (EditorController) field.get(editor);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View root(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)
                && view.getParent() instanceof View) view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            assertTrue(list.performItemClick(view, position, list.getItemIdAtPosition(position)));
        } else {
            assertTrue(text + " is not clickable", view.performClick());
        }
        ShadowLooper.idleMainLooper();
    }

    /** A finger down and up at the view's centre. */
    private static void tap(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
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

    /** Starts the activity that from started last, as Android would. */
    private static <T extends Activity> T start(Activity from, Class<T> type) {
        return startController(from, type).get();
    }

    private static <T extends Activity> ActivityController<T> startController(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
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
