/*
 * Undoable swap of an item's effect. Apply stores the current effect in the public previous field
 * and then sets the replacement, and undo puts previous back. Redo repeats apply, reading the
 * effect again.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.paintable.ItemSingle;

public class ReplaceItemAction extends Action
{
	public final ItemSingle target;
	public final Effect replacement;
	public Effect previous = null;

	public ReplaceItemAction(ItemSingle target, Effect replacement)
	{
		this.target = target;
		this.replacement = replacement;
	}

	@Override
	public void apply()
	{
		previous = target.getEffect();
		target.setEffect(replacement);
	}

	@Override
	public void redo()
	{
		apply();
	}

	@Override
	public void undo()
	{
		target.setEffect(previous);
	}
}
