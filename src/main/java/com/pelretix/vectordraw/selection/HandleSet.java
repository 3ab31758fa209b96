/*
 * Groups the selection handles: rotate, scale, outline and move. Touch events go to the rotate
 * handle first and reach the move handle only if rotate does not take them. Drawing covers all
 * four handles.
 */
package com.pelretix.vectordraw.selection;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.menu.EditorController;

public class HandleSet
{
	public final TransformHandles rotateHandle = new TransformHandles();
	public final GuideLines scaleHandle = new GuideLines();
	public final SelectionOutline outline = new SelectionOutline();
	public final SelectionRect moveHandle = new SelectionRect();
	
	public HandleSet(EditorController parent)
	{
	}
	
	public TransformHandles getRotateHandle()
	{
		return rotateHandle;
	}
	
	public GuideLines getScaleHandle()
	{
		return scaleHandle;
	}
	
	public boolean isRotateActive()
	{
		return rotateHandle.isTouching();
	}

	public boolean handlePress(int id, float x, float y)
	{
		// Stop at the first handle hit
		return (rotateHandle.touchDown(id, x, y) ||
			moveHandle.touchDown(id, x, y));
	}
	
	public void draw(ShapeDrawer canvas)
	{
		// Drawn in this order, so each later handle paints over the earlier ones.
		rotateHandle.draw(canvas);
		scaleHandle.draw(canvas);
		outline.draw(canvas);
		moveHandle.draw(canvas);
	}
	
	public boolean handleDrag(int id, float x, float y)
	{
		// Stop at the first handle hit
		return (rotateHandle.touchMove(id, x, y) ||
				moveHandle.touchMove(id, x, y));
	}
	
	public boolean handleRelease(int id, float x, float y)
	{
		// Stop at the first handle hit
		return (rotateHandle.touchUp(id, x, y) ||
				moveHandle.touchUp(id, x, y));
	}
	
	public boolean hitTest(float x, float y)
	{
		// Only the rotate handle is tested, so hits on the other handles return false.
		return rotateHandle.hitTest(x, y);
	}
}
