/*
 * Builds the editor's selection menu and editing toolbar menu, plus six shape-drawing indicators,
 * and keeps the controller's main toolbar buttons in step with the selection. The constructor
 * disables four of those buttons. Each later updateFocus call passes the selection and lock state
 * to both menus. It then switches the shared buttons only when the editable state (selected and
 * not locked) flips, keeping the previous state in two fields between calls.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.util.ColorPalette;

public class FocusPanel {

    private final EditorController controller;

    /** The global menu for managing selections */
    public final SelectionMenu selectionMenu;

    /** The main editor element */
    public final EditToolbarMenu toolbarMenu;

    /** Flag tracking whether a selection has been made */
    private boolean lastSelected = true;

    /** Last locked state */
    private boolean lastLocked = true;

    // Custom menu indicators
    public final Indicator blockIcon, doubleRowIcon, sprocketIcon, keyIcon, squareIcon, boxStackIcon;

    /**
     * Each indicator draws its shape at getExtent() times scale, except boxStackIcon, which uses
     * the raw extent.
     */
    public FocusPanel(final ActivityDrawingEditor activity, final EditorController editor, final ColorPalette palette,
                      final float textCellWidth, final float radius, final float borderWidth, final float scale, EditorController.LockMode lockMode) {
        this.controller = editor;

        this.selectionMenu = new SelectionMenu(editor, palette, textCellWidth, radius, borderWidth, scale, lockMode);
        this.toolbarMenu = new EditToolbarMenu(activity, editor, palette, textCellWidth, radius, borderWidth, scale);

        // Set the initial button states
        editor.duplicateItem.setActive(false);
        // These disabled buttons match the initial lastSelected and lastLocked values, which mean
        // nothing is editable; groupItem is only switched later by updateFocus.
        editor.deleteItem.setActive(false);
        editor.propertiesItem.setActive(false);
        editor.lockItem.setActive(false);

        this.doubleRowIcon = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawDoubleRow(getExtent() * scale);
            }
        };

        this.blockIcon = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawBlock(getExtent() * scale);
            }
        };

        this.sprocketIcon = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawSprocket(getExtent() * scale);
            }
        };

        this.keyIcon = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawKey(getExtent() * scale);
            }
        };

        this.squareIcon = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                shapeDrawer.drawFrontSquare(getExtent() * scale);
            }
        };

        this.boxStackIcon = new Indicator(textCellWidth, radius, borderWidth) {
            @Override
            public void draw(ShapeDrawer shapeDrawer) {
                // Unlike the other icons, the extent is not multiplied by scale here.
                shapeDrawer.drawBoxStack(getExtent());
            }
        };
    }

    /**
     * lockStateChanged is only handed to the toolbar menu; the button logic below uses the other
     * three arguments.
     */
    public void updateFocus(boolean lockStateChanged, boolean isSelected,
                            HistoryState historyState, boolean locked) {

        // Update the selection menu
        if (selectionMenu != null) {
            selectionMenu.setLockState(isSelected, locked);
        }

        // Update the editor menu
        if (toolbarMenu != null) {
            toolbarMenu.setSelection(lockStateChanged, isSelected, historyState, locked);
        }

        // Get current and past edit states
        boolean lastEditable = lastSelected && !lastLocked;
        // Example: with the initial fields, a first call with isSelected true and locked false
        // gives lastEditable false and curEditable true, so the five buttons are enabled.
        boolean curEditable = isSelected && !locked;

        // Enable main buttons if appropriate
        if (lastEditable != curEditable) {
            // Each setActive result is OR-ed in, so the toolbar is redrawn once, and only if at
            // least one button reported a change.
            boolean changed = false;

            // Update the toolbar button states
            changed |= controller.duplicateItem.setActive(curEditable);
            changed |= controller.deleteItem.setActive(curEditable);
            changed |= controller.propertiesItem.setActive(curEditable);
            changed |= controller.lockItem.setActive(curEditable);
            changed |= controller.groupItem.setActive(curEditable);

            if (changed) {
                controller.toolBar.refresh();
            }
        }

        // Set the last attributes
        this.lastSelected = isSelected;
        // Stored even when no button was toggled, so the next call compares against this call's
        // state.
        this.lastLocked = locked;
    }
}
