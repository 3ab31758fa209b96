/*
 * Drives the editor's layer panel by taps on a 720 by 480 dp screen: it opens the panel and makes
 * three layers. It then moves the second layer down and up past each end, checking the page's
 * layer order, the panel's selection and the active layer after each move. The panel's rows are
 * checked by their on-screen position, and the result is saved as a screenshot.
 */
package com.pelretix.vectordraw.layer;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.find;
import static com.pelretix.vectordraw.Steps.newDrawing;
import static com.pelretix.vectordraw.Steps.presenter;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.screenshot;
import static com.pelretix.vectordraw.Steps.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.menu.EditorController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The layers panel as the editor shows it, used by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h480dp")
public class LayerPanelTest {

    /** Move Layer Down and Up swap the selected layer with its neighbour, and do nothing at the bottom or top. */
    @Test
    public void layerMovedDownAndUpSwapsWithItsNeighbour() throws Exception {
        ActivityDrawingEditor editor = newDrawing().get();
        EditorController controller = presenter(editor);
        // The Layers entry of the zoom bar opens the layer panel.
        tapEntry(controller.zoomBar, "Layers", false);
        LayerPanel panel = controller.layerPanel;
        // Each New Layer adds one more layer, so the page has three.
        tapEntry(panel.sideToolBarPanel, "New Layer", false);
        tapEntry(panel.sideToolBarPanel, "New Layer", false);
        Page page = controller.getPage();
        Layer one = page.getItem(0), two = page.getItem(1), three = page.getItem(2);
        // Tapping the row labelled "Layer 2" selects the second layer, two, as the one to move.
        click(root(editor), "Layer 2");

        tapEntry(panel.topToolBarPanel, "Move Layer Down", false);
        assertLayers(page, two, one, three);
        // The selection moves with the layer to index 0, and the editor's active layer stays two.
        assertEquals(0, panel.getSelectedIndex());
        assertSame(two.getShapes(), controller.getActiveLayer());
        // At index 0 a further Move Layer Down changes nothing.
        tapEntry(panel.topToolBarPanel, "Move Layer Down", false);
        assertLayers(page, two, one, three);

        tapEntry(panel.topToolBarPanel, "Move Layer Up", false);
        // Two moves up take two from index 0 to index 2, with one and three each shifting down
        // one.
        tapEntry(panel.topToolBarPanel, "Move Layer Up", false);
        assertLayers(page, one, three, two);
        assertEquals(2, panel.getSelectedIndex());
        assertSame(two.getShapes(), controller.getActiveLayer());
        // At the top index, 2, a further Move Layer Up changes nothing.
        tapEntry(panel.topToolBarPanel, "Move Layer Up", false);
        assertLayers(page, one, three, two);
        // The panel lists the layers from the bottom: the moved row is now on top.
        assertTrue(top(root(editor), "Layer 2") < top(root(editor), "Layer 3"));
        screenshot(root(editor), "layers");
    }

    /**
     * Returns the y position of the view with the text, in window coordinates.
     */
    private static int top(View root, String text) {
        int[] at = new int[2];
        find(root, text).getLocationInWindow(at);
        return at[1];
    }

    /** The page's layers, first drawn first. */
    private static void assertLayers(Page page, Layer... layers) {
        // Layers are compared by identity, so the check holds only if moves reorder the same Layer
        // objects rather than replacing them.
        assertEquals(layers.length, page.getItemCount());
        for (int i = 0; i < layers.length; i++) assertSame(layers[i], page.getItem(i));
    }
}
