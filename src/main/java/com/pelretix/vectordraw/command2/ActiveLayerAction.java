/*
 * Undoable command that makes a layer active, asking the provider for the layer only when first
 * applied. activate() returns the previously active state, which undo re-activates; redo reuses
 * the layer fetched by apply and does not ask the provider again.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.history.HistoryState;

public class ActiveLayerAction extends Action
{
	public interface LayerProvider
	{
		// The new (to be) active layer
		HistoryState	getLayer();
	}
	
	private HistoryState	previous = null;
	private final LayerProvider		provider;
	private HistoryState	current;

	public ActiveLayerAction(LayerProvider provider)
	{
		App.check(provider != null);
		this.provider = provider;
	}

	@Override
	public void apply()
	{
		current = provider.getLayer();
		if (current != null)
			previous = current.activate();
	}

	@Override
	public void redo()
	{
		if (current != null)
			previous = current.activate();
	}
	
	@Override
	public void undo()
	{
		if (previous != null)
		{
			// Re-activating the saved state must hand back the layer this action made active.
			// Clearing previous makes a second undo do nothing until redo saves it again.
			App.check(previous.activate() == current);
			previous = null;
		}
	}
	
	@Override
	public String toString()
	{
		return current != null ? current.toString() : "<null>";
	}
}
