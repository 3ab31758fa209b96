/*
 * Builds the node-type picker used while editing paths. Seven choice items, one per arrow style
 * plus a null "No change" entry, are registered in a choice group and shown in a popup menu, each
 * with its own drawn preview. Picking an item stores its style in selectedType, which the public
 * indicator then draws, and the popup refreshes the path edit toolbar afterwards. changeAction
 * opens that popup through the editor's toolbar. selectedType is only read and written through
 * synchronized accessors, so the drawing code and the items see a consistent value.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.arrowhead.ArrowDrawer;
import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;

public class NodeTypeEditor {
    private final DrawModePath editor;
    /**
     * Holds the seven items in the order they are added below; updateRunnable asks it for the
     * current selection.
     */
    private final ChoiceGroup commandStack = new ChoiceGroup(false);
    private final NodeTypeItem noChangeItem;
    private final NodeTypeItem straightItem;
    private final NodeTypeItem straightEqualItem;
    private final NodeTypeItem cornerItem;
    private final NodeTypeItem cornerEqualItem;
    private final NodeTypeItem mirrorItem;
    private final NodeTypeItem mirrorEqualItem;
    public final ArrowDrawer drawer;
    public final ActionItem changeAction;
    public final Indicator indicator;

    /**
     * Null stands for the "No change" entry and is also the starting state, so the indicator first
     * draws the circle marker.
     */
    private ArrowTypes.ArrowStyle selectedType = null;

    protected synchronized ArrowTypes.ArrowStyle getSelectedType() {
        return selectedType;
    }

    protected synchronized void setSelectedType(ArrowTypes.ArrowStyle type) {
        this.selectedType = type;
    }

    public NodeTypeEditor(AppActivity activity, DrawModePath editor, ColorPalette palette, float editorSize, float editorWidth, float arrowScale, float colorScale) {
        this.editor = editor;
        // palette.next() is called once per item here and once more for changeAction, in this
        // construction order.
        this.noChangeItem = new NodeTypeItem(palette, null, "No change");
        this.straightItem = new NodeTypeItem(palette, ArrowTypes.ArrowStyle.Straight, "Straight");
        this.straightEqualItem = new NodeTypeItem(palette, ArrowTypes.ArrowStyle.StraightLs, "Straight equal");
        this.cornerItem = new NodeTypeItem(palette, ArrowTypes.ArrowStyle.Corner, "Corner");
        this.cornerEqualItem = new NodeTypeItem(palette, ArrowTypes.ArrowStyle.CornerLs, "Corner equal");
        this.mirrorItem = new NodeTypeItem(palette, ArrowTypes.ArrowStyle.Mirror, "Mirror");
        this.mirrorEqualItem = new NodeTypeItem(palette, ArrowTypes.ArrowStyle.MirrorLs, "Mirror equal");
        this.commandStack.addItem(noChangeItem);
        this.commandStack.addItem(straightItem);
        this.commandStack.addItem(straightEqualItem);
        this.commandStack.addItem(cornerItem);
        this.commandStack.addItem(cornerEqualItem);
        this.commandStack.addItem(mirrorItem);
        this.commandStack.addItem(mirrorEqualItem);

        drawer = new ArrowDrawer();
        // Anonymous subclass so that every pick, after the default handling, refreshes the toolbar
        // that shows indicator.
        PopupMenu menu = new PopupMenu(activity) {
            @Override
            public void onItemSelected(MenuItem item) {
                super.onItemSelected(item);
                NodeTypeEditor.this.editor.pathEditToolbar.refresh();
            }
        };
        menu.addTextItem("Node Type");
        // Final local copy so the anonymous changeAction below can capture the menu.
        final PopupMenu menuLocal = menu;
        menu.addIndicatorItem(noChangeItem, noChangeItem.createIndicator(drawer, editorSize, editorWidth, arrowScale, colorScale));
        menu.addIndicatorItem(straightItem, straightItem.createIndicator(drawer, editorSize, editorWidth, arrowScale, colorScale));
        menu.addIndicatorItem(straightEqualItem, straightEqualItem.createIndicator(drawer, editorSize, editorWidth, arrowScale, colorScale));
        menu.addIndicatorItem(cornerItem, cornerItem.createIndicator(drawer, editorSize, editorWidth, arrowScale, colorScale));
        menu.addIndicatorItem(cornerEqualItem, cornerEqualItem.createIndicator(drawer, editorSize, editorWidth, arrowScale, colorScale));
        menu.addIndicatorItem(mirrorItem, mirrorItem.createIndicator(drawer, editorSize, editorWidth, arrowScale, colorScale));
        menu.addIndicatorItem(mirrorEqualItem, mirrorEqualItem.createIndicator(drawer, editorSize, editorWidth, arrowScale, colorScale));

        changeAction = new ActionItem(palette.next(), "Change Node Type (upon dragging a Control Point)") {
            @Override
            public void perform() {
                // Hands the popup to the toolbar, passing this action along with it.
                editor.pathEditToolbar.drawSelectionTop(menuLocal, this);
            }
        };

        indicator = new Indicator(editorSize, editorWidth, arrowScale) {
            @Override
            public void draw(ShapeDrawer drawer) {
                // The none case.
                if (getSelectedType() == null) {
                    // Both branches scale the extent by colorScale, while the corner triangle
                    // below uses the unscaled extent.
                    drawer.drawRotatedCircleMarker(getExtent() * colorScale);
                } else {
                    // NodeTypeEditor.this is required because the draw parameter named drawer (a
                    // ShapeDrawer) hides the ArrowDrawer field.
                    NodeTypeEditor.this.drawer.drawArrow(drawer, getExtent() * colorScale, getSelectedType(), -1);
                }
                drawer.drawCornerTriangle(getExtent());
            }
        };
    }

    private class NodeTypeItem extends ChoiceItem {
        public final ArrowTypes.ArrowStyle nodeType;

        public NodeTypeItem(ColorPalette palette, ArrowTypes.ArrowStyle nodeType, String description) {
            super(palette.next(), description);
            this.nodeType = nodeType;
        }

        @Override
        public void onSelected() {
            // The type is stored before updateRunnable deselects the group's current item;
            // onDeselected is empty, so that deselection leaves selectedType as set.
            setSelectedType(nodeType);
            updateRunnable.run();
        }

        @Override
        public void onDeselected() {
        }

        public Indicator createIndicator(final ArrowDrawer drawer, float editorSize, float editorWidth, final float arrowScale, final float colorScale) {
            // A null nodeType is the "No change" item, and its preview matches the null branch of
            // the main indicator.
            if (nodeType == null) {
                return new Indicator(editorSize, editorWidth, arrowScale) {
                    @Override
                    public void draw(ShapeDrawer drawer) {
                        // Here drawer is the ShapeDrawer parameter, which hides the ArrowDrawer
                        // argument; that argument is not needed in this branch.
                        drawer.drawRotatedCircleMarker(getExtent() * colorScale);
                    }
                };
            }
            else {
                return new Indicator(editorSize, editorWidth, arrowScale) {
                    @Override
                    public void draw(ShapeDrawer d) {
                        // The ShapeDrawer is named d so that drawer still means the captured
                        // ArrowDrawer. The preview uses the full extent, unlike the main
                        // indicator's colorScale factor.
                        drawer.draw(d, getExtent(), nodeType);
                    }
                };
            }
        }
    }

    private final Runnable updateRunnable= new Runnable() {
        @Override
        public void run() {
            // When the group reports no selection, getSelected gives null and nothing is
            // deselected.
            ChoiceItem command = commandStack.getSelected();
            if (command != null) {
                command.deselect();
            }
        }
    };
}
