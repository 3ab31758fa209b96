/*
 * Generates a regular polygon from a side count and a rotation: addLines builds straight-line
 * points and toPath turns them into an Android Path. The rotation is held as integer steps plus
 * the float degrees derived from them. The fitToBounds flag decides whether the points are passed
 * to fitInto or to setCentered. It also drives isInverted and isResizable, and it is the only
 * state copyStateFrom carries over from another polygon.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.IntOption;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.units.AngleUtil;

import java.io.IOException;

public class PolygonShape extends Shape {
	private boolean fitToBounds;
	private int sides;
	private float rotation;
    private int rotationSteps;

	PolygonShape() {
		fitToBounds = true;
		sides = 5;
		rotation = 0;
        rotationSteps = 0;
	}
	PolygonShape(PolygonShape other) {
		fitToBounds = other.fitToBounds;
		sides = other.sides;
		rotation = other.rotation;
        rotationSteps = other.rotationSteps;
		fitToBounds = other.fitToBounds;
	}
	public static PolygonShape create(int sides, float rotationVal)
	{
		PolygonShape shape = new PolygonShape();

		shape.sides = sides;
        shape.rotationSteps = AngleUtil.floatToAngle(rotationVal);
		shape.rotation = AngleUtil.angleToFloat(shape.rotationSteps);
		return shape;
	}

	@Override
	public boolean isPolygonal(){ return true; }

	@Override
	public Shape copy() {
		return new PolygonShape(this);
	}

	@Override
	public Parameter getParameter(int index) {

		switch (index) {
		case 0:
			return new BooleanParameter(index, "Fit to Bounds", fitToBounds);
		case 1:
			return new IntOption(index, "Sides", sides, 3, 30, false);
		case 2:
			return AngleRow.createWrapping(index, "Rotation", rotationSteps);
		default:
			return null;
		}
	}

	@Override
	public int getParameterCount() {
		return 3;
	}

	@Override
    public boolean addLines(PathBuilder pathBuilder) {
		// Fewer than three sides produce no points, and toPath then returns dstPath with nothing
		// added.
		if (sides < 3) return false;

		final double bounds = Shape.getUnitSize();
		double arc = Math.toRadians(360);
		double deltaArc = arc / sides;

		// start angle offset by the rotation
		double theta = Math.toRadians(90 - rotation);

		// Vertices lie on a circle of radius 1, half the unit size 2. For 4 sides and rotation 0,
		// theta steps through 90, 180, 270 and 360 degrees, giving about (0,1), (-1,0), (0,-1) and
		// (1,0).
		final double radius =  0.5 * bounds;
		pathBuilder.reset(Path.FillType.WINDING);

		pathBuilder.addPoint(Math.cos(theta) * radius, Math.sin(theta) * radius);
        for (int i = 1; i < sides; i++){
			theta += deltaArc;
			pathBuilder.addPoint(Math.cos(theta) * radius, Math.sin(theta) * radius);
		}

		if (fitToBounds)
			pathBuilder.fitInto(bounds, bounds);
		else
			pathBuilder.setCentered(bounds);

		return true;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Polygon;
	}

	@Override
	public Path toPath(Path dstPath) {
		if (dstPath == null) dstPath = new Path();

		PathBuilder pathBuilder = PathBuilder.obtain();
		if (addLines(pathBuilder)) {
            pathBuilder.appendTo(dstPath);
            PathBuilder.recycle(pathBuilder);
        }
		return dstPath;
	}

	@Override
	public boolean isInverted() {
		return !fitToBounds;
	}

	@Override
	public void copyStateFrom(Shape existingShape) {
		if (existingShape instanceof PolygonShape) {
			PolygonShape otherShape = (PolygonShape)existingShape;

			fitToBounds = otherShape.fitToBounds;
		}
	}

	@Override
	public void setParameter(Parameter source) {
		switch (source.getId()) {
		case 0:
			this.fitToBounds = source.getBoolean2();
			break;
		case 1:
			// The side count is stored as given; addLines refuses any count under 3.
			this.sides = source.getInt2();
			break;
        case 2:
            this.rotationSteps = source.getInt2();
            this.rotation = AngleUtil.angleToFloat(this.rotationSteps);
            break;

		// Unknown ids are ignored here rather than passed to the base class.
		default:
			break;
		}
	}

	@Override
	public boolean parse(TokenReader reader) throws IOException {
		if (!reader.acceptChar('{')) return false;

		sides = Integer.parseInt(reader.readUntil(','));
        // Below mark 17 only sides and rotation are stored, so fitToBounds falls back to true.
        // From mark 17 on, a third boolean field follows.
        if (reader.getMark() < 17) {
            rotationSteps = reader.readCodeUntil('}');
            fitToBounds = true;
        }
        else {
            rotationSteps = reader.readCodeUntil(',');
            fitToBounds = reader.readBooleanUntil('}');
        }
        // marks below 10 stored the rotation negated
        if (reader.getMark() < 10) {
            // The negated float is re-encoded so that the stored steps carry the corrected sign as
            // well.
            rotation = -1 * AngleUtil.angleToFloat(rotationSteps);
            rotationSteps = AngleUtil.floatToAngle(rotation);
        }
        else {
            rotation = AngleUtil.angleToFloat(rotationSteps);
        }
		return true;
	}

	@Override
	public boolean isResizable() { return !fitToBounds; }

	@Override
	public boolean isRotatable() { return true; }

	@Override
	public void writeTo(XmlWriter writer) {
		// Always writes all three fields, which is the layout parse expects at mark 17 and above.
		writer.writeChar('{');
		writer.writeInt(sides);
        writer.writeChar(',');
        writer.writeIntPacked(rotationSteps);
        writer.writeChar(',');
		writer.writeBoolean(fitToBounds);
        writer.writeChar('}');
	}
}
