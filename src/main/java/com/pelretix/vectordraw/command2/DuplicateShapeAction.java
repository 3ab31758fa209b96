/*
 * Builds, on the first apply, a standalone item whose path is the source layer's segment cut to
 * the source's placement, and copies the source's fill, stroke and effect onto it. It wraps that
 * item in an ItemChange on the same history. Apply and redo then move the source into that copy,
 * and undo moves it back, so one copy object is shared across every redo.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.history.ItemChange;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.shape.PathBuilder;
import com.pelretix.vectordraw.shape.Shape;

/**
 * Moves a shape item into a new standalone shape built from its parent layer's segment.
 */
public class DuplicateShapeAction extends Action
{
	private final ItemChange source;
	private ItemChange copy = null;

	public DuplicateShapeAction(ItemChange source)
	{
		// The constructor requires the source to be a shape item.
		App.check(source.isShape());
		
		this.source = source;
	}

	@Override
	public void apply()
	{
		if (copy == null)
		{
			// The copy is built once and reused on redo
			ItemSingle sourceShape = (ItemSingle)source.getElement();
			PaintableShape layer = (PaintableShape)sourceShape.getPaintable();
			App.check(layer.isValid());
			ItemPlacement placement = new ItemPlacement();
			sourceShape.copyPlacementTo(placement);
			PaintablePath copyPath;
			ItemSingle copyShape;
			
			// The segment covers the source's current placement rectangle, with x, y, width and
			// height passed straight through.
			copyPath = layer.buildSegment(placement.getX(), placement.getY(), placement.getWidth(), placement.getHeight());
			copyShape = new ItemSingle(placement, copyPath);
			Shape shapeGeometry = layer.getShape();
			// Only inverted geometry is refitted; otherwise the copy keeps the placement copied
			// from the source.
			if (shapeGeometry.isInverted())
			{
				// Fit the placement to the bounds of the transformed outline
				PathBuilder builder = PathBuilder.obtain();

				// If addLines returns false, the placement stays as copied from the source.
				if (shapeGeometry.addLines(builder))
				{
					// The outline is laid out in unit-size coordinates, so width and height are
					// divided by the unit size to scale it to the placement. For example, a
					// placement 200 wide with a unit size of 100 scales the outline by 2.
					double factor = Shape.getUnitSize();
					builder.transform(placement.getX(), placement.getY(), placement.getWidth() / factor, placement.getHeight() / factor);
					float centerX = (float)builder.getCenterX();
					float centerY = (float)builder.getCenterY();
					float width = (float)builder.getWidth();
					float height = (float)builder.getHeight();

					placement.setX(centerX);
					placement.setY(centerY);
					placement.setWidth(width);
					placement.setHeight(height);
					copyShape.setPlacement(placement);
				}				
			}
			
			copyShape.setFill(sourceShape.getFillInternal());
			copyShape.setStroke(sourceShape.getStrokeInternal());
			copyShape.setEffect(sourceShape.getEffect());

			copy = new ItemChange(source.getHistory(), copyShape);
		}

		source.moveInto(copy);
	}

	@Override
	public void redo()
	{
		apply();
	}

	@Override
	public void undo()
	{
		source.moveFrom(copy);
	}
}
