/*
 * Base for commands tied to a path-drawing document: redo defaults to apply, and commitChanges
 * refreshes the document's focus panel, skipping the refresh when no document was supplied.
 */
package com.pelretix.vectordraw.command;

import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.menu.DrawModePath;

public abstract class DocumentCommand extends Action {

	private final DrawModePath document;

	public DocumentCommand(DrawModePath document) {
		this.document = document;
	}

	@Override
	public void redo() {
		apply();
	}

	public void commitChanges() {
		if(document != null) {
			document.updateFocusPanel();
		}
	}
}
