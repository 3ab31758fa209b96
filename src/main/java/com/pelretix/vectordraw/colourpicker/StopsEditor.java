/*
 * Base for stop editors: it holds the ColourStops, an EditorListener, and the last action with its
 * target index. A row's gear button opens showMenu, whose entries call performAction. Remove and
 * swap are applied at once, while change and insert only pass the stop's colour to onStopChosen;
 * the chosen colour is later applied through applyEdit using the remembered index and action.
 * StopRow shows one stop and lets the user drag its position with an up/down arrow; the value
 * changes on screen during the drag and is written to the stops by commitValue.
 */
package com.pelretix.vectordraw.colourpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ArrowThing;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ThingFactory;
import com.pelretix.vectordraw.controls.TouchHandler;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.VersionManager.FeatureLock;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.ModeButton;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.TextLabel;

import java.text.DecimalFormat;

public abstract class StopsEditor {

    /**
     * onStopChosen gets the selected stop's current colour; subclasses call onStopsChanged after
     * the stops change.
     */
    public abstract static class EditorListener {
        public abstract void onStopChosen(int colour);
        public abstract void onStopsChanged(ColourStops stops);
    }

    /**
     * An inner, non-static class, so each row reaches this editor's stops and showMenu.
     */
    protected class StopRow extends ColumnLayout {

        private SwatchView swatch;
        private TextLabel valueBox;
        private ThingView thingView = null;
        private ModeButton menuButton = null;

        /**
         * Two decimals, matching the rounding in applyDelta.
         */
        DecimalFormat formatter = new DecimalFormat("0.00");
        /**
         * Value change per DisplayUtil.getStepPixels pixels of movement, and also the size a delta
         * must exceed before it is applied.
         */
        float step = 0.01f;
        private int index; // row position of the stop
        /**
         * Shown position, which can differ from the stop until commitValue; changed marks that
         * difference.
         */
        private float value;
        private boolean changed;
        boolean pressed = false;

        /**
         * Children in order: the swatch (weight 1, taking the spare width), the gear button, the
         * value label, then the arrow.
         */
        public StopRow(Context context, int pos, int col, float val) {
            super(context, 0);

            swatch = new SwatchView(context);
            LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            p0.weight = 1f;
            addView(swatch, p0);

            valueBox = new TextLabel(context);
            valueBox.getView().setPadding(10, 10, 10, 10);
            valueBox.getTextView().setGravity(Gravity.CENTER);

            float dBarSize = Sizes.getHandleSize();
            float dThickWidth = Sizes.getThickLineWidth();
            float dBoldWidth = Sizes.getBoldLineWidth();
            float dDim = Sizes.getDefaultOpacity();
            menuButton = new ModeButton(context,
                    new ActionItem(1, "Menu") {
                        @Override
                        public void perform() {
                            // Reads the index field when tapped, so it follows rebinding rather
                            // than the constructor's pos.
                            showMenu(index);
                        }
                    },
                    new Indicator(dBarSize, dThickWidth, dBoldWidth) {
                        @Override
                        public void draw(ShapeDrawer d) {
                            d.setFillStyle();
                            d.drawGearWheel(getExtent() * dDim);
                        }
                    },
                    Color.BLACK
            );
            int barSize = Math.round(dBarSize);
            addView(menuButton, new LinearLayout.LayoutParams(barSize, barSize));
            addView(valueBox.getView());

            // Limits drag updates to one per 100 ms.
            setupThing(context, 100);
            if (thingView != null) addView(thingView, new LinearLayout.LayoutParams(barSize, barSize));

            // Bound last, after every child exists.
            bind(pos, col, val);
        }

        /**
         * A positive intervalMillis throttles drag updates; zero or less applies every qualifying
         * drag. The call does nothing if the arrow already exists.
         */
        private void setupThing(Context context, final int intervalMillis) {
            if (thingView != null) return;
            int size = Sizes.getHandleSize();
            thingView = ThingFactory.createArrow(context, ThingView.SizeMode.WrapThing, ArrowThing.Orientation.UpDown, size);
            final ArrowThing arrow = (ArrowThing)thingView.getThing();
            // next: add listeners
            thingView.setMyListener(new TouchHandler() {
                long lastRepeat = 0L;
                @Override
                public boolean onCancel() {
                    // setShadow reports whether the shadow state changed, so redraws happen only
                    // then.
                    if (arrow.setShadow(false)) thingView.invalidate();
                    App.onTouchEnd();
                    return super.onCancel();
                }
                @Override
                public boolean onPress(float x, float y, float dx, float dy) {
                    if (arrow.setShadow(true)) thingView.invalidate();
                    App.onTouchStart();
                    return super.onPress(x, y, dx, dy);
                }
                @Override
                public boolean onRelease(float x, float y, float dx, float dy) {
                    if (arrow.setShadow(false)) thingView.invalidate();
                    // Movement left over since lastY is applied on release if it exceeds one step,
                    // then the shown value is written to the stops.
                    float dV = step * (y - lastY) / DisplayUtil.getStepPixels();
                    if (Math.abs(dV) > step) applyDelta(dV);
                    commitValue();
                    App.onTouchEnd();
                    return super.onRelease(x, y, dx, dy);
                }
                @Override
                public boolean onDrag(float dx, float dy) {
                    // E.g. if getStepPixels is 20, a 50 px drag gives 0.01 * 50 / 20 = 0.025,
                    // which is over the step and is applied.
                    float dV = step * dy / DisplayUtil.getStepPixels();
                    if (Math.abs(dV) > step) {
                        if (intervalMillis > 0) {
                            // never repeat faster than specified interval
                            long now = App.currentTime();
                            // Deltas that arrive within the interval are dropped, not saved for
                            // later.
                            if (now - lastRepeat > intervalMillis) {
                                applyDelta(dV);
                                lastRepeat = now;
                                return true;
                            }
                        } else {
                            // return true on every valid delta
                            applyDelta(dV);
                            return true;
                        }
                    }
                    return false;
                }

                void applyDelta(float dV) {
                    if (arrow.isEnabled()) {
                        // The delta is subtracted, so dragging up (negative dy) raises the value.
                        // E.g. 0.45 - (-0.0225) = 0.4725, which rounds to 0.47.
                        float newValue = value - dV;
                        newValue = Math.round(newValue * 100f) / 100f; // round to 2dp
                        // setValue ignores results outside 0..1, so the value stays at its last
                        // valid value rather than clamping: 0.99 with dV -0.03 gives 1.02, which
                        // is ignored.
                        setValue(newValue);
                    }
                }
            });
        }

        public int getRowIndex() {
            return index;
        }

        /**
         * Changes only the display and the changed flag; the stops are untouched until
         * commitValue.
         */
        public void setValue(float val) {
            if (!ColourStops.isValidPosition(val)) return;
            value = val;
            changed = true;
            String text = formatter.format(val);
            valueBox.setText(text);
        }

        /**
         * Reuses the row for another stop; clearing changed drops any uncommitted drag value.
         */
        public boolean bind(int idx, int col, float val) {
            if (swatch == null) return false;
            if (valueBox == null) return false;
            index = idx;
            value = val;
            changed = false;
            swatch.setColour(col);
            String text = formatter.format(value);
            valueBox.setText(text);
            return true;
        }

        public void commitValue() {
            if (changed) {
                // setPositionAt clamps, re-sorts and notifies; in ListStopsEditor this rebinds
                // every row, so this row may now show a different stop.
                if (!stops.setPositionAt(index, value)) {
                    // changes not accepted, so revert to valid value
                    value = stops.positionAt(index);
                    String text = formatter.format(value);
                    valueBox.setText(text);
                }
                // Cleared so a repeated commit does not send the same value again.
                changed = false;
            }
        }


        @Override
        protected void onDraw(Canvas canvas) {
            if (pressed) {
                canvas.drawColor(App.pressedColour);
            }
        }

        public void setMyPressed(boolean s) {
            pressed = s;
            // onDraw is skipped while not pressed, which removes the highlight; the invalidate
            // forces a redraw either way.
            setWillNotDraw(!pressed);
            invalidate();
        }
    }

    protected ColourStops stops;
    /**
     * Caps stops only through the insert menu entries; ColourStops itself has no limit.
     */
    protected int maxStops = 20;
    protected EditorListener listener = null;
    /**
     * Set by performAction and read by applyEdit; -1 means none yet.
     */
    protected int selectedIndex = -1;
    protected int action = -1;

    /**
     * Kept so refreshMenu can reopen the menu for pendingIndex.
     */
    private DialogBuilder menu = null;
    private int pendingIndex = -1;
    private boolean menuDirty = false;

    StopsEditor(ColourStops st) {
        stops = st;
    }

    abstract public Context getContext2();

    /**
     * 1 inserts in the gap above the selected stop and 2 in the gap below. E.g. with stops 0, 0.5,
     * 1 and selectedIndex 1, action 1 inserts 0.25 and action 2 inserts 0.75. action is not reset,
     * so another call repeats the edit.
     */
    public boolean applyEdit(int col) {
        if (stops == null) return false;
        if (action == 0) {
            return stops.setColourAt(selectedIndex, col);
        } else if (action == 1) {
            return stops.insertStopMidway(selectedIndex, col);
        } else if (action == 2) {
            return stops.insertStopMidway(selectedIndex + 1, col);
        }
        return false;
    }

    public void setStops(int[] colours, float[] positions) {
        stops.setStops(colours, positions);
    }

    protected void showMenu(final int index) {
        Context context = getContext2();
        if (context == null) return;
        final ItemListLayout items = new ItemListLayout(context);
        int total = stops.size();
        final FeatureLock lock = new FeatureLock(App.getVersionManager().licenceState);

        final int actID = items.addTextItem("Change colour").getIndex();
        // -1 marks an entry that was not added. Remove needs at least 3 stops, matching
        // removeStop's two-stop minimum; swaps are hidden at the ends, and inserts at maxStops.
        final int remID = (total < 3) ? -1 : items.addTextItem("Remove").getIndex();
        final int swapAboveID = (index == 0) ? -1 : items.addTextItem("Swap above").getIndex();
        final int swapBelowID = (index >= total - 1) ? -1 : items.addTextItem("Swap below").getIndex();
        final int ins1ID = (total >= maxStops) ? -1 : items.addResourceItem("Insert above", lock).getIndex();
        final int ins2ID = (total >= maxStops) ? -1 : items.addResourceItem("Insert below", lock).getIndex();

        // refreshMenu() rebuilds the menu only when this is set
        menuDirty = !lock.isLocked();
        pendingIndex = index;

        menu = new DialogBuilder(context);
        // Shown 1-based, e.g. "Colour [1/3]" for index 0.
        menu.addLabel("Colour [" + (index + 1) + "/" + total + "]");
        menu.addFullWidth(items);
        items.setListener(new ItemListLayout.OnItemActionListener() {
            @Override
            public boolean onItemClick(ItemListLayout.Item item) {
                int id = item.getIndex();
                if (id == actID) {
                    performAction(index, 0);
                } else if (id == swapAboveID) {
                    performAction(index, 4);
                } else if (id == swapBelowID) {
                    performAction(index, 5);
                } else if (id == ins1ID) {
                    performAction(index, 1);
                } else if (id == ins2ID) {
                    performAction(index, 2);
                } else if (id == remID) {
                    performAction(index, 3);
                } else {
                    // An unmatched item leaves the menu open and reports the click as unhandled.
                    return false;
                }
                menu.dismiss();
                return true;
            }
        });
        menu.show();
    }

    /**
     * Reopens a menu that is still showing only when it was built while unlocked.
     */
    public void refreshMenu() {
        if (!menuDirty) return;
        if (menu == null) return;
        if (!menu.isShowing()) return;
        menu.dismiss();
        showMenu(pendingIndex);
    }

    // actions: 0 change colour, 1 insert above, 2 insert below, 3 remove, 4 swap above, 5 swap below
    public boolean performAction(int selection, int item) {
        // Actions 3 to 5 change the stops at once; actions 0 to 2 return true only when a listener
        // exists to receive the colour.
        if (stops == null) return false;

        selectedIndex = selection;
        action = item;
        if (action == 3) {
            return stops.removeStop(selectedIndex);
        } else if (action == 4) {
            // swapStops rejects invalid indices, e.g. swap above at index 0 gives -1 and returns
            // false.
            int idx1 = selectedIndex, idx2 = selectedIndex - 1;
            return stops.swapStops(idx1, idx2);
        } else if (action == 5) {
            int idx1 = selectedIndex, idx2 = selectedIndex + 1;
            return stops.swapStops(idx1, idx2);
        } else {
            // action == 0 || action == 1 || action == 2
            if (listener != null) {
                // Sends the stop's current colour, e.g. to start a picker; the edit itself arrives
                // later through applyEdit.
                listener.onStopChosen(stops.colourAt(selection));
                return true;
            }
        }
        return false;
    }

    public void setListener(EditorListener lis) {
        listener = lis;
    }
}
