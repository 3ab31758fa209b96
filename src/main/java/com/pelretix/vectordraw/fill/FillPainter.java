/*
 * Holds a fill and the Paint it produced, rebuilding the Paint when needed. Picture fills depend
 * on the target size, so updatePaint redraws them on every call; other fills are drawn only once.
 */
package com.pelretix.vectordraw.fill;

import android.graphics.Paint;

import com.pelretix.vectordraw.paintable.MatrixHolder;

public class FillPainter extends MatrixHolder {

	Fill fill = null;
	Paint paint = null;

	public FillPainter() {
	}

	public FillPainter(SolidFill sf) {
		if (sf != null) {
			this.fill = sf;
			this.paint = sf.draw(null, 0f, 0f);
		}
	}

	public Fill getFill() {
		return this.fill;
	}

	public Paint getPaint() {
		return paint;
	}

	public void updatePaint(float width, float height) {
		// The Paint is drawn only when none exists yet, or when the fill is a picture and its
		// matrix follows width and height.
		if (this.fill != null && (this.paint == null || this.fill.isPicture())) {
			this.paint = this.fill.draw(this.paint, width, height);
		}
	}

	public void setFill(Fill f, float width, float height) {
		this.fill = f;
		if (this.fill == null)
			this.paint = null;
		else
			this.paint = this.fill.draw(null, width, height);
	}
}
