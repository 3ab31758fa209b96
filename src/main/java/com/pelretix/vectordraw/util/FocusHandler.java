/*
 * Posts a delayed task on the app's handler that focuses a field and, once focus is gained,
 * optionally selects its text and tells App.
 */
package com.pelretix.vectordraw.util;

import android.widget.EditText;

import com.pelretix.vectordraw.App;

/**
 * Gives a text field the focus and the soft keyboard once its dialog is shown.
 */
public class FocusHandler {

	/** Focus with all text selected, so typing replaces it. */
	public static final int FOCUS_SELECT = 1;

	/**
	 * After delayMs, focuses the field and shows the keyboard; with FOCUS_SELECT the text is
	 * selected too.
	 */
	public static void requestFocus(final EditText field, int delayMs, final int mode) {
		// The delay gives the dialog time to show the field before focus is asked for.
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If focus is refused, nothing else happens: no selection and no call to App.
				if (field.requestFocus()) {
					if (mode == FOCUS_SELECT) field.selectAll();
					App.onEditTextFocused(field);
				}
			}
		}, delayMs);
	}
}
