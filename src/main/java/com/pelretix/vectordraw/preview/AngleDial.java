/*
 * Renders a preview of a placed item: a fixed base rectangle and a movable range rectangle, with
 * the range drawn rotated by angle, a corner mark that takes the flip mode, and anchor markers on
 * each. setRange, setStartMarker, setEndMarker and setLocked only store state, and draw reads all
 * of it, so they take effect on the next draw. Reported width and height are the base size
 * enlarged by 10/9.
 */
package com.pelretix.vectordraw.preview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.anchor.AnchorRenderer;
import com.pelretix.vectordraw.anchor.Placement;
import com.pelretix.vectordraw.anchor.Point;
import com.pelretix.vectordraw.anchor.Size;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.thing.Thing;

/**
 * Draws a base area and a placed, possibly rotated and flipped rectangle inside it,
 * with anchor markers on both.
 */
public class AngleDial extends Thing {

	private final Placement base;
	private final float scale;
	private final float handleSize;
	private float angle;
	private Paint paint;
	private Placement range;
	private boolean locked = false;
	private Anchor startMarker;
	private Anchor endMarker;
	private ItemPlacement.Flip mode = ItemPlacement.Flip.None;

	public AngleDial(float width, float height) {
		super();
		base = new Placement(new Size(width, height));
		// A 300-wide base gives handles of 10, and the outline stroke drawn when rotated is half
		// that.
		handleSize = base.getWidth() / 30.0f;
		// With this factor a 90 by 90 base reports 100 by 100.
		scale = 10.0f / 9.0f;
		paint = PaintFactory.createPaint();
		// range stays null until setRange, and draw passes it straight to AnchorRenderer, so
		// setRange comes before the first draw.
		range = null;

		startMarker = null;
		endMarker = null;
	}

	@Override
	public float getAspectRatio() {
		return 1.0f;
	}

	@Override
	public float getHeight() {
		return base.getHeight() * scale;
	}

	@Override
	public float getWidth() {
		return base.getWidth() * scale;
	}

	@Override
	public void draw(Canvas canvas, Viewport vp) {
		canvas.drawColor(Color.GRAY);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		AnchorRenderer.drawCentredRect(base, 0.0f, canvas, paint);
		paint.setColor(Color.rgb(0x32, 0x32, 0xff));
		AnchorRenderer.drawCentredRect(range, angle, canvas, paint);
		paint.setColor(Color.rgb(0xff, 0xcc, 0x33));
		AnchorRenderer.drawCorner(range, angle, canvas, paint, mode);

		// outline of the unrotated rectangle while it is rotated
		if (angle != 0 && !locked) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(handleSize * 0.5f);
			paint.setColor(Color.BLACK);
			AnchorRenderer.drawCentredRect(range, 0.0f, canvas, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(inactiveColour());
		AnchorRenderer.drawAnchorShape(base, startMarker,0, handleSize, canvas, paint);
		paint.setColor(activeColour());
		// The end marker follows the rotation only when locked; when unlocked it sits on the
		// unrotated rectangle that the outline above shows.
		AnchorRenderer.drawAnchorShape(range, endMarker, locked ? angle : 0, handleSize, canvas, paint);
	}

	public int activeColour() {
		return Color.GREEN;
	}

	public int inactiveColour() {
		return Color.RED;
	}

	public void setRange(float x, float y, float w, float h, float angle, ItemPlacement.Flip mode) {
		// A new Placement is built on each call, and angle and mode replace the previous ones.
		range = new Placement(new Point(x, y), new Size(w, h));
		this.angle = angle;
		this.mode = mode;
	}


	public void setEndMarker(Anchor endMarker) {
		this.endMarker = endMarker;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setStartMarker(Anchor startMarker) {
		this.startMarker = startMarker;
	}
}
