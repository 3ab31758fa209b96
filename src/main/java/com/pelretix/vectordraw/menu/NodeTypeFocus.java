package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.arrowhead.ArrowDrawer;
import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;

/**
 * Holds the node type menu and its icon for the focused point. The owner overrides
 * onNodeTypeChanged to apply a user's choice to the drawing.
 */
public class NodeTypeFocus {

    /** The focus to which this sub-focus belongs */
    private final PathFocus pathFocus;

    /** An action / submenu for the node type */
    public final ActionItem nodeTypeAction;

    /** An icon displaying the current node type */
    public final Indicator nodeTypeControl;

    /** The styles used for drawing nodes */
    public final ArrowDrawer nodeStyles;

    /** The option for straight nodes */
    private final NodeTypeOption straightItem;

    /** The option for equal straight nodes */
    private final NodeTypeOption straightLsItem;

    /** The option for corner nodes */
    private final NodeTypeOption cornerItem;

    /** The option for equal corner nodes */
    private final NodeTypeOption cornerLsItem;

    /** The option for mirror nodes */
    private final NodeTypeOption mirrorItem;

    /** The option for equal mirror nodes */
    private final NodeTypeOption mirrorLsItem;

    /** The mutually exclusive group for node types options */
    private final ChoiceGroup nodeGroup;

    /** The currently selected node state */
    private ArrowStyle nodeType;

    public NodeTypeFocus(AppActivity activity, PathFocus focus, ColorPalette palette,
                         float textCellWidth, float radius, float borderWidth, float scale) {

        this.pathFocus = focus;
        this.nodeGroup = new ChoiceGroup(false);
        // Null means no node type is known. In that case the control icon shows the circle marker.
        this.nodeType = null;

        // Create the node type menu items
        this.straightItem = new NodeTypeOption(palette, ArrowStyle.Straight, "Straight");
        this.straightLsItem = new NodeTypeOption(palette, ArrowStyle.StraightLs, "Straight equal");
        this.cornerItem = new NodeTypeOption(palette, ArrowStyle.Corner, "Corner");
        this.cornerLsItem = new NodeTypeOption(palette, ArrowStyle.CornerLs, "Corner equal");
        this.mirrorItem = new NodeTypeOption(palette, ArrowStyle.Mirror, "Mirror");
        this.mirrorLsItem = new NodeTypeOption(palette, ArrowStyle.MirrorLs, "Mirror equal");

        this.nodeGroup.addItem(this.straightItem);
        this.nodeGroup.addItem(this.straightLsItem);
        this.nodeGroup.addItem(this.cornerItem);
        this.nodeGroup.addItem(this.cornerLsItem);
        this.nodeGroup.addItem(this.mirrorItem);
        this.nodeGroup.addItem(this.mirrorLsItem);

        // Create the node type control styles
        this.nodeStyles = new ArrowDrawer();

        // Create the node type popup menu
        final PopupMenu menu = new PopupMenu(activity) {
            @Override
            public void onItemSelected(MenuItem item) {
                super.onItemSelected(item);
                // Refreshes the point panel so that nodeTypeControl redraws with the chosen type.
                focus.pointPanel.refresh();
            }
        };

        menu.addTextItem("Node Type");
        menu.addIndicatorItem(this.straightItem,
                this.straightItem.createIndicator(this.nodeStyles, textCellWidth, radius, borderWidth, scale));
        menu.addIndicatorItem(this.straightLsItem,
                this.straightLsItem.createIndicator(this.nodeStyles, textCellWidth, radius, borderWidth, scale));
        menu.addIndicatorItem(this.cornerItem,
                this.cornerItem.createIndicator(this.nodeStyles, textCellWidth, radius, borderWidth, scale));
        menu.addIndicatorItem(this.cornerLsItem,
                this.cornerLsItem.createIndicator(this.nodeStyles, textCellWidth, radius, borderWidth, scale));
        menu.addIndicatorItem(this.mirrorItem,
                this.mirrorItem.createIndicator(this.nodeStyles, textCellWidth, radius, borderWidth, scale));
        menu.addIndicatorItem(this.mirrorLsItem,
                this.mirrorLsItem.createIndicator(this.nodeStyles, textCellWidth, radius, borderWidth, scale));

        nodeTypeAction = new ActionItem(palette.next(), "Node Type") {
            @Override
            public void perform() {
                focus.pointPanel.drawPanelTop(menu);
            }
        };

        // An icon reflecting the node type
        nodeTypeControl = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                if (getNodeType() == null) {
                    shapeDrawer.drawRotatedCircleMarker(getExtent() * scale);
                } else {
                    // The control icon draws the node through nodeStyles.draw, scaled and in the
                    // current paint color. The menu option icons instead use drawNodeStyle at the
                    // unscaled extent.
                    nodeStyles.drawArrow(shapeDrawer, getExtent() * scale, getNodeType(),
                            shapeDrawer.getPaintColor());
                }
                shapeDrawer.drawCornerTriangle(getExtent());
            }
        };
    }


    /**
     * Updates the node type and calls the node type change method.
     * @param nodeType The new node type
     */
    private synchronized void selectNodeType(ArrowStyle nodeType) {
        this.nodeType = nodeType;
        onNodeTypeChanged(nodeType);
    }

    /**
     * Get the node type
     * @return The node type
     */
    protected synchronized ArrowStyle getNodeType() {
        return this.nodeType;
    }

    /**
     * Called when the node type has been changed; overridden by the owner
     */
    public void onNodeTypeChanged(ArrowStyle nodeType) {

    }

    /**
     * Set the node type option and display
     * @param nodeType The new node type
     * @param refresh The active state for the node type action
     */
    protected synchronized void setNodeType(ArrowStyle nodeType, boolean refresh) {
        if (nodeType == null) {
            this.nodeGroup.setSelected(null);
        } else {
            // Each of the six styles has its own menu item. Any other value leaves the group's
            // selection unchanged.
            switch (nodeType) {
                case Straight:
                    this.nodeGroup.setSelected(this.straightItem);
                    break;
                case StraightLs:
                    this.nodeGroup.setSelected(this.straightLsItem);
                    break;
                case Corner:
                    this.nodeGroup.setSelected(this.cornerItem);
                    break;
                case CornerLs:
                    this.nodeGroup.setSelected(this.cornerLsItem);
                    break;
                case Mirror:
                    this.nodeGroup.setSelected(this.mirrorItem);
                    break;
                case MirrorLs:
                    this.nodeGroup.setSelected(this.mirrorLsItem);
                    break;
            }
        }
        this.nodeType = nodeType;
        this.nodeTypeAction.setActive(refresh);
    }

    /**
     * Represents an option in the node type menu
     */
    private class NodeTypeOption extends ChoiceItem {

        /** The node type handled by this item */
        public final ArrowStyle nodeType;

        /**
         * Constructs a choice item for a node type
         * @param nodeType The node type
         * @param caption The node type caption
         */
        public NodeTypeOption(ColorPalette palette, ArrowStyle nodeType, String caption) {
            super(palette.next(), caption);
            this.nodeType = nodeType;
        }

        /**
         * Performs the node type change
         */
        @Override
        public void onSelected() {
            selectNodeType(nodeType);
        }

        /**
         * Handle a deselection event (not required for this menu)
         */
        @Override
        public void onDeselected() {
        }

        /**
         * Creates an indicator for the node type menu
         * @return The indicator
         */
        public Indicator createIndicator(final ArrowDrawer nodeStyles,
                                         float textCellWidth, float radius, float borderWidth, final float scale) {
            Indicator indicator;

            // Handle the no-node type case
            if (nodeType == null) {
                indicator = new Indicator(textCellWidth, radius, borderWidth) {
                    @Override
                    public void draw(ShapeDrawer shapeDrawer) {
                        shapeDrawer.drawRotatedCircleMarker(getExtent() * scale);
                    }
                };
                return indicator;
            }

            indicator = new Indicator(textCellWidth, radius, borderWidth) {
                @Override
                public void draw(ShapeDrawer shapeDrawer) {
                    nodeStyles.draw(shapeDrawer, getExtent(), nodeType);
                }
            };
            return indicator;
        }
    }
}
