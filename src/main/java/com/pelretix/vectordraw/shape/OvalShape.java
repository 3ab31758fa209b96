/*
 * Represents a stateless ellipse that can describe itself in two ways: as an editable node path
 * built from four cubic Bézier quarters, or as an Android oval filling the unit bounds.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePath;

public final class OvalShape extends Shape {

	OvalShape() { }

	@Override
	public boolean usesCustomGeometry() {
		return true;
	}

	@Override
	public Shape copy() {
		// The class has no fields, so sharing this instance is equivalent to copying it.
		return this;
	}

	@Override
	public LinePath toGeometry(float centerX, float centerY, float width, float height) {
		final float halfWidth = width * 0.5f;
		final float halfHeight = height * 0.5f;
		// control point distance for approximating a quarter ellipse with a cubic curve
		final float factor = 0.55191505f;
		final float rx = halfWidth * factor;
		final float ry = halfHeight * factor;
		// The path starts at the rightmost point and runs through the top (centerY - halfHeight),
		// the left and the bottom, then ends back at the start. For width 100 and height 60, the
		// control offsets are rx ≈ 27.6 and ry ≈ 16.6.
		LinePath path = new LinePath(
				centerX + halfWidth, centerY,
				centerX + halfWidth, centerY - ry,
				centerX + rx, centerY - halfHeight,
				centerX, centerY - halfHeight);

		path.cubicTo(
				centerX - rx, centerY - halfHeight,
				centerX - halfWidth, centerY - ry,
				centerX - halfWidth, centerY);

		path.cubicTo(
				centerX - halfWidth, centerY + ry,
				centerX - rx, centerY + halfHeight,
				centerX, centerY + halfHeight);

		path.cubicTo(
				centerX + rx, centerY + halfHeight,
				centerX + halfWidth, centerY + ry,
				centerX + halfWidth, centerY);

		path.closeLoopShared();

		path.getNode(0).setType(ArrowTypes.ArrowStyle.StraightLs);
		path.getNode(1).setType(ArrowTypes.ArrowStyle.StraightLs);
		path.getNode(2).setType(ArrowTypes.ArrowStyle.StraightLs);
		path.getNode(3).setType(ArrowTypes.ArrowStyle.StraightLs);

		return path;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Oval;
	}

	@Override
	public Path toPath(Path path) {
		if (path == null)
			path = new Path();
		path.addOval(getUnitBounds(), Path.Direction.CCW);
		return path;
	}

}
