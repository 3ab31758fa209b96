/*
 * Undoable swap of an item's fill. Apply reads the fill through getFillInternal into previous and
 * then sets the replacement, and undo sets previous back. Redo repeats apply, so previous is
 * refreshed each time.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.paintable.ItemSingle;

public class ReplaceStyleAction extends Action
{
	public final ItemSingle target;
	public final Fill replacement;
	public Fill previous = null;

	public ReplaceStyleAction(ItemSingle target, Fill replacement)
	{
		this.target = target;
		this.replacement = replacement;
	}

	@Override
	public void apply()
	{
		previous = target.getFillInternal();
		target.setFill(replacement);
	}

	@Override
	public void redo()
	{
		apply();
	}

	@Override
	public void undo()
	{
		target.setFill(previous);
	}
}
