/*
 * Checks the FontAwesome icon pack loaded at app start. The test waits for AppStartup, then
 * filters a listing by name and alias prefixes. It also stores an icon shape in a shape item and
 * reads it back through the icon's set and name. names removes duplicate names, so the counts hold
 * even when the pack was loaded more than once.
 */
package com.pelretix.vectordraw.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;

import com.pelretix.vectordraw.AppStartup;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.shape.PathIconShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The FontAwesome icon pack that App loads at start (AppStartup), its search and icon shapes. */
@RunWith(RobolectricTestRunner.class)
public class ShapeIconManagerTest {

    @Test
    public void iconListingIsFilteredByNameAndAliasPrefix() {
        // The pack loads in the background at start, so the test waits for it before using the
        // listing.
        AppStartup.waitUntilLoaded();
        ShapeIconManager.IconListing listing = ShapeIconManager.forIconSet(ShapeIconManager.IconSet.FontAwesome).newListing();
        // The pack holds ten distinct icon names.
        assertEquals(10, names(listing.getEntries()).size());

        // setFilter returns true when the filter changes, so setting the same prefix twice returns
        // false the second time.
        assertTrue(listing.setFilter("arrows"));
        assertEquals(Arrays.asList("arrows", "arrows-h", "arrows-v"), names(listing.getEntries()));
        assertFalse(listing.setFilter("arrows"));
        // Aliases match too: "resize-horizontal" and "resize-vertical", "round" for circle.
        listing.setFilter("resize");
        assertEquals(Arrays.asList("arrows-h", "arrows-v"), names(listing.getEntries()));
        listing.setFilter("zz");
        assertTrue(listing.getEntries().isEmpty());
        // "ro" matches only circle, through its "round" alias; no name in the pack starts with it.
        listing.setFilter("ro");
        assertEquals(Arrays.asList("circle"), names(listing.getEntries()));

        // Cleared, then the same prefix typed again.
        listing.setFilter(null);
        assertEquals(10, names(listing.getEntries()).size());
        listing.setFilter("ro");
        assertEquals(Arrays.asList("circle"), names(listing.getEntries()));
    }

    @Test
    public void iconShapeIsStoredBySetAndNameAndResolvesItsIcon() throws Exception {
        AppStartup.waitUntilLoaded();
        // "FA" is the short name find takes for the FontAwesome set.
        IconEntry star = ShapeIconManager.find("FA", "star");
        assertNotNull(star);
        assertEquals(ShapeIconManager.IconSet.FontAwesome, star.getIconSet());

        // Written and read back as a drawing's shape item is.
        String text = new PaintableShape(20f, 20f, new PathIconShape(star)).writeTo(new XmlWriter(64)).toString();
        PaintableShape back = PaintableShape.parse(new TokenReader(new StringReader(text)));
        assertEquals(star, ((PathIconShape) back.getShape()).getIcon());
        RectF bounds = new RectF();
        // The icon read back must give a path with non-empty bounds, so it resolves to real
        // outline data.
        back.getShape().toPath(new Path()).computeBounds(bounds, true);
        assertFalse(bounds.isEmpty());

        // An icon not in the set leaves the shape empty, and the drawing still loads.
        PaintableShape missing = PaintableShape.parse(new TokenReader(new StringReader(text.replace("star", "nosuch"))));
        assertNull(((PathIconShape) missing.getShape()).getIcon());
        // The star exists only in the FontAwesome set, so asking for it in the "GMI" set gives
        // null.
        assertNull(ShapeIconManager.find("GMI", "star"));
    }

    /** Names in listing order; an icon pack loaded again by a later App start adds the same names. */
    private static List<String> names(List<IconEntry> entries) {
        // Keeps the first of each name, in listing order.
        List<String> names = new ArrayList<>();
        for (IconEntry e : entries) if (!names.contains(e.getName())) names.add(e.getName());
        return names;
    }
}
