/*
 * Describes a pie slice by two angles, rotation and sweep. Each angle is kept as an integer step
 * value and as the float degrees that AngleUtil derives from it. Each place that sets an angle
 * (the constructors, create, setParameter and parse) sets the step value first and then recomputes
 * the float from it, so the two stay consistent. The editor works on the step values through two
 * AngleRow parameters, toPath draws from the floats, and writeTo stores only the steps.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.units.AngleUtil;

import java.io.IOException;

/** Defines a pie section shape */
public final class PieShape extends Shape {
	private float rotation;
	private float sweep;
    private int rotationSteps;
    private int sweepSteps;

	PieShape() {
        rotationSteps = AngleUtil.floatToAngle(0);
        sweepSteps = AngleUtil.floatToAngle(315);
        rotation = AngleUtil.angleToFloat(rotationSteps);
        sweep = AngleUtil.angleToFloat(sweepSteps);
	}
	PieShape(PieShape other) {
		this.rotationSteps = other.rotationSteps;
		this.sweepSteps = other.sweepSteps;
		this.rotation = other.rotation;
		this.sweep = other.sweep;
	}
	/**
	 * Each requested angle is converted to steps and back, so the stored floats are the values
	 * recovered from the steps, not the raw arguments.
	 */
	public static PieShape create(float rotationVal, float sweepVal)
	{
		PieShape shape = new PieShape();
        shape.rotationSteps = AngleUtil.floatToAngle(rotationVal);
		shape.rotation = AngleUtil.angleToFloat(shape.rotationSteps);
		shape.sweepSteps = AngleUtil.floatToAngle(sweepVal);
		shape.sweep = AngleUtil.angleToFloat(shape.sweepSteps);

		return shape;
	}
	@Override
	public Shape copy() {
		return new PieShape(this);
	}

	@Override
	public Parameter getParameter(int index) {
		switch (index) {
		case 0:
			return AngleRow.createWrapping(index, "Rotation", rotationSteps);
		case 1:
			return new AngleRow(1, "Sweep angle", sweepSteps, -360f, 360f);
		default:
			return null;
		}
	}

	@Override
	public int getParameterCount() {
		return 2;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Pie;
	}

	@Override
	public Path toPath(Path dstPath) {
		if (dstPath == null) dstPath = new Path();
		// The arc starts at 90 - rotation and is handed the negated sweep. With the defaults
		// (rotation 0, sweep 315) it starts at angle 90, the +y axis, and turns -315 degrees.
		float sweepAbs = Math.abs(sweep);
		// The slice begins at the center; arcTo adds a line from there to the arc start, and the
		// later lineTo returns to the center.
		dstPath.moveTo(0, 0);
		// Path.arcTo treats its sweep mod 360, so a single full-circle arc would collapse. A sweep
		// of magnitude 360 or more is therefore drawn as two half-circles starting at opposite
		// points, turning the way the sign of sweep gives.
		if (sweepAbs >= 360) {
			float sign = Math.signum(sweep);
			dstPath.arcTo(Shape.getUnitBounds(), 90 - rotation, -1 * sign * 180);
			dstPath.arcTo(Shape.getUnitBounds(), 270 - rotation, -1 * sign * 180);
		} else
			dstPath.arcTo(Shape.getUnitBounds(), 90 - rotation, -1 * sweep);
		dstPath.lineTo(0, 0);
		dstPath.close();

		return dstPath;
	}

	@Override
	public void setParameter(Parameter source) {

		switch (source.getId()) {
		case 0:
			this.rotationSteps = source.getInt2();
			this.rotation = AngleUtil.angleToFloat(this.rotationSteps);
			break;
		case 1:
			this.sweepSteps = source.getInt2();
			this.sweep = AngleUtil.angleToFloat(this.sweepSteps);
			break;
		default:
			super.setParameter(source);
			break;
		}
	}

	@Override
	public boolean parse(TokenReader reader) throws IOException {
		if (!reader.acceptChar('{')) return false;
		// Above mark 1 both angles are read as step codes. Otherwise they are plain float degrees,
		// which are then converted to steps.
		if (reader.getMark() > 1) {
            rotationSteps = reader.readCodeUntil(',');
            sweepSteps = reader.readCodeUntil('}');
		}
		else {
            rotation = Float.parseFloat(reader.readUntil(','));
            sweep = Float.parseFloat(reader.readUntil('}'));
            rotationSteps = AngleUtil.floatToAngle(rotation);
            sweepSteps = AngleUtil.floatToAngle(sweep);
		}

        // re-calculate actual values from steps
        rotation = AngleUtil.angleToFloat(rotationSteps);
        sweep = AngleUtil.angleToFloat(sweepSteps);
		return true;
	}

	@Override
	public void writeTo(XmlWriter writer) {
		writer.writeChar('{');
        writer.writeIntPacked(rotationSteps);
        writer.writeChar(',');
        writer.writeIntPacked(sweepSteps);
        writer.writeChar('}');
	}


	public float getRotation() {
		return rotation;
	}
	public float getSweep() {
		return sweep;
	}

}
