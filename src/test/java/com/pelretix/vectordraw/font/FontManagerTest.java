/*
 * Checks the fonts FontManager loads and its favourites. finishLoading must come before any
 * lookup, since the test checks isLoaded after it. A font from the font index is found by its
 * asset path and gives its own cached Typeface, while the default font gives Typeface.DEFAULT. A
 * favourite toggled in the font screen is saved when the screen pauses and matched again by a
 * fresh manager loaded as at start.
 */
package com.pelretix.vectordraw.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.pelretix.vectordraw.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The fonts App loads at start (the default font and those in myFonts/fonts.index) and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    @Test
    public void fontIndexGivesAssetEntriesWithTypefaces() {
        FontManager fonts = App.getFontManager();
        fonts.finishLoading();
        assertTrue(fonts.isLoaded());

        FontEntry lobster = fonts.findFont(FontEntry.FontLocation.Asset, "myFonts/Lobster/Lobster.ttf");
        assertNotNull(lobster);
        // The index entry's key is the font name, not its asset path.
        assertEquals("Lobster", lobster.getKey());
        assertTrue(fonts.getAllFonts().contains(fonts.defaultFont));

        // getTypeface builds the Typeface for an asset entry, which must differ from the default
        // one.
        Typeface typeface = fonts.getTypeface(lobster);
        assertNotNull(typeface);
        assertNotSame(Typeface.DEFAULT, typeface);
        // Typefaces are cached per entry.
        assertSame(typeface, fonts.getTypeface(lobster));
        assertSame(Typeface.DEFAULT, fonts.getTypeface(fonts.defaultFont));
    }

    @Test
    public void toggledFavouriteIsSavedAndLoadedBackAtTheNextStart() {
        FontManager fonts = App.getFontManager();
        fonts.finishLoading();
        ActivityController<FontActivity> screen = Robolectric.buildActivity(FontActivity.class).setup();
        // The star of a font's row toggles it; the screen saves the favourites when it pauses.
        FontEntry lobster = fonts.findFont(FontEntry.FontLocation.Asset, "myFonts/Lobster/Lobster.ttf");
        // Lobster is found again by its asset path, then its star is toggled on.
        fonts.toggleFavourite(lobster);
        assertTrue(fonts.isFavourite(lobster));
        screen.pause();

        // Started again as App.onCreate does: the favourite is matched to the loaded entry.
        FontManager next = started();
        FontEntry again = next.findFont(FontEntry.FontLocation.Asset, "myFonts/Lobster/Lobster.ttf");
        assertTrue(next.isFavourite(again));
        // A count of 1 here and 0 after the favourite is removed shows that getFontCount counts
        // the favourites.
        assertEquals(1, next.getFontCount());
        // The favourite read back is the same object as the loaded entry, not a copy.
        assertSame(again, next.getFont(0));

        // Toggled off and saved, it is gone at the next start.
        next.toggleFavourite(again);
        assertFalse(next.isFavourite(again));
        // The removal is saved directly here, with no screen to pause.
        next.saveFavourites();
        assertEquals(0, started().getFontCount());
    }

    /** A FontManager loaded as App.onCreate loads it. */
    private static FontManager started() {
        // loadFonts is followed by finishLoading, so the manager can be used as soon as it
        // returns.
        FontManager fonts = new FontManager();
        fonts.loadFonts();
        fonts.finishLoading();
        return fonts;
    }
}
