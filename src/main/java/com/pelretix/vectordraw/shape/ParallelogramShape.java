/*
 * Describes a four-sided slanted box inside a -1..1 square. Its horizontal and vertical slants are
 * kept both as packed percents (-100..100) for editing and saving and as fractions (-1..1) for
 * drawing. Every writer updates the percent and the fraction of an axis together. addLines and
 * toPath each compute the same four corners on their own, one into a PathBuilder and one straight
 * into an Android Path, so any change to the geometry has to be made in both.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

public class ParallelogramShape extends Shape {

	protected float horizontalSlant;
	/**
	 * By default there is a 25% horizontal slant and no vertical slant.
	 */
	protected int horizontalPercent = NumberUtil.packFloat(25.0f);

	protected float verticalSlant;
	protected int verticalPercent = NumberUtil.packFloat(0.0f);

	protected static final int pSlant = 0;
	protected static final int pSlantVert = 1;

	ParallelogramShape() {
		horizontalSlant = NumberUtil.toFloat(horizontalPercent) / 100f;
		verticalSlant = NumberUtil.toFloat(verticalPercent) / 100f;
	}

	ParallelogramShape(ParallelogramShape source) {
		horizontalPercent = source.horizontalPercent;
		horizontalSlant = source.horizontalSlant;
		verticalPercent = source.verticalPercent;
		verticalSlant = source.verticalSlant;
	}

	public static ParallelogramShape ofSlants(float horizontalSlant, float verticalSlant) {
		ParallelogramShape p = new ParallelogramShape();
		// The slants are clamped to -100..100 percent; a negative slant makes the shape lean the
		// other way.
		p.horizontalPercent = NumberUtil.packFloat(Math.min(100f, Math.max(horizontalSlant, -100f)));
		p.horizontalSlant = NumberUtil.toFloat(p.horizontalPercent) / 100f;
		p.verticalPercent = NumberUtil.packFloat(Math.min(100f, Math.max(verticalSlant, -100f)));
		p.verticalSlant = NumberUtil.toFloat(p.verticalPercent) / 100f;
		return p;
	}

	@Override
	public boolean isPolygonal() {
		return true;
	}

	public Shape copy() {
		return new ParallelogramShape(this);
	}

	@Override
	public Parameter getParameter(int id) {
		switch (id) {
			case pSlant: return new PercentRow(id, "Horizontal slant", horizontalPercent, -100f, 100f);
			case pSlantVert: return new PercentRow(id, "Vertical slant", verticalPercent, -100f, 100f);
			default:
		}
		// Ids other than the two slants yield null here and are not passed on to the superclass.
		return null;
	}

	@Override
	public int getParameterCount() {
		return 2;
	}

	@Override
	public boolean addLines(PathBuilder path) {
		// A slant s moves one pair of opposite corners inward by 2s along its axis. Example with s
		// = 0.25 and a vertical slant of 0: the points are (-1,-1), (-0.5,1), (1,1) and (0.5,-1),
		// so the top edge spans -1..0.5 and the bottom edge spans -0.5..1.
		double ax, ay, dx, dy, bx, by, cx, cy;
		// A negative slant moves the other pair and mirrors the lean: s = -0.25 gives the x values
		// -0.5, -1, 0.5 and 1 in point order.
		if (horizontalSlant < 0f) {
			ax = -1f - horizontalSlant * 2f;
			dx = 1f;
			bx = 1f + horizontalSlant * 2f;
			cx = -1f;
		} else {
			ax = -1f;
			dx = 1f - horizontalSlant * 2f;
			bx = 1f;
			cx = -1f + horizontalSlant * 2f;
		}
		if (verticalSlant < 0f) {
			ay = -1f - verticalSlant * 2f;
			by = 1f + verticalSlant * 2f;
			cy = 1f;
			dy = -1f;
		} else {
			ay = -1f;
			by = 1f;
			cy = 1f - verticalSlant * 2f;
			dy = -1f + verticalSlant * 2f;
		}
		// The corners are added in a, c, b, d order. This traces the same outline as toPath's a,
		// b, c, d order, because the letters b and c are swapped between the two methods.
		path.reset(Path.FillType.WINDING);
		path.addPoint(ax, ay);
		path.addPoint(cx, cy);
		path.addPoint(bx, by);
		path.addPoint(dx, dy);
		return true;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Parallelogram;
	}

	@Override
	public Path toPath(Path path) {
		if (path == null)
			path = new Path();
		float ax, ay, bx, by, cx, cy, dx, dy;
		if (horizontalSlant < 0f) {
			ax = -1f - horizontalSlant * 2f;
			bx = -1f;
			cx = 1f + horizontalSlant * 2f;
			dx = 1f;
		} else {
			ax = -1f;
			bx = -1f + horizontalSlant * 2f;
			cx = 1f;
			dx = 1f - horizontalSlant * 2f;
		}
		if (verticalSlant < 0f) {
			ay = -1f - verticalSlant * 2f;
			by = 1f;
			cy = 1f + verticalSlant * 2f;
			dy = -1f;
		} else {
			ay = -1f;
			by = 1f - verticalSlant * 2f;
			cy = 1f;
			dy = -1f + verticalSlant * 2f;
		}
		path.moveTo(ax, ay);
		path.lineTo(bx, by);
		path.lineTo(cx, cy);
		path.lineTo(dx, dy);
		path.close();
		return path;
	}

	@Override
	public void setParameter(Parameter param) {
		switch (param.getId()) {
			case pSlant:
				this.horizontalPercent = param.getInt2();
				horizontalSlant = NumberUtil.toFloat(horizontalPercent) / 100f;
				break;
			case pSlantVert:
				this.verticalPercent = param.getInt2();
				verticalSlant = NumberUtil.toFloat(verticalPercent) / 100f;
				break;
			default:
				super.setParameter(param);
		}
	}

	public boolean parse(TokenReader tr) throws IOException {
		if (!tr.acceptChar('{'))
			return false;
		// Marks above 1 store packed percents. Mark 1 and earlier store plain fractions, which are
		// packed and then re-derived so they match values in the new format.
		if (tr.getMark() > 1) {
			horizontalPercent = tr.readDecimalUntil(',');
			horizontalSlant = NumberUtil.toFloat(horizontalPercent) / 100f;
			verticalPercent = tr.readDecimalUntil('}');
		} else {
			// older formats store plain fractions
			horizontalSlant = Float.parseFloat(tr.readUntil(','));
			verticalSlant = Float.parseFloat(tr.readUntil('}'));
			horizontalPercent = NumberUtil.packFloat(horizontalSlant * 100f);
			horizontalSlant = NumberUtil.toFloat(horizontalPercent) / 100f;
			verticalPercent = NumberUtil.packFloat(verticalSlant * 100f);
		}
		// Both branches share this step; the horizontal fraction has already been rebuilt inside
		// each branch.
		verticalSlant = NumberUtil.toFloat(verticalPercent) / 100f;
		return true;
	}

	@Override
	public void writeTo(XmlWriter xw) {
		xw.writeChar('{');
		xw.writeIntWide(horizontalPercent);
		xw.writeChar(',');
		xw.writeIntWide(verticalPercent);
		xw.writeChar('}');
	}


}
