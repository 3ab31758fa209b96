/*
 * Undoable switch of the active history state to a fixed layer. Apply and redo record the state
 * that was active and undo activates it again; redo also refreshes the selection of the layer's
 * history.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.history.HistoryState;

public class LayerSwitchAction extends Action
{
	private HistoryState	previous = null;
	private HistoryState	layer;
	
	public LayerSwitchAction(HistoryState layer)
	{
		this.layer = layer;
	}

	@Override
	public void apply()
	{
		if (layer != null)
			previous = layer.activate();
	}

	@Override
	public void redo()
	{
		apply();
    	if (layer != null)
    		layer.getHistory().refreshSelection();
	}
	
	@Override
	public void undo()
	{
		if (previous != null)
		{
			// Reactivating the old state must hand back this layer. previous is then cleared, so a
			// repeated undo does nothing.
			App.check(previous.activate() == layer);
			previous = null;
		}
	}
	
	public HistoryState getLayer()
	{
		return layer;
	}
	
	@Override
	public String toString()
	{
		return layer.toString();
	}
}
