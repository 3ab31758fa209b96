/*
 * Provides both the RGB entry view and the shared readChannel parser that the alpha and HSV
 * pickers also call. On OK the three fields are read, and each may be rewritten in place. The
 * subclass is called only when all three give numbers; otherwise only the failing fields turn red.
 * setColour fills the fields from a packed colour in decimal and clears the marks.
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
 * RGB-entry composite. Three per-channel fields (R, G, B) plus an OK button.
 * Each field is read as 0-255; an empty field counts as 0, larger values are
 * capped at 255 and invalid input turns the field text red. On a valid OK
 * press the composite calls onColourChosen() with the three channels as
 * 0-255 ints.
 *
 */
public abstract class RgbPickerView extends ColumnLayout
{
    private final TextLabel     label;
    private final EditField rField;
    private final EditField gField;
    private final EditField bField;
    private final TextButton okButton;

    public RgbPickerView(final Context context)
    {
        super(context, 0);

        label = new TextLabel(context); label.setText("RGB");
        rField = new EditField(context); rField.setMaxLength(3); rField.setGravity(17); rField.setInputKind(false, false);
        gField = new EditField(context); gField.setMaxLength(3); gField.setGravity(17); gField.setInputKind(false, false);
        bField = new EditField(context); bField.setMaxLength(3); bField.setGravity(17); bField.setInputKind(false, false);
        okButton = WidgetFactory.createTextButton(context, "OK");

        addView(label.getView());
        addView(rField.getView());
        addView(gField.getView());
        addView(bField.getView());
        addView(okButton);

        okButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(final View v)
            {
                // Each field is read even when an earlier one fails, so every field gets its
                // rewrite and its own colour mark.
                final Integer r = readChannel(rField);
                final Integer g = readChannel(gField);
                final Integer b = readChannel(bField);

                if (r != null && g != null && b != null)
                {
                    markFields(true, true, true);
                    onColourChosen(r, g, b);
                }
                else
                    markFields(r != null, g != null, b != null);
            }
        });
    }

    private void markFields(final boolean r, final boolean g, final boolean b)
    {
        if (r) rField.setTextColor(Color.BLACK);
        else   rField.setTextColor(Color.RED);

        if (g) gField.setTextColor(Color.BLACK);
        else   gField.setTextColor(Color.RED);

        if (b) bField.setTextColor(Color.BLACK);
        else   bField.setTextColor(Color.RED);
    }

    /**
     * Returns 0-255 or null. A null field or unparsable text gives null, and adjusted values are
     * written back so the field shows the number that was used.
     */
    public static Integer readChannel(final EditField field)
    {
        if (field != null)
        {
            final String text = field.getText2();
            // When the text is null this branch is skipped and Integer.parseInt throws
            // NumberFormatException, so the result is null, not 0.
            if ("".equals(text))
            {
                field.setTextSilently("0");
                return 0;
            }
            else
            {
                try
                {
                    int x = Integer.parseInt(text);
                    // Only the upper end is capped: "300" becomes "255" in the field and 255 is
                    // returned, while "-5" returns null and the typed text is left as it is.
                    if (x > 255) { field.setTextSilently("255"); return 255; }
                    if (x < 0) return null;

                    return x;
                }
                catch (NumberFormatException e)
                {
                    // Text with non-digits, such as "1a", ends here.
                    return null;
                }
            }
        }

        return null;
    }

    public abstract void onColourChosen(final int r, final int g, final int b);

    public void setColour(final int rgb)
    {
        // For example, 0xFF3366CC fills the fields with "51", "102" and "204"; the alpha byte is
        // not shown.
        rField.setTextSilently(Integer.toString(Color.red(rgb)));
        gField.setTextSilently(Integer.toString(Color.green(rgb)));
        bField.setTextSilently(Integer.toString(Color.blue(rgb)));
        markFields(true, true, true);
    }

    @Override
    public void setEnabled(final boolean isEnabled)
    {
        // The fields' editability and the OK button follow the same flag as the layout.
        super.setEnabled(isEnabled);
        rField.setEditable(isEnabled);
        gField.setEditable(isEnabled);
        bField.setEditable(isEnabled);
        okButton.setEnabled(isEnabled);
    }
}
