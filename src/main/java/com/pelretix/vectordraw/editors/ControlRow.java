/*
 * Wraps a measurement picker around a PixelsPerSetting. When the user edits either the number or
 * the unit in the picker, the new Resolution is written into the setting and then passed on
 * through bindItem. In the other direction, updateDisplay copies the setting's value back into the
 * picker. The setting and the picker are both fixed at construction, and the setter methods return
 * the row so calls can be chained.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.view.View;

import com.pelretix.vectordraw.units.MeasureRow;
import com.pelretix.vectordraw.units.Resolution;

public abstract class ControlRow extends Row {

    public ControlRow(Context context, PixelsPerSetting value) {
        this.setting = value;
        // Each callback stores the new Resolution in the setting before calling bindItem, so
        // bindItem always receives the updated setting.
        this.picker = new MeasureRow(context, value.getLabel(), value.getValue()) {
            @Override
            public void onValueChanged(Resolution newMeasurement) {
                setting.setValue(newMeasurement);
                bindItem(setting);
            }

            @Override
            public void onUnitChanged(Resolution newUnit) {
                setting.setValue(newUnit);
                bindItem(setting);
            }
        };
    }

    protected final PixelsPerSetting setting;
    protected final MeasureRow picker;

    @Override
    public void onChange() {
        // A general change notice only resets the picker's number field; it does not reread the
        // setting.
        picker.resetNumberField();
    }

    @Override
    public Parameter getItem() {
        return setting;
    }

    @Override
    public View getView() {
        return picker.getLayout();
    }

    @Override
    public void updateDisplay() {
        picker.setValue(setting.getValue());
    }

    @Override
    public Row setEnabled(boolean enabled) {
        setEnabledFlag(enabled);
        return this;
    }

    /**
     * Passes g to the picker's addDragControl and returns this row for chaining.
     */
    public ControlRow setStyle(int g) {
        picker.addDragControl(g);
        return this;
    }

    /**
     * Passes g to the picker as its gravity.
     */
    public ControlRow setTextSize(int g) {
        picker.setGravity(g);
        return this;
    }

    public ControlRow setEnabledFlag(boolean enabled) {
        picker.setEnabled(enabled);
        return this;
    }
}
