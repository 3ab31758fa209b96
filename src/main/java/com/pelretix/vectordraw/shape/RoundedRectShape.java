/*
 * Builds a rectangle whose corners are elliptical curves, with radiusX and radiusY given as
 * percentages of the half-width and half-height. Each radius is kept as packed steps and as a 0 to
 * 1 fraction recovered from them, and every setter refreshes the two together. toGeometry produces
 * a LinePath of four cubic corners joined by straight edges for any center and size, and addCurves
 * draws the same outline in unit space. toPath passes the fractions straight to Path.addRoundRect,
 * which matches because the unit bounds have a half-size of 1.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

/** rounded rectangle shape based on <code>Path.addRoundRect()</code> */
public final class RoundedRectShape extends Shape {

	private float radiusX, radiusY;
    private int radiusXSteps, radiusYSteps;

	RoundedRectShape() {
        radiusXSteps = NumberUtil.packFloat(50);
        radiusX = NumberUtil.toFloat(radiusXSteps) / 100.0f;
        radiusYSteps = NumberUtil.packFloat(50);
        radiusY = NumberUtil.toFloat(radiusYSteps) / 100.0f;
	}
	RoundedRectShape(RoundedRectShape other) {
		this.radiusXSteps = other.radiusXSteps;
        this.radiusX = other.radiusX;
		this.radiusYSteps = other.radiusYSteps;
        this.radiusY = other.radiusY;
	}
	public static RoundedRectShape create(float radiusXval, float radiusYval)
	{
		RoundedRectShape shape = new RoundedRectShape();

        // Both arguments are clamped to 0 to 100 percent before packing.
        radiusXval = Math.min(100.0f, Math.max(radiusXval, 0));
        shape.radiusXSteps = NumberUtil.packFloat(radiusXval);
		shape.radiusX = NumberUtil.toFloat(shape.radiusXSteps) / 100.0f;
        radiusYval = Math.min(100.0f, Math.max(radiusYval, 0));
        shape.radiusYSteps = NumberUtil.packFloat(radiusYval);
		shape.radiusY = NumberUtil.toFloat(shape.radiusYSteps) / 100.0f;
		return shape;
	}

	@Override
	public boolean usesCustomGeometry() { return true; }

	@Override
	public Shape copy() {
		return new RoundedRectShape(this);
	}

	@Override
	public LinePath toGeometry(float centerX, float centerY, float width, float height) {
		float leftX = centerX - (0.5f * width);
		float rightX = centerX + (0.5f * width);
		float upperY = centerY - (0.5f * height);
		float lowerY = centerY + (0.5f * height);
        float crnX = radiusX;
        float crnY = radiusY;
        // offsX is half the length of the straight top and bottom edges, because the x corner
        // radius is crnX * width * 0.5. Width 4 and crnX 0.5 give a radius of 1 and offsX of 1, so
        // the top edge runs from centerX - 1 to centerX + 1 and each corner reaches 2 out. At crnX
        // 1 the straight edges vanish; at 0 the handles shrink to zero and the corners are sharp.
        float offsX = (width - (crnX * width))  * 0.5f;
        float offsY = (height - (crnY * height)) * 0.5f;
        // determine curve length multiplier for x/y respectively
        float factorX = crnX * width * 0.5f * 0.55191502449f;
        float factorY = crnY * height * 0.5f * 0.55191502449f;

        float x0 = centerX + offsX;
        float y0 = upperY;
		// The outline starts where the top straight edge meets the top-right corner and runs
		// clockwise in y-down coordinates: corner, right edge, corner, bottom edge, and so on. It
		// ends with a line back to the start before closeLoopShared.
		LinePath geometry = new LinePath(x0, y0, x0 + factorX, y0, rightX, centerY - offsY - factorY, rightX, centerY - offsY);
        geometry.lineTo(rightX, centerY + offsY);
        geometry.cubicTo(rightX, centerY + offsY + factorY, x0 + factorX, lowerY, x0, lowerY);
        geometry.lineTo(centerX - offsX, lowerY);
        geometry.cubicTo(centerX - offsX - factorX, lowerY, leftX, centerY + offsY + factorY, leftX, centerY + offsY);
        geometry.lineTo(leftX, centerY - offsY);
        geometry.cubicTo(leftX, centerY - offsY - factorY, centerX - offsX - factorX, upperY, centerX - offsX, upperY);
        geometry.lineTo(x0, upperY);
        geometry.closeLoopShared();

		return geometry;
	}

	@Override
	public Parameter getParameter(int index) {
		switch (index) {
		case 0:
			return new PercentRow(index, "Radius X", radiusXSteps, 0f, 100f);
		case 1:
			return new PercentRow(index, "Radius Y", radiusYSteps, 0f, 100f);
		default:
			return super.getParameter(index);
		}
	}

	@Override
	public int getParameterCount() {
		return 2;
	}

	@Override
	public boolean addCurves(VectorPath pathBuilder) {
		float bounds = Shape.getUnitSize();
		float edge = bounds * 0.5f;

		// resetSquare receives the unit size 2, so each coordinate below lies between -1 and 1.
		pathBuilder.resetSquare(Path.FillType.WINDING, Shape.getUnitSize());

        float crnX = radiusX;
        float crnY = radiusY;

        float offsX = (bounds - (crnX * bounds)) * 0.5f;
        float offsY = (bounds - (crnY * bounds)) * 0.5f;

        // determine curve length multiplier for x/y respectively
        float factorX = crnX * bounds * 0.5f * 0.55191502449f;
        float factorY = crnY * bounds * 0.5f * 0.55191502449f;

        float x0 = 0 + offsX;
        // y0 equals -edge, so it also serves as the left x coordinate in the later calls.
        double y0 = 0 - edge;
        pathBuilder.moveTo(x0, y0);
        pathBuilder.cubicTo(x0 + factorX, y0, edge, 0 - offsY - factorY, edge, 0 - offsY );
        pathBuilder.lineTo(edge, 0 + offsY );
        pathBuilder.cubicTo(edge, 0 + offsY + factorY , x0 + factorX, edge, x0, edge);
        pathBuilder.lineTo(0 - offsX, edge );
        pathBuilder.cubicTo(0 - offsX - factorX, edge, y0, 0 + offsY + factorY, y0, 0 + offsY );
        pathBuilder.lineTo(y0, 0 - offsY );
        pathBuilder.cubicTo(y0, 0 - offsY - factorY , 0 - offsX - factorX, y0, 0 - offsX, y0);
        pathBuilder.close();
		return true;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.RoundedRectangle;
	}

	@Override
	public Path toPath(Path dstPath) {
		if (dstPath == null) dstPath = new Path();
		// With unit bounds of size 2, the corner radius in addCurves is radiusX * 2 * 0.5, which
		// is exactly radiusX, so passing the fractions here gives the same corners.
		dstPath.addRoundRect(Shape.getUnitBounds(), radiusX, radiusY, Path.Direction.CW);

		return dstPath;
	}

	@Override
	public void setParameter(Parameter source) {

		switch (source.getId()) {
		case 0:
			this.radiusXSteps = source.getInt2();
			this.radiusX = NumberUtil.toFloat(this.radiusXSteps) / 100.0f;
			break;
		case 1:
			this.radiusYSteps = source.getInt2();
			this.radiusY = NumberUtil.toFloat(this.radiusYSteps) / 100.0f;
			break;
		default:
			super.setParameter(source);
			break;
		}
	}

	@Override
	public boolean parse(TokenReader reader) throws IOException {
		if (! reader.acceptChar('{')) return false;
		// From mark 8 on, the packed percentages are read. Below mark 8 the file holds fractions,
		// which are scaled by 100 before packing.
		if (reader.getMark() >= 8) {
            this.radiusXSteps = reader.readDecimalUntil(',');
            this.radiusYSteps = reader.readDecimalUntil('}');
        }
        else {
            this.radiusX = Float.parseFloat(reader.readUntil(','));
            this.radiusY = Float.parseFloat(reader.readUntil('}'));
            this.radiusXSteps = NumberUtil.packFloat(radiusX * 100);
            this.radiusYSteps = NumberUtil.packFloat(radiusY * 100);
        }
		this.radiusX = NumberUtil.toFloat(this.radiusXSteps) / 100f;
		this.radiusY = NumberUtil.toFloat(this.radiusYSteps) / 100f;
		return true;
	}

	@Override
	public void writeTo(XmlWriter writer) {
		writer.writeChar('{');
        // Writes the packed steps, the format parse reads from mark 8 on.
        writer.writeIntWide(radiusXSteps);
        writer.writeChar(',');
		writer.writeIntWide(radiusYSteps);
        writer.writeChar('}');
	}

	public float getRadiusX() { return radiusX; }
	public float getRadiusY() { return radiusY; }
}
