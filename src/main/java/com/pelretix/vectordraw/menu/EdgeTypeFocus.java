package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.arrowhead.LinePath.EdgeType;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;

/**
 * Holds the edge type menu and its icon for the focused edge. The owner overrides
 * onEdgeTypeChanged to apply a user's choice to the drawing.
 */
public class EdgeTypeFocus {

    /** The focus to which this sub-focus belongs */
    private final PathFocus pathFocus;

    /** An action / submenu for the edge type */
    public final ActionItem edgeTypeAction;

    /** An icon displaying the current edge type */
    public final Indicator edgeTypeControl;

    /** The option for straight edges */
    private final EdgeTypeOption straightItem;

    /** The option for quadratic edges */
    private final EdgeTypeOption quadItem;

    /** The option for cubic edges */
    private final EdgeTypeOption cubicItem;

    /** The mutually exclusive group for edge types options */
    private final ChoiceGroup edgeGroup;

    /** The currently selected edge state */
    private EdgeType edgeType;

    public EdgeTypeFocus(AppActivity activity, PathFocus focus, ColorPalette palette,
                         float textCellWidth, float radius, float borderWidth, float scale) {

        // Null means no edge type is known. In that case the control icon shows the circle marker
        // instead of a style.
        this.edgeType = null;
        this.edgeGroup = new ChoiceGroup(false);
        this.pathFocus = focus;

        // Create the edge type menu items
        straightItem = new EdgeTypeOption(palette, EdgeType.Linear, "Straight Line");
        quadItem = new EdgeTypeOption(palette, EdgeType.Quad, "Quadratic Curve");
        cubicItem = new EdgeTypeOption(palette, EdgeType.Cubic, "Cubic Curve");

        edgeGroup.addItem(straightItem);
        edgeGroup.addItem(quadItem);
        edgeGroup.addItem(cubicItem);

        // Create the edge type popup menu
        final PopupMenu menu = new PopupMenu(activity) {
            @Override
            public void onItemSelected(MenuItem item) {
                super.onItemSelected(item);
                // Refreshes the edge panel so that edgeTypeControl redraws with the chosen type.
                focus.edgePanel.refresh();
            }
        };

        menu.addTextItem("Edge Type");

        menu.addIndicatorItem(straightItem, straightItem.createIndicator(textCellWidth, radius, borderWidth, scale));

        menu.addIndicatorItem(quadItem, quadItem.createIndicator(textCellWidth, radius, borderWidth, scale));

        menu.addIndicatorItem(cubicItem, cubicItem.createIndicator(textCellWidth, radius, borderWidth, scale));

        edgeTypeAction = new ActionItem(palette.next(), "Edge Type") {
            @Override
            public void perform() {
                focus.edgePanel.drawPanelTop(menu);
            }
        };

        // The edge type control icon
        edgeTypeControl = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                // Both the null check and the draw call read the type through the synchronized
                // getter. A change made between the two reads could still pass null to
                // drawCurveType.
                if (getEdgeType() == null) {
                    shapeDrawer.drawRotatedCircleMarker(getExtent() * scale);
                } else {
                    shapeDrawer.drawCurveType(getExtent() * scale, getEdgeType());
                }
                shapeDrawer.drawCornerTriangle(getExtent());
            }
        };
    }

    /**
     * Updates the edge type and calls the edge type change method.
     * @param edgeType The new edge type
     */
    private synchronized void selectEdgeType(EdgeType edgeType) {
        if (this.edgeType != edgeType) {
            this.edgeType = edgeType;
            onEdgeTypeChanged(edgeType);
        }
    }

    /**
     * Get the edge type
     * @return The edge type
     */
    protected synchronized EdgeType getEdgeType() {
        return edgeType;
    }

    /**
     * Called when the edge type has been changed; overridden by the owner
     */
    public void onEdgeTypeChanged(EdgeType edgeType) {

    }

    /**
     * Set the edge type option and display
     * @param edgeType The new edge type
     * @param refresh The active state for the edge type action
     */
    protected synchronized void setEdgeType(EdgeType edgeType, boolean refresh) {
        if (edgeType == null) {
            edgeGroup.setSelected(null);
        } else {
            // Only the three known types have menu items. Any other value leaves the group's
            // selection unchanged but is still stored.
            switch (edgeType) {
                case Linear:
                    edgeGroup.setSelected(straightItem);
                    break;
                case Quad:
                    edgeGroup.setSelected(quadItem);
                    break;
                case Cubic:
                    edgeGroup.setSelected(cubicItem);
                    break;
            }
        }
        this.edgeType = edgeType;
        edgeTypeAction.setActive(refresh);
    }

    /**
     * Represents an option in the edge type menu
     */
    private class EdgeTypeOption extends ChoiceItem {

        /** The edge type handled by this item */
        public final EdgeType edgeType;

        /**
         * Constructs a choice item for an edge type
         * @param edgeType The edge type
         * @param caption The edge type caption
         */
        public EdgeTypeOption(ColorPalette palette, EdgeType edgeType, String caption) {
            super(palette.next(), caption);
            this.edgeType = edgeType;
        }

        /**
         * Performs the edge type change
         */
        @Override
        public void onSelected() {
            selectEdgeType(edgeType);
        }

        /**
         * Handle a deselection event (not required for this menu)
         */
        @Override
        public void onDeselected() {
        }

        /**
         * Creates an indicator for the edge type menu
         * @return The indicator
         */
        public Indicator createIndicator(float textCellWidth, float radius, float borderWidth, final float scale) {
            Indicator indicator;

            // Handle the no-edge type case
            if (edgeType == null) {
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
                    shapeDrawer.drawCurveType(getExtent() * scale, edgeType);
                }
            };
            return indicator;
        }
    }
}
