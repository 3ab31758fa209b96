/*
 * Undoable lock or unlock of a history state. applyLock returns a saved value that undo hands to
 * restoreLock along with the same flag, and each step shows a short message.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.history.HistoryState;

public class LockAction2 extends Action
{
	private boolean		locked;
	private Object		savedValue = null;
	private HistoryState layer;

	public LockAction2(HistoryState layer, boolean locked)
	{
		this.layer = layer;
		this.locked = locked;
	}
	
	@Override
	public void apply()
	{
		// With a null layer, apply and undo both do nothing and show no message.
		if (layer == null)
			return;
		
		// applyLock returns the value to restore, which undo passes back to restoreLock.
		savedValue = layer.applyLock(locked);
		App.showMessage(locked ? "Lock" : "Unlock", false);
	}

	@Override
	public void redo()
	{
		apply();
	}
	
	@Override
	public void undo()
	{
		if (layer == null)
			return;
		
		layer.restoreLock(locked, savedValue);
		App.showMessage(!locked ? "Lock" : "Unlock", false);
	}
}
