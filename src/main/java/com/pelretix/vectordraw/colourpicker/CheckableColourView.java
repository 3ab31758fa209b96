/*
 * Puts a fixed label above a checkbox and relays the checkbox's change callback to onToggled in
 * the subclass; setChecked and setEnabled pass through to the checkbox.
 */
package com.pelretix.vectordraw.colourpicker;

import android.content.Context;

import com.pelretix.vectordraw.view.CheckBoxView;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.TextLabel;

/**
 *
 * Generic checkbox + label composite. Subclasses implement onToggled() to
 * respond to user interaction with the checkbox.
 *
 */
public abstract class CheckableColourView extends ColumnLayout
{
    private final TextLabel       label;
    private final CheckBoxView toggle;

    public CheckableColourView(final Context context)
    {
        super(context, 0);

        label = new TextLabel(context); label.setText("Hex ARGB");
        // The anonymous CheckBoxView relays onCheckedChange to onToggled, so subclasses react to
        // changes without holding the private checkbox.
        toggle = new CheckBoxView(context) { @Override public void onCheckedChange(final boolean isChecked) { onToggled(isChecked); } };

        add(label.getView());
        add(toggle.getView());
    }

    public abstract void onToggled(final boolean isChecked);

    public void setChecked(final boolean isChecked) { toggle.setChecked(isChecked); }

    @Override
    public void setEnabled(final boolean isEnabled)
    {
        super.setEnabled(isEnabled);
        toggle.setEnabled(isEnabled);
    }
}
