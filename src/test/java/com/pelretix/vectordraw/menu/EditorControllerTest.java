/*
 * Works the editor's controller with made-up touch events in view pixels, and checks shapes,
 * paths, selection, undo and redo, and SVG export on the active layer. touch and touch2 build each
 * MotionEvent with a rising time field, send it to controller.lockManager, run the main looper and
 * then draw one frame into a scratch canvas before the next event. tap and drag are built from
 * touch. view() reads the viewport, which converts between view pixels and page coordinates. start
 * or startWithTwoShapes must run first in every test, because they set the editor and controller
 * fields that every helper reads.
 */
package com.pelretix.vectordraw.menu;

import static com.pelretix.vectordraw.Steps.click;
import static com.pelretix.vectordraw.Steps.field;
import static com.pelretix.vectordraw.Steps.find;
import static com.pelretix.vectordraw.Steps.first;
import static com.pelretix.vectordraw.Steps.latestDialog;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.tapEntry;
import static org.robolectric.Shadows.shadowOf;
import static com.pelretix.vectordraw.Steps.presenter;
import static com.pelretix.vectordraw.Steps.save;
import static com.pelretix.vectordraw.Steps.startEditor;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.MainMenuActivity;
import com.pelretix.vectordraw.Steps;
import com.pelretix.vectordraw.arrowhead.Arrowhead;
import com.pelretix.vectordraw.arrowhead.ArrowheadDrawable;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.arrowhead.LinePathSettings;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.DrawingView;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.icon.ExportOptions;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.shape.PathIconShape;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The editor as the main menu opens it: tools, selection actions, undo and SVG export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h480dp")
public class EditorControllerTest {

    /**
     * Set by start, startWithTwoShapes or missingIconShapeShownByShapeTool; the helpers below read
     * both fields, so they are null until one of those has run.
     */
    private ActivityDrawingEditor editor;
    private EditorController controller;

    /** Shape tool drag, then select and move it with the selection tool; each step undone and redone. */
    @Test
    public void shapeDrawnSelectedAndMoved() throws Exception {
        start();
        ShapeGroup layer = controller.getActiveLayer();
        ((ShapeTool) field(controller, "shapeTool")).shapeToolMode.toggle();
        // Dragging from (300,200) to (420,300) draws exactly one shape on the active layer.
        drag(300, 200, 420, 300);
        assertEquals(1, layer.getChildCount());
        DrawableNode shape = layer.getChild(0);
        float x = shape.getX(), y = shape.getY();
        // undo and redo return true when they changed something; here they remove the shape and
        // put it back.
        assertTrue(controller.undo());
        assertEquals(0, layer.getChildCount());
        assertTrue(controller.redo());
        assertEquals(1, layer.getChildCount());
        screenshot("editor-shape");

        ((ShapeTool) field(controller, "shapeTool")).shapeToolMode.toggle();
        // A tap inside the shape selects it, which makes the current state an ItemChange.
        tap(360, 250);
        assertTrue(current() instanceof ItemChange);
        // A drag of 40 pixels to the right moves the shape by toWorldLength(40) in x and leaves y
        // unchanged, within half a unit.
        drag(360, 250, 400, 250);
        assertEquals(x + view().toWorldLength(40), layer.getChild(0).getX(), 0.5f);
        assertEquals(y, layer.getChild(0).getY(), 0.5f);
        assertTrue(controller.undo());
        assertEquals(x, layer.getChild(0).getX(), 0.01f);
        assertTrue(controller.redo());
        assertEquals(x + view().toWorldLength(40), layer.getChild(0).getX(), 0.5f);

        // A corner handle, then a side handle: the bounds shown during the drag stay after the lift.
        DrawableNode node = layer.getChild(0);
        // These are the bounds before the handle drags; the checks below compare against them.
        float minX = node.getMinX(), minY = node.getMinY(), maxX = node.getMaxX(), maxY = node.getMaxY();
        // Handles sit just outside the box, by about their radius, the edge hit size.
        float out = 0.8f * com.pelretix.vectordraw.DisplayUtil.getEdgeHitSize();
        // This corner handle sits at maxX and minY in view pixels, each pushed out by 0.8 of the
        // edge hit size, inside the handle's reach.
        float px = view().toViewX(maxX) + out, py = view().toViewY(minY) + out;
        // The drag is 50 pixels right and 30 down: maxX grows by toWorldLength(50) and minY falls
        // by toWorldLength(30), while minX and maxY, the opposite corner, stay put.
        drag(px, py, px + 50, py + 30);
        assertEquals(minX, node.getMinX(), 0.5f);
        assertEquals(maxY, node.getMaxY(), 0.5f);
        assertEquals(maxX + view().toWorldLength(50), node.getMaxX(), 0.5f);
        assertEquals(minY - view().toWorldLength(30), node.getMinY(), 0.5f);
        minY = node.getMinY();
        // The side handle is 1.2 edge hit sizes beyond the right edge, at mid height. Dragging it
        // 40 pixels left after the corner added 50 leaves maxX 10 beyond the original: 50 - 40 =
        // 10.
        px = view().toViewX(node.getMaxX()) + 1.2f * com.pelretix.vectordraw.DisplayUtil.getEdgeHitSize();
        py = view().toViewY(0.5f * (minY + maxY));
        drag(px, py, px - 40, py);
        assertEquals(minX, node.getMinX(), 0.5f);
        assertEquals(maxX + view().toWorldLength(10), node.getMaxX(), 0.5f);
        assertEquals(minY, node.getMinY(), 0.5f);
        assertEquals(maxY, node.getMaxY(), 0.5f);

        // Handles Rotate on: a quarter turn of the side handle about the centre turns the item in place.
        Steps.tap(controller.getZoomSlider());
        // The centre in view pixels; r is the distance from the centre to where the side drag
        // ended, px - 40.
        float cx = view().toViewX(node.getX()), cy = view().toViewY(node.getY());
        float r = px - 40 - cx;
        touch(MotionEvent.ACTION_DOWN, cx + r, cy);
        // Six steps of PI/12, 15 degrees each, follow the circle to 90 degrees, and the lift at
        // (cx, cy + r) is a quarter turn from the start.
        for (int i = 1; i <= 6; i++) touch(MotionEvent.ACTION_MOVE, cx + r * (float) Math.cos(i * Math.PI / 12), cy + r * (float) Math.sin(i * Math.PI / 12));
        touch(MotionEvent.ACTION_UP, cx, cy + r);
        // Only the size of the turn is checked, not its sign; the centre must not move in view
        // pixels.
        assertEquals(90f, Math.abs(node.getRotation()), 1f);
        assertEquals(cx, view().toViewX(node.getX()), 0.5f);
        assertEquals(cy, view().toViewY(node.getY()), 0.5f);
    }

    /** Snap to grid with a grid size of 0, as the Grid dialog hands it back: a dragged-out shape spans the drag. */
    @Test
    public void zeroGridSizeLeavesDraggedShapeInPlace() throws Exception {
        start();
        GridSettings grid = new GridSettings();
        // Parameter 2 is used as the snap switch and parameter 3 as the size, as the local names
        // say.
        Parameter snap = grid.getParameter(2), size = grid.getParameter(3);
        snap.setBoolean2(true);
        grid.storeParameter(snap);
        // The grid size is packed as 0 millimetres.
        size.setInt2(LengthUtil.packLength(Length.LengthUnit.uMillimetre, 0f));
        grid.storeParameter(size);
        // The grid settings go to the editor as a result with request code 50, as the Grid
        // dialog's answer would.
        editor.receiveResult(50, grid);
        ((ShapeTool) field(controller, "shapeTool")).shapeToolMode.toggle();
        // The expected corners are converted before the drag, while the viewport is as it was when
        // the drag started.
        float x1 = view().toWorldX(300), y1 = view().toWorldY(200), x2 = view().toWorldX(420), y2 = view().toWorldY(300);
        drag(300, 200, 420, 300);
        assertEquals("the dragged-out shape is kept", 1, controller.getActiveLayer().getChildCount());
        DrawableNode shape = controller.getActiveLayer().getChild(0);
        // The shape must be centred on the drag's midpoint and span it: a 120 by 100 pixel drag
        // gives those spans in world lengths, with no snapping.
        assertEquals((x1 + x2) / 2, shape.getX(), 0.5f);
        assertEquals((y1 + y2) / 2, shape.getY(), 0.5f);
        assertEquals(Math.abs(x2 - x1), shape.getMaxX() - shape.getMinX(), 0.5f);
        assertEquals(Math.abs(y2 - y1), shape.getMaxY() - shape.getMinY(), 0.5f);
    }

    /** Object Properties: a fraction of a degree typed in the negated Rotation row gets the sign a whole degree gets. */
    @Test
    public void propertiesRotationFractionIsNegated() throws Exception {
        start();
        ((ShapeTool) field(controller, "shapeTool")).shapeToolMode.toggle();
        drag(300, 200, 420, 300);
        ((ShapeTool) field(controller, "shapeTool")).shapeToolMode.toggle();
        tap(360, 250);
        DrawableNode shape = controller.getActiveLayer().getChild(0);
        ((ActionItem) controller.propertiesItem).runIfEnabled();
        Dialog dialog = latestDialog();
        EditText rotation = first((View) find(root(dialog), "Rotation").getParent(), EditText.class);
        // IME Done commits the typed 0.5 before OK; the row shows rotation negated, so the item
        // gets -0.5.
        rotation.setText("0.5");
        rotation.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(root(dialog), "OK");
        assertEquals(-0.5f, shape.getRotation(), 1e-3f);
    }

    /**
     * A drawing holding an icon shape whose icon was not found on reading: tapped to select it, then
     * the Shape Tool chosen, the bars draw that shape at its default scale.
     */
    @Test
    public void missingIconShapeShownByShapeTool() throws Exception {
        // Built in memory: one 600 by 400 point page, holding an ItemSingle at (300,200) whose
        // icon shape was made without an icon.
        Document drawing = new Document();
        Page page = new Page(PageSize.ofPoints(600, 400));
        drawing.addPage(page);
        page.getItem(0).getShapes().addChild(new ItemSingle(300, 200, 0, new PaintableShape(200, 100, new PathIconShape(null))));
        File file = new File(AppStorage.getDrawingsDir(), "missing-icon.ivydraw");
        // The drawing is saved and then opened through the menu, so the shape goes through reading
        // from the file.
        drawing.openFile(file).saveDrawingAs(file);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.receiveResult(0, file.getPath());
        editor = startEditor(menu).get();
        controller = presenter(editor);
        // The tap lands at the item's page position converted to view pixels, which selects it.
        tap(view().toViewX(300), view().toViewY(200));
        PaintableShape shape = (PaintableShape) ((ItemSingle) ((ItemChange) current()).getElement()).getPaintable();
        assertNull(((PathIconShape) shape.getShape()).getIcon());
        // With the icon shape selected, the Shape Tool entry must show the secondary bar without
        // failing.
        tapEntry(controller.bottomBar, "Shape Tool", false);
        assertTrue(controller.secondaryBar.getView().isShown());
        screenshot("editor-missing-icon");
    }

    /** A rubber band selects two shapes: align, then group and ungroup; in the Free edition the group button opens the premium screen. */
    @Test
    public void multiSelectionAlignedGroupedAndUngrouped() throws Exception {
        ShapeGroup layer = startWithTwoShapes();
        assertEquals(2, layer.getChildCount());
        SelectionTool select = (SelectionTool) field(controller, "selectionTool");
        select.multiSelectionMode.toggle();
        // The rubber band from (230,130) to (520,360) encloses both shapes, drawn at
        // (250,150)-(330,210) and (400,260)-(500,340).
        drag(230, 130, 520, 360);
        assertEquals(2, ((MultiSelection) current()).getItemCount());

        AlignMenu align = ((AlignPanel) field(select, "selectionHelper")).alignMenu;
        // After Align Left both minX values match; undo brings back a gap of more than 1, and redo
        // aligns them again.
        align.alignLeftItem.runIfEnabled();
        assertEquals(layer.getChild(0).getMinX(), layer.getChild(1).getMinX(), 0.01f);
        assertTrue(controller.undo());
        assertNotEquals(layer.getChild(0).getMinX(), layer.getChild(1).getMinX(), 1f);
        assertTrue(controller.redo());
        assertEquals(layer.getChild(0).getMinX(), layer.getChild(1).getMinX(), 0.01f);

        ((ActionItem) controller.groupItem).runIfEnabled();
        assertEquals(2, layer.getChildCount());
        assertEquals(AppFeatureActivity.class.getName(),
                Shadows.shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        // On a selection of two, toggling makes one group, which stays selected; toggling again
        // ungroups it back to two. Each step is undone and redone.
        controller.toggleGroup();
        assertEquals(1, layer.getChildCount());
        assertTrue(controller.isGroupSelected());
        assertTrue(controller.undo());
        assertEquals(2, layer.getChildCount());
        assertTrue(controller.redo());
        assertEquals(1, layer.getChildCount());
        controller.toggleGroup();
        assertEquals(2, layer.getChildCount());
        assertTrue(controller.undo());
        assertEquals(1, layer.getChildCount());
        assertTrue(controller.redo());
        assertEquals(2, layer.getChildCount());
        screenshot("editor-multi");

        // A second finger turns the rubber band into a pinch, which selects nothing.
        controller.clearSelection(true);
        touch(MotionEvent.ACTION_DOWN, 230, 130);
        touch(MotionEvent.ACTION_MOVE, 520, 360);
        // Pointer index 1 is put into the action bits with ACTION_POINTER_INDEX_SHIFT: a second
        // finger goes down at (600,100) and lifts before the first finger.
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 520, 360, 600, 100);
        touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 520, 360, 600, 100);
        touch(MotionEvent.ACTION_UP, 520, 360);
        // After the pinch the current state must be the empty selection state itself.
        assertSame(controller.getSelectionState().getEmptyState(), current());
    }

    /** One selected shape: bring to front and send to back, duplicate, delete and lock (the lock button asks for premium), each undone and redone. */
    @Test
    public void selectionArrangedDuplicatedDeletedAndLocked() throws Exception {
        ShapeGroup layer = startWithTwoShapes();
        DrawableNode first = layer.getChild(0);
        // (290,180) lies inside the first shape, so the tap selects it.
        tap(290, 180);
        assertSame(first, ((ItemChange) current()).getElement());
        SelectionTool select = (SelectionTool) field(controller, "selectionTool");
        // With two children, bringToFront moves the shape from index 0 to 1, and sendToBack moves
        // it back to 0.
        select.bringToFront.runIfEnabled();
        assertEquals(1, first.getIndexInParent());
        assertTrue(controller.undo());
        assertEquals(0, first.getIndexInParent());
        assertTrue(controller.redo());
        assertEquals(1, first.getIndexInParent());
        select.sendToBack.runIfEnabled();
        assertEquals(0, first.getIndexInParent());

        ((ActionItem) controller.duplicateItem).runIfEnabled();
        assertEquals(3, layer.getChildCount());
        assertTrue(controller.undo());
        assertEquals(2, layer.getChildCount());
        assertTrue(controller.redo());
        assertEquals(3, layer.getChildCount());
        ((ActionItem) controller.deleteItem).runIfEnabled();
        assertEquals(2, layer.getChildCount());
        assertTrue(controller.undo());
        assertEquals(3, layer.getChildCount());
        assertTrue(controller.redo());
        assertEquals(2, layer.getChildCount());

        // The first shape is selected again; lockItem only asks for premium, and toggleLock then
        // locks it directly.
        tap(290, 180);
        ((ActionItem) controller.lockItem).runIfEnabled();
        assertFalse(first.isLocked());
        assertEquals(AppFeatureActivity.class.getName(),
                Shadows.shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        controller.toggleLock();
        assertTrue(first.isLocked());
        assertTrue(controller.undo());
        assertFalse(first.isLocked());
        assertTrue(controller.redo());
        assertTrue(first.isLocked());
    }

    /**
     * The path tool, chosen by touch, drags out a straight line and a curve that end where the finger
     * lifts, the page held still; in Move Points mode its end node is dragged; undo and redo; SVG
     * export holds shape and path.
     */
    @Test
    public void pathDrawnNodeMovedAndExported() throws Exception {
        start();
        ShapeGroup layer = controller.getActiveLayer();
        // The path tool's mode object, used later to choose move mode and to leave the path tool.
        DrawModePath path = controller.drawMode;
        tapEntry(controller.bottomBar, "Path Tool", false);
        choosePathMode("Quadratic Curve");
        // The lift point is converted to page coordinates first; the curve's node 1 must end where
        // the finger lifts.
        float x = view().toWorldX(450), y = view().toWorldY(300);
        drag(250, 250, 450, 300);
        assertEquals(x, node((ItemSingle) layer.getChild(0), 1)[0], 0.5f);
        assertEquals(y, node((ItemSingle) layer.getChild(0), 1)[1], 0.5f);
        // Undo removes the curve, so only the straight line drawn next is on the layer.
        assertTrue(controller.undo());
        choosePathMode("Straight Line");
        x = view().toWorldX(450);
        y = view().toWorldY(150);
        drag(250, 150, 450, 150);
        assertEquals(1, layer.getChildCount());
        ItemSingle item = (ItemSingle) layer.getChild(0);
        assertEquals(x, node(item, 1)[0], 0.5f);
        assertEquals(y, node(item, 1)[1], 0.5f);

        ((ChoiceItem) field(path, "moveModeItem")).select();
        drag(450, 150, 450, 250);
        assertEquals(view().toWorldX(450), node(item, 1)[0], 0.5f);
        assertEquals(view().toWorldY(250), node(item, 1)[1], 0.5f);
        assertTrue(controller.undo());
        assertEquals(view().toWorldY(150), node(item, 1)[1], 0.5f);
        assertTrue(controller.redo());
        assertEquals(view().toWorldY(250), node(item, 1)[1], 0.5f);

        // The path tool is left, the shape tool is turned on, and a shape is drawn.
        path.pathToolAction.toggle();
        ((ShapeTool) field(controller, "shapeTool")).shapeToolMode.toggle();
        drag(300, 300, 380, 360);
        // A ring, chosen as the shapes dialog returns it, has only an Android path: two contours.
        editor.receiveResult(10, new com.pelretix.vectordraw.shape.RingShape());
        drag(500, 300, 580, 360);
        // Three children: the line, the shape and the ring.
        assertEquals(3, layer.getChildCount());
        ExportOptions options = new ExportOptions();
        options.setFilepath(editor.getCacheDir().getPath());
        options.setFilename("drawing");
        File file = controller.exportSvg(options);
        String svg = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // Splitting on "<path " counts three path elements. The regex needs one d holding two
        // subpaths, each from M to Z: the ring's two contours.
        assertEquals(3, svg.split("<path ").length - 1);
        assertTrue(svg.matches("(?s).*<path [^>]* d=\"M [^\"M]* Z M [^\"M]* Z\".*"));
        // The path comes first: its end node, placed by the element's translation, is the moved node.
        Matcher end = Pattern.compile("<path transform=\"translate\\(([-\\d.]+),([-\\d.]+)\\)[^\"]*\" d=\"[^\"]* ([-\\d.]+),([-\\d.]+)\"")
                .matcher(svg);
        assertTrue(end.find());
        assertEquals(node(item, 1)[0], Float.parseFloat(end.group(1)) + Float.parseFloat(end.group(3)), 0.01f);
        assertEquals(node(item, 1)[1], Float.parseFloat(end.group(2)) + Float.parseFloat(end.group(4)), 0.01f);
        screenshot("editor-path");
    }

    /**
     * Edit Mode by touch: a tapped node shows its bar, whose Delete Node removes it; a tapped edge shows
     * its bar, whose Divide in Two splits it. A long press on Edit Path opens the path settings, whose
     * arrowhead goes on the path.
     */
    @Test
    public void pathEditModeBarsAndSettings() throws Exception {
        start();
        DrawModePath path = controller.drawMode;
        PathFocus focus = controller.focusPanel;
        tapEntry(controller.bottomBar, "Path Tool", false);
        choosePathMode("Straight Line");
        // The second drag starts where the first ended, so it extends the same path, giving three
        // nodes.
        drag(150, 150, 300, 150);
        drag(300, 150, 300, 300);
        ItemSingle item = (ItemSingle) controller.getActiveLayer().getChild(0);
        LinePath line = ((PaintablePath) item.getPaintable()).getPathData();
        assertEquals(3, line.getNodeCount());
        choosePathMode("Edit Mode");
        assertTrue(path.pathToolbar.isAttached());

        // The tap at (300,150) selects the middle node, and Delete Node leaves two nodes,
        // (150,150) and (300,300).
        tap(300, 150);
        assertTrue(focus.pointPanel.isAttached());
        assertTrue(path.pathToolbar.isAttached());
        tapEntry(controller.toolbarState, "Delete Node", false);
        assertEquals(2, line.getNodeCount());

        tapEntry(controller.toolbarHolder, "Switch Focus between Nodes and Edges", false);
        // With edges in focus, (225,225) is the midpoint of the one remaining edge; Divide in Two
        // adds a node, giving three.
        tap(225, 225);
        assertTrue(focus.edgePanel.isAttached());
        assertFalse(focus.pointPanel.isAttached());
        tapEntry(controller.toolbarState, "Divide in Two", false);
        assertEquals(3, line.getNodeCount());
        screenshot("editor-path-edge");

        // true asks tapEntry for a long press on Edit Path, which opens the path settings dialog.
        tapEntry(controller.secondaryBar, "Edit Path", true);
        Dialog dialog = latestDialog();
        ArrayList<ThingView> heads = new ArrayList<>();
        arrowheads(root(dialog), heads);
        // The third preview is tapped; its popup's grid item 2 picks Arrowhead.all[2].
        Steps.tap(heads.get(2));
        GridView grid = first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), GridView.class);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        click(root(dialog), "OK");
        // Fresh default settings are handed to the line, and their end style B must then be the
        // arrowhead picked in the dialog.
        LinePathSettings settings = LinePathSettings.createDefault();
        line.applySettings(settings);
        assertEquals(Arrowhead.all[2], settings.getStyleB());
    }

    /** The arrowhead previews of the path settings dialog, start, middle and end. */
    private static void arrowheads(View view, ArrayList<ThingView> found) {
        // Depth first, so the previews are collected in tree order.
        if (view instanceof ThingView && ((ThingView) view).getThing() instanceof ArrowheadDrawable) found.add((ThingView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) arrowheads(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Picks a path mode from the popup of the path tool's Path Mode entry. */
    private void choosePathMode(String mode) throws Exception {
        // false is a plain tap, where the Edit Path step uses true for a long press.
        tapEntry(controller.secondaryBar, "Path Mode", false);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), mode);
    }

    /** On a phone held upright the whole bottom bar is on the screen, and Menu opens by touch. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void bottomBarFitsAnUprightPhone() throws Exception {
        start();
        View bar = controller.bottomBar.getView();
        int[] at = new int[2];
        // The bar's left edge in the window must be at least 0, and its right edge at most the
        // root view's width.
        bar.getLocationInWindow(at);
        assertTrue(at[0] >= 0 && at[0] + bar.getWidth() <= bar.getRootView().getWidth());
        screenshot("editor-upright");
        tapEntry(controller.bottomBar, "Menu", false);
        assertNotNull(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Save As"));
    }

    /** Opens the editor and drags out two shapes with the shape tool. */
    private ShapeGroup startWithTwoShapes() throws Exception {
        start();
        // The two shapes are drawn with the shape tool, which is then toggled off so that later
        // taps select.
        ShapeTool shapes = (ShapeTool) field(controller, "shapeTool");
        shapes.shapeToolMode.toggle();
        drag(250, 150, 330, 210);
        drag(400, 260, 500, 340);
        shapes.shapeToolMode.toggle();
        return controller.getActiveLayer();
    }

    /** A path node in page coordinates, as the path tool finds it. */
    private float[] node(ItemSingle item, int index) {
        float[] at = new float[2];
        // getHandleAt fills the array with the node's position and returns whether it found one;
        // asserting it makes a missing node fail here.
        assertTrue(((PaintablePath) item.getPaintable()).getHandleAt(item, index, at));
        return at;
    }

    private HistoryState current() {
        // The controller's current selection state: an ItemChange for one item or a MultiSelection
        // after a rubber band, and after the pinch the empty state.
        return controller.getSelectionState().getCurrent();
    }

    /**
     * A shared timestamp, 20 ms per event, so event times rise through a whole test; each event's
     * down time stays 1000.
     */
    private long time = 1000;

    /**
     * An offscreen 720 by 480 bitmap; the frame drawn after each event goes here and is never
     * read.
     */
    private final Canvas scratch = new Canvas(Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888));

    private void touch(int action, float x, float y) throws Exception {
        // The event is recycled right after dispatch, so the controller may use it only during the
        // call.
        MotionEvent event = MotionEvent.obtain(1000, time += 20, action, x, y, 0);
        controller.lockManager.dispatchTouchEvent(event);
        event.recycle();
        // Work posted while handling the event runs before the frame is drawn.
        ShadowLooper.idleMainLooper();
        drawFrame(scratch);
    }

    /** A two-finger event: pointer ids 0 and 1 at the given view points. */
    private void touch2(int action, float x0, float y0, float x1, float y1) throws Exception {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[0].y = y0;
        at[1].x = x1;
        at[1].y = y1;
        // Two pointers, with meta and button state 0, x and y precision 1, and device, edge flags,
        // source and flags all 0.
        MotionEvent event = MotionEvent.obtain(1000, time += 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        controller.lockManager.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
        drawFrame(scratch);
    }

    private void tap(float x, float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A one-finger drag in view pixels, in a few steps. */
    private void drag(float x1, float y1, float x2, float y2) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private Viewport view() throws Exception {
        // The private transform field of the drawing view, read by reflection, converts between
        // view pixels and page coordinates.
        return (Viewport) field(controller.lockManager, "transform");
    }

    /** Opens the editor with a page size as MainMenuActivity does and waits for its load. */
    private void start() throws Exception {
        // A bare Activity starts the editor through startWithPageSize with a 600 by 400 point
        // page; startEditor then builds the editor it started.
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityDrawingEditor.startWithPageSize(menu, PageSize.ofPoints(600, 400));
        editor = startEditor(menu).get();
        controller = presenter(editor);
    }

    /** Draws the page as the view's draw thread does after each event; the page is drawn on its surface. */
    private void drawFrame(Canvas canvas) throws Exception {
        ShapeDrawer drawer = new ShapeDrawer();
        drawer.setCanvas(canvas);
        // The private drawFrame of DrawingView is looked up and called on lockManager with a
        // drawer that wraps the given canvas.
        Method frame = DrawingView.class.getDeclaredMethod("drawFrame", ShapeDrawer.class);
        frame.setAccessible(true);
        frame.invoke(controller.lockManager, drawer);
    }

    private void screenshot(String name) throws Exception {
        View root = editor.getWindow().getDecorView();
        // Each side is at least 1 pixel, since createBitmap rejects a size of zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] at = new int[2];
        controller.lockManager.getLocationInWindow(at);
        // The page is drawn first, at the drawing view's place in the window; the shift is undone,
        // and the decor view is then drawn over it from the origin.
        canvas.translate(at[0], at[1]);
        drawFrame(canvas);
        canvas.translate(-at[0], -at[1]);
        root.draw(canvas);
        save(bitmap, name);
    }
}
