/*
 * A toolbar button that draws a ToolEntry built from a menu item and indicator, and routes touches
 * to that item. A press previews the flipped on state on the indicator and, for Drag items, sets
 * the anchor. Drags feed DragAction offsets. A release inside the button runs an Action item or
 * toggles a Mode item, then shows the item's real state again. A long press shows the hint, and
 * the next release only restores the indicator. bindModel must run before setEnabled or
 * setModeActive, since both read entry.
 */
package com.pelretix.vectordraw.menu;

import android.content.Context;

import com.pelretix.vectordraw.controls.TouchListener;
import com.pelretix.vectordraw.thing.ThingView;

public class ModeButton extends ThingView {
    /**
     * Stays null until bindModel runs, which this class's one-argument constructor never calls.
     */
    ToolEntry entry = null;

    public ModeButton(Context context) {
        super(context, SizeMode.WrapThing);
    }

    public ModeButton(Context context, MenuItem item, Indicator indicator) {
        super(context, SizeMode.WrapThing);
        bindModel(item, indicator);
    }

    public ModeButton(Context context, MenuItem item, Indicator indicator, int color) {
        super(context, SizeMode.WrapThing);
        bindModel(item, indicator);
        entry.setColor(color);
    }

    public void bindModel(MenuItem item, Indicator indicator) {
        entry = new ToolEntry(item, indicator);
        setThing(entry);
        setMyListener(new TouchListener(false) {
            /** Set by a long press so the following release does not run the item. */
            private boolean consuming = false;

            @Override
            public boolean onCancel() {
                // Undoes the preview from onPress by showing the item's actual on state again.
                if (entry.model.isActive()) {
                    entry.indicator.setSelected(entry.model.isOn());
                    invalidate();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onPress(float origX, float origY, float canvasX, float canvasY) {
                consuming = false;
                if (entry.model.isActive()) {
                    // Only the indicator changes here; the model itself is not changed until the
                    // release.
                    entry.indicator.setSelected(!entry.model.isOn());
                    if (entry.model.getKind() == MenuItem.ItemKind.Drag)
                        ((DragAction)entry.model).setAnchor(canvasX, canvasY);
                    invalidate();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onLongPress(float origX, float origY) {
                consuming = true;
                entry.model.showHint();
                invalidate();
                return true;
            }

            @Override
            public boolean onDrag(float origX, float origY, float canvasX, float canvasY) {
                // Runs for any Drag item, active or not, and the event is always reported as used.
                if (entry.model.getKind() == MenuItem.ItemKind.Drag) {
                    ((DragAction)entry.model).dragTo(canvasX, canvasY);
                }
                return true;
            }

            @Override
            public boolean onRelease(float origX, float origY, float canvasX, float canvasY) {
                if (entry.model.isActive()) {
                    // A last dragUpdate applies the offset up to the release point before the tap
                    // handling below.
                    if (entry.model.getKind() == MenuItem.ItemKind.Drag)
                        ((DragAction)entry.model).dragUpdate(canvasX, canvasY);
                }
                // After a long press, the release does not run the item; it only restores the
                // indicator.
                if (consuming) {
                    if (entry.model.isActive()) {
                        entry.indicator.setSelected(entry.model.isOn());
                        invalidate();
                    }
                    return true;
                }
                if (entry.model.isActive()) {
                    // The item runs only when the point given as origX, origY lies inside the
                    // button; otherwise the indicator is just restored.
                    if (containsPoint(origX, origY)) {
                        if (entry.model.isActive()) {
                            switch (entry.model.getKind()) {
                                case Action:
                                    ((ActionItem)entry.model).runIfEnabled();
                                    break;
                                case Mode:
                                    ((ChoiceItem)entry.model).toggle();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    entry.indicator.setSelected(entry.model.isOn());
                    invalidate();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling goes to the model's active flag, which the listener checks and ToolEntry uses
        // to draw the button in gray.
        entry.getModel().setActive(enabled);
        invalidate();
    }

    public void setModeActive(boolean active) {
        MenuItem menuItem = entry.getModel();
        // Only ChoiceItem models are changed; other kinds are left as they are.
        if (menuItem instanceof ChoiceItem) {
            ((ChoiceItem)menuItem).setSelected(active);
            entry.getIndicator().setSelected(active);
        }
    }
}
