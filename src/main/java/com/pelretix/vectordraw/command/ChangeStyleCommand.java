/*
 * Undoable style change for a path item. apply pushes originalValue into the path data and sets
 * the fill rule from newValue. undo sets the fill rule from originalValue. Both directions then
 * invalidate the item's bounds.
 */
package com.pelretix.vectordraw.command;

import static com.pelretix.vectordraw.App.check;

import com.pelretix.vectordraw.arrowhead.LinePathSettings;
import com.pelretix.vectordraw.command2.Action;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;

public class ChangeStyleCommand extends Action {

	public final ItemSingle target;
	public final LinePathSettings newValue;
	/**
	 * Starts as LinePathSettings.createDefault() and is never reassigned in this class, so undo
	 * uses those defaults unless a caller sets this public field.
	 */
	public LinePathSettings originalValue = LinePathSettings.createDefault();

	public ChangeStyleCommand(ItemSingle target, LinePathSettings newValue) {
		check(target != null && target.getPaintable() instanceof PaintablePath);
		this.target = target;
		this.newValue = newValue;
	}

	@Override public void apply() {
		check(target != null && target.getPaintable() instanceof PaintablePath);
		PaintablePath node = (PaintablePath) target.getPaintable();
		node.getPathData().applySettings(originalValue);
		node.setFillRule(newValue);
		target.invalidateBounds();
	}


	@Override
	public void redo() {
		apply();
	}

	@Override public void undo() {
		check(target != null && target.getPaintable() instanceof PaintablePath);
		((PaintablePath) target.getPaintable()).setFillRule(originalValue);
		target.invalidateBounds();
	}
}
