/*
 * Undoable command that moves a drawable node within its parent's stacking order by one of four
 * moves. It records the node's index beforehand so undo can put the node back with setZIndex.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.paintable.DrawableNode;

public class ArrangeAction extends Action
{
	public enum ArrangeOrder
	{
		SendToTheBack,
		SendBack,
		BringForward,
		BringToTheFront
	};

	private int savedIndex;
	private DrawableNode item;
	private ArrangeOrder order;

	public ArrangeAction(DrawableNode item, ArrangeOrder order)
	{
		this.item = item;
		this.order = order;
	}

	@Override
	public void apply()
	{
		// This is saved on every apply, including redo, so undo restores the index held just
		// before the latest move.
		savedIndex = item.getIndexInParent();

		switch (order)
		{
			case SendToTheBack:
				item.sendToBack();
				break;
			case SendBack:
				item.sendBackward();
				break;
			case BringForward:
				item.bringForward();
				break;
			case BringToTheFront:
				item.bringToFront();
				break;
		}
	}

	@Override
	public void redo()
	{
		apply();
	}

	@Override
	public void undo()
	{
		item.setZIndex(savedIndex);
	}
}
