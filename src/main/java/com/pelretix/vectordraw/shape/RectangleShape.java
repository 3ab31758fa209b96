/*
 * Represents the rectangle, which has no parameters, in three forms: a four-corner LinePath for a
 * given center and size, four corner points at plus or minus 1 for the line builder, and an
 * Android rectangle path over the unit bounds.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePath;

/** rectangle shape based on <code>Path.addRect()</code> */
public final class RectangleShape extends Shape {
	RectangleShape() {
	}

	@Override
	public boolean usesCustomGeometry() { return true; }

	@Override
	public Shape copy() {
		// Hands back the same instance; the class declares no fields of its own to copy.
		return this;
	}

	@Override
	public LinePath toGeometry(float centerX, float centerY, float width, float height) {
		// Edges sit half the size either side of the center. Center (10,10) with width 4 and
		// height 2 gives x from 8 to 12 and y from 9 to 11.
		float leftX = centerX - (0.5f * width);
		float rightX = centerX + (0.5f * width);
		float upperY = centerY - (0.5f * height);
		float lowerY = centerY + (0.5f * height);

		LinePath geometry = new LinePath(leftX, upperY, rightX, upperY, LinePath.EdgeType.Linear);
		geometry.addEdge(rightX, lowerY, LinePath.EdgeType.Linear);
		geometry.addEdge(leftX, lowerY, LinePath.EdgeType.Linear);
		geometry.closeWith(LinePath.EdgeType.Linear);

		// Each of the four vertices is marked as a corner node.
		geometry.getNode(0).setType(ArrowTypes.ArrowStyle.Corner);
		geometry.getNode(1).setType(ArrowTypes.ArrowStyle.Corner);
		geometry.getNode(2).setType(ArrowTypes.ArrowStyle.Corner);
		geometry.getNode(3).setType(ArrowTypes.ArrowStyle.Corner);
		return geometry;
	}

	@Override
	public boolean addLines(PathBuilder pathBuilder) {
		double bounds = Shape.getUnitSize();
		double edge = bounds * 0.5f;
		pathBuilder.reset(Path.FillType.WINDING);
		pathBuilder.addPoint(-edge, -edge);
		pathBuilder.addPoint(edge, -edge);
		pathBuilder.addPoint(edge, edge);
		pathBuilder.addPoint(-edge, edge);
		return true;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Rectangle;
	}

	@Override
	public Path toPath(Path dstPath) {
		if (dstPath == null) dstPath = new Path();
		dstPath.addRect(Shape.getUnitBounds(), Path.Direction.CW);

		return dstPath;
	}

}
