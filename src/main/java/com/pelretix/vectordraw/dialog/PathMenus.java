/*
 * Builds the three popup edit menus for a path being drawn: one for a single node, one for the
 * whole path and one for a single edge. Each method puts an ItemListLayout in a DialogBuilder and
 * works out in advance the list position each optional item will get. It then adds the items in
 * exactly that order, and the click listener maps the clicked position back to a DrawModePath
 * call. A position of -1 marks an item that is not added. Each item's text is passed to
 * Labels.plain before it is added to the list.
 */
package com.pelretix.vectordraw.dialog;

import android.content.Context;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.menu.DrawModePath;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

public class PathMenus {
    /**
     * Shows the per-node popup. Returns false without showing anything when busy or when NodeIndex
     * is outside 0..getNodeCount()-1.
     */
    public static boolean showNodeMenu(DrawModePath drawModePath, int NodeIndex) {
        if (App.isClosing()) {
            return false;
        }

        // Count is read once and serves both the range check and the header.
        int Count = drawModePath.getNodeCount();

        if ((NodeIndex < 0) || (NodeIndex >= Count)) {
            return false;
        }

        final AppActivity activity = App.getCurrentActivity();

        App.check(activity != null);

        final ItemListLayout layout = new ItemListLayout(activity);

        final DialogBuilder builder = new DialogBuilder((Context) activity);
        // The header is 1-based: NodeIndex 2 of 5 nodes reads "Edit Point [3/5]".
        builder.addLabel("Edit Point [" + (NodeIndex + 1) + "/" + Count + "]");
        builder.addViewWidth(layout, (int) DisplayUtil.dpToPixels(250));

        final int index = NodeIndex;
        final DrawModePath p = drawModePath;

        // Read once here, so the toggle sets the opposite of the state the node had when the menu
        // was opened.
        final boolean cp = drawModePath.isAutoSmoothNode(NodeIndex);

        // Positions follow the add order below. Delete comes first, only with pushed handles; node
        // type comes next, only when the node is not auto-smooth; the toggle comes last and is
        // always present. Pushed handles and no auto-smooth give 0, 1, 2; no pushed handles and
        // auto-smooth give -1, -1, 0.
        int i = 0;
        boolean ct = p.hasPushedHandles(NodeIndex);
        final int deleteNodeIndex;
        if (ct) {
            deleteNodeIndex = i;
            i++;
        } else {
            deleteNodeIndex = -1;
        }

        final int nodeTypeIndex;
        if (cp) {
            nodeTypeIndex = -1;
        } else {
            nodeTypeIndex = i;
            i++;
        }

        final int controlPointsOnIndex = i;

        layout.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                // The menu is dismissed before the chosen action runs.
                builder.dismiss();

                int action = item.getIndex();

                if (action == deleteNodeIndex) {
                    p.deleteNode(index);
                } else if (action == nodeTypeIndex) {
                    p.showNodeTypeDialog(index);
                } else if (action == controlPointsOnIndex) {
                    p.setAutoSmooth(index, !cp);
                }

                return true;
            }
        });

        if (deleteNodeIndex >= 0) {
            Labels.plain("Delete Node");
            layout.addTextItem("Delete Node");
        }

        if (nodeTypeIndex >= 0) {
            Labels.plain("Node Type");
            layout.addTextItem("Node Type");
        }

        // The label shows the current state: when cp is true it reads ON, and a click turns
        // auto-smoothing off for this node.
        Labels.plain(cp ? "Control Points ON" : "Control Points OFF");
        layout.addTextItem(cp ? "Control Points ON" : "Control Points OFF");

        builder.showWithOutsideCancel(true);

        return true;
    }

    public static boolean showPathMenu(DrawModePath drawModePath) {
        // Unlike the node and edge menus, this returns true even when the app is closing.
        if (App.isClosing()) {
            return true;
        }

        // With no path there is nothing to edit, so the settings dialog opens directly instead of
        // the menu.
        if (!drawModePath.hasPath()) {
            App.prepareForDialog();

            drawModePath.showSettingsDialog();

            return true;
        }

        final AppActivity activity = App.getCurrentActivity();

        App.check(activity != null);

        final ItemListLayout layout = new ItemListLayout(activity);

        final DrawModePath p = drawModePath;

        final DialogBuilder builder = new DialogBuilder((Context) activity);
        builder.addLabel("Edit Path");
        builder.addViewWidth(layout, (int) DisplayUtil.dpToPixels(250));

        // Position 0 is always Path Settings, so optional items start at 1. For example, canClose,
        // not closed, no rotation, canSplit and canJoin give close 1, open -1, reverse 2, realign
        // -1, all-on 3 and all-off 4.
        int i = 1;
        boolean ct = p.canClose();
        final int closeIndex;
        if (ct) {
            closeIndex = i;
            i++;
        } else {
            closeIndex = -1;
        }

        final int openIndex;
        ct = p.isClosed();
        if (ct) {
            openIndex = i;
            i++;
        } else {
            openIndex = -1;
        }

        final int reverseIndex = i;
        i++;

        final int realignIndex;
        ct = p.hasRotation();
        if (ct) {
            realignIndex = i;
            i++;
        } else {
            realignIndex = -1;
        }

        final int allOnIndex;
        ct = p.canSplit();
        if (ct) {
            allOnIndex = i;
            i++;
        } else {
            allOnIndex = -1;
        }

        // As the last item it does not advance i.
        final int allOffIndex;
        ct = p.canJoin();
        if (ct) {
            allOffIndex = i;
        } else {
            allOffIndex = -1;
        }

        layout.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                int action = item.getIndex();

                // Kept apart from the chain below, because every other index is either at least 1
                // or -1, so 0 never matches any of them.
                if (action == 0) {
                    p.showSettingsDialog();
                }

                if (action == closeIndex) {
                    // Conditions are checked again at click time. If one no longer holds, the
                    // click only closes the menu.
                    if (p.canClose()) {
                        p.closePath();
                    }
                } else if (action == openIndex) {
                    if (p.isClosed()) {
                        p.openPath();
                    }
                } else if (action == reverseIndex) {
                    p.reversePath();
                } else if (action == realignIndex) {
                    if (p.hasRotation()) {
                        p.applyRotation();
                    }
                } else if (action == allOnIndex) {
                    p.setAutoSmoothAll(false);
                } else if (action == allOffIndex) {
                    p.setAutoSmoothAll(true);
                }

                // Here the menu is dismissed after the action runs, unlike in the node and edge
                // menus.
                builder.dismiss();

                return true;
            }
        });

        Labels.plain("Path Settings");
        layout.addTextItem("Path Settings");

        if (closeIndex >= 0) {
            Labels.plain("Close Path");
            layout.addTextItem("Close Path");
        }

        if (openIndex >= 0) {
            Labels.plain("Open Path");
            layout.addTextItem("Open Path");
        }

        // reverseIndex is always at least 1, so this item is always added.
        if (reverseIndex >= 0) {
            Labels.plain("Reverse Node Order");
            layout.addTextItem("Reverse Node Order");
        }

        if (realignIndex >= 0) {
            Labels.plain("Realign Bounding Box");
            layout.addTextItem("Realign Bounding Box");
        }

        if (allOnIndex >= 0) {
            Labels.plain("All Control Points ON");
            layout.addTextItem("All Control Points ON");
        }

        if (allOffIndex >= 0) {
            Labels.plain("All Control Points OFF");
            layout.addTextItem("All Control Points OFF");
        }

        builder.showWithOutsideCancel(true);

        return true;
    }

    /**
     * Shows the per-edge popup with a fixed order: divide, two alternative edge types, then an
     * optional delete. Returns false when busy or when EpIndex is outside 0..getEdgeCount()-1.
     */
    public static boolean showEdgeMenu(DrawModePath drawModeLinePath, int EpIndex) {
        if (App.isClosing()) {
            return false;
        }

        final DrawModePath p = drawModeLinePath;

        // Count is read once and serves both the range check and the header.
        int Count = p.getEdgeCount();

        if ((EpIndex < 0) || (EpIndex >= Count)) {
            return false;
        }

        final AppActivity activity = App.getCurrentActivity();

        App.check(activity != null);

        final ItemListLayout layout = new ItemListLayout(activity);

        final DialogBuilder builder = new DialogBuilder((Context) activity);
        builder.addLabel("Edit Edge [" + (EpIndex + 1) + "/" + Count + "]");
        builder.addViewWidth(layout, (int) DisplayUtil.dpToPixels(250));

        final int edgeIndex = EpIndex;

        final int splitIndex;
        final int leftTypeIndex;
        final int rightTypeIndex;
        final int delEdgeIndex;

        LinePath.EdgeType leftSegment;
        LinePath.EdgeType rightSegment;

        LinePath.EdgeType edge = drawModeLinePath.getEdgeType(EpIndex);

        // The two offered edge types are the ones other than the current one
        leftSegment = LinePath.EdgeType.Linear;
        // Traced: Linear offers Quad and Cubic, Quad offers Linear and Cubic, and Cubic offers
        // Linear and Quad.
        if (edge == LinePath.EdgeType.Linear) {
            leftSegment = LinePath.EdgeType.Quad;
        }

        rightSegment = LinePath.EdgeType.Cubic;
        if (edge == LinePath.EdgeType.Cubic) {
            rightSegment = LinePath.EdgeType.Quad;
        }

        final LinePath.EdgeType leftFinal = leftSegment;
        final LinePath.EdgeType rightFinal = rightSegment;

        int i = 0;

        // The two middle indexes apply leftFinal and rightFinal.
        splitIndex = i;
        i++;
        leftTypeIndex = i;
        i++;
        rightTypeIndex = i;
        i++;

        // Always 3, but the delete item is added only for locked edges; otherwise no item has this
        // position.
        delEdgeIndex = i;

        layout.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                builder.dismiss();

                int action = item.getIndex();

                if (action == splitIndex) {
                    p.splitEdge(edgeIndex);
                } else if (action == leftTypeIndex) {
                    p.setEdgeType(edgeIndex, leftFinal);
                } else if (action == rightTypeIndex) {
                    p.setEdgeType(edgeIndex, rightFinal);
                } else if (action == delEdgeIndex) {
                    // Deleting an edge is carried out by calling openIfClosed on it.
                    p.openIfClosed(edgeIndex);
                }

                return true;
            }
        });

        Labels.plain("Divide in two ");
        layout.addTextItem("Divide in two ");

        String label = leftSegment.label();
        Labels.plain(label);
        layout.addTextItem(label);

        label = rightSegment.label();
        Labels.plain(label);
        layout.addTextItem(label);

        // Added last, so its position matches delEdgeIndex.
        if (drawModeLinePath.isEdgeLocked(EpIndex)) {
            Labels.plain("Delete Edge");
            layout.addTextItem("Delete Edge");
        }

        builder.showWithOutsideCancel(true);

        return true;
    }
}
