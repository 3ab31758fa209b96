/*
 * Tests the app-wide recent files list: it holds at most fifteen paths, newest first, and a path
 * added again moves to the front. The list is stored when the main menu pauses, and reloading it
 * drops files that no longer exist. A third test goes through the file chooser: a file deleted in
 * its Explore Files view no longer shows in its Recent view.
 */
package com.pelretix.vectordraw.file;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.find;
import static com.pelretix.vectordraw.Steps.latestDialog;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.saveDrawing;
import static com.pelretix.vectordraw.Steps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recent files list, as the editor adds to it and the app keeps it. */
@RunWith(RobolectricTestRunner.class)
public class RecentFilesTest {

    @Test
    public void keepsTheNewestFirstAndAtMostFifteen() throws Exception {
        RecentFiles recent = App.getRecentFiles();
        List<String> files = new ArrayList<>();
        // Sixteen files are added, one more than the list holds, so the oldest, d0, is dropped.
        for (int i = 0; i < 16; i++) {
            files.add(drawing("d" + i));
            recent.add(files.get(i));
        }
        assertEquals(15, recent.size());
        assertEquals(files.get(15), recent.getFile(0).getPath());
        // Index k holds files[15 - k], so files[1] is last, at index 14.
        assertEquals(files.get(1), recent.getFile(14).getPath());

        recent.add(files.get(5));
        assertEquals(15, recent.size());
        // Before the re-add, files[5] was at index 10; it moves to 0 and 15 to 14 shift down one,
        // so index 10 now holds files[6]. Index 11 (files[4]) and index 14 (files[1]) stay where
        // they were.
        assertEquals(Arrays.asList(files.get(5), files.get(15), files.get(6), files.get(4), files.get(1)),
                Arrays.asList(path(recent, 0), path(recent, 1), path(recent, 10), path(recent, 11), path(recent, 14)));
    }

    @Test
    public void isKeptWhenTheAppPausesAndPrunedOfMissingFiles() throws Exception {
        RecentFiles recent = App.getRecentFiles();
        String a = drawing("a"), b = drawing("b"), c = drawing("c");
        recent.add(a);
        recent.add(b);
        recent.add(c);
        // Pausing the main menu stores the list, so the new RecentFiles below reads what was
        // added.
        Robolectric.buildActivity(MainMenuActivity.class).setup().pause();

        assertTrue(new File(b).delete());
        // The new RecentFiles reads the stored list and skips b, which was deleted after the list
        // was stored, leaving c then a.
        RecentFiles loaded = new RecentFiles();
        assertEquals(Arrays.asList(c, a), Arrays.asList(path(loaded, 0), path(loaded, 1)));
        assertEquals(2, loaded.size());
        // The list in memory still holds b until prune removes the missing file.
        recent.prune();
        assertEquals(Arrays.asList(c, a), Arrays.asList(path(recent, 0), path(recent, 1)));
        assertEquals(2, recent.size());
    }

    /** Load Drawing: a file deleted in Explore Files is gone from the Recent tab's rows at once. */
    @Test
    public void recentTabShowsTheFilesLeftAfterADelete() throws Exception {
        // Each saved drawing's path goes into the list, so the chooser's Recent view shows all
        // three.
        for (String name : new String[]{"one", "two", "three"}) App.getRecentFiles().add(saveDrawing(name).getPath());
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        click(root(menu), "Load Drawing");
        DocFileChooserActivity chooser = start(menu, DocFileChooserActivity.class).get();
        assertNotNull(find(root(chooser), "two"));
        click(root(chooser), "Explore Files");
        // The Explore Files row is found by its text with the file extension; the loop climbs from
        // that text view to the row that is a direct child of the list.
        View row = find(root(chooser), "two.ivydraw");
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        // A long press on the row, as the list takes it.
        assertTrue(row.performLongClick());
        // Running the main looper lets the long press show its menu before Delete is tapped.
        ShadowLooper.idleMainLooper();
        // Delete is tapped in two dialogs in turn, the second one opened by the first.
        click(root(latestDialog()), "Delete");
        click(root(latestDialog()), "Delete");
        click(root(chooser), "Recent");
        assertNotNull(find(root(chooser), "one"));
        assertNotNull(find(root(chooser), "three"));
        assertNull(find(root(chooser), "two"));
    }

    private static String path(RecentFiles recent, int index) {
        return recent.getFile(index).getPath();
    }

    /**
     * Makes an empty drawing file in the drawings directory and returns its path; the assert fails
     * if a file with that name already exists.
     */
    private static String drawing(String name) throws Exception {
        File file = new File(AppStorage.getDrawingsDir(), name + ".ivydraw");
        assertTrue(file.createNewFile());
        return file.getPath();
    }
}
