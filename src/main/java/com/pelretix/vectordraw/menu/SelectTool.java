/*
 * Runs the text tool: it keeps a current text box, fill, outline and special effect, and applies
 * them to new or selected text items through the command history. A drag with the tool selected
 * calls beginTextEdit, which makes a composite action (element insertion plus layer switch) the
 * history's pending entry. Later drags resize that entry, and release commits or cancels it
 * depending on its width. When a stamper is enabled, track places and commits a text item in one
 * step. onDown and onCancel load the style from a selected text item through syncFromText. Each
 * setter stores its value and, while an item is loaded, records a replacement action; the style
 * fields are read under the tool's monitor in these setters and in the toolbar indicators' draw
 * callbacks.
 */
package com.pelretix.vectordraw.menu;

import android.graphics.Color;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.command2.CommandHistory;
import com.pelretix.vectordraw.command2.CompositeAction;
import com.pelretix.vectordraw.command2.ElementAction;
import com.pelretix.vectordraw.command2.LayerSwitchAction;
import com.pelretix.vectordraw.command2.ReplaceItemAction;
import com.pelretix.vectordraw.command2.ReplaceStyleAction;
import com.pelretix.vectordraw.command2.SwapStyleAction;
import com.pelretix.vectordraw.command2.TextFontAction;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableText;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.util.Copyable;

/**
 * Tool for placing and editing text items, with a toolbar for choosing
 * the text, its fill, outline and special effect.
 */
public class SelectTool extends Tool {

    /**
     * Rendering bitmap for current fill colour
     */
    private FillPainter fillShape = new FillPainter();

    /**
     * Active foreground paint to apply to text
     */
    private SolidFill fillColor = new SolidFill(Color.BLACK);

    /**
     * Active foreground gradient to apply to text.
     */
    private FillGradient fillGradient = null;

    /**
     * Active pattern image to apply to text.
     */
    private PictureFill fillPattern = null;

    /**
     * Active paint or gradient to apply
     */
    private Fill fillPaint = fillColor;

    /**
     * Rendering shape for outline stroke
     */
    private StrokePainter outlineShape = new StrokePainter();

    /**
     * Active outline colour to apply
     */
    private SolidStroke outlineColor = null;

    /**
     * Active outline gradient to apply
     */
    private GradientStroke outlineGradient = null;

    /**
     * Active outline paint (gradient or colour) to apply
     */
    private Stroke outlinePaint = null;

    // Save effect parameters locally

    /**
     * The edge blur blend for text
     */
    private EdgeBlurEffect effectBlur = null;

    /**
     * The glow border effect for text.
     */
    private GlowEffect effectGlow = null;

    /**
     * The shadow effect for text
     */
    private ShadowEffect effectShadow = null;

    /**
     * Current special effect
     */
    private Effect activeEffect = null;

    /**
     * The text style to apply
     */
    private TextBox textFont = new TextBox("Text");

    /**
     * Contextual temporary shape for drawing text.
     */
    private ItemSingle textShape = null;

    /**
     * The layout to be active / being edited
     */
    private PaintableText textLayout = null;

    /**
     * True from the drag that starts an edit until release or isLocked ends it; while true the
     * touch lock is held and the history's pending action is the composite built by beginTextEdit.
     */
    private boolean editingText = false;

    /**
     * Set when canApply fails inside beginTextEdit, so the remaining drags of the same gesture
     * return at once instead of repeating the toolbar highlights; press clears it for the next
     * gesture.
     */
    private boolean rejected = false;

    /**
     * Snapshot of the tool's style references: restoreState puts back these same objects, and
     * nothing here clones them.
     */
    private static class SavedState {

        /**
         * Each field mirrors the tool field of the same name and is filled in by saveState.
         */
        private TextBox textFont;

        private SolidFill fillColor;

        private FillGradient fillGradient;

        private PictureFill fillPattern;

        private Fill fillPaint;

        private SolidStroke outlineColor;

        private GradientStroke outlineGradient;

        private Stroke outlinePaint;

        private EdgeBlurEffect effectBlur;

        private GlowEffect effectGlow;

        private ShadowEffect effectShadow;

        private Effect activeEffect;
    }

    /**
     * Stroke width handed to the effect picker: the font size in pdu units divided by 40 through
     * LengthUtil.divideLength, so a size of 400 gives 10.
     */
    private int textStrokeWidth() {
        return LengthUtil.divideLength(textFont.getSizePdu(), 40.f);
    }

    /**
     * Uses the same ratio as textStrokeWidth, but its result goes to the stroke picker as the
     * outline width.
     */
    private int textOutlineWidth() {
        return LengthUtil.divideLength(textFont.getSizePdu(), 40.f);
    }

    /**
     * True only when a text box exists and isEmpty reports false, meaning there is text to place.
     */
    private synchronized boolean hasFont() {
        return (textFont != null && !textFont.isEmpty());
    }

    /**
     * Checks the preconditions for creating a text item and, on failure, highlights the toolbar
     * actions the user needs; the highlight repeats on every failing call, which is why
     * beginTextEdit records the rejection.
     */
    private synchronized boolean canApply() {

        // Cannot apply without actual text characters
        if (!hasFont()) {
            toolbar.highlight(chooseTextAction);
            return false;
        }

        // Cannot apply without some style
        else if (fillPaint == null && outlinePaint == null) {
            toolbar.highlight(fillAction);
            toolbar.highlight(outlineAction);
            return false;
        }

        return true;
    }

    // Begin editing text by creating a text layout composed of the current font
    private boolean beginTextEdit(float cx, float cy, float rot, float sx, float sy, boolean lockAspectRatio) {

        // Already rejected: do nothing
        if (rejected) {
            // A gesture already rejected by canApply stays rejected until press clears the flag.
            return false;
        }

        if (!canApply()) {
            // Marking the first failure keeps the highlight to once per gesture.
            rejected = true;
            return false;
        }

        CommandHistory history = model.getHistory();
        ShapeGroup layer = model.getActiveLayer();
        // With no active layer this returns false without setting rejected, so a later drag in the
        // same gesture tries again.
        if (layer == null) {
            return false;
        }

        // The layout receives a new TextBox built from textFont rather than textFont itself; sx
        // and sy become its width and height.
        textLayout = new PaintableText(new TextBox(textFont), sx, sy);
        textShape = new ItemSingle(cx, cy, rot, textLayout);
        textShape.setLockAspectRatio(lockAspectRatio);
        // Only non-null settings are applied, so a null fill or outline leaves that part of the
        // new item unset.
        if (fillPaint != null) {
            textShape.setFill(fillPaint);
        }

        if (outlinePaint != null) {
            textShape.setStroke(outlinePaint);
        }

        if (activeEffect != null) {
            textShape.setEffect(activeEffect);
        }

        // The ElementAction must be the composite's first child: isLocked, drag and release find
        // the item being resized by calling getAction(0) and testing for a text ElementAction.
        CompositeAction action = new CompositeAction();
        ElementAction transformer = new ElementAction(layer, textShape);
        LayerSwitchAction layerSwitch = new LayerSwitchAction(new ItemChange(model.getSelectionState(), textShape));
        action.add(transformer);
        action.add(layerSwitch);
        action.setIndex(model.getCurrentIndex());
        // The active layer becomes the one the layer switch reports before the composite turns
        // into the pending action.
        model.setActiveLayer(layerSwitch.getLayer());
        // beginActive leaves the action pending: drag keeps resizing it, release or track commits
        // it, and release or isLocked may cancel it.
        history.beginActive(action);
        return true;
    }

    /**
     * Highlights the choose-text action in red.
     */
    public void resetColor() {
        toolbar.highlightWithColour(chooseTextAction, Color.RED);
    }

    /**
     * Captures the current text style, fill, outline and effect settings.
     */
    public Object saveState() {
        // Fields are copied by reference, so later changes made inside these style objects also
        // show up in the saved state.
        SavedState state = new SavedState();
        state.textFont = textFont;
        state.fillColor = fillColor;
        state.fillGradient = fillGradient;
        state.fillPattern = fillPattern;
        state.fillPaint = fillPaint;
        state.outlineColor = outlineColor;
        state.outlineGradient = outlineGradient;
        state.outlinePaint = outlinePaint;
        state.effectBlur = effectBlur;
        state.effectGlow = effectGlow;
        state.effectShadow = effectShadow;
        state.activeEffect = activeEffect;
        return state;
    }

    /**
     * Restores settings captured by {@link #saveState()}; other objects are ignored.
     */
    public void restoreState(Object saved) {
        // Any other object, null included, leaves every setting unchanged.
        if (saved instanceof SavedState) {
            SavedState state = (SavedState) saved;
            textFont = state.textFont;
            fillColor = state.fillColor;
            fillGradient = state.fillGradient;
            fillPattern = state.fillPattern;
            fillPaint = state.fillPaint;
            outlineColor = state.outlineColor;
            outlineGradient = state.outlineGradient;
            outlinePaint = state.outlinePaint;
            effectBlur = state.effectBlur;
            effectGlow = state.effectGlow;
            effectShadow = state.effectShadow;
            activeEffect = state.activeEffect;
        }
    }

    /**
     * Each public ActionItem below is paired with an Indicator that draws its icon; the
     * constructor joins them with toolbar.addAction.
     */
    public final ActionItem objectPropertiesAction;

    public final Indicator objectPropertiesOption;

    public final ActionItem deselectAction;

    public final Indicator deselectOption;

    public final Indicator textFillOption;

    public final Indicator textFlipOption;

    public final Indicator fillOption;

    public final Indicator outlineOption;

    public final Indicator effectOption;

    public final ActionItem chooseTextAction;

    public final ActionItem fillAction;

    public final ActionItem outlineAction;

    public final ActionItem effectAction;

    // TOOLBAR
    // ----------------------
    public final ToolBar toolbar;

    /**
     * Selecting this entry activates the tool with its toolbar; press, drag, track and release do
     * nothing unless it is selected.
     */
    public final ChoiceItem textTool;

    /**
     * Builds every action, indicator and the toolbar. palette.next() runs once for each ActionItem
     * and for the ChoiceItem, in this order, so reordering these assignments changes which palette
     * value each item receives. Every Indicator gets origin, width and borderSize, and each drawn
     * extent is multiplied by scale.
     */
    public SelectTool(ColorPalette palette, ActivityDrawingEditor editor, EditorController controller, float origin,
            float width, float borderSize, float scale) {
        super(editor, controller);

        objectPropertiesAction = new ActionItem(palette.next(), "Object Properties") {
            @Override
            public void perform() {
                controller.showObjectProperties();
            }
        };

        objectPropertiesOption = new Indicator(origin, width, borderSize) {

            @Override
            public void draw(ShapeDrawer drawer) {
                // This icon is sized from origin times scale, unlike the other indicators, which
                // use getExtent(); the badge is drawn only when hints are enabled in the settings.
                drawer.drawRotatedEraser(origin * scale);
                if (App.getSettings().isHintsEnabled()) {
                    drawer.drawUpArrowBadge(getExtent() * scale);
                }
            }
        };

        deselectAction = new ActionItem(palette.next(), "Deselect") {

            @Override
            public void perform() {
                // Clears the model selection, then onUp drops textShape and textLayout, and
                // onDown(null) takes its no-item branch, which deactivates the deselect and
                // properties actions and refreshes the toolbar if that changed anything.
                SelectTool.this.model.clearSelection(false);
                SelectTool.this.onUp();
                // Reset selection state for this tool
                SelectTool.this.onDown(null);
            }
        };

        deselectOption = new Indicator(origin, width, borderSize) {

            @Override
            public void draw(ShapeDrawer drawer) {
                // Holding the tool's monitor keeps this drawing consistent with setters that run
                // under the same lock.
                synchronized (SelectTool.this) {
                    drawer.drawGridLines(getExtent() * scale);
                    drawer.drawTrashBin(getExtent() * scale);
                }
            }
        };

        textFlipOption = new Indicator(origin, width, borderSize) {

            @Override
            public void draw(ShapeDrawer drawer) {
                synchronized (SelectTool.this) {
                    // The flag is true when there is no text, so the icon can show the empty
                    // state.
                    drawer.drawBoldT(getExtent() * scale, !hasFont());
                }
            }
        };

        textFillOption = new Indicator(origin, width, borderSize) {

            @Override
            public void draw(ShapeDrawer drawer) {
                synchronized (SelectTool.this) {
                    drawer.drawBoldTBadge(getExtent() * scale, model.getDrawStyle());
                }
            }
        };

        fillOption = new Indicator(origin, width, borderSize) {
            @Override
            public void draw(ShapeDrawer drawer) {
                synchronized (SelectTool.this) {
                    float dpi = getExtent() * scale;
                    // fillShape works as a lazily built cache: setFill and syncFromText clear it
                    // with setFill(null, 0, 0), and the next draw rebuilds it from fillPaint at
                    // the current size; while fillPaint is null the check repeats on every draw.
                    if (fillShape.getFill() == null) {
                        fillShape.setFill(fillPaint, dpi, dpi);
                    }

                    drawer.drawFillBadge(dpi, fillShape);
                }
            }
        };

        outlineOption = new Indicator(origin, width, borderSize) {
            @Override
            public void draw(ShapeDrawer drawer) {
                synchronized (SelectTool.this) {
                    float dpi = getExtent() * scale;
                    // Uses the same lazy cache as the fill indicator; outlinePaint starts null, so
                    // the cache stays empty until a stroke is chosen.
                    if (outlineShape.getStroke() == null) {
                        outlineShape.setStroke(outlinePaint, dpi, dpi);
                    }

                    drawer.drawFilledBadge(dpi, outlineShape);
                }
            }
        };

        effectOption = new Indicator(origin, width, borderSize) {
            // Each effect indicator keeps its own blur cache and passes it to drawEffect on every
            // draw.
            private ShapeDrawer.BlurCache blurCache = new ShapeDrawer.BlurCache();

            @Override
            public void draw(ShapeDrawer drawer) {
                synchronized (SelectTool.this) {
                    float dpi = getExtent() * scale;
                    drawer.drawEffect(dpi, activeEffect, blurCache);
                }
            }
        };

        chooseTextAction = new ActionItem(palette.next(), "Choose Text") {
            @Override
            public void perform() {
                ActivityDrawingEditor activity = SelectTool.this.editor;
                // With no editor attached the action does nothing; the picker receives the current
                // textFont instance.
                if (activity != null) {
                    activity.showTextEditor(textFont);
                }
            }
        };

        // perform and performAlternate differ only in the boolean passed as the picker's first
        // argument; both read the style fields under the tool's monitor.
        fillAction = new ActionItem(palette.next(), "Fill") {
            @Override
            public void performAlternate() {
                synchronized (SelectTool.this) {
                    SelectTool.this.editor.showFillPicker(true, fillPaint, fillColor, fillGradient, fillPattern);
                }
            }

            @Override
            public void perform() {
                synchronized (SelectTool.this) {
                    SelectTool.this.editor.showFillPicker(false, fillPaint, fillColor, fillGradient, fillPattern);
                }
            }
        };

        // Both entry points make the same call with false and the current outline width.
        outlineAction = new ActionItem(palette.next(), "Outline") {
            @Override
            public void performAlternate() {
                synchronized (SelectTool.this) {
                    SelectTool.this.editor.showStrokePicker(false, textOutlineWidth(), outlinePaint, outlineColor,
                            outlineGradient);
                }
            }

            @Override
            public void perform() {
                synchronized (SelectTool.this) {
                    SelectTool.this.editor.showStrokePicker(false, textOutlineWidth(), outlinePaint, outlineColor,
                            outlineGradient);
                }
            }
        };

        // The effect picker follows the fill pattern: true for the alternate action, false for the
        // normal one.
        effectAction = new ActionItem(palette.next(), "Special Effect") {
            @Override
            public void performAlternate() {
                synchronized (SelectTool.this) {
                    SelectTool.this.editor.showLayerPicker(true, textStrokeWidth(), activeEffect, effectBlur,
                            effectGlow, effectShadow);
                }
            }

            @Override
            public void perform() {
                synchronized (SelectTool.this) {
                    SelectTool.this.editor.showLayerPicker(false, textStrokeWidth(), activeEffect, effectBlur,
                            effectGlow, effectShadow);
                }
            }
        };

        // The actions are added in this order, each paired with its indicator.
        toolbar = new ToolBar(0, ToolBar.Orientation.LeftRight, App.panelColor);
        toolbar.setCornerRounding(false, true, false, true);
        toolbar.addAction(chooseTextAction, textFlipOption);
        toolbar.addAction(fillAction, fillOption);
        toolbar.addAction(outlineAction, outlineOption);
        toolbar.addAction(effectAction, effectOption);
        toolbar.addAction(objectPropertiesAction, objectPropertiesOption);
        toolbar.addAction(deselectAction, deselectOption);

        textTool = new ChoiceItem(palette.next(), "Text Tool") {

            @Override
            public void onSelected() {
                // The toolbar is handed over when the tool is activated, and deactivation passes
                // only the tool.
                model.activateTool(SelectTool.this, toolbar);
            }

            @Override
            public void onDeselected() {
                model.deactivateTool(SelectTool.this);
            }

            @Override
            public void onRefresh() {
            }
        };
    }

    /**
     * Stores the effect settings: the second argument becomes effectBlur, the third effectGlow and
     * the fourth effectShadow, so callers must pass them in that order.
     */
    public void setEffects(Effect effect, EdgeBlurEffect blur, GlowEffect shadow, ShadowEffect glow) {
        activeEffect = effect;
        effectBlur = blur;
        effectGlow = shadow;
        effectShadow = glow;

        // Apply effect
        if (textShape != null) {
            CommandHistory history = model.getHistory();
            Action action = new ReplaceItemAction(textShape, effect);
            // Every action recorded in this class is first given the model's current index.
            action.setIndex(model.getCurrentIndex());
            history.executeAndRecord(action);

            model.invalidate();
            model.updateSelection();
            model.notifyModified();
        }
    }

    public synchronized void setFill(Fill fill, SolidFill paint, FillGradient gradient, PictureFill color) {
        this.fillPaint = fill;
        this.fillColor = paint;
        this.fillGradient = gradient;
        this.fillPattern = color;
        // Clearing the painter makes the fill indicator rebuild from the new fillPaint on its next
        // draw.
        fillShape.setFill(null, 0, 0);

        if (textShape != null) {
            CommandHistory history = model.getHistory();
            Action action = new ReplaceStyleAction(textShape, fill);
            action.setIndex(model.getCurrentIndex());
            history.executeAndRecord(action);

            model.invalidate();
            model.updateSelection();
        }
    }

    public synchronized void setStroke(Stroke stroke, SolidStroke solidStroke, GradientStroke gradientStroke) {
        // The stored values go through Copyable.toFrozen, while the action below receives the
        // stroke argument as passed in.
        this.outlinePaint = Copyable.toFrozen(stroke);
        this.outlineColor = Copyable.toFrozen(solidStroke);
        this.outlineGradient = Copyable.toFrozen(gradientStroke);
        // Clearing the outline painter makes the indicator redraw with the new stroke.
        outlineShape.setStroke(null, 0, 0);

        if (textShape != null) {
            CommandHistory history = model.getHistory();
            Action action = new SwapStyleAction(textShape, stroke);
            action.setIndex(model.getCurrentIndex());
            history.executeAndRecord(action);

            model.invalidate();
            model.updateSelection();
            model.notifyModified();
        }
    }

    public synchronized void setFont(TextBox font) {
        this.textFont = font;

        // The drawer dock gets the same text box, so its display follows the tool's.
        model.drawerDock.setFont(textFont);

        // Needs both a loaded item and its layout; the action receives a new TextBox built from
        // textFont rather than the instance the tool keeps.
        if (textShape != null && textLayout != null) {
            CommandHistory history = model.getHistory();
            Action action = new TextFontAction(textShape, new TextBox(textFont));
            action.setIndex(model.getCurrentIndex());
            history.executeAndRecord(action);

            model.invalidate();
            model.notifyModified();
            model.updateSelection();
        }
    }

    /**
     * Synchronise the selected style with any object being edited by matching them
     *
     * @return true if any change was made
     */
    public synchronized boolean syncFromText() {
        // Copies the loaded item's fill, outline and effect into the tool and reports whether any
        // of them differed, so callers know to refresh the toolbar.
        boolean replace = false;

        if (textShape != null) {
            fillPaint = textShape.getFillInternal();
            // Change is detected by identity against the painter's cached fill. setFill clears
            // that cache, so a later sync reports a change when the item has a non-null fill, even
            // the same object: cache null, item fill F gives F != null, so true. A null item fill
            // with a null cache reports no change.
            if (fillPaint != fillShape.getFill()) {
                fillShape.setFill(null, 0, 0);

                // Only the slot for the matching type is overwritten; the other slots keep earlier
                // choices, so the picker can still offer them.
                if (fillPaint instanceof SolidFill) {
                    fillColor = (SolidFill) fillPaint;
                } else if (fillPaint instanceof FillGradient) {
                    fillGradient = (FillGradient) fillPaint;
                } else if (fillPaint instanceof PictureFill) {
                    fillPattern = (PictureFill) fillPaint;
                }
                replace = true;
            }

            // The outline is compared the same way against the outline painter's cached stroke; a
            // Stroke that is neither solid nor gradient updates only outlinePaint.
            outlinePaint = textShape.getStrokeInternal();
            if (outlinePaint != outlineShape.getStroke()) {
                outlineShape.setStroke(null, 0, 0);

                if (outlinePaint instanceof SolidStroke) {
                    outlineColor = (SolidStroke) outlinePaint;
                } else if (outlinePaint instanceof GradientStroke) {
                    outlineGradient = (GradientStroke) outlinePaint;
                }
                replace = true;
            }

            // The effect is compared against activeEffect itself, since no painter cache exists
            // for effects.
            if (activeEffect != textShape.getEffect()) {

                // Update local copy
                activeEffect = textShape.getEffect();

                if (activeEffect instanceof EdgeBlurEffect) {
                    effectBlur = (EdgeBlurEffect) activeEffect;
                } else if (activeEffect instanceof GlowEffect) {
                    effectGlow = (GlowEffect) activeEffect;
                } else if (activeEffect instanceof ShadowEffect) {
                    effectShadow = (ShadowEffect) activeEffect;
                }

                replace = true;
            }
        }

        return replace;
    }

    @Override
    public boolean isLocked() {

        // While a drag edit is in progress, a pending composite whose first child is a text
        // ElementAction is cancelled; the touch lock is released and editing ends even if no such
        // action was found. The method returns true in every case.
        if (editingText) {
            CommandHistory history = model.getHistory();
            App.check(history != null);
            Action action = history.getActive();
            if (action instanceof CompositeAction) {

                Action transformer = ((CompositeAction)action).getAction(0);
                if (transformer instanceof ElementAction && ((ElementAction) transformer).isText()) {
                    history.cancelActive();
                    model.notifyModified();
                }
            }

            model.touchLock.release();
            model.invalidate();
            editingText = false;
        }

        return true;
    }

    @Override
    public boolean isActive() {
        // An edit counts as activity only after the pointer has moved.
        return (hasMoved() && editingText) || super.isActive();
    }

    @Override
    public synchronized void onDown(HistoryState changes) {
        // The references are cleared first, so a non-text item or null input leaves textShape null
        // and the setters stop targeting the previous item.
        textShape = null;
        textLayout = null;

        boolean checkpoint = false;
        if (changes instanceof ItemChange) {
            DrawableNode element = ((ItemChange)changes).getElement();
            int width = element.getWidthPdu();
            int height = element.getHeightPdu();
            int rotation = element.getRotationPdu();
            // The selected item's size and rotation are reported for any ItemChange, text or not.
            model.setSelectedItem(width, height, rotation);

            // Only text items get here; their element is cast to ItemSingle and its content to
            // PaintableText.
            if (((ItemChange)changes).isText()) {

                textShape = (ItemSingle) ((ItemChange)changes).getElement();
                // syncFromText reads textShape, so it must run after the assignment above.
                checkpoint = syncFromText();

                textLayout = (PaintableText) textShape.getPaintable();
                TextBox storedFont = textLayout.getText();
                // Compared by identity; afterwards textFont refers to the item's own TextBox
                // instance.
                if (textFont != storedFont) {
                    textFont = storedFont;
                    checkpoint = true;
                }
            }

            // setActive is the left operand of ||, so it always runs even when checkpoint is
            // already true; the toolbar refreshes only if something changed.
            checkpoint = deselectAction.setActive(true) || checkpoint;
            checkpoint = objectPropertiesAction.setActive(true) || checkpoint;
            if (checkpoint) {
                toolbar.refresh();
            }

        } else {
            // With no item selected both actions are disabled, and the result decides whether the
            // toolbar refreshes.
            checkpoint = deselectAction.setActive(false);
            checkpoint = objectPropertiesAction.setActive(false) || checkpoint;
            if (checkpoint) {
                toolbar.refresh();
            }
        }

        // The dock font is updated on every onDown, whichever branch ran.
        model.drawerDock.setFont(textFont);
    }

    @Override
    public synchronized void onUp() {

        // Reset pointers
        textShape = null;
        // Setters no longer record actions against the previous item after this.
        textLayout = null;
    }

    @Override
    public boolean press(int pointerId, int pointerCount, float touchX, float touchY, float canvasX, float canvasY, boolean locked) {

        // If the base class refuses the press, true is returned, consuming the event without
        // resetting rejected.
        if (!super.press(pointerId, pointerCount, touchX, touchY, canvasX, canvasY, locked)) {
            return true;
        }

        // A new gesture lets beginTextEdit call canApply again.
        rejected = false;

        return textTool.isSelected();
    }

    @Override
    public synchronized void drawOverlay(ShapeDrawer drawer, Viewport viewport, boolean clean) {
    }

    @Override
    public boolean drag(int pointerId, int pointerCount, float touchX, float touchY, float canvasX, float canvasY) {

        // Same convention as press: a refusal by the base class consumes the event.
        if (!super.drag(pointerId, pointerCount, touchX, touchY, canvasX, canvasY)) {
            return true;
        }

        if (!textTool.isSelected()) {
            return false;
        }

        Action action;
        ElementAction transformer;
        CommandHistory history = model.getHistory();
        // While an edit is in progress each drag resizes the pending item; otherwise a drag may
        // start a new edit.
        if (editingText) {
            action = history.getActive();
            if (action instanceof CompositeAction) {

                Action first = ((CompositeAction)action).getAction(0);
                if (first instanceof ElementAction && ((ElementAction) first).isText()) {
                    transformer = (ElementAction) first;
                    // snappedDownX/Y and snappedX/Y are the snapped start and current points from
                    // the base class; the resize follows the model's from-centre setting and the
                    // dock.
                    transformer.resizeWithAspect(snappedDownX, snappedDownY, snappedX, snappedY, model.isFromCentre(),
                            model.drawerDock);

                    // Update any interested listeners
                    model.notifyModified();
                    model.invalidate();
                    return true;
                }
            }
        } else if (hasMoved() && beginTextEdit((snappedDownX + snappedX) * 0.5f, (snappedDownY + snappedY) * 0.5f, 0.f,
                    Math.abs(snappedX - snappedDownX), Math.abs(snappedY - snappedDownY), model.drawerDock.isKeepAspect())) {
            // An edit starts only once the pointer has moved. Its centre is the midpoint of the
            // start and current points and its size their absolute difference: start (10,20) and
            // current (50,80) give centre (30,50), size 40 by 60, rotation 0. The touch lock taken
            // here is released by release or isLocked.
            model.touchLock.acquire();
            editingText = true;
            return true;
        }

        // Reached when the pending action is not a text composite or beginTextEdit refused.
        return false;
    }

    @Override
    public boolean track(float l, float r, float t, float b) {

        // The base class's result is ignored here; track always continues with its own checks.
        super.track(l, r, t, b);

        if (!textTool.isSelected()) {
            return false;
        }

        Stamper stamper = model.getStamper();
        // Stamping places a text item at the tracked point using the stamper's size and rotation.
        if (stamper != null && stamper.isStampingEnabled()) {

            stamper.refresh();
            float width = stamper.getWidth();
            float height = stamper.getHeight();
            float rotate = stamper.getRotation();

            // Apply grid snapping to stamper position & size
            GridSettings grid = model.getGrid();
            if (grid != null) {
                // Rotation snaps whenever a grid exists; size and position snap only when
                // snap-to-grid is on.
                rotate = grid.snapRotation(rotate);
                if (grid.isSnapToGrid()) {

                    width = grid.snapToGridSize(width);
                    height = grid.snapToGridSize(height);

                    // Snap the corner, then move back to the centre
                    float halfWidth = width * 0.5f;
                    float halfHeight = 0.5f * height;
                    // t and b act as the centre x and y. The corner is snapped and then shifted
                    // back by half the size: with centre x 53 and width 20 the left edge is 43,
                    // and if snapX gives 40 the centre becomes 50.
                    float left = grid.snapX(t - halfWidth);
                    float top = grid.snapY(b - halfHeight);
                    t = left + halfWidth;
                    b = top + halfHeight;
                }
            }

            // Position the stamping shape
            if (beginTextEdit(t, b, rotate, width, height, stamper.isLockAspectRatio())) {
                // The stamp is committed at once, so unlike a drag neither the touch lock nor
                // editingText is involved.
                CommandHistory history = model.getHistory();
                history.commitActive();
                model.updateSelection();
                model.invalidate();

                return true;
            }

            // beginTextEdit refused, for example with no text, no fill or outline, or no active
            // layer.
            return false;
        }

        // If the selected item is no longer under the cursor position, then end edit mode
        else if (textShape != null && !textShape.getBounds().contains(t, b)) {
            // Moving the tracked point outside the loaded text item's bounds clears the selection.
            model.clearSelection(false);
            return true;
        }

        return false;
    }

    @Override
    public boolean release(int pointerId, int pointerCount, float touchX, float touchY, float canvasX, float canvasY) {

        if (!super.release(pointerId, pointerCount, touchX, touchY, canvasX, canvasY)) {
            return true;
        }

        if (!textTool.isSelected()) {
            return false;
        }

        ElementAction transformer;

        CommandHistory history = model.getHistory();

        // Finishing a drag edit: apply the last resize, then commit or cancel the pending action.
        if (editingText) {
            Action action = history.getActive();
            if (action instanceof CompositeAction) {
                Action first = ((CompositeAction)action).getAction(0);
                if (first instanceof ElementAction && ((ElementAction) first).isText()) {
                    transformer = (ElementAction) first;

                    transformer.resizeWithAspect(snappedDownX, snappedDownY, snappedX, snappedY, model.isFromCentre(),
                            model.drawerDock);

                    // Commit only if it's big enough
                    float filterWidth = model.getMinItemSize();
                    // Only the width is tested: with a minimum of 8, a 10 by 2 box is committed
                    // while a 6 by 50 box is cancelled.
                    if (transformer.getWidth() > filterWidth) {
                        history.commitActive();
                        // After a commit the model reports the new item's size and rotation, as
                        // onDown does for a selection.
                        model.setSelectedItem(transformer.getWidthPdu(), transformer.getHeightPdu(), transformer.getRotationPdu());
                        model.notifyModified();
                        model.updateSelection();
                    } else {
                        history.cancelActive();
                    }
                }
            }

            // The lock is released and editing ends whenever an edit was in progress, even if no
            // text composite was found.
            model.touchLock.release();
            editingText = false;

            model.invalidate();
            return true;
        }

        return false;
    }

    @Override
    public synchronized void onCancel(HistoryState changes) {

        // A history change that names an item either reloads it or, for the item already loaded,
        // refreshes the style from it.
        if (changes instanceof ItemChange) {

            DrawableNode element = ((ItemChange)changes).getElement();

            // A different object: reset and select it
            if (textShape != element) {
                // A different element gets a full reload: onUp drops the old references and onDown
                // loads the new one.
                onUp();
                onDown(changes);
            }
            // Same object: refresh the local style from it
            else {

                // Each change is collected so the toolbar refreshes at most once.
                boolean checkpoint = syncFromText();
                if (deselectAction.setActive(true)) {
                    checkpoint = true;
                }

                if (objectPropertiesAction.setActive(true)) {
                    checkpoint = true;
                }

                // Like onDown, this adopts the item's own TextBox instance when it differs by
                // identity.
                TextBox textBox = textLayout.getText();
                if (textFont != textBox) {
                    textFont = textBox;
                    checkpoint = true;
                }

                if (checkpoint) {
                    toolbar.refresh();
                }
            }
        } else if (textShape != null) {
            // No item named but one is loaded: drop it and disable the item actions through
            // onDown(null).
            onUp();
            onDown(null);
        }
        // The dock font is kept in step on every path through onCancel.
        model.drawerDock.setFont(textFont);
    }
}
