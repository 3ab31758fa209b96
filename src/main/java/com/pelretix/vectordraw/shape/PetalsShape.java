/*
 * Builds a flower outline by drawing one petal in unit coordinates, stamping rotated copies of it
 * around the origin, and then fitting the result to the unit size. Three thickness settings are
 * kept as packed percents for editing and saving and as derived ratios for drawing, and every
 * writer updates both. The petal type picks a full petal or only its left or right half, the petal
 * count sets how many copies are placed, and the filled flag picks the fill rule. toPath runs
 * addCurves on the first pooled VectorPath, while addCurves borrows the second pooled path for the
 * single petal.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.IntOption;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

public class PetalsShape extends Shape {

	/**
	 * These ids index the editor rows; getParameterCount reports six, matching ids 0 to 5.
	 */
	public static final int pPetalType = 0;
	public static final int pPetalCount = 2;
	public static final int pFilled = 1;
	public static final int pInnerThickness = 3;
	public static final int pOuterThickness = 4;
	public static final int pCentreRadius = 5;

	/**
	 * This is the upper limit for the petal editor and for counts read by parse; of and
	 * setParameter do not apply it.
	 */
	private static final int maxPetalCount = 30;

	private int petalType = 0;
	private int petalCount = 6;
	private boolean filled = true;

	private int innerThickness = NumberUtil.packFloat(25.0f);
	private int outerThickness = NumberUtil.packFloat(25.0f);
	private int centreRadius = NumberUtil.packFloat(0f);

	private float innerThicknessRatio = NumberUtil.toFloat(innerThickness) / 100f;
	private float outerThicknessRatio = NumberUtil.toFloat(outerThickness) / 100f;
	private float centreRadiusRatio = NumberUtil.toFloat(centreRadius) / 100f;


	PetalsShape() {
	}

	PetalsShape(PetalsShape source) {
		petalType = source.petalType;
		petalCount = source.petalCount;
		filled = source.filled;
		innerThickness = source.innerThickness;
		outerThickness = source.outerThickness;
		centreRadius = source.centreRadius;
		innerThicknessRatio = source.innerThicknessRatio;
		outerThicknessRatio = source.outerThicknessRatio;
		centreRadiusRatio = source.centreRadiusRatio;
	}

	/**
	 * Only the three percentages are clamped to 0..100; petalType and petalCount are stored as
	 * given.
	 */
	public static PetalsShape of(int petalType, boolean filled, int petalCount, float innerThicknessPercent, float outerThicknessPercent, float centreRadiusPercent) {
		PetalsShape p = new PetalsShape();
		p.petalType = petalType;
		p.petalCount = petalCount;
		p.filled = filled;
		p.innerThickness = NumberUtil.packFloat(Math.min(100f, Math.max(innerThicknessPercent, 0f)));
		p.outerThickness = NumberUtil.packFloat(Math.min(100f, Math.max(outerThicknessPercent, 0f)));
		p.centreRadius = NumberUtil.packFloat(Math.min(100f, Math.max(centreRadiusPercent, 0f)));
		p.innerThicknessRatio = NumberUtil.toFloat(p.innerThickness) / 100f;
		p.outerThicknessRatio = NumberUtil.toFloat(p.outerThickness) / 100f;
		p.centreRadiusRatio = NumberUtil.toFloat(p.centreRadius) / 100f;
		return p;
	}

	public Shape copy() {
		return new PetalsShape(this);
	}

	@Override
	public Parameter getParameter(int id) {
		switch (id) {
			// Choice indexes 0, 1 and 2 match the full, left and right cases in addCurves.
			case pPetalType: return new ChoiceOption(id, "Petal type", petalType, new String [] {"full", "left", "right"});
			case pFilled: return new BooleanParameter(id, "Filled", filled);
			case pPetalCount: return new IntOption(id, "Petals", petalCount, 1, maxPetalCount, false);
			case pInnerThickness: return new PercentRow(id, "Inner thickness", innerThickness, 0f, 100f);
			case pOuterThickness: return new PercentRow(id, "Outer thickness", outerThickness, 0f, 100f);
			case pCentreRadius: return new PercentRow(id, "Centre radius", centreRadius, 0f, 100f);
		}
		return super.getParameter(id);
	}

	@Override
	public int getParameterCount() {
		return 6;
	}

	@Override
	public boolean addCurves(VectorPath outer) {

		// A petal runs along the y axis from (0, centre ratio) to its tip at (0, 1). Inner
		// thickness sets the x offset of the control point near the centre, and outer thickness
		// sets it near the tip. With the 25% defaults and a centre of 0, the left curve leaves
		// (0,1) toward (-0.25,1) and reaches (0,0) by way of (-0.25,0).
		double thicknessRatio = innerThicknessRatio;
		double exteriorRatio = outerThicknessRatio;
		double centreRatio = centreRadiusRatio;

		VectorPath petals = VectorPath.obtainSecond();
		petals.resetSquare(Path.FillType.WINDING, 0);
		// An unknown type falls through to the full petal, because default shares the case 0
		// branch.
		switch (petalType) {
			default:
			case 0:
				// full
				petals.moveTo(0, 1);
				petals.cubicTo(0-exteriorRatio, 1, 0-thicknessRatio, centreRatio, 0, centreRatio);
				petals.cubicTo(thicknessRatio, centreRatio, exteriorRatio, 1, 0, 1);
				break;
			case 2:
				// right
				petals.moveTo(0, centreRatio);
				petals.cubicTo(thicknessRatio, centreRatio, exteriorRatio, 1, 0, 1);
				break;
			case 1:
				// left
				petals.moveTo(0, 1);
				petals.cubicTo(0-exteriorRatio, 1, 0-thicknessRatio, centreRatio, 0, centreRatio);
				break;
		}

		petals.close();

		// Filled petals use WINDING, so overlaps stay filled. Unfilled petals use EVEN_ODD, so
		// regions covered by two petals are left empty.
		outer.resetSquare(filled ? Path.FillType.WINDING : Path.FillType.EVEN_ODD, getUnitSize());

		double angle = 0.0f;
		// The copies are spaced evenly: 6 petals give a 60 degree step and are placed at 0, 60,
		// ..., 300 degrees.
		double step = 360.0 / petalCount;

		for (int i = 0; i < petalCount; i++) {
			outer.appendRotated(petals, angle);
			angle += step;
		}
		// The bounds are refreshed after appending, so fitWithin works on the combined outline of
		// all petals.
		outer.updateBounds();
		outer.fitWithin(getUnitSize());
		VectorPath.releaseSecond(petals);

		return true;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Petals;
	}

	@Override
	public Path toPath(Path path) {
		if (path == null)
			path = new Path();
		VectorPath v = VectorPath.obtainFirst();
		if (addCurves(v)) {
			v.toAndroidPath(path);
			VectorPath.releaseFirst(v);
		}
		return path;
	}

	@Override
	public void setParameter(Parameter param) {
		switch (param.getId()) {
			case pPetalType:
				this.petalType = param.getInt2();
				break;
			case pFilled:
				this.filled = param.getBoolean2();
				break;
			case pPetalCount:
				this.petalCount = param.getInt2();
				break;
			case pInnerThickness:
				this.innerThickness = param.getInt2();
				innerThicknessRatio = NumberUtil.toFloat(innerThickness) / 100f;
				break;
			case pOuterThickness:
				this.outerThickness = param.getInt2();
				outerThicknessRatio = NumberUtil.toFloat(outerThickness) / 100f;
				break;
			case pCentreRadius:
				this.centreRadius = param.getInt2();
				centreRadiusRatio = NumberUtil.toFloat(centreRadius) / 100f;
				break;
			default:
				super.setParameter(param);
		}
	}

	public boolean parse(TokenReader tr) throws IOException {
		if (!tr.acceptChar('{'))
			return false;
		// Mark 7 and later files begin with the filled flag; older files lack it and load
		// unfilled.
		if (tr.getMark() >= 7) {
			this.filled = tr.readBooleanUntil(',');
		} else {
			this.filled = false;
		}
		this.petalType = tr.readIntUntil(',');
		// Counts above 30 are cut to 30; smaller values, including zero or negative ones, are
		// kept.
		this.petalCount = Math.min(tr.readIntUntil(','), maxPetalCount);
		// Marks above 1 hold packed percents. Earlier marks hold fractions, which are packed here
		// and then re-derived below like values in the new format.
		if (tr.getMark() > 1) {
			innerThickness = tr.readDecimalUntil(',');
			outerThickness = tr.readDecimalUntil(',');
			centreRadius = tr.readDecimalUntil('}');
		} else {
			// older formats store plain fractions
			this.innerThicknessRatio = tr.readFloatUntil(',');
			this.outerThicknessRatio = tr.readFloatUntil(',');
			this.centreRadiusRatio = tr.readFloatUntil('}');
			innerThickness = NumberUtil.packFloat(innerThicknessRatio * 100f);
			outerThickness = NumberUtil.packFloat(outerThicknessRatio * 100f);
			centreRadius = NumberUtil.packFloat(centreRadiusRatio * 100f);
		}
		innerThicknessRatio = NumberUtil.toFloat(innerThickness) / 100f;
		outerThicknessRatio = NumberUtil.toFloat(outerThickness) / 100f;
		centreRadiusRatio = NumberUtil.toFloat(centreRadius) / 100f;
		return true;
	}

	@Override
	public void writeTo(XmlWriter xw) {
		// Always writes the newest layout that parse reads: filled, type and count, then the three
		// packed percents.
		xw.writeChar('{');
		xw.writeBoolean(filled);
		xw.writeChar(',');
		xw.writeInt(petalType);
		xw.writeChar(',');
		xw.writeInt(petalCount);
		xw.writeChar(',');
		xw.writeIntWide(innerThickness);
		xw.writeChar(',');
		xw.writeIntWide(outerThickness);
		xw.writeChar(',');
		xw.writeIntWide(centreRadius);
		xw.writeChar('}');
	}


}
