/*
 * Models a disc with a concentric circular hole whose size is set by a thickness percentage. The
 * thickness is stored as packed steps from NumberUtil and as a 0 to 1 fraction, found by dividing
 * the unpacked value by 100. toPath draws from the fraction, while the editor, parse and writeTo
 * use the steps.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

/** Circular ring containing circular hole */
public class RingShape extends Shape {
	private float thickness;
    private int thicknessSteps;

	public RingShape() {
        this.thicknessSteps = NumberUtil.packFloat(50);
		this.thickness = NumberUtil.toFloat(this.thicknessSteps) / 100f;
	}
	public RingShape(RingShape other) {
		this.thicknessSteps = other.thicknessSteps;
        this.thickness = other.thickness;
	}
	public static RingShape create(float thicknessValue)
	{
        // The requested thickness is clamped to 0 to 100 percent before packing.
        float newThickness = Math.min(100.0f, Math.max(thicknessValue, 0));
		RingShape shape = new RingShape();
        shape.thicknessSteps = NumberUtil.packFloat(newThickness);
		shape.thickness = NumberUtil.toFloat(shape.thicknessSteps) / 100f;
		return shape;
	}

	@Override
	public Shape copy() {
		return new RingShape(this);
	}

	/** parameter scale for controllers */
	@Override
	public float getScale() {
		return 1;
	}

	@Override
	public Parameter getParameter(int index) {
		switch (index) {
		case 0:
			return new PercentRow(index, "Thickness", thicknessSteps, 1f, 100f);
		default:
			// Any index other than 0 falls back to the base class, which returns null.
			return super.getParameter(index);
		}
	}

	@Override
	public int getParameterCount() {
		return 1;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Ring;
	}

	@Override
	public Path toPath(Path dstPath) {
		if (dstPath == null) dstPath = new Path();

		dstPath.setFillType(Path.FillType.WINDING);
		float bounds = Shape.getUnitSize() * 0.5f;
		dstPath.addCircle(0, 0, bounds, Path.Direction.CCW);

		// The outer circle runs counter-clockwise and the inner one clockwise, so under WINDING
		// fill their windings cancel inside the inner circle and leave a hole. Thickness 0.5 gives
		// an inner radius of 0.5 against an outer radius of 1.
		float inset = bounds * (1 - this.thickness);
		dstPath.addCircle(0, 0, inset, Path.Direction.CW);

		return dstPath;
	}

	@Override
	public void setParameter(Parameter source) {

		switch (source.getId()) {
		case 0:
            this.thicknessSteps = source.getInt2();
            this.thickness = NumberUtil.toFloat(this.thicknessSteps) / 100f;
			break;
		default:
			super.setParameter(source);
			break;
		}
	}

	@Override
	public boolean parse(TokenReader reader) throws IOException {
		if (!reader.acceptChar('{')) return false;
        // Above mark 1 the packed percentage is read directly. Otherwise the file holds the
        // fraction, which is scaled by 100 before packing.
        if (reader.getMark() > 1) {
            this.thicknessSteps = reader.readDecimalUntil('}');
        }
        else {
            this.thickness = Float.parseFloat(reader.readUntil('}'));
            this.thicknessSteps = NumberUtil.packFloat(this.thickness * 100);
        }
		this.thickness = NumberUtil.toFloat(this.thicknessSteps) / 100f;
        return true;
	}

	@Override
	public void writeTo(XmlWriter writer) {
		writer.writeChar('{');
        writer.writeIntWide(thicknessSteps);
        writer.writeChar('}');
	}


	/** get the inner diameter ratio */
	public double getInnerRatio() {
		// For example, thickness 0.25 gives an inner ratio of 0.75.
		return (1 - this.thickness);
	}
}
