/*
 * Undoable ungroup. Apply removes a group from its parent, inserts the group's children at the
 * group's former index in order, then selects them; undo moves them back into the group and
 * reinserts the group at that index. The group, its parent and the index are fixed in the
 * constructor, so the parent's child order must match that state whenever apply or undo runs. When
 * the children's lock flags differ from the group's, apply records them and makes every child
 * match the group, and undo restores them.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.history.MultiSelection;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ShapeGroup;

public class GroupShapesAction extends Action
{
	// Lock flags of the children, saved when they differed from the group's
	private boolean			savedFlags[] = null;

	private final ItemChange layerRef;
	private final ShapeGroup group;
	private final ShapeGroup parent;
	private final int groupIndex;
	
	public GroupShapesAction(ItemChange layerRef)
	{
		this.layerRef = layerRef;
		App.check(layerRef != null);
		App.check(layerRef.getElement() instanceof ShapeGroup);
		group = (ShapeGroup)layerRef.getElement();
		parent = group.getParent();
		App.check(parent != null);
		// Children take indexes groupIndex, groupIndex+1 and so on. For example, a group at index
		// 2 with three children puts them at 2, 3 and 4.
		groupIndex = parent != null ? parent.indexOfChild(group) : 0;
		App.check(parent.getChild(groupIndex) == group);
	}
	
	@Override
	public void apply()
	{
		if (parent != null)
		{
			App.check(group.getParent() == parent);
			// If removal reports failure, nothing else happens and the group stays in place.
			if (parent.removeChildAt(group, groupIndex))
			{
				int count = group.getChildCount();
				MultiSelection.SelectionItem items[] = new MultiSelection.SelectionItem[count];
				boolean isLocked = group.isLocked();
				boolean sameLockStates = true;
				
				// Un-group items
				for (int i = 0; i < count; ++i)
				{
					DrawableNode node = group.getChild(i);

					if (isLocked != node.isLocked())
						sameLockStates = false;
					
					App.check(node.getParent() == group);
					node.setParent(null);
					items[i] = new MultiSelection.SelectionItem(node);
					parent.insertChild(node, groupIndex + i);
				}
				
				// Mixed lock states: save them, then give every shape the group's state
				if (!sameLockStates)
				{
					savedFlags = new boolean[count];

					for (int i = 0; i < count; ++i)
					{
						DrawableNode shape = group.getChild(i);
						
						savedFlags[i] = shape.isLocked();
						shape.setLocked(isLocked);
					}
				}

				// Select the ungrouped items
				MultiSelection selection = new MultiSelection(layerRef.getHistory(), items);
				selection.moveTo(group);
				selection.activate();
			}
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
		if (parent != null)
		{
			int max = group.getChildCount();

			// Restore locked state of shapes
			if (savedFlags != null && max == savedFlags.length)
			{
				for (int i = 0; i < max; ++i)
				{
					DrawableNode child = group.getChild(i);
					
					child.setLocked(savedFlags[i]);
				}
				savedFlags = null;
			}
			
			// Group
			for (int i = max - 1; i >= 0; --i)
			{
				DrawableNode node = group.getChild(i);
				
				App.check(node.getParent() == parent);
				parent.removeChild(node);
				node.setParent(group);
			}
			
			parent.insertChild(group, groupIndex);
			App.check(group.getParent() == parent);
			// layerRef is activated so that the group's history state is current again after undo.
			layerRef.activate();
		}
	}
}
