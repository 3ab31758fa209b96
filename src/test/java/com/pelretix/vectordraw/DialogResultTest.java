/*
 * Opens the main menu's page size dialog, then recreates the menu, which rebuilds the dialog as a
 * new object. The size list is started from the recreated menu, and its pick must reach the
 * rebuilt dialog. The dialog's OK must then reach the rebuilt menu, which starts the editor with
 * the chosen size. Both results are delivered only on resume, so the order pause, list, resume is
 * required.
 */
package com.pelretix.vectordraw;

import android.app.Dialog;
import android.content.Intent;

import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.pagesize.PageSizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.latestDialog;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A dialog's result reaches the tag that asked for it after the screen is recreated: the main
 * menu's page size dialog, recreated with the menu, takes the size picked in the page size list
 * (a result to the dialog's tag), and its OK reaches the new menu (a result to the activity's tag),
 * which opens the editor with that size.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogResultTest {

    @Test
    public void resultsReachDialogAndActivityAfterRecreation() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Runs work the menu posted while starting, so its buttons are ready to click.
        ShadowLooper.idleMainLooper();
        click(root(controller.get()), "New Drawing");
        Dialog first = latestDialog();
        assertTrue(first.isShowing());

        // The screen turns: the menu and its dialog are built anew from their saved state.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        MainMenuActivity menu = controller.get();
        Dialog dialog = latestDialog();
        // The dialog after recreation is a new object, so a result must be delivered through its
        // tag, not a stored reference.
        assertNotSame(first, dialog);
        assertTrue(dialog.isShowing());

        click(root(dialog), "Page sizes");
        // The menu pauses as the list covers it.
        controller.pause();
        // Builds the activity the menu started, with the menu's intent.
        PageSizeActivity list = start(menu, PageSizeActivity.class).get();
        click(root(list), "Standard");
        click(root(list), "A3");
        // Picking a size finishes the list, which returns it as a result.
        assertTrue(list.isFinishing());
        // On resume the result reaches the rebuilt dialog, and idling runs its update.
        controller.resume();
        ShadowLooper.idleMainLooper();

        click(root(dialog), "OK");
        Intent editor = shadowOf(menu).getNextStartedActivity();
        assertNotNull(editor);
        assertEquals(ActivityDrawingEditor.class.getName(), editor.getComponent().getClassName());
        PageSize a3 = PageSize.ofMillimetres("A3", 297, 420);
        // The editor intent carries the size in the bundle extra PageSizeBundle under the key
        // PageSize.
        PageSize chosen = PageSize.restore("PageSize", editor.getBundleExtra("PageSizeBundle"));
        // Sizes are compared in Pdu, so the name and how the size was built don't matter.
        assertEquals(a3.getWidthPdu(), chosen.getWidthPdu());
        assertEquals(a3.getHeightPdu(), chosen.getHeightPdu());
    }
}
