/*
 * Wraps a text button that labels the current font entry in that font's own typeface and opens
 * `FontActivity` on tap with the given request and request code; `setEntry` refreshes the label.
 */
package com.pelretix.vectordraw.font;

import android.graphics.Typeface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.view.TextButton;
import com.pelretix.vectordraw.view.WidgetFactory;

public class FontButton
{
	FontEntry entry = null;
	TextButton button = null;

	public FontButton(final FragmentActivity activity, final FontEntry entry, final AppTag request, final int requestCode)
	{
		button = WidgetFactory.createTextButton(activity, "No Font");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button)
			{
				// Reads the field at click time, so the entry from the latest `setEntry` is
				// passed, not the one given to the constructor.
				FontActivity.start(activity, request, requestCode, FontButton.this.entry);
			}
		});
		setEntry(entry);
	}

	public View getView()
	{
		return button;
	}

	public void setEntry(final FontEntry entry)
	{
		this.entry = entry;
		if(button != null)
		{
			if(entry != null)
			{
				button.setText("font: " + this.entry.getKey());
				// If the manager returns no typeface the button keeps whatever typeface it already
				// had.
				final Typeface typeface = App.getFontManager().getTypeface(this.entry);
				if(typeface != null)
					button.setTypeface(typeface, Typeface.NORMAL);
			}
			else
			{
				button.setText("font: ");
				button.setTypeface(Typeface.DEFAULT);
			}
		}
	}
}
