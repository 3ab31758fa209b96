/*
 * Lets the user enter a colour as three HSV numbers, each read through RgbPickerView.readChannel,
 * and reports the result as red, green and blue. On OK all three fields are read first. Then
 * either all fields turn black and the converted colour is passed on, or only the failing fields
 * turn red. setColour works the other way, filling the fields from ColourHsv.colourToScaledHsv.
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
 * HSV-entry composite. Three fields (H, S, V), each read as 0-255, plus an
 * OK button. On a valid OK press the values are converted to a colour and
 * its red, green and blue channels are passed to onColourChosen(); invalid
 * fields are marked red.
 *
 */
public abstract class HsvPickerView extends ColumnLayout
{
    private final EditField hueField;
    private final EditField saturationField;
    private final EditField valueField;
    private final TextButton okButton;

    private final TextLabel label;

    public HsvPickerView(final Context context)
    {
        super(context, 0);

        label = new TextLabel(context); label.setText("HSV");
        hueField = new EditField(context); hueField.setMaxLength(3); hueField.setGravity(17); hueField.setInputKind(false, false);
        saturationField = new EditField(context); saturationField.setMaxLength(3); saturationField.setGravity(17); saturationField.setInputKind(false, false);
        valueField = new EditField(context); valueField.setMaxLength(3); valueField.setGravity(17); valueField.setInputKind(false, false);
        okButton = WidgetFactory.createTextButton(context, "OK");

        addView(label.getView());
        addView(hueField.getView());
        addView(saturationField.getView());
        addView(valueField.getView());
        addView(okButton);

        okButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(final View v)
            {
                // All three fields are read before any check, so readChannel's rewrites (empty to
                // 0, above 255 to 255) are applied to each field on every press, even when another
                // field fails.
                final Integer h = RgbPickerView.readChannel(hueField);
                final Integer s = RgbPickerView.readChannel(saturationField);
                final Integer b = RgbPickerView.readChannel(valueField);
                // A null means the field held negative or non-numeric text; the colour is built
                // only when all three fields are valid.
                if (h != null && s != null && b != null)
                {
                    // The 0-255 field values go to ColourHsv.hsvToColour as they are; only the
                    // red, green and blue of the result are passed on, so its alpha is dropped.
                    final int c = ColourHsv.hsvToColour(h, s, b);
                    final int r = Color.red(c);
                    final int g = Color.green(c);
                    final int bl = Color.blue(c);
                    markFields(true, true, true);
                    onColourChosen(r, g, bl);
                }
                else
                    markFields(h != null, s != null, b != null);
            }
        });
    }

    /**
     * Each flag turns its field black when true and red when false, so one call sets the state of
     * all three fields.
     */
    private void markFields(final boolean hv, final boolean sv, final boolean vv)
    {
        if (hv) hueField.setTextColor(Color.BLACK);
        else    hueField.setTextColor(Color.RED);
        if (sv) saturationField.setTextColor(Color.BLACK);
        else    saturationField.setTextColor(Color.RED);
        if (vv) valueField.setTextColor(Color.BLACK);
        else    valueField.setTextColor(Color.RED);
    }

    public abstract void onColourChosen(final int r, final int g, final int b);

    public void setColour(final int rgb)
    {
        // Fills the fields in hue, saturation, value order from the array's first three entries
        // and clears any red marks.
        final int[] hsv = ColourHsv.colourToScaledHsv(rgb);
        hueField.setTextSilently(Integer.toString(hsv[0]));
        saturationField.setTextSilently(Integer.toString(hsv[1]));
        valueField.setTextSilently(Integer.toString(hsv[2]));
        markFields(true, true, true);
    }

    @Override
    public void setEnabled(final boolean isEnabled)
    {
        super.setEnabled(isEnabled);
        hueField.setEditable(isEnabled);
        saturationField.setEditable(isEnabled);
        valueField.setEditable(isEnabled);
        okButton.setEnabled(isEnabled);
    }
}
