/*
 * Adds the two text items to an ItemListLayout and remembers their indices, so a listener can tell
 * which button was tapped, whichever side each one landed on.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;

import com.pelretix.vectordraw.App;

/**
 * The confirm/cancel button row at the foot of a dialog, in the order the settings ask for
 * (Cancel first when OK goes on the right). The listener tells the two apart with isPositive and
 * isNegative.
 */
public class AlertDialogBuilder extends ItemListLayout {

	private final int positiveIndex;
	private final int negativeIndex;

	public AlertDialogBuilder(Context context) {
		this(context, "OK", "Cancel");
	}

	public AlertDialogBuilder(Context context, String positive, String negative) {
		super(context, false);
		// The setting is read only here, so changing it later does not reorder a row that already
		// exists.
		if (App.getSettings().isOkCancelSwap()) {
			negativeIndex = addTextItem(negative).getIndex();
			positiveIndex = addTextItem(positive).getIndex();
		} else {
			positiveIndex = addTextItem(positive).getIndex();
			negativeIndex = addTextItem(negative).getIndex();
		}
	}

	/**
	 * Compares by index, not by text, so two buttons with the same label are still told apart.
	 */
	public boolean isPositive(Item item) {
		return item.getIndex() == positiveIndex;
	}

	public boolean isNegative(Item item) {
		return item.getIndex() == negativeIndex;
	}
}
