/*
 * Shows a resizable side panel that lists drawing layers, with toolbars, a popup menu and an
 * opacity slider for acting on the selected one. The panel keeps its own list of LayerSnapshot
 * rows. Each row and button sends requests to the EditorController, and the public mutators such
 * as insertLayer, selectLayer, moveLayerUp and deleteLayer update the rows, notify the list
 * adapter and call updateControls so buttons match the new count and selection. The selection is
 * held as an object reference, and its index is recomputed by searching the list whenever it is
 * needed. The panel height is changed by dragging, clamped during layout, and saved in and loaded
 * from shared preferences.
 */
package com.pelretix.vectordraw.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.VersionManager;
import com.pelretix.vectordraw.activites.AppFeatureActivity;
import com.pelretix.vectordraw.colourpicker.ColorUtils;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.Shapes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.ChoiceItem;
import com.pelretix.vectordraw.menu.DragAction;
import com.pelretix.vectordraw.menu.EditorController;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.menu.ToolBar;
import com.pelretix.vectordraw.menu.ToolBarPanel;
import com.pelretix.vectordraw.menu.ToolEntry;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.view.AlertDialogBuilder;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.SliderBar;
import com.pelretix.vectordraw.lists.ItemList;

import java.util.ArrayList;

/**
 * The ItemList base supplies the row adapter, and this class supplies rows through getCount,
 * getItem and createHolder, all backed by the layers list.
 */
public class LayerPanel extends ItemList<LayerSnapshot> {

    /**
     * Text colour of rows that are not selected; bindItem paints the selected row yellow instead.
     */
    int defaultTextColor = Color.WHITE;
    int accentColor = App.panelColor;
    /**
     * Toggled by transparencyButton; when true, onDraw fills only the frame around the list
     * instead of the whole panel background.
     */
    boolean panelTransparent = false;

    final PanelDrawView panelView;
    /**
     * Row model in display order; index i here is the same position the adapter and the controller
     * use.
     */
    final ArrayList<LayerSnapshot> layers = new ArrayList<>(16);
    /**
     * Held by reference, so getSelectedIndex must search for it; it no longer matches any index
     * once its snapshot is removed from layers.
     */
    LayerSnapshot selectedLayer = null;
    /**
     * Chooses the order of toolbar buttons; the constructor reads it before any setter can run, so
     * the initial layout always uses the false ordering.
     */
    private boolean leftToRight = false;
    final EditorController controller;

    /**
     * Base size in pixels for buttons and rows; the other dimensions derive from it. For example,
     * itemSize 80 gives padding 10 and rowWidth 400.
     */
    final int itemSize = Sizes.clampToScreenMax(Sizes.getHandleSize(), 7);
    final int padding = itemSize / 8;
    final int rowWidth = 5 * itemSize;
    /**
     * Initial height before loadPanelHeight overrides it. With itemSize 80 it is 160 + 400 + 40 =
     * 600 pixels, then clamped to the screen. PanelDrawView and onDraw read and change this shared
     * field.
     */
    int panelHeight = Sizes.clampToScreenHeight((2 * itemSize + rowWidth + (4 * padding)), 1);
    /**
     * Height of the embedded list view, always panelHeight minus the fixed toolbar and slider
     * space above and below it.
     */
    int listHeight;
    private int sliderHeight;
    private SliderBar opacitySlider;


    final ToolBar topToolBar;
    final ToolBarPanel topToolBarPanel;
    final ToolBar sideToolBar;
    final ToolBarPanel sideToolBarPanel;
    final PopupMenu layerMenu;

    public final ToolEntry changeLayerButton;
    public final ToolEntry layerMenuButton;
    public final ToolEntry dragHandleButton;
    public final ToolEntry renameButton;
    public final ToolEntry identifyButton;
    public final ToolEntry closePanelButton;
    public final ToolEntry transparencyButton;
    public final ToolEntry deleteButton;
    public final ToolEntry groupButton;
    public final ToolEntry duplicateButton;
    public final ToolEntry moveUpButton;
    public final ToolEntry moveDownButton;
    public final ToolEntry mergeDownButton;
    public final ToolEntry newLayerButton;

    public final ToolEntry hideAllButton;
    public final ToolEntry showAllButton;
    /**
     * Toggle behind changeLayerButton; it starts inactive, and onLayerChanged enables it only
     * after an item change or a multi-selection.
     */
    private final ChoiceItem targetChoice;

    public LayerPanel(Context context, EditorController controller) {
        super(context, true, true);
        // Must run before the height math below, so a saved height determines listHeight. With
        // panelHeight 600, itemSize 80 and padding 10, sliderHeight is 60 and listHeight is 600 -
        // 200 - 60 = 340.
        loadPanelHeight();
        sliderHeight = (3 * itemSize) / 4;
        listHeight = panelHeight - 2 * (itemSize + 2 * padding) - sliderHeight;
        this.controller = controller;

        // Both the in-progress and the final slider callbacks go to onOpacityChanged, so the
        // controller receives opacity updates while the thumb is still being dragged.
        opacitySlider = new SliderBar(context, rowWidth, sliderHeight, Color.WHITE, false, false) {
            @Override
            public void onValueChanging(float fraction) {
                onOpacityChanged(fraction);
            }

            @Override
            public void onValueChanged(float fraction) {
                onOpacityChanged(fraction);
            }
        };

        // Created after sliderHeight and panelHeight are set, because PanelDrawView's field
        // initialisers read them to compute its minimum and maximum heights. It starts hidden
        // until togglePanel or applyVisibility shows it.
        panelView = new PanelDrawView(context);
        panelView.setVisibility(View.GONE);

        final float grid = Sizes.getThickLineWidth();
        final float lineWidth = Sizes.getBoldLineWidth();
        // Scale factor applied to most indicator extents, so icons draw smaller than the full
        // button.
        final float opacity = Sizes.getDefaultOpacity();
        targetChoice = new ChoiceItem(0, "Change selected object's layer") {
            @Override
            public void onSelected() {
                App.showMessage("Select target layer", false);
            }

            @Override
            public void onDeselected() {
            }
        };
        targetChoice.setActive(false);

        changeLayerButton = new ToolEntry(targetChoice, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawGridLines(getExtent() * opacity);
                drawer.drawPennant(getExtent() * opacity * 0.8f);
            }
        });

        // Before the menu opens, the group entry is enabled or disabled according to whether the
        // controller allows grouping for the current selection.
        layerMenuButton = new ToolEntry(new ActionItem(1, "Layer Menu") {
            @Override
            public void perform() {
                boolean enable = controller.canGroupLayer(getSelectedIndex());
                groupButton.getModel().setActive(enable);
                layerMenu.showAnchored(topToolBarPanel.getView(), Gravity.RIGHT | Gravity.BOTTOM, Gravity.LEFT | Gravity.BOTTOM);
            }
        }, new Indicator(itemSize, grid, lineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawDots(getExtent());
            }

        });

        // Only the vertical drag component matters: each applied drag grows or shrinks the panel
        // by dragY through PanelDrawView.resizeBy, which also clamps the result.
        dragHandleButton = new ToolEntry(new DragAction(2, "Drag to Adjust Panel Height") {
            @Override
            public void dragUpdate(float dragX, float dragY) {
                super.dragUpdate(dragX, dragY);
            }

            @Override
            public void applyDrag(float dragX, float dragY) {
                panelView.resizeBy(dragY);
            }
        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawPlus(getExtent() * opacity);
            }
        });

        renameButton = new ToolEntry(new ActionItem(3, "Rename") {

            @Override
            public void perform() {
                showRenameDialog(getSelectedIndex());
            }
        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawRWithBeam(getExtent() * opacity);
            }

        });

        identifyButton = new ToolEntry(new ActionItem(4, "Identify") {

            @Override
            public void perform() {
                controller.identifyLayer(getSelectedIndex());
                scrollTo(getSelectedIndex());
            }
        }, new Indicator(itemSize, grid, lineWidth) {
            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawBulb(getExtent() * opacity);
            }
        });

        closePanelButton = new ToolEntry(new ActionItem(5, "Close Layer Panel") {

            @Override
            public void perform() {
                togglePanel();
            }

        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawPennant(getExtent() * opacity);
            }

        });

        transparencyButton = new ToolEntry(new ActionItem(6, "Toggle Panel Transparency") {

            @Override
            public void perform() {
                panelTransparent = !panelTransparent;
                panelView.invalidate();
            }

        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawTable(getExtent() * opacity);
            }

        });

        deleteButton = new ToolEntry(new ActionItem(7, "Delete") {

            @Override
            public void perform() {
                controller.deleteLayer(getSelectedIndex());
            }

        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawBoxStack(getExtent());
            }

        });

        // Grouping runs only when the locking and grouping feature is available; otherwise this
        // opens the feature activity for that feature, and the icon shows an upgrade badge.
        groupButton = new ToolEntry(new ActionItem(8, "Group All") {

            @Override
            public void perform() {
                if (App.getVersionManager().lockingAndGrouping.isAvailable()) {
                    controller.groupLayer(getSelectedIndex());
                } else {
                    AppFeatureActivity.launchForFeature(App.getCurrentActivity().getActivityRequest(), App.getVersionManager().lockingAndGrouping.getId());
                }
            }
        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                float size = getExtent() * opacity;
                drawer.drawPin(size);
                if (!App.getVersionManager().lockingAndGrouping.isAvailable()) {
                    drawer.drawUpArrowBadge(size);
                }
            }
        });

        // Like newLayerButton, this is gated by isLayerLimitReached: once the limit is hit, a
        // click opens the upgrade prompt instead of adding a layer, and the icon shows a badge.
        duplicateButton = new ToolEntry(new ActionItem(9, "Duplicate") {

            @Override
            public void perform() {
                if (isLayerLimitReached()) {
                    showUpgradePrompt();
                } else {
                    controller.duplicateLayer(getSelectedIndex());
                }
            }

        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                float size = getExtent() * opacity;
                drawer.drawFrontSquare(size);
                if (isLayerLimitReached()) {
                    drawer.drawUpArrowBadge(size);
                }
            }
        });

        moveUpButton = new ToolEntry(new ActionItem(10, "Move Layer Up") {

            @Override
            public void perform() {
                controller.moveLayerUp(getSelectedIndex());
            }

        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawPinStem(getExtent() * opacity);
            }

        });

        moveDownButton = new ToolEntry(new ActionItem(11, "Move Layer Down") {

            @Override
            public void perform() {
                controller.moveLayerDown(getSelectedIndex());
            }

        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawPin(getExtent() * opacity);
            }

        });

        mergeDownButton = new ToolEntry(new ActionItem(12, "Merge Down") {
            @Override
            public void perform() {
                controller.mergeLayerDown(getSelectedIndex());
            }
        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawBracketPair(getExtent() * opacity);
            }

        });

        newLayerButton = new ToolEntry(new ActionItem(13, "New Layer") {

            @Override
            public void perform() {
                if (isLayerLimitReached()) {
                    showUpgradePrompt();
                } else {
                    controller.addNewLayer();
                }
            }

        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                final float size = getExtent() * opacity;
                drawer.drawBar(getExtent() * opacity);
                if (isLayerLimitReached()) {
                    drawer.drawUpArrowBadge(size);
                }
            }

        });

        hideAllButton = new ToolEntry(new ActionItem(14, "Hide All Layers") {
            @Override
            public void perform() {
                controller.hideAllLayers();
            }
        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawCircleToggle(getExtent() * opacity, false);
            }
        });

        showAllButton = new ToolEntry(new ActionItem(15, "Show All Layers") {

            @Override
            public void perform() {
                controller.showAllLayers();
            }

        }, new Indicator(itemSize, grid, lineWidth) {

            @Override
            public void draw(ShapeDrawer drawer) {
                drawer.drawCircleToggle(getExtent() * opacity, true);
            }
        });

        // The popup holds the less frequent per-layer actions; layerMenuButton anchors it to the
        // lower toolbar panel.
        int menuWidth = DisplayUtil.dpToPixels(200.0f);
        layerMenu = new PopupMenu(context, menuWidth);
        layerMenu.addEntry(duplicateButton);
        layerMenu.addEntry(renameButton);
        layerMenu.addEntry(groupButton);
        layerMenu.addEntry(mergeDownButton);
        layerMenu.addEntry(deleteButton);
        layerMenu.addEntry(identifyButton);

        // Both button orders are mirror images; setLeftToRight rebuilds this toolbar with the same
        // two sequences.
        topToolBar = new ToolBar(0.0f, ToolBar.Orientation.LeftRight, 0);
        if (leftToRight) {
            topToolBar.addItem(layerMenuButton);
            topToolBar.addItem(changeLayerButton);
            topToolBar.addItem(moveUpButton);
            topToolBar.addItem(moveDownButton);
            topToolBar.addItem(dragHandleButton);
        } else {
            topToolBar.addItem(dragHandleButton);
            topToolBar.addItem(moveUpButton);
            topToolBar.addItem(moveDownButton);
            topToolBar.addItem(changeLayerButton);
            topToolBar.addItem(layerMenuButton);
        }
        topToolBarPanel = new ToolBarPanel(context, ThingView.SizeMode.WrapThing);
        topToolBarPanel.attachToolBar(topToolBar);

        sideToolBar = new ToolBar(0.0f, ToolBar.Orientation.LeftRight, 0);
        sideToolBar.addItem(closePanelButton);
        sideToolBar.addItem(transparencyButton);
        sideToolBar.addItem(newLayerButton);
        sideToolBar.addItem(hideAllButton);
        sideToolBar.addItem(showAllButton);

        // The side toolbar is reversed in place rather than rebuilt, so setLeftToRight can flip it
        // back with another reverseItems call.
        if (leftToRight) {
            sideToolBar.reverseItems();
        }

        sideToolBarPanel = new ToolBarPanel(context, ThingView.SizeMode.WrapThing);
        sideToolBarPanel.attachToolBar(sideToolBar);

        LinearLayout.LayoutParams sideToolBarPanelLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sideToolBarPanelLayout.gravity = Gravity.CENTER_HORIZONTAL;
        sideToolBarPanelLayout.setMargins(padding, padding, padding, padding);

        // Children stack vertically in the order added: side toolbar, slider, layer list, then the
        // topToolBar panel at the bottom. This order matches minTopHeight and bottomSpace in
        // PanelDrawView.
        panelView.addView(sideToolBarPanel.getView(), sideToolBarPanelLayout);

        LinearLayout.LayoutParams sizeBarLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sizeBarLayout.gravity = Gravity.CENTER_HORIZONTAL;
        panelView.addView(opacitySlider.getView(), sizeBarLayout);

        LinearLayout.LayoutParams listsLayout = new LinearLayout.LayoutParams(
                rowWidth, listHeight);
        listsLayout.setMargins(padding, 0, padding, 0);

        panelView.addView(getView(), listsLayout);
        LinearLayout.LayoutParams itemToolLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemToolLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        itemToolLayoutParams.setMargins(padding, padding, padding, padding);

        panelView.addView(topToolBarPanel.getView(), itemToolLayoutParams);

    }

    /**
     * Recomputes which buttons are enabled from the current count and selection, then syncs the
     * slider with the selected layer's opacity. listChanged forces a toolbar refresh even when no
     * button state changed. For example, with 3 layers and selection 0, hasSelection and canDelete
     * are true and canMoveUp is false.
     */
    private void updateControls(boolean listChanged) {
        int count = getCount();
        int selIndex = getSelectedIndex();
        boolean hasItems = count > 0;
        boolean hasSelection = selIndex >= 0 && selIndex < count;
        boolean canDelete = hasSelection && count > 1;
        boolean canMoveDown = hasSelection && selIndex + 1 < count;
        boolean canMoveUp = hasSelection && selIndex > 0;

        // Non-short-circuit OR so every button state gets updated
        if (listChanged
                | duplicateButton.getModel().setActive(hasSelection)
                | deleteButton.getModel().setActive(canDelete)
                | moveUpButton.getModel().setActive(canMoveDown)
                | mergeDownButton.getModel().setActive(canMoveUp)
                | moveDownButton.getModel().setActive(canMoveUp)
                | hideAllButton.getModel().setActive(hasItems)
                | showAllButton.getModel().setActive(hasItems)) {

            topToolBar.refresh();
            sideToolBar.refresh();
        }

        // With no selection, the slider shows full opacity and an opaque white track.
        if (selectedLayer != null) {
            opacitySlider.setValue((float) ColorUtils.intToFraction(selectedLayer.opacity, 1.0, 255));
            opacitySlider.setTrackColor(Color.argb(selectedLayer.opacity,
                    255, 255, 255));
        } else {
            opacitySlider.setValue(1.0f);
            opacitySlider.setTrackColor(Color.argb(255,
                    255, 255, 255));
        }
    }

    private void onOpacityChanged(double fraction) {
        // The slider fraction is converted to an integer in the 0 to 255 range, and the change is
        // sent to the controller for the currently selected layer rather than applied here
        // directly.
        controller.setLayerOpacity(getSelectedIndex(), ColorUtils.scaleToInt(fraction, 1.0, 255));
    }

    /**
     * Appends at the end, so it shares insertLayer's scrolling and control refresh.
     */
    public void addLayer(Layer layer) {
        insertLayer(layers.size(), layer);
    }

    public void addLayers(ArrayList<Layer> list) {
        for (Layer layer : list) {
            addLayer(layer);
        }
    }

    /**
     * Only rows whose flag actually changes are notified, so rows already in the requested state
     * are not rebound.
     */
    public void setAllLayersVisible(boolean visible) {
        int count = getCount();
        for (int i = 0; i < count; i++) {

            LayerSnapshot layer = getItem(i);
            if (layer.visible != visible) {
                layer.visible = visible;
                notifyItemChanged(i);
            }
        }

    }

    /**
     * Out-of-range indices are ignored. Only the stored value and the slider track tint change
     * here; the row is not notified.
     */
    public void setLayerOpacity(int index, int opacity) {
        if (index >= 0 && index < layers.size()) {
            LayerSnapshot layer = getItem(index);
            if (layer.opacity != opacity) {
                layer.opacity = opacity;
                opacitySlider.setTrackColor(Color.argb(opacity,
                        255, 255, 255));
            }
        }
    }

    // True when the unlimited-layers feature is locked and the free layer count is used up
    public boolean isLayerLimitReached() {
        VersionManager vm = App.getVersionManager();
        return !vm.unlimitedLayers.isAvailable()
                && getCount() >= 3;
    }

    /**
     * Returns without doing anything when unlimited layers are already available, so callers can
     * call it without checking first.
     */
    public void showUpgradePrompt() {
        VersionManager vm = App.getVersionManager();
        if (vm.unlimitedLayers.isAvailable()) {
            return;
        }

        AppFeatureActivity.launchForFeature(App.getCurrentActivity().getActivityRequest(), vm.unlimitedLayers.getId());
    }

    public void moveLayerUp(int index) {
        if (index > 0 && index < layers.size()) {
            LayerSnapshot item = layers.get(index);
            LayerSnapshot prev = layers.get(index - 1);
            layers.set(index, prev);
            layers.set(index - 1, item);
            // One move of a row past its neighbour is the whole swap.
            notifyItemMoved(index, index - 1);
            scrollTo(index - 1);
            updateControls(false);
        }
    }

    /**
     * Mirror of moveLayerUp: the last index is excluded because it has no row below it. After the
     * swap, the view scrolls to follow the moved row.
     */
    public void moveLayerDown(int index) {
        if (index >= 0 && index < layers.size() - 1) {
            LayerSnapshot item = layers.get(index);
            LayerSnapshot next = layers.get(index + 1);
            layers.set(index, next);
            layers.set(index + 1, item);
            notifyItemMoved(index, index + 1);
            scrollTo(index + 1);
            updateControls(false);
        }
    }

    public void renameLayer(int index, String newName) {
        if (index >= 0 && index < layers.size()) {
            LayerSnapshot layer = getItem(index);
            layer.name = newName;
            notifyItemChanged(index);
        }
    }

    /**
     * The index must be valid, because layers.get and remove throw otherwise. The snapshot is
     * reset before removal. If it was the selected one, getSelectedIndex returns -1 afterwards
     * until selectLayer runs.
     */
    public void deleteLayer(int index) {
        scrollTo(index);
        layers.get(index).reset();
        layers.remove(index);
        notifyItemRemoved(index);
        updateControls(true);
    }

    /**
     * The panel does not group anything itself; the list is handed straight to the controller.
     */
    public void groupLayers(ArrayList<Layer> layers) {
        controller.groupLayers(layers);
    }

    /**
     * An out-of-range index falls back to the first layer, which requires layers to be non-empty.
     * The previously selected row is notified too, so bindItem clears its yellow highlight.
     */
    public void selectLayer(int index) {
        int prevIndex = getSelectedIndex();
        if (index >= 0 && index < layers.size()) {
            selectedLayer = layers.get(index);
        } else {
            selectedLayer = layers.get(0);
            index = 0;
        }
        if (prevIndex >= 0) {
            notifyItemChanged(prevIndex);
        }
        notifyItemChanged(index);
        scrollTo(index);
        updateControls(false);
    }

    public void setLayerVisible(int index, boolean visible) {
        if (index >= 0 && index < layers.size()) {
            LayerSnapshot layer = getItem(index);
            if (layer.visible != visible) {
                layer.visible = visible;
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Replaces all rows with fresh snapshots and selects the first one, or nothing when the list
     * is empty, then does a full adapter reset.
     */
    public void setLayers(ArrayList<Layer> layerList) {
        layers.clear();
        for (Layer layer : layerList) {
            layers.add(new LayerSnapshot(layer));
        }
        selectedLayer = layers.size() > 0 ? layers.get(0) : null;
        notifyDataChanged();
        updateControls(true);
    }

    /**
     * Container that draws the panel background and border and owns the height clamping. Its
     * limits are computed once from the outer class's dimensions at construction time.
     */
    private class PanelDrawView extends LinearLayout {
        Paint paint = null;
        /**
         * Space above the list: side toolbar with its margins plus the slider. With itemSize 80,
         * padding 10 and sliderHeight 60, this is 160, bottomSpace is 100, and minHeight is 420.
         */
        private int minTopHeight = LayerPanel.this.itemSize + 2 * LayerPanel.this.padding + LayerPanel.this.sliderHeight;
        private int bottomSpace = LayerPanel.this.itemSize + 2 * LayerPanel.this.padding;
        private int minHeight = minTopHeight + bottomSpace + 2 * LayerPanel.this.itemSize;
        /**
         * Starts as the loaded height and is replaced by the actual laid-out height in every
         * onLayout.
         */
        private int maxHeight = panelHeight;
        private Path borderPath = null;
        private boolean resizing = false;
        /**
         * Resizing by zero reapplies the clamps, pulling panelHeight down to a new, smaller
         * maxHeight.
         */
        private final Runnable settleTask = new Runnable() {
            @Override
            public void run() {
                resizeBy(0.0f);
            }
        };

        public PanelDrawView(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(VERTICAL);
            enableLayerType();
            borderPath = new Path();
        }

        public void setResizing(boolean resizing) {
            this.resizing = resizing;
        }

        public boolean isResizing() {
            return resizing;
        }

        /**
         * Applies the delta and clamps the result to the range minHeight to maxHeight, then gives
         * the whole difference to the list. For example, a panel at 600 dragged by -250 becomes
         * 350, which is raised to 420, so the list gets 420 - 160 - 100 = 160. Setting resizing
         * marks the height as unsaved for savePanelHeight.
         */
        public void resizeBy(float deltaY) {
            resizing = true;
            panelHeight += deltaY;
            panelHeight = Math.max(panelHeight, minHeight);
            panelHeight = Math.min(panelHeight, maxHeight);
            listHeight = panelHeight - minTopHeight - bottomSpace;
            View list = getView();
            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = listHeight;
            list.setLayoutParams(params);
            invalidate();
        }

        @TargetApi(11)
        public void enableLayerType() {
            // Software layer rendering exists only from API 11, so older devices skip this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // The Paint is created lazily on the first draw and reused. Its style, colour and
            // width are reset on each pass, because both branches below change them.
            if (paint == null) {
                paint = new Paint();
                paint.setStrokeWidth(0.5f * padding);
            }

            final float half = 0.5f * padding;
            // In transparent mode, four rectangles cover the top band, the bottom band and thin
            // left and right strips, leaving the list area unpainted.
            if (panelTransparent) {
                // Fill only the frame around the list
                float width = getWidth();
                paint.setColor(accentColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(half, half, width - half, minTopHeight, paint);
                canvas.drawRect(half, panelHeight - bottomSpace, width - half, panelHeight - half, paint);
                canvas.drawRect(half, minTopHeight, padding, panelHeight - bottomSpace, paint);
                canvas.drawRect(width - padding, minTopHeight, width - half, panelHeight - bottomSpace, paint);
            } else {
                paint.setColor(accentColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(half, half,
                        canvas.getWidth() - half, panelHeight - half, paint);
            }

            // The border is stroked at half the padding width, inset by half a stroke, so it stays
            // within the view bounds.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(half);
            paint.setColor(Color.GRAY);
            if (borderPath != null) {
                Shapes.drawRoundRect(canvas, paint, borderPath, half, half, canvas.getWidth() - half,
                        panelHeight - half, 0.5f * half);
            } else {
                canvas.drawRect(half, half,
                        canvas.getWidth() - half, panelHeight - half, paint);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // When the parent gives less height than panelHeight, the clamp is posted instead of
            // run here, so the list's layout params are not changed during the layout pass that is
            // running now.
            maxHeight = bottom - top;
            if (panelHeight > maxHeight) {

                App.getHandler().post(settleTask);
            }
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * A row view holding the layer name and an eye button. The eye's own action does nothing,
     * because clicks on it reach this holder's onClick.
     */
    private class LayerHolder extends ItemHolder implements View.OnClickListener {

        private LinearLayout container = (LinearLayout) itemView;
        private TextView label;
        private ThingView visibilityButton;
        private ToolEntry toggleThing;

        public LayerHolder(Context context) {
            super(new LinearLayout(context));

            container.setPadding(padding, 2 * padding, padding, 2 * padding);
            container.setOnClickListener(this);
            label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22.0f));
            label.setTextColor(defaultTextColor);
            toggleThing = new ToolEntry(new ActionItem(0, "Toggle Layer Visibilty") {
                @Override
                public void perform() {

                }
            }, new Indicator(itemSize, 0.0f, 0.0f) {
                @Override
                public void draw(ShapeDrawer drawer) {
                    // The eye icon reads the bound item's visible flag each time it draws, so
                    // bindItem only needs to invalidate it.
                    boolean visible = ((LayerSnapshot) LayerHolder.this.getItem()).visible;
                    drawer.drawEye(0.7f * getExtent(), visible);
                }
            }, defaultTextColor);
            visibilityButton = new ThingView(context, ThingView.SizeMode.WrapThing);
            visibilityButton.setThing(toggleThing);
            visibilityButton.setOnClickListener(this);

            int maxTextWidth = rowWidth - 2 * padding;

            // The label gets the row's inner width minus room for the eye button, and weight 1
            // lets it take any leftover space.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(maxTextWidth - itemSize,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            layoutParams.weight = 1.0f;
            container.addView(label, layoutParams);

            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            container.addView(visibilityButton, layoutParams);

        }

        @Override
        public void bindItem() {
            LayerSnapshot layer = (LayerSnapshot) getItem();
            label.setText(layer.name);
            label.setTextColor(layer == selectedLayer ? Color.YELLOW : defaultTextColor);
            visibilityButton.invalidate();
        }

        /**
         * Clicks are told apart by view type. The eye toggles visibility, a click on the selected
         * row asks the controller to identify it, and any other row becomes selected. All of these
         * go through the controller.
         */
        @Override
        public void onClick(View view) {
            if (view instanceof ThingView) {
                controller.toggleLayerVisibility(getPosition());
            } else {
                int position = getPosition();
                if (position == getSelectedIndex()) {
                    controller.identifyLayer(position);
                } else {
                    controller.selectLayer(position);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return layers.size();
    }

    @Override
    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        return new LayerHolder(parent.getContext());
    }

    /**
     * Empties the list and disables every layer-dependent button directly, then refreshes both
     * toolbars.
     */
    public void clearLayers() {
        selectedLayer = null;
        layers.clear();
        notifyDataChanged();
        mergeDownButton.getModel().setActive(false);
        moveDownButton.getModel().setActive(false);
        deleteButton.getModel().setActive(false);
        moveUpButton.getModel().setActive(false);
        hideAllButton.getModel().setActive(false);
        showAllButton.getModel().setActive(false);
        duplicateButton.getModel().setActive(false);
        topToolBar.refresh();
        sideToolBar.refresh();
    }

    /**
     * Linear identity search over layers. It returns -1 when nothing is selected or when the
     * selected snapshot is no longer in the list.
     */
    public int getSelectedIndex() {
        int selIndex = -1;
        if (selectedLayer == null) {
            return selIndex;
        }
        int size = layers.size();
        for (int i = 0; i < size; ++i) {
            if (layers.get(i) == selectedLayer) {
                selIndex = i;
                break;
            }
        }
        return selIndex;
    }

    public Context getPanelContext() {
        return panelView.getContext();
    }

    public EditorController getController() {
        return controller;
    }

    @Override
    public LayerSnapshot getItem(int position) {
        return layers.get(position);
    }

    @Override
    public long getItemId(LayerSnapshot item) {
        return item.getId();
    }

    /**
     * Falls back to the computed default when no height has been saved yet.
     */
    public void loadPanelHeight() {
        SharedPreferences prefs = App.getContext().getSharedPreferences("LayerPrefs", 0);
        if (prefs != null) {
            panelHeight = prefs.getInt("PanelHeight", panelHeight);
        }
    }

    /**
     * The target-layer toggle is enabled only for item changes and multi-selections. Any other
     * change cancels a pending target choice and disables it. The toolbar is refreshed only if the
     * active state changed, or if a choice was cancelled.
     */
    public void onLayerChanged(HistoryState change) {

        if (change instanceof ItemChange) {
            if (!targetChoice.setActive(true)) {
                return;
            }
        } else if (change instanceof MultiSelection) {
            if (!targetChoice.setActive(true)) {
                return;
            }
        } else {
            boolean wasSelected = targetChoice.isSelected();
            targetChoice.deselect();
            changeLayerButton.getIndicator().setSelected(false);
            if (!targetChoice.setActive(false) && !wasSelected) {
                return;
            }
        }
        topToolBar.refresh();
    }

    /**
     * Returns true when a pending target-layer choice was cancelled, so the caller can treat the
     * event as consumed.
     */
    public boolean cancelPendingEdit() {
        if (targetChoice.isSelected()) {
            targetChoice.deselect();
            changeLayerButton.getIndicator().setSelected(false);
            topToolBar.refresh();
            return true;
        }
        return false;
    }

    /**
     * Writes only after a resize since the last save, then clears the flag, so repeated calls
     * without dragging do not write to preferences.
     */
    public void savePanelHeight() {
        if (panelView != null && panelView.isResizing()) {
            SharedPreferences prefs = App.getContext().getSharedPreferences("LayerPrefs", 0);
            if (prefs != null) {
                prefs.edit().putInt("PanelHeight", panelHeight).apply();
            }
            panelView.setResizing(false);
        }
    }

    /**
     * Returns false when the direction is unchanged, so the caller can skip relayout. The side
     * toolbar is flipped by reversal and the top toolbar is cleared and refilled.
     */
    public boolean setLeftToRight(boolean leftToRight) {
        if (this.leftToRight == leftToRight) {
            return false;
        }
        this.leftToRight = leftToRight;
        sideToolBar.reverseItems();
        topToolBar.clearItems();
        if (leftToRight) {
            topToolBar.addItem(layerMenuButton);
            topToolBar.addItem(changeLayerButton);
            topToolBar.addItem(moveUpButton);
            topToolBar.addItem(moveDownButton);
            topToolBar.addItem(dragHandleButton);
        } else {
            topToolBar.addItem(dragHandleButton);
            topToolBar.addItem(moveUpButton);
            topToolBar.addItem(moveDownButton);
            topToolBar.addItem(changeLayerButton);
            topToolBar.addItem(layerMenuButton);
        }
        return true;
    }

    /**
     * The row index is captured when the dialog opens and passed to the controller on confirm. The
     * title shows it counted from 1, for example index 0 appears as "Rename Layer [1]".
     */
    public void showRenameDialog(final int index) {
        if (index >= 0 && index < layers.size()) {
            LayerSnapshot layer = getItem(index);
            final EditField editField = new EditField(panelView.getContext());
            editField.setTextSilently(layer.name);
            editField.setMaxLength(128);
            final DialogBuilder dialog = new DialogBuilder(panelView.getContext());
            final AlertDialogBuilder alertBuilder = new AlertDialogBuilder(panelView.getContext());
            alertBuilder.setListener(new ItemListLayout.OnItemActionListener() {
                @Override
                public boolean onItemClick(ItemListLayout.Item item) {
                    // Clicks that are neither positive nor negative return false and leave the
                    // dialog open. Either button dismisses it.
                    if (alertBuilder.isPositive(item)) {
                        controller.renameLayer(index, editField.getText2());
                    } else if (!alertBuilder.isNegative(item)) {

                        return false;
                    }
                    dialog.dismiss();
                    return true;
                }
            });
            dialog.addLabel("Rename Layer [" + (index + 1) + "]");
            dialog.addFullWidth(editField.getView());
            dialog.addDivider();
            dialog.addFullWidth(alertBuilder);
            dialog.createDialog(false).show();
        }
    }

    public void applyVisibility(VisibilityEvent event) {
        if (event.visible) {
            panelView.setVisibility(View.VISIBLE);
        } else {
            panelView.setVisibility(View.GONE);
        }
    }

    public void togglePanel() {
        if (panelView.getVisibility() != View.VISIBLE) {
            panelView.setVisibility(View.VISIBLE);
        } else {
            panelView.setVisibility(View.GONE);
        }
    }

    /**
     * New rows are wrapped in fresh snapshots, scrolled into view, and trigger a forced toolbar
     * refresh, because the count change can enable several buttons.
     */
    public void insertLayer(int index, Layer layer) {

        layers.add(index, new LayerSnapshot(layer));

        notifyItemInserted(index);
        scrollTo(index);
        updateControls(true);
    }

    public VisibilityEvent getVisibilityState() {
        return new VisibilityEvent(panelView.getVisibility() == View.VISIBLE);
    }

    public View getPanelView() {
        return panelView;
    }

    /**
     * Immutable snapshot of whether the panel is shown; getVisibilityState produces it and
     * applyVisibility restores it.
     */
    public static class VisibilityEvent {
        final boolean visible;

        public VisibilityEvent(boolean visible) {
            this.visible = visible;
        }
    }
}
