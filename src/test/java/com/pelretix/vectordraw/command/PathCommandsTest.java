/*
 * Builds each path editing command against a path item set up the way the path tool sets one up.
 * Each command runs through a CommandHistory, and undo, redo and a second undo are checked against
 * the item's written form. Commands that stay active during a drag are begun, driven by an
 * optional Drag callback and then committed; the rest are executed and recorded in one step.
 * Failures are collected in faults rather than thrown, so one run reports every failing command. A
 * warning, or any log message containing "Failed", during a command also counts as a failure.
 */
package com.pelretix.vectordraw.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.arrowhead.Arrowhead;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.arrowhead.LinePath.EdgeType;
import com.pelretix.vectordraw.arrowhead.LinePathSettings;
import com.pelretix.vectordraw.arrowhead.Polyline;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.command2.CommandHistory;
import com.pelretix.vectordraw.command2.CompositeAction;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each path command, built as the path tool builds it and recorded in the history: undo gives
 * back the item as it was written, redo the edit again.
 */
@RunWith(RobolectricTestRunner.class)
public class PathCommandsTest {

    /** The item and its path as written to a drawing. */
    private static String written(ItemSingle item) throws Exception {
        // Writes the placement first, then the path data, so a change to either the item's
        // placement or its path shows in the string.
        XmlWriter xw = new XmlWriter(512);
        item.writePlacement(xw);
        ((PaintablePath) item.getPaintable()).writeTo(xw);
        return xw.toString();
    }

    /**
     * Matches plain and exponent number text such as -12.5 or 3.0E-5.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?(E-?\\d+)?");

    /** Equal written forms, the numbers within the float rounding of a drag replayed in one step. */
    private static void assertForm(String message, String expected, String actual) {
        // The text between numbers must match exactly; a split limit of −1 keeps trailing empty
        // pieces, so a difference in the count or position of numbers also fails here.
        boolean same = Arrays.equals(NUMBER.split(expected, -1), NUMBER.split(actual, -1));
        Matcher e = NUMBER.matcher(expected), a = NUMBER.matcher(actual);
        // Numbers are then compared in pairs, so 10.0000005 and 10.0 pass because they differ by
        // less than 0.001.
        while (same && e.find() && a.find())
            same = Math.abs(Float.parseFloat(e.group()) - Float.parseFloat(a.group())) < 1e-3f;
        // The strict assertEquals runs only after a mismatch, so the failure shows both strings in
        // full.
        if (!same)
            assertEquals(message, expected, actual);
    }

    /** Wraps the path as the path tool does: centred on the item, which is turned by 30 degrees. */
    private static ItemSingle wrap(LinePath path) {
        // The first appendPoints measures the path so it can be shifted to centre on the origin;
        // the second measures it again after the shift, giving the size the item takes.
        Bounds b = new Bounds();
        path.appendPoints(b);
        path.translate(-b.getCenterX(), -b.getCenterY());
        path.appendPoints(b);
        ItemPlacement placement = new ItemPlacement();
        // The item sits at (100,50) in its parent and is turned by 30 degrees, so parent
        // coordinates and path coordinates differ by both a shift and a rotation.
        placement.setPosition(100, 50);
        placement.setSize(b.getWidth(), b.getHeight());
        ItemSingle item = new ItemSingle(placement, new PaintablePath(b.getWidth(), b.getHeight(), path));
        item.setRotation(30);
        return item;
    }

    /** Straight, cubic, quad and straight edges; node 2 keeps its handles, mirrored. */
    private static LinePath openPath() {
        // Nodes (-30,0), (-10,-10), (10,10), (30,0), (40,-20), joined by straight, cubic, quad and
        // straight edges.
        LinePath path = new LinePath(-30, 0, -10, -10, EdgeType.Linear);
        path.addEdge(10, 10, EdgeType.Cubic);
        path.addEdge(30, 0, EdgeType.Quad);
        path.lineTo(40, -20);
        path.getNode(2).setAutoSmooth(false);
        path.getNode(2).setType(ArrowStyle.Mirror);
        path.moveHandle(3, 0, 20);
        return path;
    }

    private static ItemSingle open() {
        return wrap(openPath());
    }

    private static ItemSingle closed() {
        LinePath path = openPath();
        // Closing with a cubic adds a fifth edge, index 4, which the closing-edge split check
        // targets.
        path.closeWith(EdgeType.Cubic);
        return wrap(path);
    }

    /** An open path whose last node has come back onto its first, as the pen leaves it. */
    private static ItemSingle loop() {
        // Nodes (-20,-10), (20,-10), (0,20) and a final (-20,-10) on top of the first; the path is
        // still open.
        LinePath path = new LinePath(-20, -10, 20, -10);
        path.cubicTo(30, 0, 30, 20, 0, 20);
        path.lineTo(-20, -10);
        return wrap(path);
    }

    private static Polyline.PointArray stroke() {
        // Four stroke points simplified with tolerance 1 give the point array the freehand command
        // takes.
        Polyline line = new Polyline();
        line.add(150, 60);
        line.add(160, 70);
        line.add(170, 65);
        line.add(180, 80);
        line.simplify(1);
        return line.points();
    }

    private static LinePathSettings arrows() {
        LinePathSettings settings = LinePathSettings.createDefault();
        settings.setStyleA(Arrowhead.Triangle);
        settings.setStyleB(Arrowhead.OpenArrow);
        return settings;
    }

    /**
     * Clamps the index to the last edge, so for openPath, which has four edges, node 4 takes the
     * type of edge min(4, 3) = 3.
     */
    private static EdgeType edgeTypeOf(ItemSingle item, int node) {
        LinePath path = ((PaintablePath) item.getPaintable()).getPathData();
        return path.getEdgeTypeAt(Math.min(node, path.getEdgeCount() - 1));
    }

    /** What the tool does while the finger moves on, after the command is recorded. */
    private interface Drag {
        /**
         * Called after the command has started and before it is committed, with the item, the
         * command and the history.
         */
        void to(ItemSingle item, Action command, CommandHistory history);
    }

    /**
     * Failure messages from all checks, one per line; it stays empty when every command passes.
     */
    private final StringBuilder faults = new StringBuilder();

    private void check(String name, Supplier<ItemSingle> start, Function<ItemSingle, Action> command) throws Exception {
        check(name, start, command, null);
    }

    /** Records as the path tool does: pen and edge-to commands stay active while dragged. */
    private void check(String name, Supplier<ItemSingle> start, Function<ItemSingle, Action> command, Drag drag) throws Exception {
        // Clearing the log first means only messages from this command are checked at the end.
        ShadowLog.clear();
        ItemSingle item = start.get();
        CommandHistory history = new CommandHistory();
        String before = written(item);
        Action action = command.apply(item);
        // Only these two command types are held open through beginActive, so a drag can go on
        // changing them until commitActive records them.
        boolean active = action instanceof CommandPathEdgePenTo || action instanceof CommandItemPathEdgeTo;
        if (active)
            history.beginActive(action);
        else
            history.executeAndRecord(action);
        if (drag != null)
            drag.to(item, action, history);
        if (active)
            history.commitActive();
        String after = written(item);
        try {
            // An AssertionError at any step ends this command's checks and goes into faults, so
            // the later commands still run.
            assertNotEquals(name + " changes nothing", before, after);
            assertTrue(history.undo());
            assertForm(name + " undone", before, written(item));
            assertTrue(history.redo());
            assertForm(name + " redone", after, written(item));
            assertTrue(history.undo());
            assertForm(name + " undone again", before, written(item));
            // Any log at Log.WARN or above, or any message containing "Failed", marks the command
            // as failing.
            for (ShadowLog.LogItem log : ShadowLog.getLogs())
                assertTrue(name + ": " + log.msg, log.type < Log.WARN && !log.msg.contains("Failed"));
        } catch (AssertionError e) {
            faults.append(e.getMessage()).append('\n');
        }
    }

    /** Node 0 in the item's parent coordinates, where a tap closes the path. */
    private static float[] start(ItemSingle item) {
        // getHandleAt fills loc with node 0's position as seen from the item's parent, the space
        // the commands' coordinates are given in.
        float[] loc = new float[2];
        ((PaintablePath) item.getPaintable()).getHandleAt(item, 0, loc);
        return loc;
    }

    @Test
    public void eachPathCommandIsUndoneAndRedone() throws Exception {
        // Each check builds a fresh item, so no command sees an earlier command's edits.
        check("edge to", PathCommandsTest::open, item -> new CommandItemPathEdgeTo(null, item, 160, 90, EdgeType.Quad));
        check("pen line", PathCommandsTest::open, item -> new CommandPathEdgePenTo(null, item, 160, 90));
        check("pen quad", PathCommandsTest::open, item -> new CommandPathEdgePenTo(null, item, 150, 20, 160, 90, false));
        check("pen cubic", PathCommandsTest::open, item -> new CommandPathEdgePenTo(null, item, 140, 20, 150, 100, 160, 90));
        check("edge to, dragged", PathCommandsTest::open, item -> new CommandItemPathEdgeTo(null, item, 160, 90, EdgeType.Cubic),
                (item, a, h) -> ((CommandItemPathEdgeTo) a).moveTo(170, 95));
        check("pen line raised to quad", PathCommandsTest::open, item -> new CommandPathEdgePenTo(null, item, 160, 90),
                (item, a, h) -> ((CommandPathEdgePenTo) a).changeCurve(true, 150, 100, null));
        check("pen quad raised to cubic", PathCommandsTest::open, item -> new CommandPathEdgePenTo(null, item, 150, 20, 160, 90, true),
                (item, a, h) -> ((CommandPathEdgePenTo) a).changeCurve(true, 150, 110, ArrowStyle.Corner));
        check("pen cubic control dragged", PathCommandsTest::open, item -> new CommandPathEdgePenTo(null, item, 140, 20, 150, 100, 160, 90),
                (item, a, h) -> ((CommandPathEdgePenTo) a).changeCurve(false, 150, 110, ArrowStyle.CornerLs));
        // The pen lands exactly on node 0, and while it is still active the drag adds a merging
        // close to the history's batch, so one undo must remove both the new edge and the merge.
        check("pen onto the start", PathCommandsTest::open, item -> new CommandPathEdgePenTo(null, item, start(item)[0], start(item)[1]),
                (item, a, h) -> h.addToBatch(new ClosePathMergeCommand(null, item, ArrowStyle.Straight)));
        check("freehand", PathCommandsTest::open, item -> new CommandPathEdgeSetting(null, item, stroke()));
        // Freehand then closing are grouped in one CompositeAction, recorded and undone as a
        // single step.
        check("freehand closing", PathCommandsTest::open, item -> {
            CompositeAction group = new CompositeAction();
            group.add(new CommandPathEdgeSetting(null, item, stroke()));
            group.add(new ClosePathCommand(null, item, EdgeType.Cubic));
            return group;
        });
        check("move handle", PathCommandsTest::open, item -> new CommandPathEdgeAnchor(null, item, 2, 90, 20));
        // The drag takes the anchor command from the history rather than casting a, because in the
        // next check a is a CompositeAction.
        check("move handle, dragged", PathCommandsTest::open, item -> new CommandPathEdgeAnchor(null, item, 2, 90, 20),
                (item, a, h) -> ((CommandPathEdgeAnchor) h.getRecentNotBatch()).updateSegment(item, 2, 80, 30));
        check("move handle with node type", PathCommandsTest::open, item -> {
            CompositeAction group = new CompositeAction();
            group.add(new EdgeLinkCommand(item, 3, ArrowStyle.Corner));
            group.add(new CommandPathEdgeAnchor(null, item, 3, 90, 20));
            return group;
        }, (item, a, h) -> ((CommandPathEdgeAnchor) h.getRecentNotBatch()).updateSegment(item, 3, 80, 30));
        check("move node", PathCommandsTest::open, item -> new CommandPathEdgeMarker(null, item, 2, 95, 60),
                (item, a, h) -> ((CommandPathEdgeMarker) h.getRecent()).updatePoint(item, 2, 90, 70));
        // The same node move is made with a LinePath.Length or LinePath.Angle value passed in, and
        // each is dragged once more.
        check("move node, length kept", PathCommandsTest::open,
                item -> new CommandPathEdgeMarker(null, item, 2, new LinePath.Length(1, null, null), 95, 60),
                (item, a, h) -> ((CommandPathEdgeMarker) a).updatePoint(item, 2, 90, 70));
        check("move node, angle kept", PathCommandsTest::open,
                item -> new CommandPathEdgeMarker(null, item, 2, new LinePath.Angle(1, ItemPlacement.Flip.None, 30, null), 95, 60),
                (item, a, h) -> ((CommandPathEdgeMarker) a).updatePoint(item, 2, 90, 70));
        check("handle's node type", PathCommandsTest::open, item -> new EdgeLinkCommand(item, 3, ArrowStyle.Corner));
        check("close", PathCommandsTest::open, item -> new ClosePathCommand(null, item, null));
        check("close cubic", PathCommandsTest::open, item -> new ClosePathCommand(null, item, EdgeType.Cubic));
        check("close onto start", PathCommandsTest::loop, item -> new ClosePathMergeCommand(null, item, ArrowStyle.Corner));
        check("open", PathCommandsTest::closed, item -> new CommandPathOpen(null, item));
        check("delete edge", PathCommandsTest::closed, item -> new RemoveAndBreakEdgeCommand(null, item, 1));
        check("split edge", PathCommandsTest::open, item -> new SplitEdgeCommand(null, item, 1));
        check("split closing edge", PathCommandsTest::closed, item -> new SplitEdgeCommand(null, item, 4));
        // Nodes 0, 2 and 4 are the first, a middle and the last node of the open path, each
        // deleted with the type of its clamped edge.
        for (int node : new int[]{0, 2, 4})
            check("delete node " + node, PathCommandsTest::open, item -> new DeletePointCommand(null, item, node, edgeTypeOf(item, node)));
        check("delete node of closed", PathCommandsTest::closed, item -> new DeletePointCommand(null, item, 0, edgeTypeOf(item, 0)));
        check("edge type", PathCommandsTest::open, item -> new ChangeEdgeTypeCommand(null, item, 1, EdgeType.Quad));
        // Edge 0 of openPath is straight, so this check raises a straight edge to a cubic.
        check("edge type straight", PathCommandsTest::open, item -> new ChangeEdgeTypeCommand(null, item, 0, EdgeType.Cubic));
        check("show handles", PathCommandsTest::open, item -> new SetAutoSmoothCommand(null, item, 1, false));
        check("hide handles", PathCommandsTest::open, item -> new SetAutoSmoothCommand(null, item, 2, true));
        check("hide all handles", PathCommandsTest::open, item -> new SetAutoSmoothAllCommand(null, item, true));
        check("show all handles", PathCommandsTest::open, item -> new SetAutoSmoothAllCommand(null, item, false));
        check("node type", PathCommandsTest::open, item -> new CommandPathFill(item, 2, ArrowStyle.Corner));
        check("path settings", PathCommandsTest::open, item -> new ChangeStyleCommand(item, arrows()));
        check("reverse", PathCommandsTest::open, item -> new PathAddCommand(null, item));
        check("reset handles", PathCommandsTest::open, item -> new GroupCommand(null, item));
        check("realign bounding box", PathCommandsTest::open, item -> new FlattenTransformCommand(null, item));
        // Every collected failure is reported here at once; an empty string means every command
        // passed.
        assertEquals("", faults.toString());
    }
}
