/*
 * Describes a four-point kite outline whose top and bottom points and side points are placed by
 * two balances, each kept as a packed percent for editing and saving and as a fraction for
 * drawing. Every writer of a percent (constructors, ofBalances, setParameter, parse) also sets the
 * matching fraction, so the geometry matches what writeTo saves. addLines turns the fractions into
 * corner points, and toPath passes them through a pooled PathBuilder into an Android Path.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

public class KiteShape  extends Shape {

	public static final int pBalance = 0;
	public static final int pBalanceVert = 1;

	private float horizontalBalance;
	/**
	 * The 50% and 75% defaults put the top and bottom points mid-width and the side points 75% of
	 * the way along the height.
	 */
	private int horizontalPercent = NumberUtil.packFloat(50.0f);
	private float verticalBalance;
	private int verticalPercent = NumberUtil.packFloat(75.0f);

	public KiteShape() {
		horizontalBalance = NumberUtil.toFloat(horizontalPercent) / 100f;
		verticalBalance = NumberUtil.toFloat(verticalPercent) / 100f;
	}

	public KiteShape(KiteShape source) {
		horizontalBalance = source.horizontalBalance;
		horizontalPercent = source.horizontalPercent;
		verticalBalance = source.verticalBalance;
		verticalPercent = source.verticalPercent;
	}

	/**
	 * The arguments are clamped to 0..100 and packed as percents, so 30 becomes 30% and a fraction
	 * of 0.3.
	 */
	public static KiteShape ofBalances(float horizontalBalance, float verticalBalance) {
		KiteShape kite = new KiteShape();
		kite.horizontalPercent = NumberUtil.packFloat(Math.min(100f, Math.max(horizontalBalance, 0f)));
		kite.horizontalBalance = NumberUtil.toFloat(kite.horizontalPercent) / 100f;
		kite.verticalPercent = NumberUtil.packFloat(Math.min(100f, Math.max(verticalBalance, 0f)));
		kite.verticalBalance = NumberUtil.toFloat(kite.verticalPercent) / 100f;
		return kite;
	}

	@Override
	public boolean isPolygonal() {
		return true;
	}

	public Shape copy() {
		return new KiteShape(this);
	}

	@Override
	public float getScale() {
		return 1f;
	}

	@Override
	public Parameter getParameter(int id) {
		switch (id) {
			case pBalance: return new PercentRow(id, "Horizontal balance", horizontalPercent, 0f, 100f);
			case pBalanceVert: return new PercentRow(id, "Vertical balance", verticalPercent, 0f, 100f);
			default:
		}
		return super.getParameter(id);
	}

	@Override
	public int getParameterCount() {
		return 2;
	}

	@Override
	public boolean addLines(PathBuilder path) {
		// With unit size u, the corners lie on a square of side u centred on the origin. For u = 2
		// and the default fractions, x = -1 + 2*0.5 = 0 and y = -1 + 2*0.75 = 0.5, which gives the
		// points (0,-1), (1,0.5), (0,1) and (-1,0.5).
		final double offset = -0.5 * getUnitSize();
		double x = offset + getUnitSize() * horizontalBalance;
		double y = offset + getUnitSize() * verticalBalance;
		path.reset(Path.FillType.WINDING);
		path.addPoint(x, offset);
		path.addPoint(-offset, y);
		path.addPoint(x, -offset);
		path.addPoint(offset, y);
		return true;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.Kite;
	}

	@Override
	public Path toPath(Path path) {
		if (path == null)
			path = new Path();
		// addLines here always returns true, so the pooled builder is always recycled after it is
		// appended.
		PathBuilder builder = PathBuilder.obtain();
		if (addLines(builder)) {
			builder.appendTo(path);
			PathBuilder.recycle(builder);
		}
		return path;
	}

	@Override
	public void setParameter(Parameter param) {
		switch (param.getId()) {
			// The packed percent is stored as is, and the fraction is derived from it by the same
			// conversion the constructor uses.
			case pBalance:
				this.horizontalPercent = param.getInt2();
				horizontalBalance = NumberUtil.toFloat(horizontalPercent) / 100f;
				break;
			case pBalanceVert:
				this.verticalPercent = param.getInt2();
				verticalBalance = NumberUtil.toFloat(verticalPercent) / 100f;
				break;
			default:
		}
	}

	public boolean parse(TokenReader tr) throws IOException {
		if (!tr.acceptChar('{'))
			return false;
		// Mark 7 and later store both packed percents in horizontal, vertical order. Mark 6 stored
		// only the vertical fraction, so the horizontal one is fixed at 0.5. Earlier marks stored
		// the vertical fraction and then the horizontal one.
		if (tr.getMark() >= 7) {
			horizontalPercent = tr.readDecimalUntil(',');
			verticalPercent = tr.readDecimalUntil('}');
		} else {
			// older formats store plain fractions
			if (tr.getMark() >= 6) {
				verticalBalance = Float.parseFloat(tr.readUntil('}'));
				horizontalBalance = 0.5f;
			} else {
				verticalBalance = Float.parseFloat(tr.readUntil(','));
				horizontalBalance = Float.parseFloat(tr.readUntil('}'));
			}
			horizontalPercent = NumberUtil.packFloat(horizontalBalance * 100f);
			verticalPercent = NumberUtil.packFloat(verticalBalance * 100f);
		}
		// The fractions are rebuilt from the packed percents, so old-format values go through the
		// same packing as values read from new files.
		horizontalBalance = NumberUtil.toFloat(horizontalPercent) / 100f;
		verticalBalance = NumberUtil.toFloat(verticalPercent) / 100f;
		return true;
	}

	@Override
	public void writeTo(XmlWriter xw) {
		// Writes {horizontal,vertical}, the layout that parse reads for mark 7 and later.
		xw.writeChar('{');
		xw.writeIntWide(horizontalPercent);
		xw.writeChar(',');
		xw.writeIntWide(verticalPercent);
		xw.writeChar('}');
	}


}
