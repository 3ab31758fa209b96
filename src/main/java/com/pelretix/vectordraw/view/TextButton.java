package com.pelretix.vectordraw.view;

import android.content.Context;
import android.widget.Button;

/**
 * A button whose label shows exactly the text set on it.
 */
public class TextButton extends Button {

	public TextButton(Context context) {
		super(context);

		// This ensures that "set text" methods don't set
		// the
		// text to all caps automatically.
		setTransformationMethod(null);

	}

}
