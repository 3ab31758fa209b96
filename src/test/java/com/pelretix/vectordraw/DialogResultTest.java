package com.pelretix.vectordraw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.pagesize.PageSizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
        ShadowLooper.idleMainLooper();
        click(root(controller.get()), "New Drawing");
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());

        // The screen turns: the menu and its dialog are built anew from their saved state.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        MainMenuActivity menu = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(first, dialog);
        assertTrue(dialog.isShowing());

        click(root(dialog), "Page sizes");
        Intent listIntent = shadowOf(menu).getNextStartedActivity();
        assertNotNull(listIntent);
        controller.pause();
        PageSizeActivity list = Robolectric.buildActivity(PageSizeActivity.class, listIntent).setup().get();
        ShadowLooper.idleMainLooper();
        click(root(list), "Standard");
        click(root(list), "A3");
        assertTrue(list.isFinishing());
        controller.resume();
        ShadowLooper.idleMainLooper();

        click(root(dialog), "OK");
        Intent editor = shadowOf(menu).getNextStartedActivity();
        assertNotNull(editor);
        assertEquals(ActivityDrawingEditor.class.getName(), editor.getComponent().getClassName());
        PageSize a3 = PageSize.ofMillimetres("A3", 297, 420);
        PageSize chosen = PageSize.restore("PageSize", editor.getBundleExtra("PageSizeBundle"));
        assertEquals(a3.getWidthPdu(), chosen.getWidthPdu());
        assertEquals(a3.getHeightPdu(), chosen.getHeightPdu());
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Clicks the view showing text, or the list row or clickable parent holding it. */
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
}
