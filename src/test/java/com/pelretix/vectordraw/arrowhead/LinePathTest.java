/*
 * Exercises the editable line path directly: adding, inserting, splitting, joining, deleting and
 * retyping edges, closing and reopening, reversing, measuring bounds, and writing the path out and
 * reading it back. Most edit tests take the written XML form before an edit and its inverse, then
 * compare it with the form after them, so each round trip must reproduce every node, handle and
 * setting exactly. The helpers written and read pair an XmlWriter with a TokenReader, and assertAt
 * and assertPoint check node positions and points along an edge within EPS. Robolectric runs with
 * native graphics, so Path and Region compute real geometry.
 */
package com.pelretix.vectordraw.arrowhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.FillTypeCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.StringReader;

/** The rules of the editable path: its edits, bounds and file form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinePathTest {

    /**
     * Absolute tolerance for coordinates; the expected curve points are worked out by hand from
     * the Bezier formulas, so EPS only has to absorb float rounding.
     */
    private static final float EPS = 1e-3f;

    /**
     * Serialises the path alone into a fresh writer; comparing these strings is how the round
     * trips below are checked.
     */
    private static String written(LinePath path) {
        XmlWriter xw = new XmlWriter(256);
        path.write(xw);
        return xw.toString();
    }

    /** Reads as a page of a drawing does: with the writer's version (DocWriter's 19) as mark. */
    private static LinePath read(String text) throws Exception {
        TokenReader tk = new TokenReader(new StringReader(text));
        tk.setMark(19);
        return LinePath.readLinePath(tk);
    }

    private static void assertAt(LinePath.Node node, float x, float y) {
        assertEquals(x, node.getX(), EPS);
        assertEquals(y, node.getY(), EPS);
    }

    /**
     * Evaluates the edge at parameter t into a two-element array, x then y, and compares both
     * within EPS.
     */
    private static void assertPoint(LinePath.Edge edge, float t, float x, float y) {
        float[] p = new float[2];
        edge.pointAt(t, p);
        assertEquals(x, p[0], EPS);
        assertEquals(y, p[1], EPS);
    }

    /** Three nodes: a straight edge, then a cubic one, both nodes given keep their handles. */
    private static LinePath zigzag() {
        // Nodes (0,0) and (10,0), then a cubic from (10,0) with handles (10,10) and (20,10) ending
        // at (20,0); the curve tests below trace points of this cubic.
        LinePath path = new LinePath(0, 0, 10, 0);
        path.cubicTo(10, 10, 20, 10, 20, 0);
        return path;
    }

    @Test
    public void addAndInsertNodes() {
        // Starts from (0,0)-(10,0), then adds a quad edge to (20,0) and a straight one to (30,10);
        // edge i starts at node i.
        LinePath path = new LinePath(0, 0, 10, 0);
        assertTrue(path.addEdge(20, 0, LinePath.EdgeType.Quad));
        assertTrue(path.lineTo(30, 10));
        assertEquals(4, path.getNodeCount());
        assertEquals(3, path.getEdgeCount());
        assertEquals(LinePath.EdgeType.Quad, path.getEdgeTypeAt(1));
        assertSame(path.getNode(1), path.getEdge(1).startNode);
        assertAt(path.lastPoint(), 30, 10);

        // Inserting in the middle splits the edge spanning the gap at its chord's middle.
        assertTrue(path.insertPoint(3, LinePath.EdgeType.Cubic));
        assertEquals(5, path.getNodeCount());
        // Index 3 names the gap before node (30,10), so edge 2 from (20,0) to (30,10) is split at
        // ((20+30)/2, (0+10)/2) = (25,5), and the new edge after that point takes the requested
        // Cubic type.
        assertAt(path.getNode(3), 25, 5);
        assertSame(path.getNode(3), path.getEdge(2).endNode);
        assertSame(path.getNode(3), path.getEdge(3).startNode);
        assertSame(path.getNode(4), path.getEdge(3).endNode);
        assertEquals(LinePath.EdgeType.Cubic, path.getEdgeTypeAt(3));

        // At the start of an open path the new node goes before node 0.
        LinePath.Node first = path.getNode(0);
        assertTrue(path.insertPoint(0, LinePath.EdgeType.Linear));
        assertSame(first, path.getNode(1));
        assertSame(first, path.getEdge(0).endNode);
        // After the two inserts there are six nodes, so index 9 is out of range and the call is
        // refused.
        assertFalse(path.insertPoint(9, LinePath.EdgeType.Linear));

        // A closed path takes no appended node.
        assertTrue(path.closeWith(LinePath.EdgeType.Linear));
        assertFalse(path.addEdge(50, 50, LinePath.EdgeType.Linear));
        assertFalse(path.lineTo(50, 50));
    }

    @Test
    public void splitEdgeKeepsTheCurveAndJoinUndoesIt() {
        LinePath path = zigzag();
        String before = written(path);
        // Splitting cubic edge 1 at t = 0.5 puts the new node at x = 0.125·10 + 0.375·10 +
        // 0.375·20 + 0.125·20 = 15 and y = 0.375·10 + 0.375·10 = 7.5.
        assertTrue(path.splitEdge(1));
        assertEquals(4, path.getNodeCount());
        assertAt(path.getNode(2), 15, 7.5f);
        // Each half traces its half of the old curve.
        assertPoint(path.getEdge(1), 0.5f, 11.5625f, 5.625f);
        assertPoint(path.getEdge(2), 0.5f, 18.4375f, 5.625f);
        // Joining edge 1 with the next must restore the single cubic exactly, since the written
        // text is compared character for character.
        assertTrue(path.joinEdges(1));
        assertEquals(before, written(path));

        LinePath quad = new LinePath(0, 0, 10, 20, 20, 0);
        before = written(quad);
        assertTrue(quad.splitEdge(0));
        // The quad (0,0),(10,20),(20,0) splits at (10,10); its first half at t = 0.5 is the old t
        // = 0.25: x = 2·0.75·0.25·10 + 0.0625·20 = 5, y = 2·0.75·0.25·20 = 7.5.
        assertPoint(quad.getEdge(0), 0.5f, 5, 7.5f);
        assertTrue(quad.joinEdges(0));
        assertEquals(before, written(quad));
        // After the join there is only one edge again, so index 1 names no edge and splitting is
        // refused.
        assertFalse(quad.splitEdge(1));
    }

    @Test
    public void deleteNode() {
        LinePath path = zigzag();
        // Nodes (0,0), (10,0), (20,0), (30,0), with straight, cubic and straight edges.
        path.lineTo(30, 0);
        // The edge coming into the deleted node now reaches the node after it.
        assertTrue(path.removePoint(1));
        assertEquals(3, path.getNodeCount());
        assertEquals(2, path.getEdgeCount());
        assertAt(path.getEdge(0).endNode, 20, 0);
        // The first node of an open path goes with its edge.
        assertTrue(path.removePoint(0));
        assertAt(path.getEdge(0).startNode, 20, 0);
        // Two nodes must stay.
        assertFalse(path.canRemovePoint(0));
        assertFalse(path.removePoint(0));

        // A four-node loop (0,0), (10,0), (20,0), (10,-10) with four edges; deleting node 0 keeps
        // it closed with one edge fewer, and the closing edge must now end on the new node 0.
        LinePath closed = zigzag();
        closed.lineTo(10, -10);
        closed.closeWith(LinePath.EdgeType.Linear);
        assertTrue(closed.removePoint(0));
        assertTrue(closed.isClosed());
        assertEquals(3, closed.getEdgeCount());
        assertSame(closed.getNode(0), closed.lastEdge().endNode);
        for (int i = 0; i < closed.getEdgeCount(); i++)
            assertTrue(closed.getEdge(i).isValid());
    }

    @Test
    public void closeAndReopen() {
        // An open L of two straight edges: (0,0)-(10,0)-(10,10).
        LinePath path = new LinePath(0, 0, 10, 0);
        path.lineTo(10, 10);
        String open = written(path);
        assertTrue(path.canClose());
        // No type given: straight when both end edges are straight.
        assertTrue(path.closeWith(null));
        assertTrue(path.isClosed());
        assertEquals(3, path.getEdgeCount());
        assertEquals(LinePath.EdgeType.Linear, path.getEdgeTypeAt(2));
        assertSame(path.getNode(0), path.lastEdge().endNode);
        // Once the path is closed, canClose reports false, so a second close is not offered.
        assertFalse(path.canClose());
        assertTrue(path.canCloseAt(2));
        // closeLoop reopens.
        assertTrue(path.closeLoop());
        assertFalse(path.isClosed());
        // Reopening drops the closing edge, so the written form equals the one taken before
        // closing; a second closeLoop on the now open path returns false.
        assertEquals(open, written(path));
        assertFalse(path.closeLoop());

        LinePath curved = zigzag();
        // zigzag ends with a cubic edge, so with no type given the closing edge becomes Cubic
        // rather than Linear.
        assertTrue(curved.closeWith(null));
        assertEquals(LinePath.EdgeType.Cubic, curved.getEdgeTypeAt(2));

        // Merging the last node onto the start closes without a new edge; joined undoes it.
        LinePath loop = zigzag();
        // The straight edge back to (0,0) puts the fourth node on top of node 0; closeLoopAngled
        // merges the two, leaving three nodes and three edges with node 0 typed Corner.
        loop.lineTo(0, 0);
        assertTrue(loop.closeLoopAngled(ArrowTypes.ArrowStyle.Corner));
        assertEquals(3, loop.getNodeCount());
        assertEquals(3, loop.getEdgeCount());
        assertEquals(ArrowTypes.ArrowStyle.Corner, loop.getNode(0).getType());
        assertTrue(loop.closeLoopJoined());
        assertEquals(4, loop.getNodeCount());
        assertFalse(loop.isClosed());
        assertAt(loop.lastPoint(), 0, 0);

        // Deleting an edge of a closed path opens it there; rotateStartTo closes it back.
        LinePath square = new LinePath(0, 0, 10, 0);
        // A square (0,0), (10,0), (10,10), (0,10) with four straight edges.
        square.lineTo(10, 10);
        square.lineTo(0, 10);
        square.closeWith(LinePath.EdgeType.Linear);
        String closed = written(square);
        // Removing edge 1, from (10,0) to (10,10), leaves an open path running (10,10), (0,10),
        // (0,0), (10,0), which is why node 0 and the last point are where the asserts expect.
        assertTrue(square.rotateStart(1));
        assertFalse(square.isClosed());
        assertAt(square.getNode(0), 10, 10);
        assertAt(square.lastPoint(), 10, 0);
        // The written form after rotateStartTo(1) must match the closed square exactly, closing
        // edge included.
        assertTrue(square.rotateStartTo(1));
        assertEquals(closed, written(square));
    }

    @Test
    public void reverse() {
        LinePath path = zigzag();
        String before = written(path);
        // Reversing makes (20,0) node 0 and moves the cubic to edge 0.
        assertTrue(path.reverse());
        assertAt(path.getNode(0), 20, 0);
        assertAt(path.lastPoint(), 0, 0);
        LinePath.Edge curve = path.getEdge(0);
        assertEquals(LinePath.EdgeType.Cubic, curve.getType());
        // The handles swap ends with the nodes, so the curve is the same.
        assertEquals(20, curve.startHandle.getX(), EPS);
        assertEquals(10, curve.endHandle.getX(), EPS);
        // Reversed, t = 0.25 lands where the old curve had t = 0.75: x = 0.015625·10 + 0.140625·10
        // + 0.421875·20 + 0.421875·20 = 18.4375, y = 5.625.
        assertPoint(curve, 0.25f, 18.4375f, 5.625f);
        // Reversing twice must give back the original written form, node types and handles
        // included.
        assertTrue(path.reverse());
        assertEquals(before, written(path));

        // A closed path keeps its closing edge last.
        path.closeWith(LinePath.EdgeType.Linear);
        path.reverse();
        assertSame(path.getNode(0), path.lastEdge().endNode);
        assertSame(path.lastPoint(), path.lastEdge().startNode);
    }

    @Test
    public void changeEdgeType() {
        // A single quad edge from (0,0) to (20,0) with control point (10,20); the loop samples it
        // at t = 0.25, 0.5 and 0.75.
        LinePath path = new LinePath(0, 0, 10, 20, 20, 0);
        float[][] quad = new float[3][2];
        for (int i = 0; i < 3; i++)
            path.getEdge(0).pointAt(0.25f * (i + 1), quad[i]);
        // Quad to Cubic keeps the curve exactly.
        assertTrue(path.setEdgeType(0, LinePath.EdgeType.Cubic));
        LinePath.Edge edge = path.getEdge(0);
        assertTrue(edge.isValid());
        for (int i = 0; i < 3; i++)
            assertPoint(edge, 0.25f * (i + 1), quad[i][0], quad[i][1]);
        // and back.
        assertTrue(path.setEdgeType(0, LinePath.EdgeType.Quad));
        assertEquals(10, path.getEdge(0).startHandle.getX(), EPS);
        assertEquals(20, path.getEdge(0).startHandle.getY(), EPS);
        // A straight edge keeps no handles, so startHandle becomes null.
        assertTrue(path.setEdgeType(0, LinePath.EdgeType.Linear));
        assertTrue(path.getEdge(0).isValid());
        assertNull(path.getEdge(0).startHandle);
        // Setting the type an edge already has returns false, as does index 3 on a path with a
        // single edge.
        assertFalse(path.setEdgeType(0, LinePath.EdgeType.Linear));
        assertFalse(path.setEdgeType(3, LinePath.EdgeType.Quad));
    }

    @Test
    public void boundsOfACurve() {
        // The cubic bulges above its nodes: its bounds reach the extremum at y = 22.5.
        LinePath cubic = new LinePath(0, 0, 0, 30, 30, 30, 30, 0);
        // For control points (0,0),(0,30),(30,30),(30,0), y(t) = 90·t·(1−t), largest at t = 0.5
        // where it is 22.5; x stays between 0 and 30.
        Bounds b = new Bounds();
        cubic.appendPoints(b);
        assertEquals(0, b.left, EPS);
        assertEquals(30, b.right, EPS);
        assertEquals(0, b.top, EPS);
        assertEquals(22.5f, b.bottom, EPS);

        // The drawn path covers the same area.
        Region area = new Region();
        // Region.setPath fills the Android path within a clip larger than the curve, so its
        // integer bounds should agree with the computed ones to within a pixel.
        area.setPath(cubic.toPath(null), new Region(-100, -100, 100, 100));
        Rect r = area.getBounds();
        assertEquals(30, r.right);
        assertEquals(22.5f, r.bottom, 1f);

        // The same Bounds is reused and a bottom of 0 is expected, so appendPoints must replace
        // the earlier 22.5 rather than extend it; here y(t) = −40·t·(1−t), lowest at −10.
        LinePath quad = new LinePath(0, 0, 10, -20, 20, 0);
        quad.appendPoints(b);
        assertEquals(-10, b.top, EPS);
        assertEquals(0, b.bottom, EPS);
    }

    @Test
    public void simplifyKeepsEveryCorner() {
        // Each point turns the line by more than the tolerance, so all must stay.
        float[] xy = {0, 0, 10, 0, 20, 10, 30, 0, 60, 0, 70, 40, 80, 0};
        Polyline line = new Polyline();
        for (int i = 0; i < xy.length; i += 2) line.add(xy[i], xy[i + 1]);
        // simplify returns true here, and the kept points, a flat x,y array in kept.coords, must
        // be the seven input points in order.
        assertTrue(line.simplify(1f));
        Polyline.PointArray kept = line.points();
        assertEquals(7, kept.size);
        for (int i = 0; i < xy.length; i++) assertEquals(xy[i], kept.coords[i], EPS);
    }

    @Test
    public void writtenAndReadBackIsEqual() throws Exception {
        // The zigzag gains a quad edge to (15,-10), node 1 becomes Mirror, and a cubic edge closes
        // it: four nodes and four edges, with both arrowheads and the even-odd fill in the
        // settings.
        LinePath path = zigzag();
        path.addEdge(15, -10, LinePath.EdgeType.Quad);
        path.getNode(1).setType(ArrowTypes.ArrowStyle.Mirror);
        path.closeWith(LinePath.EdgeType.Cubic);
        LinePathSettings settings = LinePathSettings.createDefault();
        settings.setStyleA(Arrowhead.Triangle);
        settings.setStyleB(Arrowhead.Oval);
        settings.setFillType(FillTypeCodec.FillTypeValue.fromFillType(Path.FillType.EVEN_ODD));
        path.setSettings(settings);

        String text = written(path);
        LinePath back = read(text);
        assertNotNull(back);
        // Writing the read path must reproduce the text exactly, and the fill type must also reach
        // the Android Path that toPath builds.
        assertEquals(text, written(back));
        assertTrue(back.isClosed());
        assertEquals(4, back.getEdgeCount());
        assertEquals(ArrowTypes.ArrowStyle.Mirror, back.getNode(1).getType());
        assertEquals(Path.FillType.EVEN_ODD, back.toPath(null).getFillType());

        LinePath open = new LinePath(1.5f, -2, 3, 4);
        // An open two-node path with fractional and negative coordinates must also come through
        // write, read and write unchanged.
        assertEquals(written(open), written(read(written(open))));
        // Text that is not a line path reads as null rather than as an empty path.
        assertNull(read("XY:{}"));
    }
}
