/*
 * Builds a horizontal quick-edit toolbar with fill, outline, effects, object-properties and
 * deselect actions, and keeps the fill, stroke and effect brushes it shows in step with the
 * current selection. setSelection reads the brushes and their flags from an ItemChange or
 * MultiSelection while holding this object's monitor, empties the preview caches, and can then
 * call update. update attaches the toolbar to the footer panel or detaches it, depending on
 * active, enabled and whether the quick edit choice is selected. The icon draw methods and the
 * dialog actions take the same monitor, so they never see brushes that setSelection has only
 * partly replaced.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.MatrixHolder;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;

public class EditToolbarMenu {
    /**
     * Selecting this choice attaches the toolbar and deselecting it detaches it; update also
     * checks its selection before attaching.
     */
    public final ChoiceItem quickEditItem;
    public final Indicator quickEditIcon;

    public final ActionItem objectPropertiesItem;
    public final Indicator objectPropertiesIcon;

    public final ActionItem deselectItem;
    public final Indicator deselectIcon;

    public final ActionItem fillItem;
    public final Indicator fillIcon;
    /**
     * Holds a preview of fillBrush sized for the fill icon; setSelection empties it, the icon
     * refills it on its next draw, and draw(ShapeDrawer, float) reads it as it stands.
     */
    public final FillPainter fillCache = new FillPainter();
    /**
     * Left null when the selection is inactive or of an unsupported kind; read and written under
     * this object's monitor.
     */
    private Fill fillBrush = null;

    public final ActionItem outlineItem;
    public final Indicator outlineIcon;
    public final StrokePainter outlineCache = new StrokePainter();
    private Stroke outlineBrush = null;

    public final ActionItem effectsItem;
    public final Indicator effectsIcon;
    private Effect effectBrush = null;

    /**
     * The enabled state of each flag is passed to icon drawing; setSelection sets them false for a
     * single item, and for groups and multi-selections the lookup methods receive them to fill in.
     */
    private final MatrixHolder.Flags fillFlag = new MatrixHolder.Flags();
    private final MatrixHolder.Flags outlineFlag = new MatrixHolder.Flags();
    private final MatrixHolder.Flags effectFlag = new MatrixHolder.Flags();

    public final ToolBar toolbar;
    public final ToolBarPanel controller;

    /**
     * Each item takes the next value from items in creation order: quick edit, object properties,
     * deselect, fill, outline, effects. Reordering these constructions changes which value each
     * item gets.
     */
    public EditToolbarMenu(final ActivityDrawingEditor editor, final EditorController editorController, ColorPalette items, final float INITIAL_SCALE, float MIN_SCALE, float MAX_SCALE, final float ICON_SCALE) {
        controller = editorController.footer;

        quickEditItem = new ChoiceItem(items.next(), "Quick Edit Toolbar") {
            @Override
            public void onSelected() {
                // toolbar is read when this runs, not when the item is built, so using it before
                // its assignment further down is fine.
                controller.attachToolBar(toolbar);
            }

            @Override
            public void onDeselected() {
                controller.detachToolBar();
            }
        };
        objectPropertiesItem = new ActionItem(items.next(), "Object Properties") {

            @Override
            public void perform() {
                editorController.showObjectProperties();
            }

        };
        deselectItem = new ActionItem(items.next(), "Deselect") {

            @Override
            public void perform() {
                editorController.clearSelection(false);
            }

        };
        fillItem = new ActionItem(items.next(), "Fill") {

            // performAlternate passes true and perform passes false to the dialog, together with
            // the current brush, which may be null; the monitor stops setSelection from swapping
            // the brush during the call.
            @Override
            public void performAlternate() {
                synchronized (EditToolbarMenu.this) {
                    editor.showFillDialog(true, fillBrush);
                }
            }

            @Override
            public void perform() {
                synchronized (EditToolbarMenu.this) {
                    editor.showFillDialog(false, fillBrush);
                }
            }
        };
        outlineItem = new ActionItem(items.next(), "Outline") {

            @Override
            public void performAlternate() {
                synchronized (EditToolbarMenu.this) {
                    editor.showStrokeDialog(true, outlineBrush);
                }
            }

            @Override
            public void perform() {
                synchronized (EditToolbarMenu.this) {
                    editor.showStrokeDialog(false, outlineBrush);
                }
            }
        };
        effectsItem = new ActionItem(items.next(), "Effects") {

            @Override
            public void performAlternate() {
                synchronized (EditToolbarMenu.this) {
                    editor.showEffectDialog(true, effectBrush);
                }
            }

            @Override
            public void perform() {
                synchronized (EditToolbarMenu.this) {
                    editor.showEffectDialog(false, effectBrush);
                }
            }
        };
        quickEditIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                // Sized from INITIAL_SCALE rather than getExtent, so this drawing does not follow
                // the indicator's current scale.
                g.drawRotatedEraser(INITIAL_SCALE * ICON_SCALE);
            }
        };
        objectPropertiesIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawRotatedEraser(INITIAL_SCALE * ICON_SCALE);
                // The brush overlay is drawn only while the object properties feature is locked.
                if (App.getVersionManager().objectPropertiesDialog.isLocked() == false) {
                    // The badge follows the current extent, while the eraser under it stays at
                    // INITIAL_SCALE.
                    g.drawUpArrowBadge(getExtent() * ICON_SCALE);
                }
            }
        };
        deselectIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawGridLines(getExtent() * ICON_SCALE);
                // Drawn after the grid lines, so the bin sits on top of them.
                g.drawTrashBin(getExtent() * ICON_SCALE);
            }
        };
        fillIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                synchronized (EditToolbarMenu.this) {
                    // For example, an extent of 40 with ICON_SCALE 0.5 gives 20, used as both
                    // preview dimensions and as the swatch size.
                    float newScale = getExtent() * ICON_SCALE;
                    // The preview is rebuilt only after setSelection has emptied it, so it keeps
                    // the size from its first draw after a selection change even if the extent
                    // changes later.
                    if (fillCache.getFill() == null) {
                        fillCache.setFill(fillBrush, newScale, newScale);
                    }
                    g.drawFillSwatch(newScale, fillCache, fillFlag.enabled);
                }
            }
        };
        outlineIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                synchronized (EditToolbarMenu.this) {
                    float newScale = getExtent() * ICON_SCALE;
                    if (outlineCache.getStroke() == null) {
                        outlineCache.setStroke(outlineBrush, newScale, newScale);
                    }
                    g.drawBadge(newScale, outlineCache, outlineFlag.enabled);
                }
            }
        };
        effectsIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            // Each effects icon has its own blur cache, passed on every draw; setSelection never
            // resets it.
            ShapeDrawer.BlurCache blurCache = new ShapeDrawer.BlurCache();

            @Override
            public void draw(ShapeDrawer g) {
                synchronized (EditToolbarMenu.this) {
                    g.drawEffectBadge(getExtent() * ICON_SCALE, effectBrush, effectFlag.enabled, blurCache);
                }
            }
        };
        // quickEditItem is not placed on the bar, since it controls whether the bar is shown; the
        // other five actions are added in this order.
        toolbar = new ToolBar(0, ToolBar.Orientation.LeftRight, App.panelColor);
        toolbar.addAction(fillItem, fillIcon);
        toolbar.addAction(outlineItem, outlineIcon);
        toolbar.addAction(effectsItem, effectsIcon);
        toolbar.addAction(objectPropertiesItem, objectPropertiesIcon);
        toolbar.addAction(deselectItem, deselectIcon);
    }

    public void draw(ShapeDrawer g, float targetScale) {
        // Reads both caches without the monitor and never rebuilds them, so it shows whatever the
        // fill and outline icons last cached, which is empty right after setSelection.
        g.drawStyleBadge(targetScale, fillCache, fillFlag.enabled, outlineCache, outlineFlag.enabled);
    }

    public Fill getFillBrush() {
        return fillBrush;
    }

    public Stroke getOutlineBrush() {
        return outlineBrush;
    }

    public boolean isFillVisible() {
        return fillFlag.enabled;
    }

    public boolean isOutlineVisible() {
        return outlineFlag.enabled;
    }

    /**
     * active is written by setSelection and enabled by setEnabled; the toolbar can be shown only
     * while both are true.
     */
    public boolean active = false;
    public boolean enabled = false;

    public void update() {
        // For example, active true and enabled false makes the quick edit item inactive and falls
        // to the else branch, detaching the toolbar.
        quickEditItem.setActive(active && enabled);
        if (active && quickEditItem.isSelected() && enabled) {
            // When attachToolBar returns false, the toolbar is laid out again here instead.
            if (!controller.attachToolBar(toolbar)) {
                toolbar.relayout();
            }
        } else {
            controller.detachToolBar();
        }
        // Corner rounding is reapplied on every call, whether the toolbar was attached or
        // detached.
        toolbar.setCornerRounding(false, true, false, true);
    }

    public void setSelection(boolean refresh, boolean active, HistoryState change, boolean isFinalised) {
        synchronized (EditToolbarMenu.this) {
            this.active = active;
            // All three brushes start as null, so any branch that does not assign them, including
            // the inactive and unsupported cases, leaves them null.
            fillBrush = null;
            outlineBrush = null;
            effectBrush = null;
            boolean allowedChange;
            if (active) {
                if (change instanceof ItemChange) {
                    ItemChange ic = (ItemChange) change;
                    DrawableNode e = ic.getElement();
                    if (e instanceof ItemSingle) {
                        allowedChange = true;
                        this.fillBrush = e.getFillInternal();
                        this.outlineBrush = e.getStrokeInternal();
                        this.effectBrush = e.getEffect();
                        // A single item's brushes come straight from the element, so every flag is
                        // cleared.
                        this.fillFlag.enabled = false;
                        this.outlineFlag.enabled = false;
                        this.effectFlag.enabled = false;
                    } else if (e instanceof ShapeGroup) {
                        allowedChange = true;
                        ShapeGroup g = (ShapeGroup) e;
                        // For a group, the helpers return the brush and also receive the matching
                        // flag to set.
                        this.fillBrush = MultiSelection.findGroupInfo(g, this.fillFlag);
                        this.outlineBrush = MultiSelection.findGroupValue(g, this.outlineFlag);
                        this.effectBrush = MultiSelection.findGroupShape(g, this.effectFlag);
                    } else {
                        allowedChange = false;
                    }
                } else if (change instanceof MultiSelection) {
                    MultiSelection group = (MultiSelection) change;
                    allowedChange = true;
                    this.fillBrush = group.findCommonInfo(this.fillFlag);
                    this.outlineBrush = group.findCommonValue(this.outlineFlag);
                    this.effectBrush = group.findCommonShape(this.effectFlag);
                } else {
                    allowedChange = false;
                }
            } else {
                allowedChange = false;
            }
            // The fill, outline and effects actions share one availability: true only for an
            // active ItemSingle, ShapeGroup or MultiSelection.
            this.fillItem.setActive(allowedChange);
            this.outlineItem.setActive(allowedChange);
            this.effectsItem.setActive(allowedChange);
            // clear the cached previews so the icons rebuild them for the new brushes
            this.fillCache.setFill(null, 0, 0);
            this.outlineCache.setStroke(null, 0, 0);
        }
        // update runs after the monitor is released.
        if (refresh) {
            update();
        }
    }

    public void setEnabled(boolean b) {
        // Changing enabled takes effect at once, because update is called straight away.
        enabled = b;
        update();
    }
}
