/*
 * Edits a FloatValue that holds a length. The row has a title, a text field for the number, a unit
 * spinner and an optional up/down arrow that changes the value by dragging. Typed text is parsed
 * and stored through setValueClamped. Picking a unit replaces the spec with one converted to that
 * unit. Drag steps add to the raw value. Each of these paths rewrites the field text silently and
 * then calls bindItem with the setting. The arrow's handler keeps the time of its last step so
 * that steps can be rate-limited when an interval is given.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ArrowThing;
import com.pelretix.vectordraw.controls.ThingFactory;
import com.pelretix.vectordraw.controls.TouchHandler;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.ItemSpinner;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class FloatRow extends Row {

    public FloatRow(Context context, FloatValue setting) {
        this.setting = setting;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        title = new TextLabel(context);
        title.setText(setting.getLabel());
        valueField = new EditField(context);
        // Whether the field accepts a sign depends on the setting's minimum being below zero.
        valueField.setInputKind(true,setting.getMin() < 0);
        valueField.setTextSilently(setting.getDisplayText());
        valueField.setListener(valueField.new TextListener() {
            @Override
            public void onTextReady(CharSequence text) {
                try {
                    // Text that cannot be parsed throws NumberFormatException, which is caught
                    // below; the setting stays unchanged and bindItem is not called.
                    float newFloat = Float.parseFloat(text.toString());
                    // The field is rewritten only when setValueClamped reports that the stored
                    // number differs from the input, for example after clamping or rounding.
                    if(FloatRow.this.setting.setValueClamped(newFloat)){
                        valueField.setTextSilently(FloatRow.this.setting.getDisplayText());
                    }
                    bindItem(FloatRow.this.setting);
                } catch (NumberFormatException x) {
                    x.printStackTrace();
                }
            }
        });
        spinner = new ItemSpinner(context) {
            @Override
            public int getCount() {
                return LengthUnit.getAllUnits().length;
            }

            @Override
            public CharSequence getItemText(int position) {
                return  LengthUnit.getAllUnits()[position].getSuffix();
            }

            @Override
            public void onNothingSelected() {

            }

            @Override
            public void onItemSelected(int position) {
                // The position indexes the same getAllUnits array used for the count and the
                // labels, so all three must use the same order.
                LengthUnit unit = LengthUnit.getAllUnits()[position];
                LengthUnit old = FloatRow.this.setting.getSpec().getUnit();
                // Choosing the current unit again does nothing. Otherwise the spec is converted
                // with withUnit and stored through setSpec, which rounds it again.
                if(unit != old){
                    Length newSpec = FloatRow.this.setting.getSpec().withUnit(unit);
                    FloatRow.this.setting.setSpec(newSpec);
                    valueField.setTextSilently(FloatRow.this.setting.getDisplayText());
                    bindItem(FloatRow.this.setting);
                }
            }
        };
        // This relies on each unit's code value being equal to its index in getAllUnits.
        spinner.setSelection(setting.getSpec().getUnit().getCodeValue());
        RowLayouts.addCenteredView(container,title.getView());
        RowLayouts.addCenteredView(container,valueField.getView());
        RowLayouts.addCenteredView(container,spinner.getView());
    }

    protected final EditField valueField;
    protected final FloatValue setting;
    protected final ItemSpinner spinner;
    protected final LinearLayout container;
    protected final TextLabel title;
    @Override
    public void onChange() {
        valueField.flushPending();
    }

    @Override
    public Parameter getItem() {
        return setting;
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void updateDisplay() {
        valueField.setTextSilently(setting.getDisplayText());
    }

    @Override
    public Row setEnabled(boolean enabled) {
        setEnabledState(enabled);
        return this;
    }

    protected ThingView dragControl = null;
    /**
     * At most one arrow is added; later calls return at once and keep the first interval.
     */
    public FloatRow addDragControl(final int intervalMs) {
        if (dragControl != null) {
            return this;
        }
        int thingSize = Sizes.getHandleSize();
        dragControl = ThingFactory.createArrow(container.getContext(), ThingView.SizeMode.WrapThing, ArrowThing.Orientation.UpDown, thingSize);
        final ArrowThing arrow = (ArrowThing) dragControl.getThing();
        TouchHandler touchListener = new TouchHandler() {
            // Time of the last applied drag step, compared against intervalMs to rate-limit steps.
            long lastStepTime = 0;

            @Override
            public boolean onCancel() {
                // The arrow is repainted only if its shadow actually changed. onTouchEnd here
                // pairs with the onTouchStart in onPress.
                boolean shadowChanged = arrow.setShadow(false);
                if (shadowChanged) {
                    dragControl.invalidate();
                }
                App.onTouchEnd();
                return super.onCancel();
            }

            @Override
            public boolean onPress(float x, float y, float rawX, float rawY) {
                boolean shadowChanged = arrow.setShadow(true);
                if (shadowChanged) {
                    dragControl.invalidate();
                }
                App.onTouchStart();

                return super.onPress(x, y, rawX, rawY);
            }

            @Override
            public boolean onRelease(float x, float y, float rawX, float rawY) {
                boolean shadowChanged = arrow.setShadow(false);
                if (shadowChanged) {
                    dragControl.invalidate();
                }
                // The movement since lastY is converted to value units as pixels ÷ stepPixels ×
                // step. For example, with step 0.1 and stepPixels 20, 60 px gives 0.3, which is
                // applied because it exceeds 0.1; 20 px gives exactly 0.1 and is dropped.
                float v = FloatRow.this.setting.getStep();
                float dy = (y - lastY) * v;
                dy /= DisplayUtil.getStepPixels();
                if (Math.abs(dy) > v) {
                    applyDelta(dy);
                }
                App.onTouchEnd();

                return super.onRelease(x, y, rawX, rawY);
            }


            @Override
            public boolean onDrag(float dx, float dy) {
                float v = FloatRow.this.setting.getStep();
                // Each drag event is scaled the same way. A change is applied only if it exceeds
                // one step and, when intervalMs is positive, only if more than intervalMs ms have
                // passed since the last applied step.
                dy *= v;
                dy /= DisplayUtil.getStepPixels();
                if (Math.abs(dy) > v) {
                    if (intervalMs > 0) {
                        long now = App.currentTime();
                        if (now - lastStepTime > intervalMs) {
                            applyDelta(dy);
                            lastStepTime = now;
                        } else {
                            // Returns false whenever no change is applied.
                            return false;
                        }
                    } else {
                        applyDelta(dy);
                    }
                    return true;
                }
                return false;
            }

            void applyDelta(float delta) {
                // A disabled arrow takes the movement without changing the value.
                if(arrow.isEnabled()){
                    // The raw value plus delta goes through setValueClamped, which converts it
                    // with toMillimetres and then clamps or wraps it.
                    float value = FloatRow.this.setting.getRawValue();
                    value += delta;
                    FloatRow.this.setting.setValueClamped(value);
                    valueField.setTextSilently(FloatRow.this.setting.getDisplayText());
                    bindItem(FloatRow.this.setting);
                }
            }
        };
        dragControl.setMyListener(touchListener);
        RowLayouts.addCenteredView(container, dragControl);
        return this;
    }

    public FloatRow setEnabledState(boolean enabled) {
        title.setTextColor(enabled ? Color.BLACK : Color.GRAY);
        valueField.setEditable(enabled);
        spinner.setEnabled(enabled);
        // The arrow is repainted only when its enabled state actually changed.
        if (dragControl != null && ((ArrowThing) dragControl.getThing()).setEnabled(enabled)) {
            dragControl.invalidate();
        }
        return this;
    }
}
