/*
 * Starts the main menu under Robolectric, presses each of its buttons, and checks the screen or
 * dialog that opens. A screen the menu starts is built from the intent it sent, by Steps.start or
 * startEditor, with the menu paused and resumed around it as Android would. Results then come back
 * to the menu or to its dialogs. Several tests also check what is stored afterwards, such as
 * settings, recent files, the last picked page size and the shared folder.
 */
package com.pelretix.vectordraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.field;
import static com.pelretix.vectordraw.Steps.find;
import static com.pelretix.vectordraw.Steps.first;
import static com.pelretix.vectordraw.Steps.latestDialog;
import static com.pelretix.vectordraw.Steps.presenter;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.saveDrawing;
import static com.pelretix.vectordraw.Steps.screenshot;
import static com.pelretix.vectordraw.Steps.start;
import static com.pelretix.vectordraw.Steps.startEditor;
import static com.pelretix.vectordraw.Steps.tap;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.activites.AppHelpActivity;
import com.pelretix.vectordraw.activites.AppSettingsActivity;
import com.pelretix.vectordraw.editors.ParameterPanel;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The main menu's jobs, from the launcher: each button opens its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest {

    /**
     * Kept so tests can pause and resume the menu around the screens it starts.
     */
    private ActivityController<MainMenuActivity> menuController;
    private MainMenuActivity menu;

    @Before
    public void startMenu() {
        menuController = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu = menuController.get();
        // Runs work posted while the menu started, so its buttons respond.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newDrawingAsksPageSizeThenOpensEditorWithIt() throws Exception {
        click(root(menu), "New Drawing");
        Dialog dialog = latestDialog();
        screenshot(root(dialog), "page-size-dialog");
        // The size list: pick a standard size there, which the dialog takes over.
        click(root(dialog), "Page sizes");
        // Builds the size list from the intent the menu sent.
        PageSizeActivity sizes = start(menu, PageSizeActivity.class).get();
        click(root(sizes), "Standard");
        screenshot(root(sizes), "page-size-list");
        click(root(sizes), "A5");
        // Choosing A5 finishes the list with it as the result.
        assertTrue(sizes.isFinishing());
        click(root(dialog), "OK");
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityDrawingEditor.class.getName(), intent.getComponent().getClassName());
        PageSize a5 = PageSize.ofMillimetres("A5", 148, 210);
        PageSize chosen = PageSize.restore("PageSize", intent.getBundleExtra("PageSizeBundle"));
        assertEquals(a5.getWidthPdu(), chosen.getWidthPdu());
        assertEquals(a5.getHeightPdu(), chosen.getHeightPdu());
        // The chosen size is also remembered in the settings as the last picked.
        assertEquals(a5.getWidthPdu(), App.getSettings().getLastPicked().getWidthPdu());
    }

    @Test
    public void loadDrawingOpensTheChosenFileInEditor() throws Exception {
        // Writes walk.ivydraw, a 500-point wide drawing with one shape, for the chooser to list.
        File file = saveDrawing("walk");
        click(root(menu), "Load Drawing");
        menuController.pause();
        DocFileChooserActivity chooser = start(menu, DocFileChooserActivity.class).get();
        click(root(chooser), "Explore Files");
        screenshot(root(chooser), "file-chooser");
        click(root(chooser), "walk.ivydraw");
        // The chooser confirms the file in a dialog before it finishes.
        click(root(latestDialog()), "Open");
        assertTrue(chooser.isFinishing());
        menuController.resume();
        // peek reads the editor intent without taking it from the queue.
        assertEquals(file.getAbsolutePath(), shadowOf(menu).peekNextStartedActivity().getStringExtra("path"));
        menuController.pause();
        ActivityController<ActivityDrawingEditor> editor = startEditor(menu);
        Page page = presenter(editor.get()).getPage();
        assertEquals(500f, page.getPageSize().getWidth(), 0.01f);
        assertEquals(1, page.getItem(0).getShapes().getChildCount());
        // A file just opened has no unsaved changes.
        assertFalse(presenter(editor.get()).hasUnsavedChanges());
        // Back in the menu, the opened drawing is kept among the recent files and the menu works.
        editor.get().onBackPressed();
        editor.pause();
        menuController.resume();
        // The opened file is first among the recent files.
        assertEquals(file.getAbsolutePath(), new RecentFiles().getFile(0).getFile().getAbsolutePath());
        click(root(menu), "New Drawing");
        assertNotNull(find(root(latestDialog()), "Page sizes"));
    }

    @Test
    public void settingsKeepTheirValuesWhenReopened() throws Exception {
        click(root(menu), "Settings");
        ActivityController<AppSettingsActivity> settings = start(menu, AppSettingsActivity.class);
        ParameterPanel panel = panel(settings.get());
        // Row 1 is the unit spinner, row 2 a length and row 3 the undo step limit.
        first(panel.getRow(1).getView(), Spinner.class).setSelection(2);
        first(panel.getRow(2).getView(), EditText.class).setText("24");
        first(panel.getRow(3).getView(), EditText.class).setText("55");
        // Runs the listeners that copy the new values into the rows' items.
        ShadowLooper.idleMainLooper();
        screenshot(root(settings.get()), "settings");
        // Closing the settings screen stores the values.
        settings.pause().stop().destroy();
        menuController.pause().resume();
        click(root(menu), "Settings");
        panel = panel(start(menu, AppSettingsActivity.class).get());
        assertEquals(2, panel.getRow(1).getItem().getInt2());
        // The length is stored packed with its unit, here 24 points.
        assertEquals(LengthUtil.packLength(Length.LengthUnit.uPoint, 24f), panel.getRow(2).getItem().getInt2());
        assertEquals(55, panel.getRow(3).getItem().getInt2());
        // and they are stored for the next start
        AppSettings stored = new AppSettings();
        stored.setPreferencesName("AppSettings");
        stored.loadPreferences();
        // Spinner index 2 is read back as inches.
        assertEquals(Length.LengthUnit.uInch, stored.getDefaultUnit());
        assertEquals(55, stored.getMaxUndoSteps());
    }

    @Test
    public void iconBarButtonsOpenTheirConfirmations() throws Exception {
        // The icon bar is the parent of the menu's first ImageView; its children are taken in the
        // order of titles.
        ViewGroup bar = (ViewGroup) first(root(menu), ImageView.class).getParent();
        String[] titles = {"Patch Notes", "Open Store Page", "Email Feedback", "Twitter", "Facebook Page"};
        for (int i = 0; i < titles.length; i++) {
            // performClick returns true only when the button has a click listener.
            assertTrue(bar.getChildAt(i).performClick());
            ShadowLooper.idleMainLooper();
            Dialog dialog = latestDialog();
            assertNotNull(titles[i], find(root(dialog), titles[i]));
            if (i == 0) screenshot(root(dialog), "patch-notes");
            // Dismissed so latestDialog returns the next button's dialog.
            dialog.dismiss();
        }
        // The notes count as read once shown.
        assertFalse(ExternalLinks.shouldShowPatchNotes());
    }

    @Test
    public void upgradeListsFeaturesAndPurchaseLeavesAppFree() throws Exception {
        click(root(menu), "Upgrade");
        AppFeatureActivity features = start(menu, AppFeatureActivity.class).get();
        screenshot(root(features), "features");
        assertNotNull(find(root(features), App.getVersionManager().adFree.getName()));
        assertNotNull(find(root(features), App.getVersionManager().objectPropertiesDialog.getDescription()));
        // One list row per feature the version manager defines.
        assertEquals(App.getVersionManager().getFeatures().length, first(root(features), ListView.class).getCount());
        click(root(features), "Upgrade to Premium");
        assertFalse(features.isFinishing());
        // Under test the purchase neither finishes the screen nor makes the app premium.
        assertFalse(App.isPremium());
        menuController.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(root(menu), "Upgrade"));
    }

    @Test
    public void resumeReopensAnInterruptedDrawing() throws Exception {
        File file = saveDrawing("left");
        // What the background save leaves when the editor is interrupted.
        menu.getSharedPreferences("ServiceBackgroundSave", 0).edit().putString("RememberDocPath", file.getPath()).commit();
        // Resuming the menu finds the path and starts the editor with that drawing.
        menuController.pause().resume();
        EditorController editor = presenter(startEditor(menu).get());
        assertEquals(500f, editor.getPage().getPageSize().getWidth(), 0.01f);
    }

    @Test
    public void settingsFolderIsChosenInPathChooser() throws Exception {
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(AppStorage.loadSharedDir(), "Chosen");
        // mkdirs returns true only if it created the folder, so it is new and empty.
        assertTrue(folder.mkdirs());
        click(root(menu), "Settings");
        ActivityController<AppSettingsActivity> settings = start(menu, AppSettingsActivity.class);
        ViewGroup row = (ViewGroup) find(root(settings.get()), "Shared Image Folder").getParent();
        // The last child of the row is the control that opens the path chooser.
        tap(row.getChildAt(row.getChildCount() - 1));
        settings.pause();
        PathChooserActivity chooser = start(settings.get(), PathChooserActivity.class).get();
        click(root(chooser), "Chosen");
        screenshot(root(chooser), "path-chooser");
        // Select returns the folder to the settings screen, which takes it on resume.
        click(root(chooser), "Select");
        settings.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(folder.getAbsolutePath(), AppStorage.loadSharedDir().getAbsolutePath());
    }

    @Test
    public void fontScreenListsTheFonts() throws Exception {
        // Starts the font list with request code 0 and no current font.
        FontActivity.start(menu, menu.getActivityRequest(), 0, null);
        FontActivity fonts = start(menu, FontActivity.class).get();
        screenshot(root(fonts), "fonts");
        assertTrue(first(root(fonts), ListView.class).getCount() > 0);
    }

    @Test
    public void helpScreenStarts() throws Exception {
        // The help screen starts without an intent from the menu.
        AppHelpActivity help = Robolectric.buildActivity(AppHelpActivity.class).setup().get();
        screenshot(root(help), "help");
        assertFalse(help.isFinishing());
    }

    private static ParameterPanel panel(AppSettingsActivity activity) throws Exception {
        // The panel sits in the activity's private field settingsPanel.
        return (ParameterPanel) field(activity, "settingsPanel");
    }
}
