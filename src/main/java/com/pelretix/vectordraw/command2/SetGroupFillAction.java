/*
 * Undoable replacement of the Shape held by an item's PaintableShape. Apply saves the old shape in
 * previousFill and sets the new one, and undo sets previousFill back. The item must wrap a
 * PaintableShape, which is checked at construction and again before each apply and undo.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.shape.Shape;

public class SetGroupFillAction extends Action
{
	public final ItemSingle shape;
	public final Shape fill;
	public Shape previousFill = null;

	public SetGroupFillAction(ItemSingle shape, Shape fill)
	{
		App.check(shape != null && shape.getPaintable() instanceof PaintableShape);
		this.shape = shape;
		this.fill = fill;
	}

	@Override
	public void apply()
	{
		App.check(shape != null && shape.getPaintable() instanceof PaintableShape);
		// The paintable is resolved through resolvePaintable on every call instead of being cached.
		PaintableShape paintable =(PaintableShape)shape.resolvePaintable();
		previousFill = paintable.getShape();
		paintable.setShape(fill);
	}

	@Override
	public void redo()
	{
		apply();
	}

	@Override
	public void undo()
	{
		App.check(shape != null && shape.getPaintable() instanceof PaintableShape);
		((PaintableShape)shape.resolvePaintable()).setShape(previousFill);
	}
}
