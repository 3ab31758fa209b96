/*
 * Robolectric tests that drive PageSizeActivity with dialog results and list long presses, pause
 * it so the user's sizes are written, then build a fresh PageSizeStore on the same paper-sizes
 * file to check what is read back. The file is the state the tests share: one test writes it
 * directly to check how bare numbers are parsed. Another checks the built-in standard list held by
 * App.
 */
package com.pelretix.vectordraw.pagesize;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.field;
import static com.pelretix.vectordraw.Steps.latestDialog;
import static com.pelretix.vectordraw.Steps.root;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.Steps;
import com.pelretix.vectordraw.dialog.PageSizeDialog;
import com.pelretix.vectordraw.file.FileUtils;
import com.pelretix.vectordraw.store.ItemList;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.units.LengthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The user's page sizes (papersizes.txt in the settings folder) and the standard list. */
@RunWith(RobolectricTestRunner.class)
public class PageSizeStoreTest {

    @Test
    public void newUserSizeIsSavedWhenTheScreenPausesAndLoadsBackAtTheNextStart() {
        ActivityController<PageSizeActivity> screen = Robolectric.buildActivity(PageSizeActivity.class).setup();
        // Width in inches and height in millimetres, so comparing the packed values checks that
        // each length keeps its own unit across the save and load.
        PageSize poster = new PageSize("Poster", LengthUtil.packLength(LengthUnit.uInch, 20.5f),
                LengthUtil.packLength(LengthUnit.uMillimetre, 700f));
        // PageSizeDialog's result for "New page size" (request 300).
        screen.get().receiveResult(300, new PageSizeDialog.Arguments(PageSizeDialog.Mode.NEW, null, poster, null));
        // The pause is what triggers the write; the store below reads only the file.
        screen.pause();

        // A new start builds the store as App.onCreate does and reads the file.
        PageSize loaded = find(new PageSizeStore(PageSizeStore.getPaperSizesFile()).getPageSizes(), "Poster");
        assertEquals(poster.getWidthPdu(), loaded.getWidthPdu());
        assertEquals(poster.getHeightPdu(), loaded.getHeightPdu());
    }

    /** Of two sizes of one name, one deleted by a long press on its row is gone at the next start. */
    @Test
    public void deletingOneOfTwoSizesOfTheSameNameIsSaved() throws Exception {
        ActivityController<PageSizeActivity> screen = Robolectric.buildActivity(PageSizeActivity.class).setup();
        for (int i = 0; i < 2; i++) {
            // Widths of 85 and 86 mm give two distinct entries that share the key "Card".
            PageSize card = new PageSize("Card", LengthUtil.packLength(LengthUnit.uMillimetre, 85f + i),
                    LengthUtil.packLength(LengthUnit.uMillimetre, 55f));
            screen.get().receiveResult(300, new PageSizeDialog.Arguments(PageSizeDialog.Mode.NEW, null, card, null));
        }
        // Pausing, resuming and idling the main looper let the list view settle before its rows
        // are searched.
        screen.pause().resume();
        ShadowLooper.idleMainLooper();
        ListView list = ((PageListView) field(screen.get(), "pageList")).getListView();
        View row = Steps.find(list, "Card");
        while (row.getParent() != list) row = (View) row.getParent();
        int position = list.getPositionForView(row);
        // The position doubles as the id argument.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        // The first Delete answers the dialog opened by the long press; the second answers the
        // dialog that appears after it.
        click(root(latestDialog()), "Delete");
        click(root(latestDialog()), "Delete");
        screen.pause();

        ItemList<PageSize> saved = new PageSizeStore(PageSizeStore.getPaperSizesFile()).getPageSizes();
        int cards = 0;
        // Exactly one "Card" must remain, showing only the pressed entry was removed, not every
        // entry of that name.
        for (int i = 0; i < saved.size(); i++) if (saved.getItem(i).getKey().equals("Card")) cards++;
        assertEquals(1, cards);
    }

    @Test
    public void bareNumbersInTheFileAreReadAsDocumentUnitsInTheUsersUnit() {
        // The lengths 85 and 55 are written with no unit attached.
        FileUtils.writeFileQuietly(PageSizeStore.getPaperSizesFile(), "{\"list\":[[\"Card\",85,55]]}");
        PageSize card = find(new PageSizeStore(PageSizeStore.getPaperSizesFile()).getPageSizes(), "Card");
        assertEquals(85f, card.getWidth(), 1e-3f);
        assertEquals(55f, card.getHeight(), 1e-3f);
        // The unit packed into the loaded width must be the settings' default unit.
        assertEquals(App.getSettings().getDefaultUnit(), LengthUtil.unitOf(card.getWidthPdu()));
    }

    @Test
    public void standardListHoldsTheIsoAnsiAndArchSizesInTheirOwnUnits() {
        ItemList<PageSize> standard = App.getStandardSizeStore().getPageSizes();
        assertEquals(27, standard.size());
        PageSize a4 = find(standard, "A4");
        assertEquals(LengthUtil.packLength(LengthUnit.uMillimetre, 210f), a4.getWidthPdu());
        assertEquals(LengthUtil.packLength(LengthUnit.uInch, 11f), find(standard, "Letter (ANSI A)").getHeightPdu());
    }

    /**
     * Returns the first entry whose key matches; a missing name fails the test with an
     * AssertionError rather than returning null.
     */
    private static PageSize find(ItemList<PageSize> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getItem(i).getKey().equals(name)) return list.getItem(i);
        }
        throw new AssertionError(name + " not in the list");
    }
}
