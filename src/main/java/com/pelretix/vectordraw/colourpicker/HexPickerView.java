/*
 * Shows a colour as '#'-prefixed hex in a column with a label, a text field and an OK button, and
 * parses edited text back into a packed ARGB colour. hexMode controls both how setColour fills the
 * field and how typed text is read. It starts false, so until setColour is called, input is
 * treated as RGBA. A successful OK press refills the field through setColour in the current mode
 * before the subclass is notified.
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
 * Hex-entry composite. Accepts 6 or 8 hex digits, with or without a leading
 * '#'. In ARGB mode the text is parsed as it is; in RGBA mode it is converted
 * to ARGB first. The mode is set by setColour(). Parses the string via
 * HexColours and delegates to onColourChosen(). Shows an error colour on
 * malformed input.
 *
 */
public abstract class HexPickerView extends ColumnLayout
{
    /**
     * True when the field holds ARGB order and false for RGBA; only setColour sets it.
     */
    private boolean hexMode;
    private final TextLabel     label;
    private final EditField hexField;
    private final TextButton okButton;

    public HexPickerView(final Context context)
    {
        super(context, 0);

        label = new TextLabel(context);
        label.setText("HEX");
        hexField = new EditField(context);
        okButton = WidgetFactory.createTextButton(context, "OK");

        addView(label.getView());
        addView(hexField.getView());
        addView(okButton);

        okButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(final View v)
            {
                String text = hexField.getText2();
                if (text != null && text.length() > 0)
                {
                    // The '#' is added when missing, so the length check sees 7 or 9 characters
                    // for 6 or 8 digits, e.g. "ff8800" becomes "#ff8800".
                    if (text.charAt(0) != '#')
                        text = '#' + text;

                    if (text.length() == 9 || text.length() == 7)
                    {
                        // In RGBA mode the text is reordered into ARGB by HexColours before it is
                        // parsed.
                        String argb = (!hexMode) ? HexColours.rgbaToArgb(text) : text;

                        try
                        {
                            int colour = HexColours.parseHex(argb);
                            // Refills the field from the parsed colour and clears the red error
                            // colour before the subclass is called.
                            setColour(colour, hexMode);
                            onColourChosen(colour);
                        }
                        catch (IllegalArgumentException e)
                        {
                            // When parsing throws IllegalArgumentException, the field turns red
                            // and the subclass is not called.
                            setErrorColour();
                        }
                    }
                    else
                        setErrorColour();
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

    public abstract void onColourChosen(final int argb);

    public void setColour(final int argb, final boolean hexMode_)
    {
        hexMode = hexMode_;
        label.setText((hexMode) ? "Hex ARGB" : "Hex RGBA");

        String ahex = HexColours.toHashHex(argb);
        ahex = (!hexMode) ? HexColours.argbToRgba(ahex) : ahex;
        hexField.setTextSilently(ahex);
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
