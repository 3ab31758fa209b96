/*
 * Builds a horizontal row that edits a Resolution through a label, a numeric text field, a unit
 * spinner and an optional up-down drag arrow. The row keeps its own copy of the resolution and
 * updates it from any of these controls. It refreshes the text field without re-triggering the
 * field's listener, and reports each change through onValueChanged or onUnitChanged, which
 * subclasses implement. setValue pushes an outside value in, and setEnabled locks all controls.
 */
package com.pelretix.vectordraw.units;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ArrowThing;
import com.pelretix.vectordraw.controls.ThingFactory;
import com.pelretix.vectordraw.controls.TouchHandler;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.ItemSpinner;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class MeasureRow {
    protected final TextLabel label;
    protected final LinearLayout layout;
    protected final EditField numberField;
    protected final ItemSpinner unitPicker;
    protected ThingView dragView = null;

    /**
     * Owned by the row and changed in place; the same instance is handed to the callbacks, so a
     * subclass that keeps it must copy it.
     */
    protected Resolution value = new Resolution();

    public MeasureRow(Context context, CharSequence name, Resolution repValue) {
        label = new TextLabel(context);
        label.setText(name);

        // A null repValue leaves the default of zero shown in ppcm, since copyFrom ignores null.
        value.copyFrom(repValue);

        numberField = new EditField(context);
        numberField.setInputKind(true, false);
        numberField.setTextSilently(value.getText());

        numberField.setListener(numberField.new TextListener() {
            @Override
            public void onTextReady(CharSequence text) {
                // Empty text is ignored, and text that is not a float is only logged, with no
                // callback. A negative number is stored as 0 and the field is rewritten to show
                // it.
                if (null != text && text.length() > 0) {
                    try {
                        float n = Float.parseFloat(text.toString());
                        if(n < 0){
                            value.setValueInUnit(0);
                            numberField.setTextSilently(value.getText());
                        }
                        else{
                            value.setValueInUnit(n);
                        }
                        onValueChanged(value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        unitPicker = new ItemSpinner(context) {
            @Override
            public int getCount() {
                return Resolution.ResolutionUnit.getAll().length;
            }

            @Override
            public void onNothingSelected() {
                // With no unit selected the number field is disabled, and only enabled again
                // once an item is selected.
                numberField.setEditable(false);
            }

            @Override
            public void onItemSelected(int position) {
                // Changing the unit keeps the stored density and only re-expresses it, so 10 ppmm
                // switched to ppcm shows 100.
                Resolution.ResolutionUnit u = Resolution.ResolutionUnit.getAll()[position];
                value.setUnit(u);
                numberField.setEditable(true);
                numberField.setTextSilently(value.getText());
                onUnitChanged(value);
            }

            @Override
            public CharSequence getItemText(int index) {
                return Resolution.ResolutionUnit.getAll()[index].getLabel();
            }
        };
        // Uses the unit code as the spinner position, which works because getAll lists units in
        // code order.
        unitPicker.setSelection(value.getUnit().getCode());

        // create the layout
        layout = new LinearLayout(context);
        layout.setGravity(Gravity.RIGHT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(6, 6, 6, 6);
        LinearLayout.LayoutParams controls = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(label.getView(), controls);
        layout.addView(numberField.getView(), controls);
        layout.addView(unitPicker.getView(), controls);
    }

    /**
     * Adds the arrow once; later calls return the row unchanged. A repeatDelay above zero limits
     * drag steps to one per repeatDelay of App.currentTime, while zero or less steps on every
     * qualifying drag event.
     */
    public MeasureRow addDragControl(int repeatDelay) {
        if (dragView != null)
            return this;

        int h = Sizes.getHandleSize();
        dragView = ThingFactory.createArrow(layout.getContext(),
                ThingView.SizeMode.WrapThing, ArrowThing.Orientation.UpDown, h);
        final ArrowThing arrow = (ArrowThing) dragView.getThing();
        dragView.setMyListener(new TouchHandler() {
            long lastRepeat = 0;

            @Override
            public boolean onPress(float x, float y, float px, float py) {
                if(arrow.setShadow(true))
                    dragView.invalidate();
                App.onTouchStart();
                return super.onPress(x, y, px, py);
            }

            @Override
            public boolean onRelease(float xf, float yf, float xa, float ya) {
                if(arrow.setShadow(false))
                    dragView.invalidate();
                // The step is the movement in density-independent pixels times 0.1, so 30 px at
                // density 2 gives 1.5, and moves of 1 dp or less are dropped. onDrag uses the same
                // scaling.
                float f = 0.1f * (yf - lastY) / DisplayUtil.getDensity();
                if (Math.abs(f) > 0.1f) {
                    applyStep(f);
                }
                App.onTouchEnd();
                return super.onRelease(xf, yf, xa, ya);
            }

            @Override
            public boolean onCancel() {
                if(arrow.setShadow(false))
                    dragView.invalidate();
                App.onTouchEnd();
                return super.onCancel();
            }

            @Override
            public boolean onDrag(float xt, float yt) {
                float f = 0.1f * yt / DisplayUtil.getDensity();
                if (Math.abs(f) > 0.1f) {
                    if (repeatDelay > 0) {
                        long now = App.currentTime();
                        if (now - lastRepeat > repeatDelay) {
                            applyStep(f);
                            lastRepeat = now;
                            return true;
                        }
                    } else {
                        applyStep(f);
                        return true;
                    }
                }
                return false;
            }

            // Does nothing while the arrow is disabled. Otherwise it adds d in the current unit,
            // rounds to one decimal and clamps at 0: 12.34 + 1.5 = 13.84 becomes 13.8.
            void applyStep(float d) {
                if (arrow.isEnabled()) {
                    float f = value.getValue() + d;
                    f = Math.round(f * 10) * 0.1f;
                    if (f < 0)
                        f = 0;
                    value.setValueInUnit(f);
                    numberField.setTextSilently(value.getText());
                    onValueChanged(value);
                }
            }
        });
        layout.addView(dragView);
        return this;
    }

    public void resetNumberField() {
        numberField.flushPending();
    }

    public View getLayout() {
        return layout;
    }

    /**
     * Both receive the row's own Resolution after it has been updated.
     */
    abstract public void onValueChanged(Resolution res);
    abstract public void onUnitChanged(Resolution res);

    /**
     * Copies the given value, so later changes to the caller's object do not reach the row, and
     * updates the field and spinner through their silent and quiet setters. A null value leaves
     * the row's value as it is and only refreshes the controls.
     */
    public void setValue(Resolution value) {
        this.value.copyFrom(value);
        numberField.setTextSilently(this.value.getText());
        unitPicker.setSelectionQuietly(this.value.getUnit().getCode());
    }

    /**
     * The arrow view is repainted only when arrow.setEnabled returns true. Because applyStep also
     * checks that state, a disabled row ignores drags.
     */
    public void setEnabled(boolean state) {
        numberField.setEditable(state);
        unitPicker.setEnabled(state);
        if (dragView != null) {
            ArrowThing arrow = (ArrowThing) dragView.getThing();
            if (arrow.setEnabled(state)) {
                dragView.invalidate();
            }
        }
    }

    public MeasureRow setGravity(int gravity) {
        layout.setGravity(gravity);
        return this;
    }
}
