/*
 * Registers four icons with names and aliases in a ShapeIconManager and checks how one listing
 * filters them as the search text grows. setFilter returns false when the filter just set is set
 * again, and true here wherever the text changes. getMatchNames lists the matched keys themselves,
 * names and aliases alike.
 */
package com.pelretix.vectordraw.search;

import com.pelretix.vectordraw.icon.IconEntry;
import com.pelretix.vectordraw.icon.ShapeIconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The prefix search of the icon picker: a ShapeIconManager's names and aliases in a PrefixTree,
 * narrowed as the user types into the search box (IconListing.setFilter, as ShapesDialog calls it).
 */
@RunWith(RobolectricTestRunner.class)
public class PrefixTreeTest {

    private static List<String> names(ShapeIconManager.IconListing listing) {
        List<String> out = new ArrayList<>();
        for (IconEntry entry : listing.getEntries()) out.add(entry.getName());
        return out;
    }

    @Test
    public void typingNarrowsByNameAndAlias() {
        ShapeIconManager icons = new ShapeIconManager(ShapeIconManager.IconSet.FontAwesome);
        icons.register(new IconEntry(icons, 3, "arrow-up", new String[]{"arrow-north"}, null, 1f));
        icons.register(new IconEntry(icons, 1, "archive", new String[]{"box"}, null, 1f));
        icons.register(new IconEntry(icons, 2, "bell", new String[]{"alarm", "arrival"}, null, 1f));
        icons.register(new IconEntry(icons, 4, "as", new String[0], null, 1f));
        ShapeIconManager.IconListing listing = icons.newListing();

        assertTrue(listing.setFilter(null));
        // With no filter, entries come in order of the number given at registration (1 archive, 2
        // bell, 3 arrow-up, 4 as), not in registration order or name order.
        assertEquals(List.of("archive", "bell", "arrow-up", "as"), names(listing));
        // Keys from "ar" up to, not including, "as"; an icon found by name and alias comes once,
        // in codepoint order.
        assertTrue(listing.setFilter("ar"));
        // archive matches by name, bell only through its alias arrival, and arrow-up through both
        // its name and arrow-north; as falls outside the range.
        assertEquals(List.of("archive", "bell", "arrow-up"), names(listing));
        assertEquals(List.of("archive", "arrival", "arrow-north", "arrow-up"), listing.getMatchNames("ar"));
        assertTrue(listing.setFilter("arr"));
        // Now archive drops out; bell stays through arrival, and arrow-up stays through its name
        // and alias.
        assertEquals(List.of("bell", "arrow-up"), names(listing));
        assertFalse(listing.setFilter("arr"));
        // Nothing starts with zz, so the listing is empty.
        assertTrue(listing.setFilter("zz"));
        assertTrue(names(listing).isEmpty());
    }
}
