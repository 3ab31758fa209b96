/*
 * Keeps an editable path as a list of nodes and a list of edges that refer to those same node
 * objects, so moving a node reshapes both edges that meet there. Every edit changes the lists,
 * then recomputes the automatic tangents of the nodes it touched and the handles beside the smooth
 * ones. It also clears endsValid, so the next draw recomputes the arrowhead anchors. Index lookups
 * go through wrap, which makes a closed path cyclic and gives -1 past the ends of an open one.
 * toPath and draw render the path and its arrowheads, and write and readLinePath store it as
 * comma-separated tokens.
 */
package com.pelretix.vectordraw.arrowhead;

import android.graphics.Paint;
import android.graphics.Path;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.FillTypeCodec;
import com.pelretix.vectordraw.menu.GridSettings;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.LengthScale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The editable path of a path item: nodes joined by straight, quadratic and cubic edges, open or
 * closed, with arrowheads at its ends drawn from its {@link LinePathSettings}.
 * <p>
 * Edge i runs from node i to node i + 1; a closed path has one more edge, from the last node back
 * to node 0. Handles are addressed by a packed index: edge {@code i >> 1}, and its start-side
 * handle when {@code i & 1} is 0, its end-side handle when it is 1 (a Quad edge has only the
 * start-side one).
 * </p>
 * <p>
 * A smooth node has its handles placed automatically from its neighbours (they are hidden in the
 * editor); a node that is not smooth keeps its handles where they are put, related to each other
 * by its {@link ArrowTypes.ArrowStyle}. Nodes added with explicit controls (the curve
 * constructors, lineTo, quadLineTo, cubicTo) start not smooth, so the given shape is kept.
 * </p>
 */
public class LinePath {

    /**
     * Written first by write and matched by readLinePath, which returns null when the input does
     * not start with these four characters.
     */
    private static final char[] header = "LP:{".toCharArray();

    /** Steps a curve is cut into for hit tests. */
    private static final int FLATTEN_STEPS = 16;

    /**
     * Edges hold the same Node objects as this list, so a node moved here moves the ends of both
     * edges that meet at it. Edge i always joins node i and node i + 1, or node 0 for a closed
     * path's last edge, so an open path has one edge fewer than nodes and a closed path has as
     * many.
     */
    private final ArrayList<Node> nodes = new ArrayList<>();
    private final ArrayList<Edge> edges = new ArrayList<>();
    /**
     * When true, the last edge is the closing edge from the last node back to node 0, and wrap
     * makes every index cyclic.
     */
    private boolean closed = false;
    /**
     * Never replaced: setSettings and readLinePath copy into this instance, and applySettings
     * copies out of it.
     */
    private final LinePathSettings settings = LinePathSettings.createDefault();

    /** Arrowhead anchors: start, end and middle points with their directions. */
    private final float[] ends = new float[12];
    /**
     * Cleared by every edit and by invalidate, and set only by updateEnds; draw recomputes the
     * anchors when it is false. ends holds A at 0 to 3, B at 4 to 7 and M at 8 to 11, each as x, y
     * and a direction.
     */
    private boolean endsValid = false;

    /** The kind of an edge; code is the number of control points it has. */
    public enum EdgeType {
        /**
         * code is written to the file and readLinePath maps it back with values()[code], so each
         * code must stay equal to its constant's position in this list.
         */
        Linear(0, "Straight Line"),
        Quad(1, "Quadratic Curve"),
        Cubic(2, "Cubic Curve");

        public final int code;
        private final String label;

        EdgeType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * A point of the path with its automatic tangent: the in- and out-tangents are the vectors from
     * the node to where its handles go when it is smooth, and angle is their direction in radians.
     */
    public static class Node {
        private float x, y;
        /**
         * Written only by updateTangent; they are not stored in the file and are recomputed after
         * every read and edit.
         */
        private float inTangentX, inTangentY, outTangentX, outTangentY, angle;
        /**
         * The public constructor therefore gives a smooth node at (0, 0) with the default style;
         * only the package-level constructor takes the flag.
         */
        private boolean smooth = true;
        private ArrowTypes.ArrowStyle type = ArrowTypes.DEFAULT;

        public Node() {
        }

        Node(float x, float y, boolean smooth) {
            this.x = x;
            this.y = y;
            this.smooth = smooth;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

        /**
         * loc must have room for two floats: x goes to loc[0] and y to loc[1].
         */
        public void readInto(float[] loc) {
            loc[0] = x;
            loc[1] = y;
        }

        public float getInTangentX() {
            return inTangentX;
        }

        public float getInTangentY() {
            return inTangentY;
        }

        public void setInTangentX(float x) {
            inTangentX = x;
        }

        public void setInTangentY(float y) {
            inTangentY = y;
        }

        public float getOutTangentX() {
            return outTangentX;
        }

        public float getOutTangentY() {
            return outTangentY;
        }

        /**
         * The out-tangent and the angle are set together because updateTangent derives both from
         * the same direction.
         */
        public void setOutTangent(float x, float y, float angle) {
            outTangentX = x;
            outTangentY = y;
            this.angle = angle;
        }

        public float getAngle() {
            return angle;
        }

        /** True when the node's handles are automatic (smooth), so the editor hides them. */
        public boolean isAutoSmooth() {
            return smooth;
        }

        public void setAutoSmooth(boolean smooth) {
            this.smooth = smooth;
        }

        /** How the node's two handles relate when it is not smooth. */
        public ArrowTypes.ArrowStyle getType() {
            return type;
        }

        public void setType(ArrowTypes.ArrowStyle type) {
            this.type = type;
        }

        /**
         * Copies the tangents and flags as well as the position; LinePath.copy and closeLoopJoined
         * rely on getting an identical node.
         */
        public void copyFrom(Node other) {
            x = other.x;
            y = other.y;
            inTangentX = other.inTangentX;
            inTangentY = other.inTangentY;
            outTangentX = other.outTangentX;
            outTangentY = other.outTangentY;
            angle = other.angle;
            smooth = other.smooth;
            type = other.type;
        }

        /**
         * Moves the node only; moveTo shifts the Cubic handles beside it itself, and Quad controls
         * stay put.
         */
        void offset(float dx, float dy) {
            x += dx;
            y += dy;
        }
    }

    /**
     * One edge from startNode to endNode. A Quad edge has its control in startHandle; a Cubic edge
     * has startHandle by its start and endHandle by its end; the handles are null where the type
     * has none.
     */
    public static class Edge {
        /**
         * These are the path's own node objects, so reassigning them rewires the path;
         * removePoint, insertPoint, splitEdge and joinEdges do this.
         */
        public Node startNode, endNode;
        public Handle startHandle, endHandle;
        /**
         * Must agree with the handles: isValid checks that a Linear edge has none, a Quad only
         * startHandle and a Cubic both.
         */
        public EdgeType type = EdgeType.Linear;

        /** A control point of an edge. */
        public static class Handle {
            public float x, y;

            Handle(float x, float y) {
                this.x = x;
                this.y = y;
            }

            public float getX() {
                return x;
            }

            public float getY() {
                return y;
            }

            public void setX(float x) {
                this.x = x;
            }

            public void setY(float y) {
                this.y = y;
            }

            public void set(float x, float y) {
                this.x = x;
                this.y = y;
            }

            public void copyInto(float[] loc) {
                loc[0] = x;
                loc[1] = y;
            }
        }

        /** A new edge whose controls lie on the chord, at a third and two thirds of it. */
        Edge(Node start, Node end, EdgeType type) {
            startNode = start;
            endNode = end;
            // setType reads startNode and endNode to place the controls, so both must be set
            // first. For example, from (0, 0) to (9, 3) a Cubic gets (3, 1) and (6, 2), and a Quad
            // gets (4.5, 1.5).
            setType(type);
        }

        Edge(Node start, Node end, Edge other) {
            startNode = start;
            endNode = end;
            // New Handle objects are made, so a copy never shares a control with the edge it came
            // from.
            type = other.type;
            if (other.startHandle != null)
                startHandle = new Handle(other.startHandle.x, other.startHandle.y);
            if (other.endHandle != null)
                endHandle = new Handle(other.endHandle.x, other.endHandle.y);
        }

        public EdgeType getType() {
            return type;
        }

        /** Whether the edge has the handle at its start (0) or end (1) side. */
        public boolean hasHandle(int end) {
            return (end == 0 ? startHandle : endHandle) != null;
        }

        /** Raises a Linear edge to Quad, or a Quad edge to Cubic, with the new control at x, y. */
        public boolean addControl(float x, float y) {
            // Quad to Cubic keeps the old control as the start handle and puts the new one by the
            // end, which changes the curve's shape. A Cubic edge takes no more controls and
            // returns false.
            switch (type) {
                case Linear:
                    setQuad(x, y);
                    return true;
                case Quad:
                    setCubic(startHandle.x, startHandle.y, x, y);
                    return true;
                default:
                    return false;
            }
        }

        /** The i-th point of the edge from its start: 0 is the start node, then the controls. */
        public float coordX(int i) {
            // i runs from 0 to 3, and a missing handle falls through to the end node. A Linear
            // edge answers its end for 1, 2 and 3; a Quad answers its control for 1 and its end
            // for 2 and 3.
            if (i == 0)
                return startNode.x;
            if (i == 1 && startHandle != null)
                return startHandle.x;
            if (i == 2 && endHandle != null)
                return endHandle.x;
            return endNode.x;
        }

        public float coordY(int i) {
            if (i == 0)
                return startNode.y;
            if (i == 1 && startHandle != null)
                return startHandle.y;
            if (i == 2 && endHandle != null)
                return endHandle.y;
            return endNode.y;
        }

        /** Places the controls at the smooth ends from the nodes' stored tangents. */
        public void recalcControls() {
            recalc(false);
        }

        /** Places the control by one end (a Quad's only control) when that node is smooth. */
        void recalcEnd(boolean atStart) {
            // A Cubic has a handle at each end, so only the one by this node moves, and only when
            // that node is smooth.
            if (type == EdgeType.Cubic) {
                Node n = atStart ? startNode : endNode;
                if (!n.smooth)
                    return;
                if (atStart)
                    startHandle.set(n.x + n.outTangentX, n.y + n.outTangentY);
                else
                    endHandle.set(n.x - n.inTangentX, n.y - n.inTangentY);
            } else {
                // A Quad's single control serves both ends, so it is placed from both nodes'
                // flags; a Linear edge has nothing to place.
                recalc(false);
            }
        }

        /** With all set, both ends are placed as if smooth. */
        void recalc(boolean all) {
            // Worked Quad case: start (0, 0) with out-tangent (2, 0) gives s = (3, 0), and end (6,
            // 0) with in-tangent (2, 0) gives e = (3, 0). With both nodes smooth the control goes
            // to their middle, (3, 0).
            boolean atStart = all || startNode.smooth;
            boolean atEnd = all || endNode.smooth;
            switch (type) {
                case Quad: {
                    // A quad control at 1.5 times a cubic handle gives the same end tangent.
                    float sx = startNode.x + 1.5f * startNode.outTangentX;
                    float sy = startNode.y + 1.5f * startNode.outTangentY;
                    float ex = endNode.x - 1.5f * endNode.inTangentX;
                    float ey = endNode.y - 1.5f * endNode.inTangentY;
                    if (atStart && atEnd)
                        startHandle.set((sx + ex) * 0.5f, (sy + ey) * 0.5f);
                    else if (atStart)
                        startHandle.set(sx, sy);
                    else if (atEnd)
                        startHandle.set(ex, ey);
                    break;
                }
                case Cubic:
                    // The in-tangent points along the direction of travel, so it is subtracted to
                    // put the end handle behind the end node. A Linear edge falls to default and
                    // has no controls to place.
                    if (atStart)
                        startHandle.set(startNode.x + startNode.outTangentX, startNode.y + startNode.outTangentY);
                    if (atEnd)
                        endHandle.set(endNode.x - endNode.inTangentX, endNode.y - endNode.inTangentY);
                    break;
                default:
                    break;
            }
        }

        public boolean isValid() {
            if (startNode == null || endNode == null || type == null)
                return false;
            return (startHandle != null) == (type != EdgeType.Linear)
                    && (endHandle != null) == (type == EdgeType.Cubic);
        }

        public void setLinear() {
            type = EdgeType.Linear;
            startHandle = null;
            endHandle = null;
        }

        /**
         * The existing Handle object is reused when there is one, so a handle taken earlier with
         * getHandle stays attached to the edge; endHandle is dropped.
         */
        public void setQuad(float x, float y) {
            type = EdgeType.Quad;
            startHandle = handle(startHandle, x, y);
            endHandle = null;
        }

        public void setCubic(float x1, float y1, float x2, float y2) {
            type = EdgeType.Cubic;
            startHandle = handle(startHandle, x1, y1);
            endHandle = handle(endHandle, x2, y2);
        }

        private static Handle handle(Handle h, float x, float y) {
            if (h == null)
                return new Handle(x, y);
            h.set(x, y);
            return h;
        }

        /** Sets the type with the controls on the chord. */
        void setType(EdgeType type) {
            // The controls go on the chord between the current node positions, halfway for a Quad
            // and at thirds for a Cubic, so the edge draws as a straight line until they move.
            float dx = endNode.x - startNode.x;
            float dy = endNode.y - startNode.y;
            switch (type) {
                case Quad:
                    setQuad(startNode.x + dx * 0.5f, startNode.y + dy * 0.5f);
                    break;
                case Cubic:
                    setCubic(startNode.x + dx / 3, startNode.y + dy / 3,
                            startNode.x + dx * 2 / 3, startNode.y + dy * 2 / 3);
                    break;
                default:
                    setLinear();
                    break;
            }
        }

        /** The point at t on the edge, written to out. */
        void pointAt(float t, float[] out) {
            // t runs from 0 at the start node to 1 at the end node; a Linear edge interpolates
            // straight between the two.
            switch (type) {
                case Quad:
                    out[0] = BezierMath.quadPoint(t, startNode.x, startHandle.x, endNode.x);
                    out[1] = BezierMath.quadPoint(t, startNode.y, startHandle.y, endNode.y);
                    break;
                case Cubic:
                    out[0] = BezierMath.cubicPoint(t, startNode.x, startHandle.x, endHandle.x, endNode.x);
                    out[1] = BezierMath.cubicPoint(t, startNode.y, startHandle.y, endHandle.y, endNode.y);
                    break;
                default:
                    out[0] = BezierMath.lerp(t, startNode.x, endNode.x);
                    out[1] = BezierMath.lerp(t, startNode.y, endNode.y);
                    break;
            }
        }

        /** The direction of travel at t on the edge, written to out; the chord where it is zero. */
        void directionAt(float t, float[] out) {
            switch (type) {
                case Quad:
                    out[0] = BezierMath.quadDerivative(t, startNode.x, startHandle.x, endNode.x);
                    out[1] = BezierMath.quadDerivative(t, startNode.y, startHandle.y, endNode.y);
                    break;
                case Cubic:
                    out[0] = BezierMath.cubicDerivative(t, startNode.x, startHandle.x, endHandle.x, endNode.x);
                    out[1] = BezierMath.cubicDerivative(t, startNode.y, startHandle.y, endHandle.y, endNode.y);
                    break;
                default:
                    out[0] = 0;
                    out[1] = 0;
                    break;
            }
            // A Linear edge, or a curve whose control sits on the node at that end, yields a zero
            // derivative. The chord then gives the direction, so arrowheads still point along the
            // edge.
            if (out[0] == 0 && out[1] == 0) {
                out[0] = endNode.x - startNode.x;
                out[1] = endNode.y - startNode.y;
            }
            VectorMath.normalize(out);
        }

        void appendTo(Path path) {
            // Adds only the segment to the end node, so the path's current point must already be
            // the start node; toPath arranges this through the previous edge and drawEdge with
            // moveTo.
            switch (type) {
                case Quad:
                    path.quadTo(startHandle.x, startHandle.y, endNode.x, endNode.y);
                    break;
                case Cubic:
                    path.cubicTo(startHandle.x, startHandle.y, endHandle.x, endHandle.y, endNode.x, endNode.y);
                    break;
                default:
                    path.lineTo(endNode.x, endNode.y);
                    break;
            }
        }

        /** Distance from (x, y) to the edge, measured on its flattened curve. */
        float distanceTo(float x, float y) {
            float[] p = new float[2];
            float px = startNode.x, py = startNode.y;
            float best = Float.MAX_VALUE;
            // A straight edge is exactly one chord. A curve is cut into FLATTEN_STEPS chords and
            // the smallest distance to any of them is taken, which approximates the true distance.
            // Since steps is at least 1, Float.MAX_VALUE is never returned.
            int steps = type == EdgeType.Linear ? 1 : FLATTEN_STEPS;
            for (int i = 1; i <= steps; i++) {
                pointAt(i / (float) steps, p);
                best = Math.min(best, VectorMath.distanceToSegment(x, y, px, py, p[0], p[1]));
                px = p[0];
                py = p[1];
            }
            return best;
        }
    }

    /**
     * Keeps the length of edge edgeIndex while one of its nodes is dragged, so the node orbits the
     * other end. The length is taken on the first move, snapped to the grid size.
     */
    public static class Length {
        /**
         * Read by moveTo, which applies the constraint only when this edge touches the node being
         * moved.
         */
        final int edgeIndex;
        private final LengthScale scale;
        private final GridSettings grid;
        /**
         * -1 marks a length that has not been taken yet.
         */
        float length = -1;

        public Length(int edgeIndex, LengthScale scale, GridSettings grid) {
            this.edgeIndex = edgeIndex;
            this.scale = scale;
            this.grid = grid;
        }

        float keep(float current) {
            // Only the first call measures. Later calls return the kept value whatever current is,
            // so one Length serves a whole drag.
            if (length < 0)
                length = grid != null ? grid.snapToGridSize(current) : current;
            return length;
        }

        /** The kept length as shown to the user, or an empty text before the first move. */
        public String format() {
            // Empty also when no scale was given.
            return length < 0 || scale == null ? "" : scale.format(length);
        }
    }

    /**
     * Keeps the direction of edge edgeIndex while one of its nodes is dragged, so the node moves
     * along the edge line. The angle is measured in drawing space (after the item's flip and
     * rotation, in degrees) on the first move and snapped to the grid's rotation steps.
     */
    public static class Angle {
        final int edgeIndex;
        private final ItemPlacement.Flip flip;
        private final double theta;
        private final GridSettings grid;
        /**
         * NaN marks an angle that has not been taken yet; keep returns early once it is set.
         */
        float angle = Float.NaN;
        /** The kept direction in path coordinates. */
        float dirX, dirY;

        public Angle(int edgeIndex, ItemPlacement.Flip flip, double theta, GridSettings grid) {
            this.edgeIndex = edgeIndex;
            // A null flip becomes None, so keep can always read its scale factors.
            this.flip = flip != null ? flip : ItemPlacement.Flip.None;
            this.theta = theta;
            this.grid = grid;
        }

        void keep(float dx, float dy) {
            if (!Float.isNaN(angle))
                return;
            // The flip scales and theta turn the local direction into a drawing-space angle, which
            // is snapped there and then turned back, flip included, into dirX and dirY. For
            // example, with both scales 1, theta 0 and no grid, dx 3 and dy 3 give 45 degrees and
            // a direction of about (0.707, 0.707).
            double local = Math.toDegrees(Math.atan2(dy * flip.getScaleY(), dx * flip.getScaleX()));
            angle = (float) (local + theta);
            if (grid != null)
                angle = grid.snapRotation(angle);
            double back = Math.toRadians(angle - theta);
            dirX = (float) Math.cos(back) * flip.getScaleX();
            dirY = (float) Math.sin(back) * flip.getScaleY();
        }

        /** The kept angle as shown to the user, or an empty text before the first move. */
        public String format() {
            return Float.isNaN(angle) ? "" : AngleUtil.formatAngle(AngleUtil.floatToAngle(angle));
        }
    }

    /**
     * Used only by copy and readLinePath, which fill the lists themselves.
     */
    private LinePath() {
    }

    /** A path of one straight edge, its nodes not smooth. */
    public LinePath(float x1, float y1, float x2, float y2) {
        this(x1, y1, x2, y2, EdgeType.Linear);
        // The delegate made both nodes smooth; clearing the flags afterwards means later smoothing
        // never moves handles by these nodes.
        explicitStart();
    }

    /** A path of one edge of the given type, its controls on the chord; both nodes smooth. */
    public LinePath(float x1, float y1, float x2, float y2, EdgeType type) {
        Node a = new Node(x1, y1, true);
        Node b = new Node(x2, y2, true);
        nodes.add(a);
        nodes.add(b);
        edges.add(new Edge(a, b, type));
        // With two nodes, each tangent lies along the chord with a third of its length. Placing
        // the smooth controls now would put them where setType already did: at the thirds for a
        // Cubic, and for a Quad at the middle, 1.5 thirds from each end.
        updateTangents();
    }

    /** A path of one Quad edge with its control at (cx, cy). */
    public LinePath(float x1, float y1, float cx, float cy, float x3, float y3) {
        this(x1, y1, x3, y3, EdgeType.Quad);
        // The delegate places the control on the chord; explicitStart clears the smooth flags, and
        // setQuad then moves that same Handle to (cx, cy).
        explicitStart().setQuad(cx, cy);
    }

    /** A path of one Cubic edge with its controls given. */
    public LinePath(float x1, float y1, float c1x, float c1y, float c2x, float c2y, float x4, float y4) {
        this(x1, y1, x4, y4, EdgeType.Cubic);
        explicitStart().setCubic(c1x, c1y, c2x, c2y);
    }

    /** Makes both nodes keep their handles as given; returns the one edge. */
    private Edge explicitStart() {
        nodes.get(0).smooth = false;
        nodes.get(1).smooth = false;
        return edges.get(0);
    }

    /** A deep copy of the path and its settings. */
    public LinePath copy() {
        LinePath result = new LinePath();
        // Nodes are copied first, so the edges can be rebuilt against the new node objects.
        for (Node node : nodes) {
            Node n = new Node();
            n.copyFrom(node);
            result.nodes.add(n);
        }
        int count = nodes.size();
        for (int i = 0; i < edges.size(); i++)
            result.edges.add(new Edge(result.nodes.get(i), result.nodes.get((i + 1) % count), edges.get(i)));
        result.closed = closed;
        result.settings.copyFrom(settings);
        return result;
    }

    /** Unpacks the edge index of a packed handle index. */
    public static int halfIndex(int packed) {
        // For example, packed 5 is edge 2, and parity gives 1, its end-side handle; edge e's
        // handles are 2e and 2e + 1.
        return packed >> 1;
    }

    /** Unpacks the end (0 start side, 1 end side) of a packed handle index. */
    public static int parity(int packed) {
        return packed & 1;
    }

    ///////////////////////////////////////////QUERIES/////////////////////////////////

    public int getNodeCount() {
        return nodes.size();
    }

    /**
     * The node at index, or null when an open path has none there; a closed path wraps around, so
     * node -1 is its last node.
     */
    public Node getNode(int index) {
        // Worked: on a closed path of four nodes, -1 gives node 3 and 5 gives node 1; on an open
        // path both give null.
        index = wrap(index, nodes.size());
        return index >= 0 ? nodes.get(index) : null;
    }

    public int getEdgeCount() {
        return edges.size();
    }

    /**
     * The edge at index, or null when an open path has none there; a closed path wraps around, so
     * edge -1 is its closing edge. The path snapshots rely on this for the edges either side of an
     * index.
     */
    public Edge getEdge(int index) {
        index = wrap(index, edges.size());
        return index >= 0 ? edges.get(index) : null;
    }

    public EdgeType getEdgeTypeAt(int index) {
        Edge edge = getEdge(index);
        return edge != null ? edge.type : null;
    }

    /** The handle at a packed index, or null when that edge has no such handle. */
    public Edge.Handle getHandle(int packed) {
        // A negative index is refused before wrapping, because on a closed path wrap would turn
        // the -1 that hit tests use for none into a real edge.
        Edge edge = packed >= 0 ? getEdge(halfIndex(packed)) : null;
        if (edge == null)
            return null;
        // For a Quad edge the end-side handle is null, so an odd index there answers null.
        return parity(packed) == 0 ? edge.startHandle : edge.endHandle;
    }

    public Edge lastEdge() {
        // On a closed path this is the closing edge; on an empty open path getEdge(-1) gives null.
        return getEdge(edges.size() - 1);
    }

    public Node lastPoint() {
        return getNode(nodes.size() - 1);
    }

    /** Index of the last edge (the closing edge of a closed path). */
    public int lastIndex() {
        return edges.size() - 1;
    }

    public int getLastNodeIndex() {
        return nodes.size() - 1;
    }

    public boolean isClosed() {
        return closed;
    }

    /** An open path of two nodes or more can be closed. */
    public boolean canClose() {
        return !closed && nodes.size() >= 2;
    }

    /** Whether the edge can be deleted: deleting opens a closed path there. */
    public boolean canCloseAt(int edgeIndex) {
        // A closed path can lose any of its edges, as rotateStart opens it there; an open path
        // loses none this way.
        return closed && edgeIndex >= 0 && edgeIndex < edges.size();
    }

    /** Whether the node can be deleted: two nodes must stay. */
    public boolean canRemovePoint(int nodeIndex) {
        return nodeIndex >= 0 && nodeIndex < nodes.size() && nodes.size() > 2;
    }

    public boolean canReverse() {
        return nodes.size() > 1;
    }

    /** True when some node shows its handles, so all of them can be hidden. */
    public boolean canJoin() {
        for (Node node : nodes)
            if (!node.smooth)
                return true;
        return false;
    }

    /** True when some node hides its handles, so all of them can be shown. */
    public boolean canSplit() {
        for (Node node : nodes)
            if (node.smooth)
                return true;
        return false;
    }

    /** True when the settings draw any arrowhead. */
    public boolean isStyleSet() {
        return settings.hasAnyStyle();
    }

    /** How far the arrowheads reach beyond the path's points. */
    public float getStrokeExtent() {
        return (float) settings.getBoundingRadius(false);
    }

    ///////////////////////////////////////////HIT TESTS/////////////////////////////////

    /** Index of the node nearest to (x, y) within r, or -1. */
    public int hitPointIndex(float x, float y, float r) {
        // r shrinks to each closer distance, so a later node must be strictly closer to win. Ties
        // keep the lower index, and a node exactly r away is missed.
        int found = -1;
        for (int i = 0; i < nodes.size(); i++) {
            float d = VectorMath.distance(x, y, nodes.get(i).x, nodes.get(i).y);
            if (d < r) {
                r = d;
                found = i;
            }
        }
        return found;
    }

    /** Packed index of the handle nearest to (x, y) within r, or -1. */
    public int nearPointIndex(float x, float y, float r) {
        int found = -1;
        // Every packed index up to twice the edge count is tried; a missing handle measures
        // Float.MAX_VALUE and so never wins.
        for (int packed = 0; packed < edges.size() * 2; packed++) {
            float d = handleDistance(packed, x, y);
            if (d < r) {
                r = d;
                found = packed;
            }
        }
        return found;
    }

    private float handleDistance(int packed, float x, float y) {
        Edge.Handle h = getHandle(packed);
        return h == null ? Float.MAX_VALUE : VectorMath.distance(x, y, h.x, h.y);
    }

    /** Wraps an edge or node index on a closed path; -1 where an open path has none. */
    private int wrap(int index, int count) {
        // The double remainder maps negatives into range: -1 % 4 is -1 in Java, plus 4 gives 3,
        // and 3 % 4 stays 3. A closed path with no nodes falls to the open rule and gets -1.
        if (closed && count > 0)
            return ((index % count) + count) % count;
        return index >= 0 && index < count ? index : -1;
    }

    /** Packed index of the handle by node at the end side of the edge ending there, or -1. */
    private int handleBefore(int node) {
        // The edge ending at node n is edge n - 1. Its handle by that node is the end-side one for
        // a Cubic (2e + 1) and the single control for a Quad (2e); for example, node 3 after a
        // Cubic edge 2 gives 5. On an open path node 0 has no such edge and gets -1.
        int edge = wrap(node - 1, edges.size());
        Edge e = getEdge(edge);
        if (e == null)
            return -1;
        return e.type == EdgeType.Cubic ? edge * 2 + 1 : e.type == EdgeType.Quad ? edge * 2 : -1;
    }

    /** Packed index of the handle by node at the start side of the edge starting there, or -1. */
    private int handleAfter(int node) {
        // Edge n starts at node n, and both Quad and Cubic keep the control by their start at 2n.
        int edge = wrap(node, edges.size());
        Edge e = getEdge(edge);
        return e != null && e.type != EdgeType.Linear ? edge * 2 : -1;
    }

    /**
     * Negative entries stand for handles that don't exist and are skipped. As in the hit tests, r
     * shrinks, so ties keep the earlier entry.
     */
    private int nearestOf(float x, float y, float r, int... packed) {
        int found = -1;
        for (int p : packed) {
            if (p < 0)
                continue;
            float d = handleDistance(p, x, y);
            if (d < r) {
                r = d;
                found = p;
            }
        }
        return found;
    }

    /** Packed index of the nearest handle within r among those shown with edge edgeIndex. */
    public int nearestControl(float x, float y, float r, int edgeIndex) {
        Edge edge = getEdge(edgeIndex);
        if (edge == null)
            return -1;
        // end is the index of the edge's end node, whose outgoing handle is also offered; on an
        // open path the last edge has none there and gets -1.
        int end = wrap(edgeIndex + 1, nodes.size());
        // Candidates in order: the handle by the start node on the previous edge, this edge's
        // start-side handle (null for a Linear edge, so it never wins), its end-side handle when
        // it is Cubic, and the next edge's handle by the end node.
        return nearestOf(x, y, r, handleBefore(edgeIndex), edgeIndex * 2,
                edge.type == EdgeType.Cubic ? edgeIndex * 2 + 1 : -1, end >= 0 ? handleAfter(end) : -1);
    }

    /** Packed index of the nearest handle within r among the two by node nodeIndex. */
    public int nearestHandle(float x, float y, float r, int nodeIndex) {
        if (getNode(nodeIndex) == null)
            return -1;
        return nearestOf(x, y, r, handleBefore(nodeIndex), handleAfter(nodeIndex));
    }

    /** Index of the nearer end node of edge edgeIndex within r, or -1. */
    public int nearestEnd(float x, float y, float r, int edgeIndex) {
        Edge edge = getEdge(edgeIndex);
        if (edge == null)
            return -1;
        float ds = VectorMath.distance(x, y, edge.startNode.x, edge.startNode.y);
        float de = VectorMath.distance(x, y, edge.endNode.x, edge.endNode.y);
        // Edge i starts at node i, so the start node's index is edgeIndex itself; a tie between
        // the two ends goes to the start.
        if (ds < r && ds <= de)
            return edgeIndex;
        // indexOf searches by object; for a closed path's last edge it finds node 0.
        return de < r ? nodes.indexOf(edge.endNode) : -1;
    }

    /** nodeIndex when that node lies within r of (x, y), else -1. */
    public int nearestAnchor(float x, float y, float r, int nodeIndex) {
        Node node = getNode(nodeIndex);
        return node != null && VectorMath.distance(x, y, node.x, node.y) < r ? nodeIndex : -1;
    }

    /** Index of the nearest edge within r; only edge edgeIndex is tried when it is 0 or more. */
    public int nearestStart(float x, float y, float r, int edgeIndex) {
        // A focused edge is tried alone, so its -1 means that edge missed, not that no edge is
        // near.
        if (edgeIndex >= 0) {
            Edge edge = getEdge(edgeIndex);
            return edge != null && edge.distanceTo(x, y) < r ? edgeIndex : -1;
        }
        int found = -1;
        for (int i = 0; i < edges.size(); i++) {
            float d = edges.get(i).distanceTo(x, y);
            if (d < r) {
                r = d;
                found = i;
            }
        }
        return found;
    }

    /** Index of the nearest edge within r, where the focused edge wins when it is within r. */
    public int nearestJoint(float x, float y, float r, int focused) {
        int found = nearestStart(x, y, r, focused);
        // All edges are searched only when the focused edge misses, so the focused one wins even
        // where another edge is closer.
        return found >= 0 ? found : nearestStart(x, y, r, -1);
    }

    ///////////////////////////////////////////SMOOTHING/////////////////////////////////

    private Node neighbour(int index, int step) {
        int i = wrap(index + step, nodes.size());
        // Excludes the node itself, which wrap returns on a closed path of one node; on an open
        // path an end node has no neighbour on its outer side and gets null.
        return i >= 0 && i != index ? nodes.get(i) : null;
    }

    /** Recomputes the automatic tangent of node index from its neighbours. */
    private void updateTangent(int index) {
        index = wrap(index, nodes.size());
        if (index < 0)
            return;
        Node n = nodes.get(index);
        Node prev = neighbour(index, -1);
        Node next = neighbour(index, 1);
        float[] dir = {0, 0};
        // An inner node's direction runs from its previous to its next neighbour, and an end node
        // uses its one chord. With no neighbours dir stays zero, so both tangents are zero and the
        // angle is atan2(0, 0), which is 0.
        if (prev != null && next != null)
            VectorMath.direction(prev.x, prev.y, next.x, next.y, dir);
        else if (next != null)
            VectorMath.direction(n.x, n.y, next.x, next.y, dir);
        else if (prev != null)
            VectorMath.direction(prev.x, prev.y, n.x, n.y, dir);
        // Handles reach a third of the way to each neighbour, as for a Catmull-Rom curve.
        float in = prev != null ? VectorMath.distance(prev.x, prev.y, n.x, n.y) / 3 : 0;
        float out = next != null ? VectorMath.distance(n.x, n.y, next.x, next.y) / 3 : 0;
        // Worked: prev (0, 0), node (3, 0) and next (9, 0), taking the direction as (1, 0), give
        // in = 1 and out = 2, so the in-tangent is (1, 0), the out-tangent (2, 0) and the angle 0.
        n.inTangentX = dir[0] * in;
        n.inTangentY = dir[1] * in;
        n.setOutTangent(dir[0] * out, dir[1] * out, (float) Math.atan2(dir[1], dir[0]));
    }

    private void updateTangents() {
        for (int i = 0; i < nodes.size(); i++)
            updateTangent(i);
        // Only tangents are recomputed here and no handle moves, so callers that want smooth
        // handles placed call recalc or recalcControls afterwards.
        endsValid = false;
    }

    /**
     * Recomputes the tangent of node index and, when it is smooth, the handles beside it. Each
     * edit only moves handles by the nodes it changed, so the edges its command keeps for undo
     * cover every handle it moves.
     */
    private void smoothNode(int index) {
        // Wrapping first lets callers pass -1 or count for a closed path; on an open path such an
        // index has no node and nothing happens.
        index = wrap(index, nodes.size());
        if (index < 0)
            return;
        updateTangent(index);
        // The edge before the node places its end-side handle and the edge after places its
        // start-side one. For a Quad edge the control may also move because of the node at its
        // other end, since recalc reads both flags.
        Edge in = getEdge(index - 1);
        if (in != null)
            in.recalcEnd(false);
        Edge out = getEdge(index);
        if (out != null)
            out.recalcEnd(true);
        endsValid = false;
    }

    /** After node index moved, was added or removed: it and its neighbours follow. */
    private void smoothAround(int index) {
        // A node's tangent depends on its neighbours' positions, so after a change at index the
        // nodes on either side need new tangents too; indices past an open path's ends are skipped
        // by smoothNode.
        for (int i = index - 1; i <= index + 1; i++)
            smoothNode(i);
    }

    /**
     * Makes handle {@code right} follow the style of a node that is not smooth, given handle
     * {@code left} on its other side; leftNode and rightNode are the neighbours on those sides.
     */
    private static void alignHandle(Node node, Node leftNode, Edge.Handle left, Node rightNode, Edge.Handle right) {
        // A smooth node's handles are placed by recalc instead, and nothing is done unless both
        // sides have a handle. ArrowTypes.adjustEnd is given all three node positions, both
        // handles and the node's style.
        if (node.smooth || left == null || right == null)
            return;
        ArrowTypes.adjustEnd(leftNode.x, leftNode.y, node.x, node.y, rightNode.x, rightNode.y, left, right, node.type);
    }

    /** The end-side handle of a curved edge (a Quad's only control), or null. */
    private static Edge.Handle endSide(Edge edge) {
        // For a Linear edge this gives its startHandle, which is null.
        return edge.type == EdgeType.Cubic ? edge.endHandle : edge.startHandle;
    }

    /** Sets whether node index is smooth; smooth handles are placed at once. */
    public boolean setPointSmooth(int index, boolean smooth) {
        Node node = getNode(index);
        if (node == null)
            return false;
        // Turning smooth off leaves the handles where they are; turning it on moves them at once
        // through smoothNode.
        node.smooth = smooth;
        smoothNode(index);
        return true;
    }

    /** Sets every node smooth or not; true when any node changed. */
    public boolean setAllSmooth(boolean smooth) {
        boolean changed = false;
        for (Node node : nodes) {
            // changed is worked out before the flag is overwritten. After the tangents,
            // recalcControls moves only the handles by smooth nodes, so setting all to false
            // leaves every handle in place.
            changed |= node.smooth != smooth;
            node.smooth = smooth;
        }
        updateTangents();
        for (Edge edge : edges)
            edge.recalcControls();
        return changed;
    }

    /** Puts every handle where a smooth node would have it, whatever the nodes' flags. */
    public void resetHandles() {
        updateTangents();
        // recalc(true) ignores the flags, so handles by nodes that are not smooth move too, while
        // the flags stay as they were.
        for (Edge edge : edges)
            edge.recalc(true);
    }

    ///////////////////////////////////////////EDITS/////////////////////////////////

    private boolean append(float x, float y, EdgeType type, boolean smooth) {
        // A closed path, or one with no nodes, takes no appended node. The new edge's controls
        // start on its chord, and no tangent is updated here; the public callers do that next.
        if (closed || nodes.isEmpty())
            return false;
        Node last = lastPoint();
        Node node = new Node(x, y, smooth);
        nodes.add(node);
        edges.add(new Edge(last, node, type));
        endsValid = false;
        return true;
    }

    /**
     * Appends a smooth node at (x, y) joined by an edge of the given type; the new edge's start
     * handle follows the style of the node it leaves.
     */
    public boolean addEdge(float x, float y, EdgeType type) {
        if (!append(x, y, type, true))
            return false;
        int index = nodes.size() - 1;
        // On an open path index + 1 wraps to -1 and is skipped, so only the new node and the one
        // before it get new tangents.
        smoothAround(index);
        // Worked: appending to nodes 0 to 2 makes node 3 and edge 2, so prev is edge 1, which ends
        // at node 2, the node the new edge leaves. Its handle there and the new edge's start
        // handle are then related by node 2's style.
        Edge prev = getEdge(index - 2);
        Edge edge = lastEdge();
        if (prev != null && prev.type != EdgeType.Linear && edge.type != EdgeType.Linear)
            alignHandle(edge.startNode, prev.startNode, endSide(prev), edge.endNode, edge.startHandle);
        return true;
    }

    /** Appends a straight edge to a node at (x, y) that keeps its handles where they are put. */
    public boolean lineTo(float x, float y) {
        if (!append(x, y, EdgeType.Linear, false))
            return false;
        // The new node is not smooth, but smoothAround still places the handles by the node before
        // it when that node is smooth.
        smoothAround(nodes.size() - 1);
        return true;
    }

    public boolean quadLineTo(float cx, float cy, float x, float y) {
        if (!append(x, y, EdgeType.Quad, false))
            return false;
        // The control is set before smoothing, and smoothAround then recomputes it through recalc
        // when the previous node is smooth. So (cx, cy) is kept only while that node is not
        // smooth.
        lastEdge().setQuad(cx, cy);
        smoothAround(nodes.size() - 1);
        return true;
    }

    public boolean cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
        if (!append(x, y, EdgeType.Cubic, false))
            return false;
        // Likewise, the start handle is replaced when the previous node is smooth; the end handle,
        // by the new node that is not smooth, stays as given.
        lastEdge().setCubic(c1x, c1y, c2x, c2y);
        smoothAround(nodes.size() - 1);
        return true;
    }

    /** Removes the last node and its edge from an open path of more than two nodes. */
    public boolean removeLastPoint() {
        if (closed || nodes.size() <= 2)
            return false;
        // Only the new last node's tangent is recomputed; no handle moves.
        nodes.remove(nodes.size() - 1);
        edges.remove(edges.size() - 1);
        updateTangent(nodes.size() - 1);
        endsValid = false;
        return true;
    }

    /** Removes the last count nodes, as appended by one batch; false when that many can't go. */
    public boolean truncateTo(int count) {
        // Checking first means every removal in the loop succeeds. With five nodes, count 3 leaves
        // two and works, while count 4 would leave one, so it returns false with nothing removed.
        if (closed || count <= 0 || nodes.size() - count < 2)
            return false;
        for (int i = 0; i < count; i++)
            removeLastPoint();
        return true;
    }

    /**
     * Moves the last node, the one being placed, to (x, y): its edge is laid again as addEdge lays
     * it, so the path is the same as when the node is added there at once.
     */
    public boolean placePoint(float x, float y) {
        // The type is read before removal. On a two-node path removeLastPoint refuses, so this
        // returns false and the path is unchanged; the re-added node is always smooth, as addEdge
        // makes it.
        Edge edge = lastEdge();
        if (edge == null || !removeLastPoint())
            return false;
        return addEdge(x, y, edge.type);
    }

    /** Reshapes a path of one edge to run from (x1, y1) to (x2, y2), its controls on the chord. */
    public boolean setSingleEdge(float x1, float y1, float x2, float y2) {
        if (edges.size() != 1 || closed)
            return false;
        Edge edge = edges.get(0);
        edge.startNode.x = x1;
        edge.startNode.y = y1;
        edge.endNode.x = x2;
        edge.endNode.y = y2;
        // setType with the same type puts the controls back on the new chord; recalcControls then
        // moves those by smooth nodes using the fresh tangents.
        edge.setType(edge.type);
        updateTangents();
        edge.recalcControls();
        return true;
    }

    /**
     * Moves node index to (x, y), taking its handles along. A constraint may keep the length
     * ({@link Length}) or the angle ({@link Angle}) of an edge ending at the node.
     */
    public boolean moveTo(int index, Object constraint, float x, float y) {
        Node node = getNode(index);
        if (node == null)
            return false;
        Edge edge = null;
        if (constraint instanceof Length)
            edge = getEdge(((Length) constraint).edgeIndex);
        else if (constraint instanceof Angle)
            edge = getEdge(((Angle) constraint).edgeIndex);
        // The constraint acts only when its edge touches the moved node; otherwise the node goes
        // to (x, y) as given.
        if (edge != null && (edge.startNode == node || edge.endNode == node)) {
            Node other = edge.startNode == node ? edge.endNode : edge.startNode;
            float dx = node.x - other.x;
            float dy = node.y - other.y;
            if (constraint instanceof Length) {
                // Worked Length case: with other at (0, 0), the node at (3, 4) and no grid, the
                // first call keeps 5. A drag to (6, 0) scales (6, 0) to length 5, so the node
                // lands at (5, 0).
                float length = ((Length) constraint).keep(VectorMath.distance(0, 0, dx, dy));
                float[] dir = {x - other.x, y - other.y};
                // When scaleToLength returns false, the target direction is given up for the
                // edge's current one, so the node still stays at the kept length.
                if (!VectorMath.scaleToLength(dir, length)) {
                    dir[0] = dx;
                    dir[1] = dy;
                    VectorMath.scaleToLength(dir, length);
                }
                x = other.x + dir[0];
                y = other.y + dir[1];
            } else {
                Angle angle = (Angle) constraint;
                angle.keep(dx, dy);
                // The target is projected onto the kept direction. With dir (1, 0) and other at
                // (0, 0), a drag to (4, 3) gives along = 4 and the node lands at (4, 0); a
                // negative along puts it on the far side of other.
                float along = (x - other.x) * angle.dirX + (y - other.y) * angle.dirY;
                x = other.x + angle.dirX * along;
                y = other.y + angle.dirY * along;
            }
        }
        // The delta is taken after the constraint, so the handles follow where the node really
        // goes.
        float dx = x - node.x;
        float dy = y - node.y;
        node.offset(dx, dy);
        Edge in = getEdge(index - 1);
        // Cubic handles by the node move with it to keep the curve's shape there; a Quad control
        // is shared with the other end and stays.
        if (in != null && in.type == EdgeType.Cubic)
            in.endHandle.set(in.endHandle.x + dx, in.endHandle.y + dy);
        Edge out = getEdge(index);
        if (out != null && out.type == EdgeType.Cubic)
            out.startHandle.set(out.startHandle.x + dx, out.startHandle.y + dy);
        // Smooth nodes among the moved one and its neighbours then replace the carried handles
        // with their automatic ones.
        smoothAround(index);
        return true;
    }

    /**
     * Moves the handle at a packed index to (x, y); when the node beside it is not smooth, the
     * handle on the node's other side follows the node's style.
     */
    public boolean moveHandle(int packed, float x, float y) {
        Edge.Handle handle = getHandle(packed);
        if (handle == null)
            return false;
        handle.set(x, y);
        int index = halfIndex(packed);
        Edge edge = getEdge(index);
        // getHandle found a handle, so this edge exists. Only a joint between two Cubic edges is
        // aligned: the start-side handle pairs with the previous edge's end handle about the start
        // node, and the end-side handle pairs with the next edge's start handle about the end
        // node.
        if (edge.type == EdgeType.Cubic) {
            if (parity(packed) == 0) {
                Edge prev = getEdge(index - 1);
                if (prev != null && prev.type == EdgeType.Cubic)
                    alignHandle(edge.startNode, edge.endNode, handle, prev.startNode, prev.endHandle);
            } else {
                Edge next = getEdge(index + 1);
                if (next != null && next.type == EdgeType.Cubic)
                    alignHandle(edge.endNode, edge.startNode, handle, next.endNode, next.startHandle);
            }
        }
        // The arrowhead directions follow the handles, so the anchors are recomputed on the next
        // draw.
        endsValid = false;
        return true;
    }

    /** Changes the type of edge index, converting its controls; false when it has that type. */
    public boolean setEdgeType(int index, EdgeType type) {
        Edge edge = getEdge(index);
        if (edge == null || type == null || edge.type == type)
            return false;
        Node a = edge.startNode, b = edge.endNode;
        // Worked: a (0, 0), control (3, 6) and b (6, 0) give Cubic handles (2, 4) and (4, 4).
        if (edge.type == EdgeType.Quad && type == EdgeType.Cubic) {
            // Degree elevation keeps the curve exactly.
            float cx = edge.startHandle.x, cy = edge.startHandle.y;
            edge.setCubic(a.x + (cx - a.x) * 2 / 3, a.y + (cy - a.y) * 2 / 3,
                    b.x + (cx - b.x) * 2 / 3, b.y + (cy - b.y) * 2 / 3);
        } else if (edge.type == EdgeType.Cubic && type == EdgeType.Quad) {
            // The reverse of that elevation: (3 × (2 + 4) − 0 − 6) / 4 = 3 and (3 × (4 + 4) − 0 −
            // 0) / 4 = 6 give back (3, 6). A Cubic that is not an elevated Quad gets a different
            // curve.
            edge.setQuad((3 * (edge.startHandle.x + edge.endHandle.x) - a.x - b.x) / 4,
                    (3 * (edge.startHandle.y + edge.endHandle.y) - a.y - b.y) / 4);
        } else {
            // Every other change, to or from Linear, puts the controls on the chord.
            edge.setType(type);
        }
        // Smooth nodes then replace the converted controls with their automatic ones, so the
        // conversion above survives only where the ends are not smooth.
        edge.recalcControls();
        endsValid = false;
        return true;
    }

    /** Removes node index; the edge coming into it now reaches the node after it. */
    public boolean removePoint(int index) {
        if (!canRemovePoint(index))
            return false;
        int count = nodes.size();
        // An open end has only one edge touching it, and that edge goes with the node.
        if (!closed && index == 0) {
            edges.remove(0);
        } else if (!closed && index == count - 1) {
            edges.remove(index - 1);
        } else {
            // On a closed path node 0's incoming edge is the closing one, found by the modulo. The
            // incoming edge is stretched to the outgoing edge's end, and the outgoing edge is
            // dropped.
            Edge in = edges.get((index - 1 + count) % count);
            Edge out = edges.get(index);
            in.endNode = out.endNode;
            // Between two Cubics the stretched edge takes the dropped edge's far handle, which
            // keeps the curve's shape by the node it now reaches.
            if (in.type == EdgeType.Cubic && out.type == EdgeType.Cubic)
                in.endHandle.set(out.endHandle.x, out.endHandle.y);
            edges.remove(index);
        }
        nodes.remove(index);
        // After removal, index names the node that followed the removed one (the last node when
        // the removed one was last), and index - 1 names the one before. Smoothing around both
        // covers every node whose neighbours changed.
        smoothAround(Math.min(index, nodes.size() - 1));
        smoothAround(index - 1);
        return true;
    }

    /**
     * Inserts a node at index, undoing removePoint: it splits the edge that spans the gap (or
     * extends an open end), and the edge leaving the new node gets the given type.
     */
    public boolean insertPoint(int index, EdgeType type) {
        int count = nodes.size();
        // index may equal count. On an open path that extends the end; on a closed path it splits
        // the closing edge, and the new node becomes the last one.
        if (index < 0 || index > count || count < 2 || type == null)
            return false;
        Node node = new Node();
        if (!closed && index == 0) {
            Node first = nodes.get(0);
            // The new end node starts on top of the node it extends from, so the path looks
            // unchanged until it is moved.
            node.x = first.x;
            node.y = first.y;
            nodes.add(0, node);
            edges.add(0, new Edge(node, first, type));
        } else if (!closed && index == count) {
            Node last = nodes.get(count - 1);
            node.x = last.x;
            node.y = last.y;
            nodes.add(node);
            edges.add(new Edge(last, node, type));
        } else {
            Edge in = edges.get((index - 1 + count) % count);
            Node after = in.endNode;
            // The new node starts at the middle of the spanned edge's chord. The spanned edge
            // keeps its handles, and the new edge's controls start on its own chord.
            node.x = (in.startNode.x + after.x) * 0.5f;
            node.y = (in.startNode.y + after.y) * 0.5f;
            in.endNode = node;
            nodes.add(index, node);
            edges.add(index, new Edge(node, after, type));
        }
        smoothAround(index);
        return true;
    }

    /** Splits edge index in two at its middle; the new node keeps the curve smooth. */
    public boolean splitEdge(int index) {
        if (index < 0 || index >= edges.size())
            return false;
        Edge edge = edges.get(index);
        Node a = edge.startNode, b = edge.endNode;
        float[] mid = new float[2];
        edge.pointAt(0.5f, mid);
        // The new node is not smooth, so later smoothing never moves the handles on either side of
        // it.
        Node node = new Node(mid[0], mid[1], false);
        Edge second = new Edge(node, b, edge.type);
        switch (edge.type) {
            case Quad: {
                Edge.Handle c = edge.startHandle;
                // second is set before edge because c is edge's own Handle, which setQuad reuses
                // and overwrites. Worked: a (0, 0), c (2, 4) and b (4, 0) split at (2, 2) into
                // controls (1, 2) and (3, 2).
                second.setQuad((c.x + b.x) * 0.5f, (c.y + b.y) * 0.5f);
                edge.setQuad((a.x + c.x) * 0.5f, (a.y + c.y) * 0.5f);
                break;
            }
            case Cubic: {
                // de Casteljau at t = 0.5.
                Edge.Handle c1 = edge.startHandle, c2 = edge.endHandle;
                // Every point is computed before either setCubic, since edge.setCubic overwrites
                // c1 and c2 in place; the split point mid is the middle of l2 and r1.
                float mx = (c1.x + c2.x) * 0.5f, my = (c1.y + c2.y) * 0.5f;
                float l1x = (a.x + c1.x) * 0.5f, l1y = (a.y + c1.y) * 0.5f;
                float r2x = (c2.x + b.x) * 0.5f, r2y = (c2.y + b.y) * 0.5f;
                float l2x = (l1x + mx) * 0.5f, l2y = (l1y + my) * 0.5f;
                float r1x = (mx + r2x) * 0.5f, r1y = (my + r2y) * 0.5f;
                second.setCubic(r1x, r1y, r2x, r2y);
                edge.setCubic(l1x, l1y, l2x, l2y);
                break;
            }
            default:
                break;
        }
        edge.endNode = node;
        nodes.add(index + 1, node);
        edges.add(index + 1, second);
        // Only tangents are recomputed here, so no handle moves.
        updateTangents();
        return true;
    }

    /** Joins edge index with the next edge, removing the node between them; undoes splitEdge. */
    public boolean joinEdges(int index) {
        // index + 1 must be a real edge, so a closed path's closing edge is never joined with edge
        // 0.
        if (index < 0 || index + 1 >= edges.size() || nodes.size() <= 2)
            return false;
        Edge first = edges.get(index);
        Edge second = edges.get(index + 1);
        Node a = first.startNode, node = first.endNode, b = second.endNode;
        switch (first.type) {
            case Quad:
                // Inverts the Quad split: the left control was (a + c) / 2, so c = 2 × control −
                // a. For example, (1, 2) with a (0, 0) gives back (2, 4); the second edge's
                // control is ignored.
                first.setQuad(2 * first.startHandle.x - a.x, 2 * first.startHandle.y - a.y);
                break;
            case Cubic:
                // The Cubic handles come back from the split's outer controls, l1 = (a + c1) / 2
                // and r2 = (c2 + b) / 2. When the second edge is not Cubic, the first keeps its
                // handles, which now span to b.
                if (second.type == EdgeType.Cubic)
                    first.setCubic(2 * first.startHandle.x - a.x, 2 * first.startHandle.y - a.y,
                            2 * second.endHandle.x - b.x, 2 * second.endHandle.y - b.y);
                break;
            default:
                break;
        }
        first.endNode = b;
        edges.remove(index + 1);
        // Removed by object, since the joined node's index is not kept.
        nodes.remove(node);
        updateTangents();
        return true;
    }

    ///////////////////////////////////////////OPEN AND CLOSE/////////////////////////////////

    /**
     * Closes the path with an edge from the last node to node 0; a null type picks Cubic when the
     * path has a curved edge at either end, else Linear.
     */
    public boolean closeWith(EdgeType type) {
        if (!canClose())
            return false;
        Edge firstEdge = edges.get(0);
        Edge prev = lastEdge();
        if (type == null)
            type = firstEdge.type != EdgeType.Linear || prev.type != EdgeType.Linear ? EdgeType.Cubic : EdgeType.Linear;
        Node last = lastPoint();
        Node first = nodes.get(0);
        Edge edge = new Edge(last, first, type);
        edges.add(edge);
        closed = true;
        // Once the path is closed, node 0 and the last node are neighbours, so their tangents and
        // the handles beside them are recomputed.
        smoothNode(0);
        smoothNode(nodes.size() - 1);
        // Nodes that are not smooth get the handles across the new joint related by their style.
        // At the last node these are the previous edge's handle and the closing edge's start
        // handle; at node 0 they are the first edge's start handle and the closing edge's end
        // handle, which only a Cubic has.
        if (type != EdgeType.Linear) {
            if (prev.type != EdgeType.Linear)
                alignHandle(last, prev.startNode, endSide(prev), first, edge.startHandle);
            if (firstEdge.type != EdgeType.Linear && type == EdgeType.Cubic)
                alignHandle(first, firstEdge.endNode, firstEdge.startHandle, last, edge.endHandle);
        }
        return true;
    }

    /** Reopens a closed path by removing its closing edge. */
    public boolean closeLoop() {
        if (!closed)
            return false;
        // The removed edge takes its handles with it; the other edges' handles stay, and only the
        // two ends get one-sided tangents again.
        edges.remove(edges.size() - 1);
        closed = false;
        smoothNode(0);
        smoothNode(nodes.size() - 1);
        return true;
    }

    /**
     * Closes the path by merging its last node onto node 0, which gets the given style; the last
     * edge then ends at node 0.
     */
    public boolean closeLoopAngled(ArrowTypes.ArrowStyle style) {
        if (closed || nodes.size() < 3)
            return false;
        Node first = nodes.get(0);
        // The last node's position is dropped and node 0 keeps its own, so the last edge now ends
        // wherever node 0 is.
        mergeLast();
        if (style != null)
            first.type = style;
        // The new last node now neighbours node 0, so its tangent is recomputed before node 0 is
        // smoothed along with the handles beside it.
        updateTangent(nodes.size() - 1);
        smoothNode(0);
        Edge in = lastEdge();
        Edge out = edges.get(0);
        if (in.type != EdgeType.Linear && out.type != EdgeType.Linear)
            alignHandle(first, in.startNode, endSide(in), out.endNode, out.startHandle);
        return true;
    }

    /** Undoes closeLoopAngled: reopens the path with a copy of node 0 as its last node again. */
    public boolean closeLoopJoined() {
        if (!closed)
            return false;
        Node node = new Node();
        // The copy takes node 0's position, tangents, flag and style, so a style set by
        // closeLoopAngled stays on both; tangents are then recomputed, and no handle moves.
        node.copyFrom(nodes.get(0));
        lastEdge().endNode = node;
        nodes.add(node);
        closed = false;
        updateTangents();
        return true;
    }

    /** Closes a path whose last node already lies on node 0, keeping every control as it is. */
    public void closeLoopShared() {
        if (closed || nodes.size() < 3)
            return;
        // Unlike closeLoopAngled, no handle is placed, so every control keeps its position.
        mergeLast();
        updateTangents();
    }

    private void mergeLast() {
        // The node is removed before lastEdge is read. The edge that ended at it is rewired to
        // node 0, so nothing refers to the dropped node.
        nodes.remove(nodes.size() - 1);
        lastEdge().endNode = nodes.get(0);
        closed = true;
        endsValid = false;
    }

    /** Opens a closed path by deleting edge index; the node after it becomes node 0. */
    public boolean rotateStart(int index) {
        if (!canCloseAt(index))
            return false;
        int count = nodes.size();
        ArrayList<Node> oldNodes = new ArrayList<>(nodes);
        ArrayList<Edge> oldEdges = new ArrayList<>(edges);
        nodes.clear();
        edges.clear();
        // Worked: four nodes with edges e0 to e3 (e3 closing) and index 1 give nodes 2, 3, 0, 1
        // and edges e2, e3, e0. e1 is dropped, and the kept Edge objects keep their handles.
        for (int k = 0; k < count; k++)
            nodes.add(oldNodes.get((index + 1 + k) % count));
        for (int k = 0; k < count - 1; k++)
            edges.add(oldEdges.get((index + 1 + k) % count));
        closed = false;
        updateTangents();
        return true;
    }

    /** Undoes rotateStart: closes the path with a straight edge that becomes edge index again. */
    public boolean rotateStartTo(int index) {
        int count = nodes.size();
        if (closed || index < 0 || index >= count || count < 2)
            return false;
        // The restored edge is always straight; the rotation below then puts the nodes and edges
        // back in their old order.
        edges.add(new Edge(lastPoint(), nodes.get(0), EdgeType.Linear));
        ArrayList<Node> oldNodes = new ArrayList<>(nodes);
        ArrayList<Edge> oldEdges = new ArrayList<>(edges);
        nodes.clear();
        edges.clear();
        for (int j = 0; j < count; j++) {
            // Worked, undoing the rotateStart example: nodes 2, 3, 0, 1 and edges e2, e3, e0, new
            // with index 1. For j 0 to 3, (j − 2 + 8) % 4 picks positions 2, 3, 0, 1, giving nodes
            // 0 to 3 and edges e0, new, e2, e3, so the new edge sits at index 1. Adding 2 × count
            // keeps the remainder's operand positive.
            nodes.add(oldNodes.get((j - index - 1 + 2 * count) % count));
            edges.add(oldEdges.get((j - index - 1 + 2 * count) % count));
        }
        closed = true;
        updateTangents();
        return true;
    }

    /** Reverses the node order, so the ends (and arrowheads A and B) swap; its own inverse. */
    public boolean reverse() {
        if (!canReverse())
            return false;
        // The closing edge is set aside so that it is still last after the open chain is reversed.
        // Worked with nodes 0 to 3 closed: nodes become 3, 2, 1, 0 and edges e2, e1, e0, e3. Once
        // its ends are swapped, e3 runs from old node 0, now at index 3, to old node 3, now at
        // index 0.
        Edge closing = closed ? edges.remove(edges.size() - 1) : null;
        Collections.reverse(nodes);
        Collections.reverse(edges);
        if (closing != null)
            edges.add(closing);
        for (Edge edge : edges) {
            Node n = edge.startNode;
            edge.startNode = edge.endNode;
            edge.endNode = n;
            // Only Cubic handles swap; a Quad's single control serves both directions.
            if (edge.type == EdgeType.Cubic) {
                Edge.Handle h = edge.startHandle;
                edge.startHandle = edge.endHandle;
                edge.endHandle = h;
            }
        }
        // Tangents only: no handle moves, so the drawn shape is unchanged.
        updateTangents();
        return true;
    }

    ///////////////////////////////////////////TRANSFORMS/////////////////////////////////

    private interface PointMap {
        void map(float[] p);
    }

    /**
     * Every node and handle goes through the same map, so handles keep their places relative to
     * the nodes. Tangents are recomputed afterwards, and no handle is re-placed.
     */
    private void mapAll(PointMap map) {
        float[] p = new float[2];
        for (Node node : nodes) {
            p[0] = node.x;
            p[1] = node.y;
            map.map(p);
            node.x = p[0];
            node.y = p[1];
        }
        for (Edge edge : edges) {
            // The array holds null for a missing handle, which is skipped.
            for (Edge.Handle h : new Edge.Handle[]{edge.startHandle, edge.endHandle}) {
                if (h == null)
                    continue;
                p[0] = h.x;
                p[1] = h.y;
                map.map(p);
                h.set(p[0], p[1]);
            }
        }
        updateTangents();
    }

    public void translate(final float dx, final float dy) {
        mapAll(p -> {
            p[0] += dx;
            p[1] += dy;
        });
    }

    /** Rotates about (cx, cy) by the angle whose sine and cosine are given. */
    public void rotate(final float cx, final float cy, final float sin, final float cos) {
        mapAll(p -> {
            float x = p[0] - cx, y = p[1] - cy;
            // Worked: sin 1 and cos 0 turn (1, 0) about the origin into (0, 1), a quarter turn
            // from +x towards +y.
            p[0] = cx + x * cos - y * sin;
            p[1] = cy + y * cos + x * sin;
        });
    }

    /** Scales about (cx, cy); negative factors mirror the path. */
    public void scaleAbout(final float cx, final float cy, final float fx, final float fy) {
        mapAll(p -> {
            // For example, fx -1 about cx 2 sends x 5 to -1.
            p[0] = cx + (p[0] - cx) * fx;
            p[1] = cy + (p[1] - cy) * fy;
        });
    }

    /** Scales about the origin. */
    public void scale(float sx, float sy) {
        scaleAbout(0, 0, sx, sy);
    }

    ///////////////////////////////////////////GEOMETRY AND DRAWING/////////////////////////////////

    /** Resets b to the bounds of the path's curves, extrema included. */
    public void appendPoints(Bounds b) {
        // b is reset first, so it ends up holding only this path's points. Each edge's start is
        // already covered, as node 0 or as the previous edge's end, so a Linear edge adds just its
        // end point, and curves leave their points to BezierMath.
        b.reset();
        if (!nodes.isEmpty())
            b.includePoint(nodes.get(0).x, nodes.get(0).y);
        for (Edge e : edges) {
            Node s = e.startNode, t = e.endNode;
            switch (e.type) {
                case Quad:
                    BezierMath.addQuadExtrema(b, s.x, s.y, e.startHandle.x, e.startHandle.y, t.x, t.y);
                    break;
                case Cubic:
                    BezierMath.addCubicExtrema(b, s.x, s.y, e.startHandle.x, e.startHandle.y,
                            e.endHandle.x, e.endHandle.y, t.x, t.y);
                    break;
                default:
                    b.includePoint(t.x, t.y);
                    break;
            }
        }
    }

    /** Drops the cached arrowhead anchors after the geometry changed. */
    public void invalidate() {
        endsValid = false;
    }

    /** Writes the path into reuse (or a new Path when null) with the settings' fill type. */
    public Path toPath(Path reuse) {
        Path path = reuse != null ? reuse : new Path();
        // The fill type is set even on an empty path, which gets no contour.
        path.setFillType(settings.getFillType());
        if (nodes.isEmpty())
            return path;
        path.moveTo(nodes.get(0).x, nodes.get(0).y);
        for (Edge e : edges)
            e.appendTo(path);
        // The closing edge was already appended and ends on node 0, so close only marks the
        // contour closed.
        if (closed)
            path.close();
        return path;
    }

    /** Computes where arrowheads A (start), B (end) and M (middle) sit and point. */
    private void updateEnds() {
        float[] d = new float[2];
        // Needs at least one edge; draw returns early on a path without edges.
        Edge first = edges.get(0);
        Edge last = lastEdge();
        // A and B point outward: against the direction of travel at the start, along it at the end.
        first.directionAt(0, d);
        ends[0] = first.startNode.x;
        ends[1] = first.startNode.y;
        ends[2] = -d[0];
        ends[3] = -d[1];
        last.directionAt(1, d);
        ends[4] = last.endNode.x;
        ends[5] = last.endNode.y;
        ends[6] = d[0];
        ends[7] = d[1];
        // M is halfway through the middle edge, or on the middle node for an even count.
        int count = edges.size();
        Edge middle = edges.get(count / 2);
        // Worked: three edges give edge 1 at t 0.5, and four edges give edge 2 at t 0, which is
        // its start node, node 2. d is reused for the point and then the direction.
        float t = count % 2 == 1 ? 0.5f : 0f;
        middle.pointAt(t, d);
        ends[8] = d[0];
        ends[9] = d[1];
        middle.directionAt(t, d);
        ends[10] = d[0];
        ends[11] = d[1];
        endsValid = true;
    }

    /**
     * Draws the arrowheads with the drawer's current paint in the settings' symbol paint style,
     * leaving the paint style as it was; invalidate recomputes their places first.
     */
    public void draw(ShapeDrawer drawer, boolean invalidate) {
        if (!settings.hasAnyStyle() || edges.isEmpty())
            return;
        if (invalidate || !endsValid)
            updateEnds();
        // saveStyle before switching to the symbol paint style and applyStyle afterwards bracket
        // the change, leaving the drawer's paint style as it was.
        drawer.saveStyle();
        drawer.applyPaintStyle(settings.getPaintStyle());
        // On a closed path the start and the end are both node 0, with no free end, so only M is
        // drawn.
        if (!closed) {
            settings.drawStyleA(drawer, ends[0], ends[1], ends[2], ends[3], false);
            settings.drawStyleB(drawer, ends[4], ends[5], ends[6], ends[7], false);
        }
        settings.drawStyleM(drawer, ends[8], ends[9], ends[10], ends[11]);
        drawer.applyStyle();
    }

    /** Strokes edge index with the given paint. */
    public void drawEdge(int index, ShapeDrawer drawer, Paint paint) {
        Edge edge = getEdge(index);
        if (edge == null)
            return;
        // The drawer's reusable path is reset, so moveTo sets the start before appendTo adds the
        // one segment.
        Path path = drawer.resetPath();
        path.moveTo(edge.startNode.x, edge.startNode.y);
        edge.appendTo(path);
        drawer.getCanvas().drawPath(path, paint);
    }

    /** Marks edge index with a dot at its middle, sized from the paint's stroke width. */
    public void drawEdgeHighlight(int index, ShapeDrawer drawer, Paint paint) {
        Edge edge = getEdge(index);
        if (edge == null)
            return;
        float[] mid = new float[2];
        edge.pointAt(0.5f, mid);
        // The radius is three times the stroke width, with a floor of 1: a width of 2 gives 6, and
        // a hairline of 0 gives 1.
        drawer.drawCircleWithPaint(mid[0], mid[1], Math.max(paint.getStrokeWidth() * 3, 1f), paint);
    }

    /**
     * Draws a ring of the radius on node index, with the given paint or, when it is null, the
     * drawer's current one; the end marker (end 1) gets an inner ring too, to tell it from the
     * start (end 0). A filled marker is a disc.
     */
    public void drawNodeMarker(int index, int end, ShapeDrawer drawer, Paint paint, float radius, boolean filled) {
        Node node = getNode(index);
        if (node == null)
            return;
        Paint p = paint != null ? paint : drawer.getPaint();
        // The paint's style is restored after drawing, since the paint may be the drawer's own.
        Paint.Style style = p.getStyle();
        p.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        drawer.drawCircleWithPaint(node.x, node.y, radius, p);
        // The inner ring has half the radius; with a fill both discs are solid, so the inner one
        // lies inside the outer.
        if (end == 1)
            drawer.drawCircleWithPaint(node.x, node.y, radius * 0.5f, p);
        p.setStyle(style);
    }

    ///////////////////////////////////////////SETTINGS/////////////////////////////////

    /** Copies the settings in. */
    public void setSettings(LinePathSettings source) {
        settings.copyFrom(source);
        // The arrowheads depend on the settings, so their anchors are recomputed on the next draw.
        endsValid = false;
    }

    /** Copies the path's settings out into target, so the tool follows the selected path. */
    public void applySettings(LinePathSettings target) {
        target.copyFrom(settings);
    }

    public void setFillType(Path.FillType fillType) {
        // toPath reads the fill type back from the settings.
        settings.setFillType(FillTypeCodec.FillTypeValue.fromFillType(fillType));
    }

    ///////////////////////////////////////////FILE/////////////////////////////////

    /**
     * Writes "LP:{closed,count," then x,y,smooth,style, for each node, then for each edge its type
     * code and its controls' coordinates, each followed by a comma, then the settings and "}".
     */
    public void write(XmlWriter xw) {
        xw.writeChars(header);
        // No edge count is written, since readLinePath derives it from closed and the node count.
        // Tangents are not written either; they are recomputed on read.
        xw.writeBoolean(closed).writeChar(',');
        xw.writeInt(nodes.size()).writeChar(',');
        for (Node node : nodes) {
            xw.writeFloat(node.x).writeChar(',');
            xw.writeFloat(node.y).writeChar(',');
            xw.writeBoolean(node.smooth).writeChar(',');
            xw.writeString(node.type.toCode()).writeChar(',');
        }
        for (Edge edge : edges) {
            xw.writeInt(edge.type.code).writeChar(',');
            // Only existing handles are written, start side first, so the reader knows how many
            // floats follow from the type code alone; a Linear edge writes just its code.
            for (Edge.Handle h : new Edge.Handle[]{edge.startHandle, edge.endHandle}) {
                if (h != null) {
                    xw.writeFloat(h.x).writeChar(',');
                    xw.writeFloat(h.y).writeChar(',');
                }
            }
        }
        settings.write(xw);
        xw.writeChar('}');
    }

    /** Reads a path written by write, or returns null when none starts here or it can't be read. */
    public static LinePath readLinePath(TokenReader tk) throws IOException {
        if (!tk.acceptSequence(header))
            return null;
        LinePath path = new LinePath();
        boolean closed = tk.readBooleanUntil(',');
        int count = tk.readIntUntil(',');
        // Fewer than two nodes can't form an edge, so such input gives null, and reading stops
        // there.
        if (count < 2)
            return null;
        for (int i = 0; i < count; i++) {
            Node node = new Node(tk.readFloatUntil(','), tk.readFloatUntil(','), tk.readBooleanUntil(','));
            node.type = ArrowTypes.ArrowStyle.fromCode(tk.readUntil(','));
            path.nodes.add(node);
        }
        // Matches write, which stores one edge per pair of neighbouring nodes plus the closing
        // edge.
        int edgeCount = closed ? count : count - 1;
        for (int i = 0; i < edgeCount; i++) {
            int code = tk.readIntUntil(',');
            // An unknown type code gives null; values()[code] relies on each code equalling its
            // constant's position.
            if (code < 0 || code >= EdgeType.values().length)
                return null;
            // The constructor makes exactly the handles the type needs, so the floats read next
            // follow from the type. Node (i + 1) % count sends a closed path's last edge to node
            // 0.
            Edge edge = new Edge(path.nodes.get(i), path.nodes.get((i + 1) % count), EdgeType.values()[code]);
            if (edge.startHandle != null)
                edge.startHandle.set(tk.readFloatUntil(','), tk.readFloatUntil(','));
            if (edge.endHandle != null)
                edge.endHandle.set(tk.readFloatUntil(','), tk.readFloatUntil(','));
            path.edges.add(edge);
        }
        // Set only after the edges are built; nothing in the loop depends on it.
        path.closed = closed;
        LinePathSettings read = LinePathSettings.fromStream(tk);
        if (read == null)
            return null;
        path.settings.copyFrom(read);
        // A missing closing brace throws, unlike the earlier failures, which return null.
        if (!tk.acceptChar('}'))
            throw new IOException("Parse Error: LinePath");
        // Only the tangents are recomputed; every handle stays as read.
        path.updateTangents();
        return path;
    }
}
