package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;

/**
 * Holds the three mutually exclusive move modes for nodes. The modes have no callbacks. PathFocus
 * reads which item is selected when a move is made.
 */
public class MoveFocus {

    /** The focus to which this sub-focus belongs */
    private final PathFocus pathFocus;

    /** The move choice item for freely moving */
    public final ChoiceItem freelyItem;

    /** The control icon for freely moving item */
    public final Indicator freelyControl;

    /** The move choice item for moving along the edges */
    public final ChoiceItem alongItem;

    /** The control icon for along moving item */
    public final Indicator alongControl;

    /** The move choice item for moving in an orbit */
    public final ChoiceItem orbitItem;

    /** The control icon for orbital moves */
    public final Indicator orbitControl;

    /** The mutually exclusive group of move modes */
    public final ChoiceGroup modeGroup;

    /** An action / submenu item for moving items */
    public final ActionItem moveConstraintAction;

    /** An icon reflecting the current mode behavior */
    public final Indicator modeControl;

    public MoveFocus(AppActivity activity, PathFocus focus, ColorPalette palette,
                     float textCellWidth, float radius, float borderWidth, float scale) {

        this.pathFocus = focus;

        // Create the move mode icons
        freelyItem = new ChoiceItem(palette.next(), "Freely") {
            @Override
            public void onSelected() {
            }
            @Override
            public void onDeselected() {
            }
        };

        freelyControl = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawBlock(getExtent() * scale);
            }
        };

        alongItem = new ChoiceItem(palette.next(), "Along") {
            @Override
            public void onSelected() {
            }
            @Override
            public void onDeselected() {
            }
        };

        alongControl = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawMirroredGear(getExtent() * scale);
            }
        };

        orbitItem = new ChoiceItem(palette.next(), "Orbit") {
            @Override
            public void onSelected() {
            }
            @Override
            public void onDeselected() {
            }
        };

        orbitControl = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawCog(getExtent() * scale);
            }
        };

        modeGroup = new ChoiceGroup(false);
        modeGroup.addItem(freelyItem);
        modeGroup.addItem(alongItem);
        modeGroup.addItem(orbitItem);
        // Freely is the starting mode, so modeControl always has a selected mode to draw.
        freelyItem.select();

        // Create the move mode menu
        final PopupMenu menu = new PopupMenu(activity) {
            @Override
            public void onItemSelected(MenuItem item) {
                super.onItemSelected(item);
                focus.edgePanel.refresh();
            }
        };

        menu.addTextItem("Move Nodes");

        menu.addIndicatorItem(freelyItem, freelyControl);
        menu.addIndicatorItem(alongItem, alongControl);
        menu.addIndicatorItem(orbitItem, orbitControl);

        moveConstraintAction = new ActionItem(palette.next(), "Move Node Constraint") {
            @Override
            public void perform() {
                focus.edgePanel.drawPanelTop(menu);
            }
        };

        // The move mode control icon
        modeControl = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                if (freelyItem.isSelected()) {
                    freelyControl.draw(shapeDrawer);
                } else if (alongItem.isSelected()) {
                    alongControl.draw(shapeDrawer);
                } else if (orbitItem.isSelected()) {
                    orbitControl.draw(shapeDrawer);
                }
                shapeDrawer.drawCornerTriangle(getExtent());
            }
        };
    }

}
