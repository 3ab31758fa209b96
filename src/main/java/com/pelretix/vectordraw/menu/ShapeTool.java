package com.pelretix.vectordraw.menu;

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
import com.pelretix.vectordraw.command2.SetGroupFillAction;
import com.pelretix.vectordraw.command2.SwapStyleAction;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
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
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.shape.ShapeFactory;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.util.Copyable;

/*The Shape tool drags out a new shape item.  The drag sets the bounds of the new
 * shape, and the chosen fill, stroke and effect are applied to it.  A shape can also
 * be stamped directly at the touch point when stamping is enabled.
 */
public class ShapeTool extends Tool {

    //Our fill and stroke libraries are used to store custom user-defined fills and strokes.
    //These need to be updated dynamically when we respond to an item's selection.

    private FillPainter fillPreview = new FillPainter();

    //User defined fills and a copy of the most recent active one
    private SolidFill solidFill = new SolidFill(0xff000000);
    private FillGradient gradientFill = null;
    private PictureFill patternFill = null;
    private Fill fillPaint = solidFill;

    //User defined strokes and a copy of the most recent active one
    private StrokePainter strokePreview = new StrokePainter();
    private SolidStroke strokeSolid = null;
    private GradientStroke strokePattern = null;
    private Stroke strokeStyle = null;

    //User defined render effects and the active one
    private EdgeBlurEffect effectOne = null;
    private GlowEffect effectTwo = null;
    private ShadowEffect effectThree = null;
    private Effect effect = null;

    //The currently selected shape
    private Shape shapeType = ShapeFactory.createShape(Shape.ShapeType.STANDARD_TYPES[0]);

    //The item and geometry being created or selected
    private ItemSingle activeShape = null;
    private PaintableShape activeGeometry = null;

    //true between creating a shape and completing the drag
    private boolean dragging = false;

    //true when the current touch gesture failed to create a valid shape, prevents
    //the app from attempting to create a shape on every move event.
    private boolean notReady = false;

    //Opens the properties of the selected object.
    public final ActionItem propertiesAction;

    public final Indicator propertiesView;

    //Drop out of transformation mode and deselect all of the elements.
    public final ActionItem deselectAction;

    public final Indicator deselectView;

    //Convert the selected shape into an editable path
    public final ActionItem convertAction;

    public final Indicator convertView;

    //Shows the currently selected shape
    public final Indicator chooseShapeView;

    //Shows the current shape drawn with the editor's draw style
    public final Indicator shapeOutlineView;

    //Shows the currently selected fill color or pattern
    public final Indicator fillView;

    //Shows the current stroke color(s)  and/or pattern
    public final Indicator strokeView;

    //Shows the currently selected effect.
    public final Indicator effectView;

    //Choose the shape to use
    public final ActionItem chooseShapeAction;

    //Opens the fill settings for the shape
    public final ActionItem fillAction;

    //Opens the stroke settings for the shape
    public final ActionItem strokeAction;

    //Opens the render effect settings for the shape
    public final ActionItem effectAction;

    public final ToolBar toolbar;

    public ShapeTool(ColorPalette colors, ActivityDrawingEditor editor,
                     EditorController controller, float start,
                     float thickness, float extent, float scale) {
        super(editor, controller);

        propertiesAction = new ActionItem(colors.next(), "Object Properties") {
            @Override
            public void perform() {
                controller.showObjectProperties();
            }
        };

        propertiesView = new Indicator(start, thickness, extent) {

            @Override
            public void draw(ShapeDrawer s) {
                s.drawRotatedEraser(start * scale);
                if (App.getSettings().isHintsEnabled())
                    s.drawUpArrowBadge(getExtent() * scale);
            }
        };

        deselectAction = new ActionItem(colors.next(), "Deselect") {
            @Override
            public void perform() {
                ShapeTool.this.model.clearSelection(false);
                ShapeTool.this.onUp();
                ShapeTool.this.onDown(null);
            }
        };

        deselectView = new Indicator(start, thickness, extent) {
            @Override
            public void draw(ShapeDrawer s) {
                synchronized (ShapeTool.this) {
                    s.drawRuledIcon(getExtent() * scale);
                }
            }
        };

        convertAction = new ActionItem(colors.next(), "Convert To Editable Path") {
            @Override
            public void perform() {
                ShapeTool.this.model.convertToEditablePath();
            }
        };

        convertView = new Indicator(start, thickness, extent) {
            @Override
            public void draw(ShapeDrawer s) {
                synchronized (ShapeTool.this) {
                    s.drawRuler(getExtent() * scale);
                }
            }
        };

        chooseShapeView = new Indicator(start, thickness, extent) {
            @Override
            public void draw(ShapeDrawer s) {
                synchronized (ShapeTool.this) {
                    s.drawScaledShape(getExtent() * scale, shapeType);
                }
            }
        };

        shapeOutlineView = new Indicator(start, thickness, extent) {
            @Override
            public void draw(ShapeDrawer s) {
                synchronized (ShapeTool.this) {
                    s.drawScaledShapeBadge(getExtent() * scale, ShapeTool.this.model.getDrawStyle(), shapeType);
                }
            }
        };

        fillView = new Indicator(start, thickness, extent) {
            @Override
            public void draw(ShapeDrawer s) {
                synchronized (ShapeTool.this) {
                    float scaledTo = getExtent() * scale;
                    if (fillPreview.getFill() == null)
                        fillPreview.setFill(fillPaint, scaledTo, scaledTo);
                    s.drawFillBadge(scaledTo, fillPreview);
                }
            }
        };

        strokeView = new Indicator(start, thickness, extent) {
            @Override
            public void draw(ShapeDrawer s) {
                synchronized (ShapeTool.this) {
                    float scaledTo = getExtent() * scale;
                    if (strokePreview.getStroke() == null)
                        strokePreview.setStroke(strokeStyle, scaledTo, scaledTo);
                    s.drawFilledBadge(scaledTo, strokePreview);
                }
            }
        };

        effectView = new Indicator(start, thickness, extent) {

            ShapeDrawer.BlurCache cache = new ShapeDrawer.BlurCache();

            @Override
            public void draw(ShapeDrawer s) {
                synchronized (ShapeTool.this) {
                    s.drawEffect(getExtent() * scale, effect, cache);
                }
            }
        };

        chooseShapeAction = new ActionItem(colors.next(), "Choose Shape") {
            @Override
            public void perform() {
                ActivityDrawingEditor current = ShapeTool.this.editor;
                if (current != null) {
                    current.showSwatchDialog(shapeType);
                }
            }
        };

        fillAction = new ActionItem(colors.next(), "Fill") {
            @Override
            public void performAlternate() {
                synchronized (ShapeTool.this) {
                    ShapeTool.this.editor.showPenDialog(true, fillPaint, solidFill, gradientFill,
                            patternFill);
                }
            }

            @Override
            public void perform() {
                synchronized (ShapeTool.this) {
                    ShapeTool.this.editor.showPenDialog(false, fillPaint, solidFill, gradientFill,
                            patternFill);
                }
            }
        };

        strokeAction = new ActionItem(colors.next(), "Stroke") {
            @Override
            public void performAlternate() {
                synchronized (ShapeTool.this) {
                    ShapeTool.this.editor.showShapeDialog(true, strokeStyle, strokeSolid, strokePattern);
                }
            }

            @Override
            public void perform() {
                synchronized (ShapeTool.this) {
                    ShapeTool.this.editor.showShapeDialog(false, strokeStyle, strokeSolid, strokePattern);
                }
            }
        };

        effectAction = new ActionItem(colors.next(), "Special Effect") {
            @Override
            public void performAlternate() {
                synchronized (ShapeTool.this) {
                    ShapeTool.this.editor.showOpacityDialog(true, effect, effectOne, effectTwo, effectThree);
                }
            }

            @Override
            public void perform() {
                synchronized (ShapeTool.this) {
                    ShapeTool.this.editor.showOpacityDialog(false, effect, effectOne, effectTwo, effectThree);
                }
            }
        };

        //Assemble the toolbar
        toolbar = new ToolBar(0, ToolBar.Orientation.LeftRight, App.panelColor);
        toolbar.setCornerRounding(false, true, false, true);
        toolbar.addAction(chooseShapeAction, chooseShapeView);
        toolbar.addAction(fillAction, fillView);
        toolbar.addAction(strokeAction, strokeView);
        toolbar.addAction(effectAction, effectView);
        toolbar.addAction(propertiesAction, propertiesView);
        toolbar.addAction(deselectAction, deselectView);
        toolbar.addAction(convertAction, convertView);

        shapeToolMode = new ChoiceItem(colors.next(), "Shape Tool") {
            @Override
            public void onSelected() {
                //Square the corners of the main toolbar
                model.mainToolbar.setCornerRounding(false, false,  false, false);

                //Display the toolbar
                model.activateTool(ShapeTool.this, toolbar);
            }

            @Override
            public void onDeselected() {
                //Restore the rounded corners of the main toolbar
                model.mainToolbar.setCornerRounding(false, true, false, true);

                //Hide the toolbar
                model.deactivateTool(ShapeTool.this);
            }

            @Override
            public void onRefresh() {
            }
        };
    }

    //Tool mode that must be selected before this tool handles touches.
    public final ChoiceItem shapeToolMode;

    //Check that a shape type and a fill or stroke are chosen, highlighting what is
    //missing.
    private synchronized boolean isReady() {
        if (shapeType == null) {
            toolbar.highlight(chooseShapeAction);
            return false;
        }

        if (fillPaint == null && strokeStyle == null) {
            toolbar.highlight(fillAction);
            toolbar.highlight(strokeAction);
            return false;
        }

        return true;
    }

    //Create a new shape item and begin adding it as the active history action.
    private boolean startShape(float x, float y, float rotation, float width,
                               float height, boolean lockAspectRatio) {
        if (notReady) return false;
        if (!isReady()) {
            // Set before returning so later move events in the same gesture skip isReady and do
            // not re-highlight the toolbar on every event.
            notReady = true;  //prevent command spamming
            return false;
        }

        //this doesn't work without an active group.
        ShapeGroup g = model.getActiveLayer();
        // With no active group nothing is created and notReady stays false, so the next event in
        // the gesture tries again.
        if (g != null) {
            CommandHistory history = model.getHistory();

            // The new geometry keeps the shapeType chosen now; a later setShapeType reaches this
            // item only through a history action.
            activeGeometry = new PaintableShape(width, height, shapeType);
            activeShape = new ItemSingle(x, y, rotation, activeGeometry);
            activeShape.setLockAspectRatio(lockAspectRatio);

            // Only non-null styles are set, so a shape with no fill keeps whatever default
            // ItemSingle starts with.
            if (fillPaint != null) activeShape.setFill(fillPaint);
            if (strokeStyle != null) activeShape.setStroke(strokeStyle);
            if (effect != null) activeShape.setEffect(effect);

            // The element insert and the layer switch go into one composite, so undo removes both
            // together. Action 0 must stay the ElementAction: isLocked, onTouchDown and onTouchUp
            // look for it at that index.
            CompositeAction complex = new CompositeAction();

            ElementAction elementAction = new ElementAction(g, activeShape);
            LayerSwitchAction layerAction = new LayerSwitchAction(new ItemChange(model.getSelectionState(),
                    activeShape));
            complex.add(elementAction);
            complex.add(layerAction);
            // The index is taken before setActiveLayer changes the layer, so the composite records
            // the state from before the switch.
            complex.setIndex(model.getCurrentIndex());
            model.setActiveLayer(layerAction.getLayer());

            // The composite stays active rather than committed; a drag either commits it in
            // onTouchUp or cancels it, and stamping commits it at once.
            history.beginActive(complex);
            return true;
        }

        return false;
    }

    /**
     * The state holds the same objects the tool uses, not copies, so a later change to any of them
     * shows in the saved state too.
     */
    public Object saveState() {
        ShapeTool.ShapeState state = new ShapeTool.ShapeState();
        state.shape = shapeType;

        //The fill colors and strokes the user has set
        state.solidFill = solidFill;
        state.gradientFill = gradientFill;
        state.patternFill = patternFill;
        state.fill = fillPaint;
        state.solidStroke = strokeSolid;
        state.gradientStroke = strokePattern;
        state.stroke = strokeStyle;

        //Effect settings
        state.blurEffect = effectOne;
        state.glowEffect = effectTwo;
        state.shadowEffect = effectThree;
        state.effect = effect;

        return state;
    }

    /**
     * Any other object, including null, is ignored and the current settings are kept.
     */
    public void restoreState(Object t) {
        if (t instanceof ShapeTool.ShapeState) {
            ShapeTool.ShapeState state = (ShapeTool.ShapeState) t;
            shapeType = state.shape;

            //The fill colors and strokes the user has set
            solidFill = state.solidFill;
            gradientFill = state.gradientFill;
            patternFill = state.patternFill;
            fillPaint = state.fill;
            strokeSolid = state.solidStroke;
            strokePattern = state.gradientStroke;
            strokeStyle = state.stroke;

            //Effect settings
            effectOne = state.blurEffect;
            effectTwo = state.glowEffect;
            effectThree = state.shadowEffect;
            effect = state.effect;
        }
    }

    /**
     * Plain holder for saveState and restoreState; every field maps one to one to a tool field.
     */
    private static class ShapeState {
        Shape shape;
        SolidFill solidFill;
        FillGradient gradientFill;
        PictureFill patternFill;
        Fill fill;
        SolidStroke solidStroke;
        GradientStroke gradientStroke;
        Stroke stroke;
        EdgeBlurEffect blurEffect;
        GlowEffect glowEffect;
        ShadowEffect shadowEffect;
        Effect effect;
    }

    //Changes to the active shape go through the history so they can be undone.
    public void setEffect(Effect newEffect, EdgeBlurEffect blur, GlowEffect glow,
                          ShadowEffect shadow) {
        // The tool settings are updated even with no active shape, so the next new shape uses this
        // effect.
        effect = newEffect;
        effectOne = blur;
        effectTwo = glow;
        effectThree = shadow;

        //This should not be applied to the active paintable.  It needs to go on to an
        //history stack
        if (activeShape != null) {
            CommandHistory history = model.getHistory();
            // Only newEffect goes into the history; the blur, glow and shadow variants only keep
            // the dialog's per-type settings.
            Action action = new ReplaceItemAction(activeShape, newEffect);
            action.setIndex(model.getCurrentIndex());
            history.executeAndRecord(action);
            model.invalidate();
            model.updateSelection();
            model.notifyModified();
        }
    }

    //Changes to the active shape go through the history so they can be undone.
    public synchronized void setFill(Fill fill, SolidFill solid, FillGradient gradient,
                                     PictureFill pattern) {
        fillPaint = fill;
        solidFill = solid;
        gradientFill = gradient;
        patternFill = pattern;
        // Clearing the preview makes fillView rebuild it from fillPaint the next time it draws.
        fillPreview.setFill(null, 0, 0);

        //This should not be applied to the active paintable.  It needs to go on to an
        //history stack
        if (activeShape != null) {
            CommandHistory history = model.getHistory();
            Action action = new ReplaceStyleAction(activeShape, fill);
            action.setIndex(model.getCurrentIndex());
            history.executeAndRecord(action);
            model.invalidate();
            model.updateSelection();
        }
    }

    //Call this if the user changes the shape to create
    public synchronized void setShapeType(Shape shape) {
        // The new shape applies to later shapes straight away; an existing selection changes only
        // when both item and geometry are present.
        shapeType = shape;

        //Send to the drawer dock
        model.drawerDock.setShape(shapeType);

        if (activeShape != null && activeGeometry != null) {
            CommandHistory history = model.getHistory();
            Action action = new SetGroupFillAction(activeShape, shapeType);
            action.setIndex(model.getCurrentIndex());
            history.executeAndRecord(action);
            model.invalidate();
            model.updateSelection();
        }
    }

    //Copies of the strokes are kept; the history action gets the original stroke.
    public synchronized void setStroke(Stroke stroke, SolidStroke solid,
                                       GradientStroke pattern) {
        // The tool keeps copies so later edits to the passed objects do not change its settings,
        // while the history action gets the original stroke object.
        strokeStyle = Copyable.toFrozen(stroke);
        strokeSolid = Copyable.toFrozen(solid);
        strokePattern = Copyable.toFrozen(pattern);
        // Clearing the preview makes strokeView rebuild it from strokeStyle the next time it
        // draws.
        strokePreview.setStroke(null, 0, 0);

        //This should not be applied to the active paintable.  It needs to go on to an
        //history stack
        if (activeShape != null) {
            CommandHistory history = model.getHistory();
            Action action = new SwapStyleAction(activeShape, stroke);
            action.setIndex(model.getCurrentIndex());
            history.executeAndRecord(action);
            model.invalidate();
            model.updateSelection();
            model.notifyModified();
        }

    }

    //Copy the active pattern, style and colors to the active shape tool
    public synchronized boolean syncFromShape() {
        // Returns true only when some fill, stroke or effect differs from what the tool showed, so
        // callers refresh the toolbar only then.
        if (activeShape == null) return false;
        boolean changed = false;

        fillPaint = activeShape.getFillInternal();
        // The check is by identity against the preview's fill, which setFill clears to null; after
        // a clear any non-null fill counts as a change.
        if (fillPaint != fillPreview.getFill()) {
            fillPreview.setFill(null, 0, 0);
            // Only the slot matching the fill's type is replaced; the other slots keep the user's
            // last choices for the dialog.
            if (fillPaint instanceof SolidFill) {
                solidFill = (SolidFill) fillPaint;
            } else if (fillPaint instanceof FillGradient) {
                gradientFill = (FillGradient) fillPaint;
            } else if (fillPaint instanceof PictureFill) {
                patternFill = (PictureFill) fillPaint;
            }
            changed = true;
        }

        strokeStyle = activeShape.getStrokeInternal();
        if (strokeStyle != strokePreview.getStroke()) {
            strokePreview.setStroke(null, 0, 0);
            if (strokeStyle instanceof SolidStroke) {
                strokeSolid = (SolidStroke) strokeStyle;
            } else if (strokeStyle instanceof GradientStroke) {
                strokePattern = (GradientStroke) strokeStyle;
            }
            changed = true;
        }

        Effect render = activeShape.getEffect();
        // The effect is compared with the tool's own field, not a preview, and a null effect on
        // the shape also clears the tool's effect.
        if (effect != render) {
            effect = render;
            if (effect instanceof EdgeBlurEffect) {
                effectOne = (EdgeBlurEffect) effect;
            } else if (effect instanceof GlowEffect) {
                effectTwo = (GlowEffect) effect;
            } else if (effect instanceof ShadowEffect) {
                effectThree = (ShadowEffect) effect;
            }
            changed = true;
        }

        return changed;
    }

    @Override
    public boolean isLocked() {
        //If we had to leave this tool while dragging, discard the unfinished shape.
        if (dragging) {
            CommandHistory history = model.getHistory();
            App.check(history != null);
            Action action = history.getActive();
            if (action instanceof CompositeAction) {
                CompositeAction composite = (CompositeAction) action;
                Action inner = composite.getAction(0);
                if (inner instanceof ElementAction) {
                    ElementAction elementAction = (ElementAction) inner;
                    // Only a composite that starts with this tool's element action is cancelled,
                    // so other active actions are left alone.
                    if (elementAction.isShape()) {
                        history.cancelActive();
                        model.notifyModified();
                    }
                }
            }

            //Release the drag lock.
            model.touchLock.release();
            model.invalidate();
            dragging = false;
        }

        return true;
    }

    @Override
    public boolean isActive() {
        if (super.isActive()) return true;

        // A drag counts as active only after movement past the threshold, while a shape is being
        // dragged.
        return hasMoved() && dragging;
    }

    //The selection has changed; adopt the selected shape's settings and update the
    //toolbar actions.
    @Override
    public synchronized void onDown(HistoryState h) {
        // The old selection is cleared first; without an ItemChange the tool ends with no active
        // shape and the selection actions disabled.
        activeShape = null;
        activeGeometry = null;

        boolean rebuild = false;
        if (h instanceof ItemChange) {
            DrawableNode el = ((ItemChange) h).getElement();
            int width = el.getWidthPdu();
            int height = el.getHeightPdu();
            int rotation = el.getRotationPdu();
            model.setSelectedItem(width, height, rotation);

            // Only these elements are treated as ItemSingle with a PaintableShape parent; the
            // casts below rely on it.
            if (((ItemChange) h).isShape()) {
                activeShape = (ItemSingle) ((ItemChange) h).getElement();

                //Check for changes
                rebuild = syncFromShape();

                activeGeometry = (PaintableShape) activeShape.getPaintable();
                Shape shape = activeGeometry.getShape();
                if (shapeType != shape) {
                    shapeType = shape;
                    rebuild = true;
                }

                //Enable mode actions
                if (convertAction.setActive(activeGeometry.isValid()))
                    rebuild = true;
            } else {
                if (convertAction.setActive(false))
                    rebuild = true;
            }

            if (deselectAction.setActive(true))
                rebuild = true;

            if (propertiesAction.setActive(true))
                rebuild = true;

            if (rebuild) {
                toolbar.refresh();
            }
        } else {
            rebuild = convertAction.setActive(false);
            if (deselectAction.setActive(false)) rebuild = true;
            if (propertiesAction.setActive(false)) rebuild = true;
            if (rebuild) {
                toolbar.refresh();
            }

        }

        //Send to the drawer dock
        model.drawerDock.setShape(shapeType);
    }

    @Override
    public synchronized void onUp() {
        activeShape = null;
        activeGeometry = null;
    }

    @Override
    public boolean press(int pointerId, int pointerCount, float touchX, float touchY, float canvasX,
                              float canvasY, boolean locked) {

        //Let the base tool handle it first
        if (!super.press(pointerId, pointerCount, touchX, touchY, canvasX, canvasY,
                locked)) return true;

        // The block on new shapes is lifted only at the end of a gesture, so the next gesture
        // checks readiness again.
        notReady = false;
        return shapeToolMode.isSelected();

    }

    @Override
    public synchronized void drawOverlay(ShapeDrawer g,
                                         Viewport v, boolean highRes) {
        //Nothing to draw
    }

    //Drag out a new shape once the touch has moved, then resize it while dragging.
    @Override
    public boolean drag(int pointerId, int pointerCount, float touchX, float touchY, float canvasX,
                               float canvasY) {
        //Let the base tool handle it first
        if (!super.drag(pointerId, pointerCount, touchX, touchY, canvasX, canvasY))
            return true;

        //Only act when the shape tool mode is selected
        if (!shapeToolMode.isSelected()) return false;

        CommandHistory history = model.getHistory();

        // While dragging, each event resizes the uncommitted shape from the drag start to the
        // current point.
        if (dragging) {
            Action action = history.getActive();
            if (action instanceof CompositeAction) {
                CompositeAction composite = (CompositeAction) action;
                Action inner = composite.getAction(0);
                if (inner instanceof ElementAction) {
                    ElementAction elementAction = (ElementAction) inner;
                    if (elementAction.isShape()) {
                        //Resize the shape
                        elementAction.resizeWithAspect(snappedDownX, snappedDownY, snappedX, snappedY,
                                model.isFromCentre(), model.drawerDock);
                        model.notifyModified();
                        model.invalidate();
                        return true;
                    }
                }
            }
        } else {
            //If we have moved past the threshold, drag out a new shape.  If any of
            //these gates fail, the tool does nothing.
            if (hasMoved()) {
                //Create the element
                if (startShape((snappedDownX + snappedX) * 0.5f,
                        (snappedDownY + snappedY) * 0.5f, 0,
                        Math.abs(snappedX - snappedDownX),
                        Math.abs(snappedY - snappedDownY), model.drawerDock.isKeepAspect())) {
                    //Prevent other actions from interfering
                    model.touchLock.acquire();
                    dragging = true;
                    return true;
                }

            }
        }

        return false;
    }

    //Stamp a shape at the touch point, or deselect when touching outside the active
    //shape.
    @Override
    public boolean track(float dx, float dy, float x, float y) {
        super.track(dx, dy, x, y);

        //Only act when the shape tool mode is selected
        if (!shapeToolMode.isSelected()) return false;

        Stamper stamp = model.getStamper();
        if (stamp != null && stamp.isStampingEnabled()) {

            // Each stamp is committed at once as its own history step.
            stamp.refresh();
            float width = stamp.getWidth();
            float height = stamp.getHeight();
            float rotation = stamp.getRotation();
            GridSettings grid = model.getGrid();

            if (grid != null) {
                rotation = grid.snapRotation(rotation);
                if (grid.isSnapToGrid()) {
                    width = grid.snapToGridSize(width);
                    height = grid.snapToGridSize(height);

                    // Snapping moves the top left corner to the grid and keeps the center offset.
                    // For example, a width of 40 puts the center 20 past the snapped corner.
                    float hlfW = width * 0.5f;
                    float hlfH = height * 0.5f;
                    float snap_x = grid.snapX(x - hlfW);
                    float snap_y = grid.snapY(y - hlfH);

                    x = snap_x + hlfW;
                    y = snap_y + hlfH;
                }
            }

            // The stamp's aspect lock is passed on to startShape.
            if (startShape(x, y, rotation, width, height, stamp.isLockAspectRatio())) {
                model.getHistory().commitActive();
                model.updateSelection();
                model.invalidate();
                return true;
            }

        } else if (activeShape != null && !activeShape.getBounds().contains(x, y)) {
            model.clearSelection(false);
            return true;
        }

        return false;
    }

    //Releasing the touch finishes a dragged-out shape
    @Override
    public boolean release(int pointerId, int pointerCount, float touchX, float touchY, float canvasX,
                             float canvasY) {

        //Let the base tool handle it first
        if (!super.release(pointerId, pointerCount, touchX, touchY, canvasX, canvasY))
            return true;

        //Only act when the shape tool mode is selected
        if (!shapeToolMode.isSelected()) return false;

        CommandHistory history = model.getHistory();
        if (dragging) {
            Action action = history.getActive();
            if (action instanceof CompositeAction) {
                CompositeAction composite = (CompositeAction) action;
                Action inner = composite.getAction(0);
                if (inner instanceof ElementAction) {
                    ElementAction elementAction = (ElementAction) inner;
                    if (elementAction.isShape()) {
                        //Do final resizing of shape
                        elementAction.resizeWithAspect(snappedDownX, snappedDownY, snappedX, snappedY,
                                model.isFromCentre(), model.drawerDock);

                        //Keep the shape only if it is large enough.
                        float minSize = model.getMinItemSize();
                        if (elementAction.getWidth() > minSize
                                && elementAction.getHeight() > minSize) {
                            history.commitActive();
                            int color = elementAction.getWidthPdu();
                            int layer = elementAction.getHeightPdu();
                            int index = elementAction.getRotationPdu();
                            // The new shape becomes the selection right after the commit.
                            model.setSelectedItem(color, layer, index);
                            model.notifyModified();
                            model.updateSelection();
                        } else {
                            history.cancelActive();
                        }
                    }
                }
            }

            //Release the drag lock
            model.touchLock.release();
            dragging = false;

            model.invalidate();
            return true;
        }

        return false;
    }

    //Resync the tool with the selected item after a history change.
    @Override
    public synchronized void onCancel(HistoryState h) {
        if (h instanceof ItemChange) {
            DrawableNode el = ((ItemChange) h).getElement();
            // Another element means a new selection, so the state is rebuilt through onUp and
            // onDown.
            if (activeShape != el) {
                this.onUp();
                this.onDown(h);
            } else {
                // The same element stays selected; it is only re-synced in case the history change
                // altered its styles or geometry.
                boolean rebuild = convertAction.setActive(activeGeometry.isValid());

                if (syncFromShape()) rebuild = true;

                if (deselectAction.setActive(true))
                    rebuild = true;

                if (propertiesAction.setActive(true))
                    rebuild = true;

                Shape shape = activeGeometry.getShape();
                if (shapeType != shape) {
                    shapeType = shape;
                    model.drawerDock.setShape(shapeType);
                    rebuild = true;
                }

                //Refresh the tool bar due to changes
                if (rebuild) toolbar.refresh();
            }
        } else if (activeShape != null) {
            this.onUp();
            this.onDown(null);
        }
    }
}
