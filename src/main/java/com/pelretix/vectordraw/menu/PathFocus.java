/*
 * Builds and drives the two toolbar panels shown while a path is edited: one for a selected node
 * and one for a selected edge. setFocusPoint2 and setEdgeFocus record the chosen index, set which
 * actions are enabled and attach the matching panel through the editor's toolbar state; clearFocus
 * resets the indices and detaches it. The actions, the control-point toggle and the node-type and
 * edge-type callbacks read pointIndex or segmentIndex only when triggered, so they act on the
 * index recorded last. The move mode is held by MoveFocus and read back through the three
 * is...Selected methods.
 */
package com.pelretix.vectordraw.menu;

import android.util.Log;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.arrowhead.LinePath.EdgeType;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;

public class PathFocus {

    /** The edit controller */
    public final EditorController editor;

    /**
     * Index of the focused node, or -1 when none; read when a node action or the node-type
     * callback fires.
     */
    private int pointIndex = -1;

    private EdgeType edgeType = null;

    /**
     * Index of the focused edge, or -1 when none; setFocusPoint2 leaves it unchanged, just as
     * setEdgeFocus leaves pointIndex.
     */
    private int segmentIndex = -1;

    /** The toolbar panel for a selected point */
    /** The toolbar panel for a selected edge */
    public ToolBar pointPanel, edgePanel;

    /** The action item for deleting points */
    public final ActionItem deleteNodeAction;

    /** The menu option for delecting edges */
    public final ActionItem deleteEdgeAction;

    /** The menu option for dividing edges */
    public final ActionItem divideAction;

    /** The choice item for toggling control points */
    public final ChoiceItem controlPointsToggle;

    /** Sub-controller for managing point/node types */
    public final NodeTypeFocus nodeFocus;

    /** Sub-controller for managing edge types */
    public final EdgeTypeFocus edgeFocus;

    /** Sub-controller for managing node move modes */
    public final MoveFocus moveFocus;

    /** Control icons */
    public final Indicator moveNodeScaled, edgeScaled, nodeScaled, divideScaled;

    public PathFocus(final ActivityDrawingEditor activity, final EditorController editor, final ColorPalette palette,
                     float textCellWidth, float radius, float borderWidth, float scale) {

        this.editor = editor;

        this.moveNodeScaled = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawBoxStack(getExtent());
            }
        };

        edgeScaled = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawRotatedDots(getExtent() * scale);
            }
        };

        nodeScaled = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawBoxStack(getExtent());
            }
        };

        divideScaled = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawCrossAndBars(getExtent() * scale);
            }
        };

        // The delete point action
        deleteNodeAction = new ActionItem(palette.next(), "Delete Node") {
            @Override
            public void perform() {
                editor.drawMode.deleteNode(pointIndex);
            }
        };

        // Toggle control points
        controlPointsToggle = new ChoiceItem(palette.next(), "Toggle Control Points") {
            @Override
            public void onSelected() {
                // Selecting the toggle turns auto-smoothing off for the node; deselecting turns it
                // back on.
                editor.drawMode.setAutoSmooth(pointIndex, false);
            }

            @Override
            public void onDeselected() {
                editor.drawMode.setAutoSmooth(pointIndex, true);
            }
        };


        // Takes a palette colour without using it, so the edge actions get the colours after it.
        palette.next();

        // The delete edge action
        deleteEdgeAction = new ActionItem(palette.next(), "Delete Edge") {
            @Override
            public void perform() {
                deleteEdge();
            }
        };


        // Divide edge in two action
        divideAction = new ActionItem(palette.next(), "Divide in Two") {
            @Override
            public void perform() {
                editor.drawMode.splitEdge(segmentIndex);
            }
        };


        // Both panels are filled with the app's panel colour.
        int smWidth = App.panelColor;

        // Toolbar panels
        pointPanel = new ToolBar(0f, ToolBar.Orientation.LeftRight, smWidth);
        pointPanel.setCornerRounding(false, true, false, true);
        edgePanel = new ToolBar(0f, ToolBar.Orientation.LeftRight, smWidth);
        edgePanel.setCornerRounding(false, true, false, true);

        // Add sub-controllers
        nodeFocus = new NodeTypeFocus(activity, this, palette, textCellWidth, radius, borderWidth, scale) {
            // Both sub-controllers' change callbacks are overridden to write the new type into the
            // draw mode at the index current when the user picks it.
            @Override
            public void onNodeTypeChanged(ArrowStyle nodeType) {
                editor.drawMode.setNodeType(pointIndex, nodeType);
            }
        };
        edgeFocus = new EdgeTypeFocus(activity, this, palette, textCellWidth, radius, borderWidth, scale) {
            @Override
            public void onEdgeTypeChanged(EdgeType edgeType) {
                editor.drawMode.setEdgeType(segmentIndex, edgeType);
            }
        };
        // MoveFocus starts with the freely mode selected.
        moveFocus = new MoveFocus(activity, this, palette, textCellWidth, radius, borderWidth, scale);

        // Add controls to the point panel
        pointPanel.addActionWithIcon(controlPointsToggle, edgeScaled, -1);
        pointPanel.addActionWithIcon(nodeFocus.nodeTypeAction, nodeFocus.nodeTypeControl, -1);
        pointPanel.addActionWithIcon(deleteNodeAction, moveNodeScaled, -1);


        // Add controls to the edge panel
        edgePanel.addActionWithIcon(edgeFocus.edgeTypeAction, edgeFocus.edgeTypeControl, -1);
        edgePanel.addActionWithIcon(divideAction, divideScaled, -1);
        edgePanel.addActionWithIcon(moveFocus.moveConstraintAction, moveFocus.modeControl, -1);
        edgePanel.addActionWithIcon(deleteEdgeAction, nodeScaled, -1);

    }

    /**
     * Removes an end edge by deleting the node at that end. When openIfClosed returns true for the
     * segment nothing more happens. Otherwise, with more than one edge, edge 0 deletes node 0 and
     * the last edge deletes the last node: with 3 edges and segmentIndex 2, the node at
     * getNodeCount() - 1 goes. Middle edges, and a path with a single edge, are left unchanged
     * here.
     */
    private void deleteEdge() {
        if (!editor.drawMode.openIfClosed(segmentIndex)) {
            int edgeCount = editor.drawMode.getEdgeCount();
            if (edgeCount > 1) {
                if (segmentIndex == 0) {
                    editor.drawMode.deleteNode(0);
                } else if (segmentIndex == edgeCount - 1) {
                    editor.drawMode.deleteNode(editor.drawMode.getNodeCount() - 1);
                }
            }
        }
    }

    public EdgeType getEdgeType() {
        return edgeType;
    }

    public boolean isAlongSelected() {
        return moveFocus.alongItem.isSelected();
    }

    public boolean isOrbitSelected() {
        return moveFocus.orbitItem.isSelected();
    }

    public boolean isFreelySelected() {
        return moveFocus.freelyItem.isSelected();
    }

    public void setEdgeFocus(int edgeIndex, EdgeType edgeType, boolean isGone) {
        this.edgeType = edgeType;
        segmentIndex = edgeIndex;

        if (!isGone) {
            int edgeCount = editor.drawMode.getEdgeCount();
            // Forces the delete action on for the first or last edge of a multi-edge path, the two
            // cases deleteEdge handles; with 4 edges, indices 0 and 3 qualify, while 1 and 2 keep
            // the caller's isGone.
            if (edgeCount > 1 && (segmentIndex == 0 || segmentIndex == edgeCount - 1)) {
                isGone = true;
            }
        }

        deleteEdgeAction.setActive(isGone);
        // The edge-type menu action is made active for every edge focus.
        edgeFocus.setEdgeType(edgeType, true);

        // toolbarState shows the panel; one that it shows already is redrawn.
        if (!editor.toolbarState.attachToolBar(edgePanel)) {
            edgePanel.refresh();
        }
    }

    /**
     * Clears both indices and the edge type before detaching the panel.
     */
    public void clearFocus() {
        pointIndex = -1;
        edgeType = null;
        segmentIndex = -1;
        editor.toolbarState.detachToolBar();
    }


    public void setFocusPoint2(int pointIndex, ArrowStyle nodeType,
                               boolean isGone, boolean showHandles) {

        // nodeType must not be null here, since its toString is called for the log.
        Log.i("PathFocusPoint", "setFocusPoint()  pointIndex=" + pointIndex + "  pointType=" + nodeType.toString() + "  canDelete=" + isGone + "  controlPoints=" + showHandles);

        this.pointIndex = pointIndex;

        deleteNodeAction.setActive(isGone);
        controlPointsToggle.setSelected(showHandles);
        edgeScaled.setSelected(showHandles);
        // showHandles sets the toggle, its icon and the active state of the node-type action, so
        // that menu is enabled only while handles are shown.
        nodeFocus.setNodeType(nodeType, showHandles);

        if (!editor.toolbarState.attachToolBar(pointPanel)) {
            pointPanel.refresh();
        }
    }


}
