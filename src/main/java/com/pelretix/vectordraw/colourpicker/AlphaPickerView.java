/*
 * Lays out a label, one number field limited to three characters and an OK button in a column.
 * Pressing OK reads the field through RgbPickerView.readChannel; if that gives a value, the value
 * goes to the subclass and the text turns black. setColour fills the field from a packed colour,
 * and setEnabled locks the field and the button together with the layout.
 */
package com.pelretix.vectordraw.colourpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.TextButton;
import com.pelretix.vectordraw.view.TextLabel;
import com.pelretix.vectordraw.view.WidgetFactory;

/**
 *
 * Alpha-entry composite. A single field for the alpha (opacity) channel of
 * a colour (0-255). Clicking OK passes the entered value to onColourChosen(),
 * or marks the field red when the value is invalid.
 *
 */
public abstract class AlphaPickerView extends ColumnLayout
{
    private final TextLabel     label;
    private final EditField hexField;
    private final TextButton okButton;

    public AlphaPickerView(final Context context)
    {
        super(context, 0);

        label = new TextLabel(context); label.setText("Alpha");
        hexField = new EditField(context); hexField.setMaxLength(3); hexField.setGravity(17); hexField.setInputKind(false, false);
        okButton = WidgetFactory.createTextButton(context, "OK");

        addView(label.getView());
        addView(hexField.getView());
        addView(okButton);

        okButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(final View v)
            {
                // Empty text is written back as 0 and values above 255 as 255; negative or
                // non-numeric text gives null, which turns the field red and skips the callback.
                final Integer alpha = RgbPickerView.readChannel(hexField);
                if (alpha != null)
                {
                    onColourChosen(alpha);
                    setNormalColour();
                }
                else
                    setErrorColour();
            }
        });
    }

    private void setErrorColour()
    {
        hexField.setTextColor(Color.RED);
    }

    private void setNormalColour()
    {
        hexField.setTextColor(Color.BLACK);
    }

    public abstract void onColourChosen(final int alpha);

    public void setColour(final int argb)
    {
        // Shows the alpha byte in decimal, e.g. 0x80FF0000 becomes "128", and clears any earlier
        // red error colour.
        hexField.setTextSilently(Integer.toString(Color.alpha(argb)));
        setNormalColour();
    }

    @Override
    public void setEnabled(final boolean isEnabled)
    {
        super.setEnabled(isEnabled);
        hexField.setEditable(isEnabled);
        okButton.setEnabled(isEnabled);
    }
}
