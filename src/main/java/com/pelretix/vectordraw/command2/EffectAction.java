/*
 * Undoable command that stores one value into a paint slot of an item and keeps the slot's prior
 * value for undo. The only public way to build one is createFx, which targets the FX slot with an
 * effect.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.DrawableNode.PaintSlot;
import com.pelretix.vectordraw.paintable.ItemSingle;

// Sets the value of one paint slot on an item
public class EffectAction extends Action
{
	private Object					previousValue = null;
	private final PaintSlot			property;
	private final Object			value;
	private final DrawableNode		owner;

	private EffectAction(ItemSingle owner, PaintSlot property, Object value)
	{
		App.check(owner != null);
		App.check(property != null);
		// The value is checked against the slot once, here, rather than on each apply.
		App.check(property.accepts(value));
		this.property = property;
		this.owner = owner;
		this.value = value;
	}
	
	public static EffectAction createFx(ItemSingle owner, Effect effect)
	{
		return new EffectAction(owner, PaintSlot.FX, effect);
	}
	
	@Override
	public void apply()
	{
		// This is read fresh on every apply, so after a redo, undo restores whatever the slot held
		// just before.
		previousValue = owner.getPaintForSlot(property);
		owner.setSlotValue(property, value);
	}

	@Override
	public void redo()
	{
		apply();
	}
	
	@Override
	public void undo()
	{
		owner.setSlotValue(property, previousValue);
	}
}
