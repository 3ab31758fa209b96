/*
 * Records a layer's visibility, name and opacity when it is created, tagged with an id.
 */
package com.pelretix.vectordraw.layer;

import java.util.concurrent.atomic.AtomicInteger;

public class LayerSnapshot
{
	private static final AtomicInteger nextId = new AtomicInteger(0);
	private final int id;
	protected boolean visible;
	protected String name;
	protected int opacity;

	LayerSnapshot(Layer layer)
	{
		// Comes from a shared atomic counter, so the first id is 1 and ids stay distinct across
		// threads.
		this.id = nextId.incrementAndGet();
		this.visible = layer.visible;
		this.name = layer.name;
		this.opacity = layer.opacity;
	}

	public int getId()
	{
		return id;
	}
	
	void reset()
	{
	}
}
