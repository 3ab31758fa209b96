package com.pelretix.vectordraw.menu;

import android.graphics.Color;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.command2.ArrangeAction;
import com.pelretix.vectordraw.command2.AttributeCommand;
import com.pelretix.vectordraw.command2.LayerSwitchAction;
import com.pelretix.vectordraw.history.ChangeHistory;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.selection.SelectionRect;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.menu.EditorController.LockMode;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.util.Equality;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectionTool extends Tool {
    /**
     * Shapes matched during a selection pass.
     */
    private ArrayList<DrawableNode> matchedShapes = new ArrayList<DrawableNode>(16);

    /**
     * Selection mode: null for plain select, otherwise add or remove.
     */
    private MultiSelection.MergeMode selectionMode = null;

    /**
     * Set when more than one pointer is down.
     */
    private boolean multiTouch = false;

    /**
     * Used to set the invert button based on what the selection holds.
     */
    private boolean allSelected = false;

    /**
     * Accepts shapes that are not in the given selection.
     */
    private SelectionFilter selectionFilter = new SelectionFilter() {
        @Override
        public boolean accepts(DrawableNode shape) {
            return !selection.containsElement(shape);
        }
    };


    private ShapeFilter acceptAllFilter = new ShapeFilter() {
        @Override
        public boolean accepts(DrawableNode shape) {
            return true;
        }
    };


    private ShapeFilter fillFilter = new ShapeFilter() {
        @Override
        public boolean accepts(DrawableNode shape) {
            // Compares the shape's fill with the current style bar fill using Equality rather than
            // a reference check.
            return Equality.objectsEqual(shape.getFillPaint(),
                    model.styleBar.toolbarMenu.getFillBrush());
        }
    };


    private ShapeFilter strokeFilter = new ShapeFilter() {
        @Override
        public boolean accepts(DrawableNode shape) {
            return Equality.objectsEqual(shape.getStroke(),
                    model.styleBar.toolbarMenu.getOutlineBrush());
        }
    };


    private ShapeFilter fillAndStrokeFilter = new ShapeFilter() {
        @Override
        public boolean accepts(DrawableNode shape) {
            return strokeFilter.accepts(shape) && fillFilter.accepts(shape);
        }
    };

    // ==========================================================================================
    // action set
    // ==========================================================================================
    /**
     * Represents the thick tool stroke icon.
     */
    public final Indicator thickStrokeIcon;

    
    /**
     * Represents the thin tool stroke icon.
     */
    public final Indicator thinStrokeIcon;
    
               
    
    /**
     * Group action.
     */
    public final ActionItem groupAction;


    /**
     * Group icon.
     */
    public final Indicator groupIcon;


    /**
     * Set of modes for selection.
     */
    private final ChoiceGroup selectionGroup;


    /**
     * The selection none action.
     */
    private final ChoiceItem selectNone;


    /**
     * The select add to a selection action.
     */
    private final ChoiceItem addToSelection;

    
    /**
     * The select delete from a selection action.
     */
    private final ChoiceItem removeFromSelection;


    /**
     * Icon for the plain select mode.
     */
    private final Indicator selectNoneIcon;


    /**
     * Icon for the add to selection mode.
     */
    private final Indicator addIcon;


    /**
     * Icon for the remove from selection mode.
     */
    private final Indicator removeIcon;


    /**
     * Indicates the active selection state, will dynamically change as selection
     * modes are toggled.
     */
    private final Indicator selectionIcon;


    /**
     * Modify selection menu item.
     */
    private final MenuItem modifySelection;
    

    /**
     * Send to back action.
     */
    public final ActionItem sendToBack;


    /**
     * Send backwards action.
     */
    public final ActionItem sendBackwards;

    
    /**
     * Bring forwards action.
     */
    public final ActionItem bringForwards;


    /**
     * Bring to front action.
     */
    public final ActionItem bringToFront;


    /**
     * Icon shown beside the send backwards item.
     */
    public final Indicator sendBackIcon;


    /**
     * Icon shown beside the send to back item.
     */
    public final Indicator bringForwardIcon;


    /**
     * Icon shown beside the bring forwards item.
     */
    public final Indicator sendToBackIcon;


    /**
     * Icon shown beside the bring to front item.
     */
    public final Indicator bringToFrontIcon;


    /**
     * Arrange menu item.
     */
    private final MenuItem arrangeMenu;


    /**
     * Icon for the arrange menu item.
     */
    private final Indicator selectionMenuIcon;


    /**
     * Arrangement menu popup.
     */
    private final PopupMenu arrangeMenuView;


    /**
     * Enables multi-selection mode.
     */
    public final ChoiceItem multiSelectionMode;


    /**
     * Selection menu popup.
     */
    private final PopupMenu selectionMenuView;


    /**
     * Selection menu.
     */
    private final MenuItem selectionMenu;


    /**
     * The menu icon that appears in the tool bar.
     */
    private final Indicator menuIcon;


    /**
     * Icon for the multi-selection mode item.
     */
    public final Indicator selectAllIcon;


    /**
     * Toggle entry shows the all state.
     */
    private ToolEntry allItem;


    /**
     * Toggle entry shows the none state.
     */
    private ToolEntry invertItem;


    /**
     * Toggle entry shows select /w both fill and stroke
     */
    private ToolEntry fillAndStrokeItem;


    /**
     * Toggle entry shows select /w just fill
     */
    private ToolEntry fillItem;


    /**
     * Toggle entry shows select /w just stroke
     */
    private ToolEntry strokeItem;


    /**
     * Selection context menu.
     */
    private final PopupMenu selectContextMenu;


    /**
     * The primary tool bar.
     */
    public final ToolBar selectionToolbar;


    /**
     * Panel updated with the current selection.
     */
    private final AlignPanel selectionHelper;


    /**
     * Layout used for wrapping the tool bar.
     */
    public final ToolBarPanel wrapControl;


    /**
     * Creates new instance of selection tool.
     *
     * @param colorPalette provides ids for the menu items.
     * @param editor       provides access to editor.
     * @param controller   provides access to controller model.
     * @param layerIndex   passed to each indicator.
     * @param fontSize     passed to each indicator.
     * @param touchRadius  passed to each indicator.
     * @param pinchSize    scale applied to indicator extents.
     */
    public SelectionTool(
            ColorPalette colorPalette,
            ActivityDrawingEditor editor,
            EditorController controller,
            float layerIndex,
            float fontSize,
            float touchRadius,
            float pinchSize) {
        super(editor, controller);

        thinStrokeIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawKnob(getExtent() * pinchSize);
            }
        };

        
        thickStrokeIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRotatedKnob(getExtent() * pinchSize);
            }
        };

        groupAction = new ActionItem(colorPalette.next(), "") {
            @Override
            public CharSequence getCaption() {
                if (model.isGroupSelected()) {
                    return "Ungroup";
                } else {
                    return "Make Group";
                }
            }

            @Override
            public void perform() {
                synchronized (model.getDrawingLock()) {
                    synchronized (SelectionTool.this) {
                        // Grouping runs only when the group feature is available; otherwise the
                        // feature screen is opened instead.
                        if (App.getVersionManager().lockingAndGrouping.isAvailable()) {
                            model.toggleGroup();
                        } else {
                            AppFeatureActivity.launchForFeature(editor.getActivityRequest(), App.getVersionManager().lockingAndGrouping.getId());
                        }
                    }
                }
            }
        };

        groupIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                if (model.isGroupSelected()) {
                    drawer.drawStarShape(getExtent() * pinchSize);
                } else {
                    drawer.drawPin(getExtent() * pinchSize);
                }

                // The extra brush mark is drawn only while the group feature is unavailable.
                if (!App.getVersionManager().lockingAndGrouping.isAvailable()) {
                    drawer.drawUpArrowBadge(getExtent() * pinchSize);
                }
            }
        };


        selectionGroup = new ChoiceGroup(false);
        selectNone = new ChoiceItem(colorPalette.next(), "Select") {
            @Override
            public void onSelected() {
                synchronized (SelectionTool.this) {
                    selectionMode = null;
                    selectionToolbar.relayout();
                }
            }

            @Override
            public void onDeselected() {
            }
        };


        addToSelection = new ChoiceItem(colorPalette.next(), "Add to Selection") {
            @Override
            public void onSelected() {
                synchronized (SelectionTool.this) {
                    selectionMode = MultiSelection.MergeMode.Include;
                    selectionToolbar.relayout();
                }
            }

            @Override
            public void onDeselected() {
            }
        };


        removeFromSelection = new ChoiceItem(colorPalette.next(), "Remove from Selection") {
            @Override
            public void onSelected() {
                synchronized (SelectionTool.this) {
                    selectionMode = MultiSelection.MergeMode.Exclude;
                    selectionToolbar.relayout();
                }
            }

            @Override
            public void onDeselected() {
            }
        };


        // Build selection mode.
        selectionGroup.addItem(selectNone);
        selectionGroup.addItem(addToSelection);
        selectionGroup.addItem(removeFromSelection);


        // Shows no active state.
        selectNoneIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawArrowLines(getExtent() * pinchSize);
            }
        };


        // Provides add icon.
        addIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawOvalPair(getExtent() * pinchSize);
            }
        };


        // Provides remove icon.
        removeIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawCenteredBar(getExtent() * pinchSize);
            }
        };


        // Base selection icon.
        selectionIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                // Reads selectionMode under the tool lock, the same lock the choice handlers hold
                // when they change it.
                synchronized (SelectionTool.this) {

                    if (selectionMode == null) {
                        // Use none indicator.
                        selectNoneIcon.draw(drawer);
                    } else if (selectionMode == MultiSelection.MergeMode.Include) {
                        // Use the plus decorator.
                        addIcon.draw(drawer);
                    } else if (selectionMode == MultiSelection.MergeMode.Exclude) {
                        // Use the minus icon
                        removeIcon.draw(drawer);
                    }

                    // Paint the corner triangle.
                    drawer.drawCornerTriangle(getExtent());
                }
            }
        };


        // Builds modify selection item.
        modifySelection = new ActionItem(colorPalette.next(), "Modify Selection") {
            @Override
            public void perform() {
                selectionToolbar.drawSelectionTop(
                        selectContextMenu,
                        this);
            }
        };


        sendToBack = new ActionItem(colorPalette.next(), "Send to Back") {
            @Override
            public void perform() {
                reorderSelection(ArrangeAction.ArrangeOrder.SendToTheBack);
            }
        };


        sendBackwards = new ActionItem(colorPalette.next(), "Send Backwards") {
            @Override
            public void perform() {
                reorderSelection(ArrangeAction.ArrangeOrder.SendBack);
            }
        };


        bringForwards = new ActionItem(colorPalette.next(), "Bring Forwards") {
            @Override
            public void perform() {
                reorderSelection(ArrangeAction.ArrangeOrder.BringForward);
            }
        };


        bringToFront = new ActionItem(colorPalette.next(), "Bring to Front") {
            @Override
            public void perform() {
                reorderSelection(ArrangeAction.ArrangeOrder.BringToTheFront);
            }
        };


        sendBackIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawEllipseRing(getExtent() * pinchSize);
            }
        };


        bringForwardIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRingCut(getExtent() * pinchSize);
            }
        };


        sendToBackIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawCircleCut(getExtent() * pinchSize);
            }
        };


        bringToFrontIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawDiagonalSquares(getExtent() * pinchSize);
            }
        };


        arrangeMenu = new ActionItem(colorPalette.next(), "Arrange") {
            @Override
            public void perform() {
                boolean lock = false;
                boolean unlock = false;

                HistoryState current = model.getSelectionState().getCurrent();
                if (current instanceof ItemChange) {
                    ItemChange single =
                            (ItemChange) current;

                    DrawableNode element = single.getElement();
                    // The last-in-group flag disables the forward actions and the first-in-group
                    // flag disables the backward ones, so moves past either end cannot be chosen.
                    unlock = element.isLastInGroup();
                    lock = element.isFirstInGroup();
                } else if (current instanceof MultiSelection) {
                    MultiSelection multi =
                            (MultiSelection) current;

                    unlock = multi.isLastItems();
                    lock = multi.isFirstItems();
                }

                bringToFront.setActive(!unlock);
                bringForwards.setActive(!unlock);
                sendToBack.setActive(!lock);
                sendBackwards.setActive(!lock);

                selectionToolbar.drawSelectionTop(
                        arrangeMenuView,
                        this);
            }
        };


        selectionMenuIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawDiagonalSquares(getExtent() * pinchSize);
            }
        };


        selectionMenu = new ActionItem(colorPalette.next(), "Selection Menu") {
            @Override
            public void perform() {
                synchronized (model.getDrawingLock()) {
                    synchronized (this) {
                        // Select by style is offered only when a layer is active, and fill or
                        // stroke matching only when that part of the current style is not none.
                        if (model.hasActiveLayer()) {
                            // Configure select by style menu items.
                            boolean fill = model.styleBar.toolbarMenu.isFillVisible();
                            boolean stroke = model.styleBar.toolbarMenu.isOutlineVisible();

                            fillItem.getModel().setActive(!fill);
                            strokeItem.getModel().setActive(!stroke);
                            fillAndStrokeItem.getModel().setActive(!fill && !stroke);
                            invertItem.getModel().setActive(true);

                            // When total selection equals number of elements in layer
                            // show none.
                            HistoryState current =
                                    model.getSelectionState().getCurrent();

                            // When the selection holds as many items as the active layer has
                            // children, the Invert entry shows as None.
                            allSelected = (current.getItemCount() ==
                                    model.getActiveLayer().getChildCount());
                        } else {
                            // Disable select by style.
                            fillItem.getModel().setActive(false);
                            strokeItem.getModel().setActive(false);
                            fillAndStrokeItem.getModel().setActive(false);
                            invertItem.getModel().setActive(false);
                            allSelected = false;
                        }

                        selectionToolbar.drawSelectionTop(
                                selectionMenuView,
                                this);
                    }
                }
            }
        };


        menuIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawDots(getExtent());
            }
        };


        multiSelectionMode = new ChoiceItem(colorPalette.next(), "Multi-Selection Mode") {
            @Override
            public void onSelected() {
                synchronized (model.getDrawingLock()) {
                    synchronized (this) {
                        // Enable the selection rectangle.
                        model.touchHandler.moveHandle.setEnabled(true);
                        model.setSingleSelection(false);
                        modifySelection.setActive(true);
                    }
                }
            }

            @Override
            public void onDeselected() {
                synchronized (model.getDrawingLock()) {
                    synchronized (this) {
                        // Disable the selection rectangle.
                        model.touchHandler.moveHandle.setEnabled(false);
                        model.setSingleSelection(true);
                        modifySelection.setActive(false);
                    }
                }
            }
        };


        selectAllIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawSearchIcon(getExtent() * pinchSize);
            }
        };


        ActionItem selectAllItem = new ActionItem(colorPalette.next(), "All") {
            @Override
            public void perform() {
                selectWith(SelectMode.SelectAll);
            }
        };

        Indicator allIcon = new Indicator(
                layerIndex,
                fontSize,
                touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawPointer(getExtent() * pinchSize);
            }
        };

        allItem = new ToolEntry(selectAllItem, allIcon);


        ActionItem invertAction = new ActionItem(colorPalette.next(), "Invert") {
            @Override
            public CharSequence getCaption() {
                if (allSelected) {
                    return "None";
                }

                return super.getCaption();
            }

            @Override
            public void perform() {
                selectWith(SelectMode.SelectInvert);
            }
        };

        Indicator invertIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                float length = getExtent() * pinchSize;
                if (allSelected) {
                    drawer.drawGridLines(length);
                } else {
                    drawer.drawPlusBlock(length);
                }
            }
        };

        invertItem = new ToolEntry(invertAction, invertIcon);


        ActionItem byFillAndStrokeAction = new ActionItem(colorPalette.next(), "by Fill and Stroke") {
            @Override
            public void perform() {
                selectWith(SelectMode.SelectByFillAndStroke);
            }
        };

        Indicator fillAndStrokeIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                model.styleBar.toolbarMenu.draw(drawer, getExtent() * pinchSize);
            }
        };

        fillAndStrokeItem = new ToolEntry(byFillAndStrokeAction, fillAndStrokeIcon);


        ActionItem byFillAction = new ActionItem(colorPalette.next(), "by Fill") {
            @Override
            public void perform() {
                selectWith(SelectMode.SelectByFill);
            }
        };


        Indicator fillIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                model.styleBar.toolbarMenu.fillIcon.draw(drawer);
            }
        };

        fillItem = new ToolEntry(byFillAction, fillIcon);


        ActionItem byStrokeAction = new ActionItem(colorPalette.next(), "by Stroke") {
            @Override
            public void perform() {
                selectWith(SelectMode.SelectByStroke);
            }
        };


        Indicator byStrokeIcon = new Indicator(layerIndex, fontSize, touchRadius) {
            @Override
            public void draw(ShapeDrawer drawer) {
                model.styleBar.toolbarMenu.outlineIcon.draw(drawer);
            }
        };

        strokeItem = new ToolEntry(byStrokeAction, byStrokeIcon);


        // Create menu.
        int menuWidth = DisplayUtil.dpToPixels(250.0F);
        selectContextMenu = new PopupMenu(
                editor,
                menuWidth);
        selectContextMenu.addIndicatorItem(selectNone, selectNoneIcon);
        selectContextMenu.addIndicatorItem(addToSelection, addIcon);
        selectContextMenu.addIndicatorItem(removeFromSelection, removeIcon);


        // Create selection menu.
        menuWidth = DisplayUtil.dpToPixels(250.0F);
        selectionMenuView = new PopupMenu(
                editor,
                menuWidth);
        selectionMenuView.addIndicatorItem(groupAction, groupIcon);


        // Space items.
        selectionMenuView.addSpacer(6);

        // Select all button in menu.
        selectionMenuView.addTextItem("Select");
        selectionMenuView.addEntry(allItem);


        // Select invert button in menu.
        selectionMenuView.addEntry(invertItem);

        // Select by fill button in menu.
        selectionMenuView.addEntry(fillItem);

        // Select by stroke button in menu.
        selectionMenuView.addEntry(strokeItem);

        // Select by style menu.
        selectionMenuView.addEntry(fillAndStrokeItem);

        // Create arrange menu.
        menuWidth = DisplayUtil.dpToPixels(250.0F);
        arrangeMenuView = new PopupMenu(
                editor,
                menuWidth);
        arrangeMenuView.addIndicatorItem(bringToFront, bringToFrontIcon);
        arrangeMenuView.addIndicatorItem(bringForwards, sendToBackIcon);
        arrangeMenuView.addIndicatorItem(sendBackwards, sendBackIcon);
        arrangeMenuView.addIndicatorItem(sendToBack, bringForwardIcon);

        // Space items.
        arrangeMenuView.addSpacer(6);

        // Thin and thick stroke.
        arrangeMenuView.addIndicatorItem(model.thinStrokeItem, thinStrokeIcon);
        arrangeMenuView.addIndicatorItem(model.thickStrokeItem, thickStrokeIcon);

        // Creates top tool bar
        selectionToolbar = new ToolBar(
                0,
                ToolBar.Orientation.LeftRight,
                App.panelColor);

        selectionToolbar.addAction(multiSelectionMode, selectAllIcon);
        selectionToolbar.addAction(modifySelection, selectionIcon);
        selectionToolbar.addAction(selectionMenu, menuIcon);

        // Arrange ordering for selected layers.
        selectionToolbar.addAction(arrangeMenu, selectionMenuIcon);
        selectionHelper = new AlignPanel(
                selectionToolbar,
                colorPalette,
                editor,
                controller,
                layerIndex,
                fontSize,
                touchRadius,
                pinchSize);

        selectionToolbar.setCornerRounding(true, true, true, true);
        wrapControl = new ToolBarPanel(editor, ThingView.SizeMode.WrapThing);

        // Detect selection mode.
        if (selectionMode == null) {
            selectNone.select();
        } else if (selectionMode == MultiSelection.MergeMode.Include) {
            addToSelection.select();
        } else if (selectionMode == MultiSelection.MergeMode.Exclude) {
            removeFromSelection.select();
        }
    }


    /**
     * Removes the shape at a point from the selection.
     *
     * @param current current selection.
     * @param origin  origin of the group shape.
     * @param x       x position.
     * @param y       y position.
     * @param radius  radius.
     * @param mode    layer lock mode.
     * @return the resulting selection state.
     */
    private synchronized HistoryState subtractAtPoint(
            HistoryState current,
            ShapeGroup origin,
            float x,
            float y,
            float radius,
            LockMode mode) {
        // A single-item selection is cleared by any tap here, whether or not the point is near the
        // item.
        if (current instanceof ItemChange) {
            // Deselect item.
            return current.getHistory().getEmptyState();
        } else if (current instanceof MultiSelection) {
            MultiSelection multiSelection =
                    (MultiSelection) current;

            // Determine if the point is in bounds. If not, they missed all of the items.
            if (!multiSelection.getGroupShape().getBounds().isNear(x, y, radius)) {
                // Deselect all.
                return current.getHistory().getEmptyState();
            }

            // Select the item from the group that contains the point.
            int count = multiSelection.getItemCount();
            // Only the first allowed item near the point is removed, in selection order.
            for (int i = 0; i < count; i++) {
                DrawableNode item = multiSelection.getItem(i);
                if (mode.allows(item) && item.getBounds().isNear(x, y, radius)) {
                    // trim the item out of the set.
                    return multiSelection.withoutItem(item);
                }
            }
        }

        // A tap inside the group bounds that hits no removable item leaves the selection
        // unchanged.
        return current;
    }


    /**
     * Adds the topmost shape at a point to the selection.
     *
     * @param current current selection.
     * @param origin  origin of the group shape.
     * @param x       x position.
     * @param y       y position.
     * @param radius  radius.
     * @param mode    layer lock mode.
     * @return the resulting selection state.
     */
    private synchronized HistoryState addAtPoint(
            HistoryState current,
            ShapeGroup origin,
            float x,
            float y,
            float radius,
            LockMode mode) {
        // Find select shape.
        DrawableNode shape = null;
        if (origin != null) {
            int count = origin.getChildCount();
            // Children are scanned from last to first so the shape drawn on top is picked;
            // already-selected and locked shapes are skipped.
            for (int i = count - 1; i >= 0; i--) {
                DrawableNode test = origin.getChild(i);
                if (!current.containsElement(test) &&
                        test.getBounds().isNear(x, y, radius) &&
                        mode.allows(test)) {
                    shape = test;
                    break;
                }
            }
        }

        if (shape != null) {
            // A single-item selection plus the new shape becomes a two-item multiple state built
            // in matchedShapes.
            if (current instanceof ItemChange) {
                // Add the item.
                matchedShapes.clear();
                matchedShapes.add(((ItemChange) current).getElement());
                matchedShapes.add(shape);
                return current.getHistory().createMultipleState(
                        matchedShapes);
            } else if (current instanceof MultiSelection) {
                // Create a merged state.
                MultiSelection multi =
                        (MultiSelection) current;

                return multi.withItem(shape);
            }
        } else {
            // Acts as deselected.
            if (current instanceof ItemChange) {
                ItemChange item =
                        (ItemChange) current;

                DrawableNode element = item.getElement();
                Bounds test = element.getBounds();
                // A tap on the already-selected area keeps the selection; any other miss clears
                // it.
                if (test.isNear(x, y, radius)) {
                    return current;
                }
            } else if (current instanceof MultiSelection) {
                MultiSelection items =
                        (MultiSelection) current;

                ShapeGroup group = items.getGroup();
                Bounds test = group.getBounds();
                if (test.isNear(x, y, radius)) {
                    return current;
                }
            }
        }

        // Also reached when current is neither an item nor a multi-selection.
        return current.getHistory().getEmptyState();
    }



    /**
     * Recorded action to reorder selection child items.
     */
    public boolean reorderSelection(ArrangeAction.ArrangeOrder order) {
        synchronized (model.getDrawingLock()) {
            synchronized (this) {

                HistoryState current =
                        model.getSelectionState().getCurrent();

                // A single item is rearranged with ArrangeAction and a multi-selection with
                // AttributeCommand; both are run on the command stack tagged with the active layer
                // index.
                if (current instanceof ItemChange) {
                    ItemChange single =
                            (ItemChange) current;

                    DrawableNode element = single.getElement();
                    Action arrange = new ArrangeAction(element, order);

                    arrange.setIndex(model.getCurrentIndex());
                    model.getHistory().executeAndRecord(arrange);
                    model.updateSelection();
                    model.invalidate();
                    return true;
                } else if (current instanceof MultiSelection) {
                    MultiSelection multi =
                            (MultiSelection) current;

                    Action arrange = new AttributeCommand(
                            multi,
                            order);

                    arrange.setIndex(model.getCurrentIndex());
                    model.getHistory().executeAndRecord(arrange);
                    model.updateSelection();
                    model.invalidate();
                    return true;
                }
            }
            // Returns false when nothing is selected, leaving the drawing unchanged.
            return false;
        }
    }


    /**
     * Selects the children of the active layer into the selection list.
     */
    public void selectWith(SelectMode mode) {
        ChangeHistory history = model.getSelectionState();
        matchedShapes.clear();
        switch (mode) {
            case SelectAll:
                // Each collect helper returns false when it added nothing, and selectWith then
                // leaves the selection unchanged rather than clearing it.
                if (!collectMatching(acceptAllFilter)) {
                    return;
                }
                break;
            case SelectByFill:
                if (!collectMatching(fillFilter)) {
                    return;
                }
                break;
            case SelectByStroke:
                if (!collectMatching(strokeFilter)) {
                    return;
                }
                break;
            case SelectByFillAndStroke:
                if (!collectMatching(fillAndStrokeFilter)) {
                    return;
                }
                break;
            case SelectInvert:
                if (!selectComplement(history.getCurrent())) {
                    return;
                }
                break;
        }

        // Set the state.
        int count = matchedShapes.size();
        HistoryState state;
        // Zero matches can only reach here from SelectInvert on a full selection, because the
        // collect helpers return false when nothing was added and selectWith returns early in that
        // case.
        if (count == 0) {
            state = history.getEmptyState();
        } else if (count == 1) {
            state = history.createItemState(matchedShapes.get(0));
        } else if (count > 1) {
            state = history.createMultipleState(matchedShapes);
        } else {
            return;
        }

        setSelection(state);
    }


    /**
     * Returns true only when a new selection was recorded.
     */
    public boolean setSelection(HistoryState state) {
        ChangeHistory history = model.getSelectionState();
        // A state that targets the same items as the current one is not recorded, which keeps
        // redundant selection changes off the command stack.
        if (!state.isSameTarget(
                history.getCurrent())) {
            // Record the selection change.
            Action change = new LayerSwitchAction(state);
            change.setIndex(model.getCurrentIndex());
            model.getHistory().executeAndRecord(change);
            model.updateSelection();
            return true;
        }

        return false;
    }


    public Object saveState() {
        SelectionState state = new SelectionState();
        state.multiMode = multiSelectionMode.isSelected();
        state.mode = selectionMode;
        return state;
    }


    public void restoreState(Object object) {
        // Only proceed when value exists.
        if (object != null) {
            // The object must be the SelectionState returned by saveState; any other type fails
            // the cast.
            SelectionState state = (SelectionState) object;
            if (state.multiMode) {
                multiSelectionMode.select();

            }

            // Depending on selection mode choice a specific selection mode.
            if (state.mode == null) {
                selectNone.select();

            } else if (state.mode == MultiSelection.MergeMode.Exclude) {
                removeFromSelection.select();

            } else if (state.mode == MultiSelection.MergeMode.Include) {
                addToSelection.select();
            }

            // Enable modify selection if necessary.
            modifySelection.setActive(state.multiMode);
            selectionToolbar.relayout();
        }
    }


    private static class SelectionState {
        public MultiSelection.MergeMode mode;
        public boolean multiMode;
    }


    @Override
    public synchronized boolean isActive() {
        // Any gesture that has used a second pointer makes the tool inactive until the next
        // first-pointer down resets the flag.
        if (multiTouch) {
            return false;
        } else if (super.isActive()) {
            return true;
        } else {
            // With multi-selection on, a pressed pointer that has moved also keeps the tool active
            // even when the base tool reports inactive, so a drag rectangle can run.
            return multiSelectionMode.isSelected() && isPressed() && hasMoved();
        }
    }


    @Override
    public void onDown(HistoryState selection) {
        // Reapply multi-selection mode.
        if (multiSelectionMode.isSelected()) {
            // Reapplied on every down so the selection rectangle and multi-selection flag are
            // enabled again after onUp turned them off, while the choice itself stays selected.
            multiSelectionMode.onSelected();
        }

        // onCancel refreshes the menus from the given selection before the toolbar is attached.
        onCancel(selection);
        wrapControl.attachToolBar(selectionToolbar);
    }


    @Override
    public void onUp() {
        // Disable multi-selection.
        if (multiSelectionMode.isSelected()) {
            // Turns the rectangle and multi-selection off without deselecting the choice, so the
            // mode survives to the next onDown.
            multiSelectionMode.onDeselected();
        }

        // Passing null disables arrange and group before the toolbar is detached.
        onCancel(null);
        wrapControl.detachToolBar();
    }


    @Override
    public boolean press(int pointerId,int pointerCount,
                                 float touchX, float touchY, float canvasX, float canvasY,
                                 boolean locked) {
        super.press(pointerId, pointerCount, touchX, touchY, canvasX, canvasY, locked);

        // Nothing to detect outside active state when multi selection is off
        if (pointerId == 0 && multiSelectionMode.isSelected()) {
            // Reset multi touch state for the new gesture.
            multiTouch = false;
            return true;
        } else if (pointerCount > 1) {
            // Release drag state, user is doing something else.
            model.touchHandler.moveHandle.endDrag();
            multiTouch = true;
        }

        return false;
    }


    @Override
    public void drawOverlay(ShapeDrawer drawer, Viewport viewport, boolean altMode) {
        // Nothing to draw for render overlay.
    }


    @Override
    public boolean drag(int pointerId,int pointerCount,
                               float touchX, float touchY, float canvasX, float canvasY){
        super.drag(pointerId, pointerCount, touchX, touchY, canvasX, canvasY);

        // Nothing to detect outside active state when multi selection is off
        if (pointerId == 0 && multiSelectionMode.isSelected()) {
            // The rectangle is armed on pointer up only after movement by a single pointer;
            // onPointerMove then applies it while dragging.
            if (hasMoved() && !multiTouch) {
                // Start the selection rectangle.
                model.touchHandler.moveHandle.beginDrag();
            }

            return true;
        }

        return false;
    }


    @Override
    public boolean track(float x, float y, float rawX, float rawY) {
        return false;
    }


    @Override
    public boolean release(int pointerId, int pointerCount,
                                 float touchX, float touchY, float canvasX, float canvasY) {
        super.release(pointerId,pointerCount,touchX,touchY,canvasX,canvasY);

        // Nothing to detect outside active state when multi selection is off
        if (pointerId == 0 && multiSelectionMode.isSelected()) {
            SelectionRect selectionRect = model.touchHandler.moveHandle;
            //  Ignore when multi-touch is active
            if (selectionRect.isDragging() && !multiTouch) {
                // Without movement the drag is ended without changing the selection.
                if (hasMoved()) {
                    // Apply the selection rectangle.
                    Bounds rect = selectionRect.buildShape();
                    HistoryState current;
                    if (selectionMode == null) {
                        current = selectTapped(rect);
                        setSelection(current);
                    } else if (selectionMode == MultiSelection.MergeMode.Include) {
                        current = addTapped(rect);
                        setSelection(current);
                    } else if (selectionMode == MultiSelection.MergeMode.Exclude) {
                        // Test if selection is currently empty.
                        ChangeHistory history = model.getSelectionState();
                        // Identity comparison with the shared empty state; subtracting from
                        // nothing falls back to plain selection of the rectangle and switches the
                        // mode to Select.
                        if (history.getCurrent() == history.getEmptyState()) {
                            // Attempting subtraction on an empty state, so we change
                            // to select mode.
                            setSelection(selectTapped(rect));
                            selectNone.select();

                            // Blink to give an indication that selection mode changed.
                            selectionToolbar.highlightWithColour(modifySelection, Color.YELLOW);
                        } else {
                            current = deselectTapped(rect);
                            setSelection(current);
                        }
                    }
                }

                // Finish drawing selection.
                selectionRect.endDrag();
            }

            return true;
        }

        return false;
    }


    @Override
    public void onCancel(HistoryState selection) {
        boolean active = false;

        // A multi-selection enables both arrange and group; a single item always enables arrange
        // but enables group only when that item is a group; anything else, including null,
        // disables both.
        if (selection instanceof MultiSelection) {
            active = true;
            arrangeMenu.setActive(active);
        } else if (selection instanceof ItemChange) {
            ItemChange item =
                    (ItemChange) selection;

            active = item.isGroup();
            arrangeMenu.setActive(true);
        } else {
            arrangeMenu.setActive(active);
        }

        groupAction.setActive(active);

        // Update the alignment panel with new selection select.
        selectionHelper.onSelectionChanged(selection);

        modifySelection.setActive(
                multiSelectionMode.isSelected());
        selectionToolbar.relayout();
    }


    @Override
    public synchronized void drawExtras(ShapeDrawer drawer, Viewport viewport) {
        model.touchHandler.moveHandle.draw(drawer);
    }


    /**
     * Selects the shapes inside the given bounds.
     *
     * @param bounds bounding box that represents the tap area.
     */
    public HistoryState selectTapped(Bounds bounds) {
        matchedShapes.clear();
        if (collectHits(bounds)) {
            int count = matchedShapes.size();
            if (count == 1) {
                return model.getSelectionState().createItemState(matchedShapes.get(0));
            } else if (count > 1) {
                return model.getSelectionState().createMultipleState(matchedShapes);
            }
        }

        // Just create a empty state.
        return model.getSelectionState().getEmptyState();
    }


    /**
     * Removes the shapes inside the given bounds from the selection.
     *
     * @param bounds bounding box that represents the tap area.
     */
    public HistoryState deselectTapped(Bounds bounds) {
        LockMode mode = model.getLockMode();
        ChangeHistory history = model.getSelectionState();
        HistoryState current = history.getCurrent();
        if (current instanceof ItemChange) {
            ItemChange single =
                    (ItemChange) current;

            // Take the current item out of the selection.
            DrawableNode shape = single.getElement();
            // The single item is removed only when the rectangle fully contains its bounds and the
            // lock mode allows it; otherwise the selection is kept.
            if (bounds.containsBounds(shape.getBounds()) && mode.allows(shape)) {
                return history.getEmptyState();
            }
        } else if (current instanceof MultiSelection) {
            // Match the shapes against the hit test.
            matchedShapes.clear();
            MultiSelection multiSelection =
                    (MultiSelection) current;

            // Find intersection hits.
            int count = multiSelection.getItemCount();
            for (int i = 0; i < count; i++) {
                DrawableNode shape = multiSelection.getItem(i);
                if (bounds.containsBounds(shape.getBounds()) &&
                        mode.allows(shape)) {
                    matchedShapes.add(shape);
                }
            }

            // Trim total selection without these items.
            return multiSelection.merge(MultiSelection.MergeMode.Exclude, matchedShapes);
        }

        return current;
    }


    /**
     * Adds the shapes inside the given bounds to the selection.
     *
     * @param bounds bounding box that represents the tap area.
     */
    public HistoryState addTapped(Bounds bounds) {
        ChangeHistory history = model.getSelectionState();
        HistoryState current = history.getCurrent();

        // Find the matched shapes.
        matchedShapes.clear();
        if (current instanceof ItemChange) {
            ItemChange single =
                    (ItemChange) current;

            DrawableNode shape = single.getElement();
            matchedShapes.add(shape);

            // Expand selection when match condition.
            if (collectHits(bounds)) {
                // Cull out the second copy of the element we already selected.
                Iterator<DrawableNode> srcItems =
                        matchedShapes.iterator();

                while (srcItems.hasNext()) {
                    DrawableNode test = srcItems.next();
                    // Compared by reference, so only the exact node already in the selection is
                    // culled; an equal but distinct node is kept.
                    if (test == shape) {
                        // Removes only the second occurrence of the already-selected element: the
                        // outer loop stops at the first match, and the inner loop deletes the next
                        // identical reference, so the element stays once at the front of the list.
                        while (srcItems.hasNext()) {
                            DrawableNode drawable = srcItems.next();
                            if (drawable == shape) {
                                srcItems.remove();
                                break;
                            }
                        }
                        break;
                    }
                }

                // Ignore one selected and move up to two or more.
                int count = matchedShapes.size();
                // A count of one means the only entry left is the already-selected element, so the
                // current single-item state is returned unchanged instead of a one-item multiple
                // state.
                if (count > 1) {
                    // Create multi selection.
                    return history.createMultipleState(matchedShapes);
                }
            }

            return current;
        } else if (current instanceof MultiSelection) {
            // Merge to final state.
            MultiSelection multiSelection =
                    (MultiSelection) current;

            if (collectHits(bounds)) {
                // Mode to final state.
                return multiSelection.merge(MultiSelection.MergeMode.Include, matchedShapes);
            }

            return current;
        } else {
            // Select with bounds test.
            return selectTapped(bounds);
        }
    }


    /**
     * Collects the editable shapes of the active layer inside the bounds.
     *
     * @param bounds tap bounds.
     * @return true if some items were added otherwise false.
     */
    public boolean collectHits(Bounds bounds) {
        int count = 0;

        ShapeGroup group = model.getActiveLayer();
        if (group != null) {
            int preCount = matchedShapes.size();
            count = group.getChildCount();
            LockMode mode = model.getLockMode();
            for (int i = 0; i < count; i++) {
                DrawableNode shape = group.getChild(i);
                // Only shapes whose bounds lie wholly inside the rectangle are hit; partly covered
                // shapes are skipped.
                if (bounds.containsBounds(shape.getBounds()) &&
                        mode.allows(shape)) {
                    matchedShapes.add(shape);
                }
            }

            // Report total changes.
            return matchedShapes.size() > preCount;
        }

        return false;
    }


    /**
     * Collects the shapes of the active layer that are not in the given state.
     *
     * @param state state used for test.
     * @return true if some items were added.
     */
    public boolean selectComplement(HistoryState state) {
        // The count is compared with the active layer's child count, so an item count of 3 against
        // a layer of 3 children counts as a full selection.
        int selectionCount = state.getItemCount();
        // Inverting an empty selection selects every allowed shape, the same result as SelectAll.
        if (selectionCount == 0) {
            // User wants to complement the empty, simply create full.
            return collectMatching(acceptAllFilter);
        } else if (selectionCount == model.getActiveLayer().getChildCount()) {
            // Full selection exists.
            return true;
        }

        // The filter field is set only for the duration of collectMatching and cleared afterwards
        // so the filter never keeps a stale state between calls.
        selectionFilter.selection = state;
        boolean result = collectMatching(selectionFilter);
        selectionFilter.selection = null;
        return result;
    }


    /**
     * Collects the editable shapes of the active layer accepted by the filter.
     *
     * @param filter selection filter.
     * @return true if some items were added.
     */
    public boolean collectMatching(ShapeFilter filter) {
        int count = 0;

        ShapeGroup group = model.getActiveLayer();
        if (group != null) {
            int preCount = matchedShapes.size();
            count = group.getChildCount();
            LockMode mode = model.getLockMode();
            for (int i = 0; i < count; i++) {
                DrawableNode shape = group.getChild(i);
                if (mode.allows(shape) && filter.accepts(shape)) {
                    matchedShapes.add(shape);
                }
            }

            // Report total changes.
            return matchedShapes.size() > preCount;
        }

        return false;
    }


    /**
     * Changes the selection at a tapped point in multi-selection mode.
     *
     * @param current current selection.
     * @param origin  origin of the group shape.
     * @param x       x position.
     * @param y       y position.
     * @param radius  radius.
     * @param mode    layer lock mode.
     * @return the new selection state, or null when the tap is not handled here.
     */
    public synchronized HistoryState pickShape(
            HistoryState current,
            ShapeGroup origin,
            float x,
            float y,
            float radius,
            LockMode mode) {
        // Returns null whenever the tap is not taken here: multi-selection off, plain Select mode,
        // or an empty selection.
        if (multiSelectionMode.isSelected()) {
            // Determine selection mode.
            if (selectionMode == null) {
                // The user is not interested in selecting with tap.
                return null;
            } else if (selectionMode == MultiSelection.MergeMode.Include) {
                // Attempting to add to current selection, so
                // empty results can be move onto to select.
                if (current == current.getHistory().getEmptyState()) {
                    // Do nothing.
                    return null;
                }

                return addAtPoint(current, origin, x, y, radius, mode);
            } else if (selectionMode == MultiSelection.MergeMode.Exclude) {
                // Subtracting from an empty selection switches to Select mode, flashes the modify
                // button and consumes nothing, returning null.
                if (current == current.getHistory().getEmptyState()) {
                    // Nothing to subtract. So promote the selection mode.
                    selectNone.select();

                    // Blink to give an indication that selection mode changed.
                    selectionToolbar.highlightWithColour(modifySelection, Color.YELLOW);

                    // We sort of swallow the tap event.
                    return null;
                }

                return subtractAtPoint(current, origin, x, y, radius, mode);
            }
        }

        return null;
    }


    /**
     * Filter for shapes.
     */
    public interface ShapeFilter {
        /**
         * Determines if the shape has a match.
         *
         * @param shape target shape.
         * @return true if match is noted.
         */
        boolean accepts(DrawableNode shape);
    }


    /**
     * Testing for not-selected state.
     */
    private abstract class SelectionFilter implements ShapeFilter {
        HistoryState selection;

    }

    public enum SelectMode {
        SelectAll,
        SelectInvert,
        SelectByFillAndStroke,
        SelectByFill,
        SelectByStroke,
    }
}
