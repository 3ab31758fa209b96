/*
 * Undoable unlock of a fixed list of nodes. Apply clears the lock flag on every node and undo sets
 * every one locked, each followed by a short message. The list is stored without being copied, so
 * later changes to it affect undo and redo.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.paintable.DrawableNode;

import java.util.ArrayList;

public class UnlockAllAction extends Action
{
	private ArrayList<DrawableNode>	items = null;

	public UnlockAllAction(ArrayList<DrawableNode> items)
	{
		this.items = items;
	}

	@Override
	public void apply()
	{
		for (DrawableNode item : items)
		{
			item.setLocked(false);
		}
		App.showMessage("Unlock All", false);
	}

	@Override
	public void redo()
	{
		apply();
	}

	@Override
	public void undo()
	{
		for (DrawableNode item : items)
		{
			item.setLocked(true);
		}
		App.showMessage("Relock", false);
	}
}
