/*
 * ItemSingle places one paintable element in its parent's space and gives it its own fill painter,
 * stroke painter and optional effect. Its width and height come from the element, while the
 * placement holds position, rotation, flip and the requested size. Resizing goes from the
 * placement to the element, which is resolved first, and then to both painters; bounds are then
 * rebuilt by updateGeometry and pushed to the parent. The draw, drawContent and drawStyled methods
 * save canvas state, then translate, rotate and flip, then draw and restore. The mapping methods
 * move points between local and parent space using the same transform.
 */
package com.pelretix.vectordraw.paintable;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.cache.PictureCache;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.util.Copyable;

public class ItemSingle extends DrawableNode {
	/**
	 * Replaced by its own resolve() result before every resize, so later calls work on the
	 * resolved element; getWidth and getHeight read their size from it.
	 */
	protected PaintableBase element;
	/**
	 * Each item owns its painter; the copy constructor builds fresh painters instead of sharing
	 * the source's.
	 */
	protected final FillPainter fill;
	protected final StrokePainter stroke;
	/**
	 * May be null; when non-null and active it renders in place of drawLayers and also widens the
	 * bounds in updateGeometry.
	 */
	protected Effect effect;

	/**
	 * Pushes the placement's size into the resolved element, and touches the painters only when
	 * the element reports that its size changed.
	 */
	public void updateLayout() {
		float width = this.placement.getWidth();
		float height = this.placement.getHeight();
		PaintableBase operative = this.element.resolve();
		this.element = operative;
		if (operative.setSizeIfChanged(width, height)) {
			if (this.element instanceof PaintableText) {
				PaintableText txt = (PaintableText) this.element;
				TextBox tb = txt.getText();
				TextBox.VerticalAlignment vertAlign = tb.getVerticalAlignment();
				// Text may settle at a different size than requested, so alignment can move and
				// resize the placement; width and height are then read again so the painters match
				// the text's real size.
				this.alignVertically(vertAlign, width, height);
				width = this.placement.getWidth();
				height = this.placement.getHeight();
			}
			this.fill.updatePaint(width, height);
			this.stroke.updateSize(width, height);
		}
	}

	/**
	 * Here x and y are the placement's width and height before alignment, and bx and by are the
	 * element's size after its resize. Example: an element height of 120 against a placement
	 * height of 100 gives dy = 10 for Bottom and -10 for Top, which shifts the position by half
	 * the difference; other alignments keep dy at 0.
	 */
	private void alignVertically(TextBox.VerticalAlignment vertAlign, float x, float y) {
		float bx = this.element.getWidth();
		float by = this.element.getHeight();
		float dy = 0;
		switch (vertAlign) {
			case Bottom:
				dy = (by - y) * 0.5F;
				break;
			default:
				break;
			case Top:
				dy = (y - by) * 0.5F;
				break;
		}
		if (dy != 0) {
			App.log("ItemSingle", "translate dy = " + dy);
			this.placement.translate(0, dy);
		}
		App.log("ItemSingle", "ReadBack x,y = (" + bx + "," + by + ")");
		// The placement's size always ends up equal to the element's, whatever the alignment.
		this.placement.setWidth(bx);
		this.placement.setHeight(by);
	}

	public ItemSingle(ItemPlacement placement, PaintableBase elem) {
		super(placement);
		this.fill = new FillPainter();
		this.stroke = new StrokePainter();
		this.effect = null;
		this.element = elem;
		// No stroke or effect is set yet, so the first bounds are just the element's box around
		// the position.
		updateGeometry();
	}

	public ItemSingle(float x, float y, float angle, PaintableBase paintable) {
		// The placement starts with the element's own width and height, so nothing needs resizing
		// here.
		super(x, y, angle, paintable.getWidth(), paintable.getHeight());
		this.fill = new FillPainter();
		this.stroke = new StrokePainter();
		this.effect = null;
		this.element = paintable;
		updateGeometry();
	}

	public ItemSingle(ItemSingle original) {
		super(original);
		this.fill = new FillPainter();
		this.stroke = new StrokePainter();
		this.effect = null;
		// The stroke and fill are frozen and installed through setStroke and setFill so the new
		// painters are sized and the bounds are adjusted.
		this.element = original.element.copy();
		if (original.stroke.getStroke() != null) {
			Copyable copy = original.stroke.getStroke();
			copy.freeze();
			this.setStroke((Stroke) copy);
		}
		if (original.fill.getFill() != null) {
			Copyable copy = original.fill.getFill();
			copy.freeze();
			this.setFill((Fill) copy);
		}
		// The effect goes in last because setEffect prepares it with the item's current stroke,
		// which must already be installed.
		Effect old_eff = original.getEffectCopy();
		this.setEffect(old_eff);
	}

	public void setPosition(float x, float y, float xSize, float ySize) {
		this.placement.setPosition(x, y);
		// setSize resizes the element and the painters and then rebuilds the bounds, so the move
		// is covered by the same invalidation.
		this.setSize(xSize, ySize);
	}

	/**
	 * Unlike updateLayout, the size is written raw and the painters are always refreshed, even
	 * when the element's size did not change.
	 */
	public void doResetLayout() {
		float width = this.placement.getWidth();
		float height = this.placement.getHeight();
		PaintableBase original = this.element.resolve();
		this.element = original;
		original.setSizeRaw(width, height);
		if (this.element instanceof PaintableText) {
			PaintableText txt = (PaintableText) this.element;
			TextBox tb = txt.getText();
			TextBox.VerticalAlignment vertAlign = tb.getVerticalAlignment();
			this.alignVertically(vertAlign, width, height);
			width = this.placement.getWidth();
			height = this.placement.getHeight();
		}
		this.fill.updatePaint(width, height);
		this.stroke.updateSize(width, height);
	}

	public void setFlip(ItemPlacement.Flip mode) {
		this.placement.setFlip(mode);
	}

	@Override
	public void draw(ShapeDrawer drawer) {
		// Precondition: both the drawer and the element must be set.
		App.check(drawer != null && this.element != null);
		drawer.saveState();
		drawer.translateCanvas(this.getX(), this.getY());
		// The order is translate, then rotate, then flip, so the flip acts in the item's rotated
		// frame; mapToParent applies the same steps to points in reverse order.
		drawer.glRotate(this.getRotation());
		ItemPlacement.Flip flip = this.getFlip();
		flip.applyTo(drawer);
		Effect eff = this.effect;
		if (eff == null || !eff.isActive()) {
			this.drawLayers(drawer);
		} else {
			// The effect receives this item's own painters and decides how to draw the layers
			// itself.
			eff.render(drawer, this, this.fill, this.stroke);
		}
		drawer.restoreState();
	}

	public void setRotation(float r) {
		this.placement.setRotation(r);
		this.invalidateBounds();
	}

	@Override
	public void drawContent(ShapeDrawer drawer, Viewport view) {
		App.check(drawer != null && view != null);
		// The bounds are in parent space and already include stroke and effect growth, so an item
		// whose ink could reach the viewport is not culled.
		Bounds proposedBounds = this.getBounds();
		if (!proposedBounds.intersects(view.getBounds())) {
			return;
		}
		drawer.saveState();
		drawer.translateCanvas(this.getX(), this.getY());
		drawer.glRotate(this.getRotation());
		ItemPlacement.Flip flip = this.getFlip();
		flip.applyTo(drawer);
		Effect eff = this.effect;
		if (eff == null || !eff.isActive()) {
			this.drawLayers(drawer);
		} else {
			eff.render(drawer, this, this.fill, this.stroke);
		}
		drawer.restoreState();
	}

	/**
	 * Applies the item transform without saving the canvas, so the caller is responsible for
	 * saving and restoring around it.
	 */
	public void drawTransformed(ShapeDrawer drawer) {
		drawer.translateCanvas(this.getX(), this.getY());
		drawer.glRotate(this.getRotation());
		ItemPlacement.Flip flip = this.getFlip();
		flip.applyTo(drawer);
	}

	@Override
	public void drawStyled(ShapeDrawer drawer, Viewport view, FillPainter fill, StrokePainter stroke) {
		Bounds proposedBounds = this.getBounds();
		if (!proposedBounds.intersects(view.getBounds())) {
			return;
		}
		drawer.saveState();
		drawer.translateCanvas(this.getX(), this.getY());
		drawer.glRotate(this.getRotation());
		ItemPlacement.Flip flip = this.getFlip();
		flip.applyTo(drawer);
		// The fill is drawn only when this item has its own fill paint, even though the caller's
		// fill paint is the one used.
		if (fill != null && this.fill.getPaint() != null) {
			Paint fill_paint = fill.getPaint();
			// Draw fill path
			if (fill_paint != null) {
				drawer.setPaint(fill_paint);
				// draw element
				this.element.draw(drawer, fill);
			}
		}
		if (stroke != null) {
			Paint stroke_paint = stroke.getPaint();
			if (stroke_paint != null) {
				// The caller's stroke paint receives this item's stroke width, or 0 when the item
				// has no stroke, and keeps that width after the call.
				float width = this.stroke.getStroke() != null ? this.stroke.getStroke().getStrokeWidth() : 0;
				stroke_paint.setStrokeWidth(width);
				drawer.setPaint(stroke_paint);
				// draw element
				this.element.draw(drawer, stroke);
				this.element.drawOverlay(drawer, stroke, true);
				App.check(stroke_paint.getStyle() == Paint.Style.STROKE);
			}
		}
		drawer.useBasePaint();
		drawer.restoreState();
	}

	/**
	 * Point order is flip, then rotate, then offset by position. Example: at rotation 90, sin is 1
	 * and cos is 0, so the local point (1,0) becomes (0,1) before the position is added.
	 */
	public void mapToParent(float[] floats) {
		App.check(floats.length >= 2);
		// calculate parent's unrotated point
		ItemPlacement.Flip flip = this.getFlip();
		flip.applyToPoint(floats);
		// calculate parent's rotated point
		float rotation = this.getRotation();
		if (rotation != 0) {
			// The radians value is cast to float before sin and cos, so the angle carries float
			// precision.
			double radians = (float) Math.toRadians(rotation);
			float sin = (float) Math.sin(radians);
			float cos = (float) Math.cos(radians);
			float x = floats[0] * cos - floats[1] * sin;
			float y = floats[1] * cos + floats[0] * sin;
			floats[0] = x;
			floats[1] = y;
		}
		// response should now be in parent's space
		floats[0] += this.getX();
		floats[1] += this.getY();
	}

	/**
	 * Undoes mapToParent in reverse order. Example: at rotation 90, a parent point one unit in y
	 * from the position becomes (0,1), and the -90 rotation (sin -1, cos 0) turns it into (1,0).
	 */
	public void mapToLocal(float[] floats) {
		App.check(floats.length >= 2);
		// map to un-rotated local coordinates
		floats[0] -= this.getX();
		floats[1] -= this.getY();
		// unrotate
		float rotation = this.getRotation();
		if (rotation != 0) {
			double radians = (float) Math.toRadians(-rotation);
			float sin = (float) Math.sin(radians);
			float cos = (float) Math.cos(radians);
			float x = floats[0] * cos - floats[1] * sin;
			float y = floats[1] * cos + floats[0] * sin;
			floats[0] = x;
			floats[1] = y;
		}
		// unflip
		ItemPlacement.Flip flip = this.getFlip();
		flip.applyToPoint(floats);
	}

	/**
	 * Reacts only when the fill is a PictureFill whose bitmap is the changed cache entry; any
	 * other fill or code is ignored.
	 */
	@Override
	public void applyChange(PictureCache.CacheEntry proposedChanged, int code) {
		App.log("ItemSingle", "------\nOnUpdate, \n   Item: " + this.toString() + "\nPicture: " + proposedChanged.toString() + "\n   Code: " + code);
		if (this.fill.getFill() instanceof PictureFill) {
			PictureFill pf = (PictureFill) this.fill.getFill();
			if (pf.getBitmap() == proposedChanged) {
				switch (code) {
					case 0:
						// Code 0 clears the picture and stops if setPicture reports false;
						// otherwise it falls through to code 1, which reinstalls the fill so its
						// paint is rebuilt.
						if (pf.setPicture(null) == false) {
							return;
						}
						App.log("ItemSingle", "Removed");
					case 1:
						this.setFill(pf);
						break;
				}
			}
		}
	}

	/**
	 * Same flip and rotation as mapToParent but without adding the position, which suits direction
	 * vectors.
	 */
	public void rotateVector(float[] floats) {
		App.check(floats.length >= 2);
		// Flip
		this.placement.getFlip().applyToPoint(floats);
		// Rotate
		float rotation = this.getRotation();
		if (rotation != 0) {
			double radians = (float) Math.toRadians(rotation);
			float sin = (float) Math.sin(radians);
			float cos = (float) Math.cos(radians);
			float x = floats[0] * cos - floats[1] * sin;
			float y = floats[1] * cos + floats[0] * sin;
			floats[0] = x;
			floats[1] = y;
		}
	}

	/**
	 * The bounds are rebuilt first so the parent is expanded by the new box, not the stale one.
	 */
	public void invalidateBounds() {
		this.updateGeometry();
		if (this.parent != null) {
			this.parent.markAndExpandBounds(this.bounds);
		}
	}

	/**
	 * Neither the layout nor the bounds are refreshed here, unlike in setPlacement.
	 */
	public void setPlacementRaw(ItemPlacement placement) {
		this.placement.copyFrom(placement);
	}

	@Override
	public void rotateAbout(float cx, float cy, float angle) {
		this.placement.rotateAbout(cx, cy, angle);
	}

	@Override
	public void resizeRotated(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
		this.placement.resizeRotated(x0, y0, x1, y1, x2, y2, x3, y3);
		// Only the layout follows the new corners; this method does not rebuild the bounds.
		this.updateLayout();
	}

	@Override
	public void setPlacement(ItemPlacement placement) {
		this.placement.copyFrom(placement);
		// The layout must come before the bounds, because updateGeometry reads the element's size,
		// which updateLayout sets.
		this.updateLayout();
		this.invalidateBounds();
	}

	@Override
	public void setEffect(Effect effect) {
		// attach a graphic effect to this item
		this.effect = effect;
		if (effect != null) {
			// Passing null removes the effect; the bounds are still rebuilt so the effect's growth
			// is dropped.
			effect.onPrepare(this.stroke.getStroke());
		}
		// effect may change bounds
		this.invalidateBounds();
	}

	@Override
	public void setFill(Fill fill) {
		// The fill painter is sized with the element's current width and height.
		this.fill.setFill(fill, getWidth(), this.getHeight());
	}

	@Override
	public DrawableNode duplicate(boolean hasPartner) {
		ItemSingle iDup = new ItemSingle(this);
		if (hasPartner) {
			// The copy is moved by a sixth of the width and of the height, so it does not sit
			// exactly over the source.
			iDup.moveBy(this.getWidth() / 6f, this.getHeight() / 6f);
			// moveBy only translates the placement, so the bounds are rebuilt here. Example: a 60
			// by 30 source gives a copy offset by (10, 5).
			iDup.updateGeometry();
		}
		return iDup;
	}

	@Override
	public void setBounds(float centreX, float centreY, float width, float height) {
		this.placement.setPosition(centreX, centreY);
		// The position is the centre, and the size goes through the flip-aware setter before the
		// element is laid out.
		this.placement.setSizeFlipped(width, height);
		this.updateLayout();
		this.invalidateBounds();
	}

	@Override
	public void setStroke(Stroke stroke) {
		// store current size
		float old_size = this.getStrokeInternal() != null ? this.getStrokeInternal().getStrokeExtent() : 0;
		float new_size = stroke != null ? stroke.getStrokeExtent() : 0;
		if (old_size != new_size) {
			// expand to size of new stroke
			float delta_size = 0.5F * (new_size - old_size);
			Bounds mybounds = this.bounds;
			mybounds.left -= delta_size;
			mybounds.right += delta_size;
			mybounds.top -= delta_size;
			mybounds.bottom += delta_size;
			if (this.parent != null) {
				// A growing stroke can expand the parent's bounds directly; a shrinking one only
				// marks the parent dirty, since expansion cannot shrink it.
				if (delta_size > 0) {
					this.parent.expandBounds(mybounds);
				} else {
					this.parent.markDirty();
				}
			}
		}
		this.stroke.setStroke(stroke, this.getWidth(), this.getHeight());
		Effect eff = this.effect;
		if (eff != null) {
			// The effect is re-prepared so it sees the new stroke, or null when the stroke is
			// removed.
			eff.onPrepare(stroke);
		}
	}

	@Override
	public void copyPlacementTo(ItemPlacement l) {
		l.copyFrom(this.placement);
	}

	@Override
	public void moveBy(float dx, float dy) {
		this.placement.translate(dx, dy);
	}

	@Override
	public void updateGeometry() {
		float sz_x = this.getHalfWidth();
		float sz_y = this.getHalfHeight();
		// Expand geometry to include peak stroke width
		if (this.stroke.getStroke() != null) {
			float stroke_extent = 0.5F * this.stroke.getStroke().getStrokeExtent();
			sz_x += stroke_extent;
			sz_y += stroke_extent;
		}
		this.bounds.left = -sz_x;
		this.bounds.right = sz_x;
		this.bounds.top = -sz_y;
		this.bounds.bottom = sz_y;
		Effect currentEffect = this.effect;
		if (currentEffect != null && currentEffect.isActive()) {
			currentEffect.applyTo(this.bounds);
			// The flip is needed only after the effect changes the box; the plain box is symmetric
			// about the centre, so flipping it would change nothing.
			ItemPlacement.Flip flip = this.getFlip();
			this.bounds.applyFlip(flip);
		}
		this.bounds.rotate(this.placement.getRotation());
		PaintableBase paintable = this.element;
		if (paintable instanceof PaintablePath) {
			PaintablePath ppath = (PaintablePath) paintable;
			float extent = ppath.getPathData().getStrokeExtent();
			// The path's extent is added after rotation, so it widens the rotated box in parent
			// axes.
			this.bounds.expandAll(extent);
		}
		this.bounds.left += this.placement.getX();
		this.bounds.right += this.placement.getX();
		this.bounds.top += this.placement.getY();
		this.bounds.bottom += this.placement.getY();
	}

	public void drawLayers(ShapeDrawer drawer) {
		// The painter's flags choose the layer order: isFinished draws the stroke under the fill
		// and isReady draws it over.
		if (this.stroke.isFinished()) {
			this.drawStrokeOnly(drawer);
		}
		this.drawFill(drawer);
		if (this.stroke.isReady()) {
			this.drawStrokeOnly(drawer);
		}
	}

	/**
	 * Same layering as drawLayers, with the mask and colour filters applied to each layer only
	 * while it draws.
	 */
	public void drawLayersFiltered(ShapeDrawer drawer, MaskFilter mask, ColorFilter color) {
		if (this.stroke.isFinished()) {
			this.drawStrokeFiltered(drawer, mask, color);
		}
		this.drawFillFiltered(drawer, mask, color);
		if (this.stroke.isReady()) {
			this.drawStrokeFiltered(drawer, mask, color);
		}

	}

	@Override
	public Effect getEffect() {
		return this.effect;
	}

	@Override
	public Fill getFillInternal() {
		// Callers get the fill in frozen form, not the live painter's object.
		return Copyable.toFrozen(this.fill.getFill());
	}

	public void drawWithPaint(ShapeDrawer drawer, int alpha, Paint paint) {
		Paint.Style draw_style;
		PathEffect path_effect = stroke.getPathEffect();
		// The alpha argument is read as a colour int, and only its alpha byte is tested against
		// fully opaque.
		if (Color.alpha(alpha) == 255) {
			// Alpha is fully opaque, no need for layer
			draw_style = paint.getStyle();
			drawer.setPaint(paint);
			if (path_effect != null) {
				// With a dash effect, the fill is drawn first without the effect, then the outline
				// is drawn as a stroke with it; the effect is cleared before the overlay.
				if (this.hasFill()) {
					paint.setStyle(Paint.Style.FILL);
					element.draw(drawer, null);
				}
				paint.setPathEffect(path_effect);
				paint.setStyle(Paint.Style.STROKE);
				element.draw(drawer, null);
				paint.setPathEffect(null);
				element.drawOverlay(drawer, null, true);
			} else {
				// A null style means the item has nothing to draw in this pass.
				Paint.Style myStyle = PaintFactory.styleFor(this.hasFill(), this.hasStroke());
				if (myStyle != null) {
					paint.setStyle(myStyle);
					// draw element
					element.draw(drawer, null);
					element.drawOverlay(drawer, null, true);
				}
			}
			drawer.useBasePaint();
			// The caller's paint gets its original style back, so borrowing it leaves no lasting
			// style change.
			paint.setStyle(draw_style);
		} else {
			// Alpha is semi-transparent, draw to a layer
			draw_style = paint.getStyle();
			drawer.setPaint(paint);
			boolean restore_layer = false;
			if (path_effect != null) {
				if (this.hasFill()) {
					// A layer is opened only for a filled item or a degenerate path; other items
					// draw straight to the canvas at the paint's own alpha.
					restore_layer = drawer.beginAlphaLayer(alpha, paint, this);
					paint.setStyle(Paint.Style.FILL);
					element.draw(drawer, null);
				} else if (this.isDegeneratePath()) {
					restore_layer = drawer.beginAlphaLayer(alpha, paint, this);
				}
				paint.setPathEffect(path_effect);
				paint.setStyle(Paint.Style.STROKE);
				element.draw(drawer, null);
				paint.setPathEffect(null);
				element.drawOverlay(drawer, null, true);
			} else {
				Paint.Style myStyle = PaintFactory.styleFor(this.hasFill(), this.hasStroke());
				if (myStyle != null) {
					if (this.isDegeneratePath()) {
						restore_layer = drawer.beginAlphaLayer(alpha, paint, this);
					}
					paint.setStyle(myStyle);
					element.draw(drawer, null);
					element.drawOverlay(drawer, null, true);
				}
			}
			// The layer is closed only when beginAlphaLayer reported that it opened one.
			if (restore_layer) {
				drawer.endAlphaLayer(alpha, paint, this);
			}
			drawer.useBasePaint();
			paint.setStyle(draw_style);
		}
	}

	public void drawFill(ShapeDrawer drawer) {
		Paint paint = this.fill.getPaint();
		// No fill paint means no fill set, so nothing is drawn.
		if (paint != null) {
			drawer.setPaint(paint);
			this.element.draw(drawer, this.fill);
			drawer.useBasePaint();
		}
	}

	public void drawFillFiltered(ShapeDrawer drawer, MaskFilter mask, ColorFilter color) {
		Paint paint = this.fill.getPaint();
		if (paint != null) {
			drawer.setPaint(paint);
			if (mask != null) {
				paint.setMaskFilter(mask);
			}
			if (color != null) {
				paint.setColorFilter(color);
			}
			this.element.draw(drawer, this.fill);
			// The filters are removed after drawing so the painter's paint is left unfiltered for
			// later plain draws.
			if (color != null) {
				paint.setColorFilter(null);
			}
			if (mask != null) {
				paint.setMaskFilter(null);
			}
			drawer.useBasePaint();
		}
	}

	@Override
	public float getHeight() {
		// The item's height is its element's.
		return this.element.getHeight();
	}

	public void drawStrokeOnly(ShapeDrawer drawer) {
		Paint paint = this.stroke.getPaint();
		if (paint != null) {
			drawer.setPaint(paint);
			PathEffect eff = this.stroke.getPathEffect();
			if (eff != null) {
				// The dash effect applies only to the element's own stroke; the overlay below is
				// drawn without it.
				paint.setPathEffect(eff);
			}
			this.element.draw(drawer, this.stroke);
			if (eff != null) {
				paint.setPathEffect(null);
			}
			this.element.drawOverlay(drawer, this.stroke, true);
			// Checks that the stroke painter's paint is always in stroke style.
			App.check(paint.getStyle() == Paint.Style.STROKE);
			drawer.useBasePaint();
		}
	}

	public void drawStrokeFiltered(ShapeDrawer drawer, MaskFilter mask, ColorFilter color) {
		Paint paint = this.stroke.getPaint();
		if (paint != null) {
			drawer.setPaint(paint);
			PathEffect eff = this.stroke.getPathEffect();
			if (mask != null) {
				paint.setMaskFilter(mask);
			}
			if (color != null) {
				paint.setColorFilter(color);
			}
			// The filters go on before the path effect and come off after the overlay, so the
			// overlay is filtered too.
			if (eff != null) {
				paint.setPathEffect(eff);
			}
			this.element.draw(drawer, this.stroke);
			if (eff != null) {
				paint.setPathEffect(null);
			}
			this.element.drawOverlay(drawer, this.stroke, true);
			App.check(paint.getStyle() == Paint.Style.STROKE);
			if (color != null) {
				paint.setColorFilter(null);
			}
			if (mask != null) {
				paint.setMaskFilter(null);
			}
			drawer.useBasePaint();
		}
	}

	/**
	 * When outline is set, the path effect is cleared before the overlay and is not put back
	 * afterwards; fill is passed to the overlay as is.
	 */
	public void drawPaintWithOutline(ShapeDrawer drawer, Paint paint, boolean outline, boolean fill) {
		drawer.setPaint(paint);
		element.draw(drawer, null);
		if (outline) {
			paint.setPathEffect(null);
			element.drawOverlay(drawer, null, fill);
		}
		drawer.useBasePaint();
	}

	/**
	 * Returns null for no effect, otherwise an independent copy for use by another item.
	 */
	public Effect getEffectCopy() {
		Effect eff = this.effect;
		if (eff == null) {
			return null;
		}
		return eff.copy();
	}

	public float getHalfHeight() {
		return 0.5F * this.getHeight();
	}

	public float getHalfWidth() {
		return 0.5F * this.getWidth();
	}

	/**
	 * Same box as updateGeometry but without effect growth or flip; it fills the given Bounds, or
	 * a new one when out is null, and leaves this.bounds untouched.
	 */
	public Bounds computeBounds(Bounds out) {
		if (out == null) {
			out = new Bounds();
		}
		// get width and height bounds
		float halfW = this.getHalfWidth();
		float halfH = this.getHalfHeight();
		// Expand geometry to include peak stroke width
		if (this.stroke.getStroke() != null) {
			float stroke_extent = 0.5F * this.stroke.getStroke().getStrokeExtent();
			halfW += stroke_extent;
			halfH += stroke_extent;
		}
		out.left = -halfW;
		out.right = halfW;
		out.top = -halfH;
		out.bottom = halfH;
		out.rotate(this.placement.getRotation());
		PaintableBase paintable = this.element;
		if (paintable instanceof PaintablePath) {
			PaintablePath ppath = (PaintablePath) paintable;
			float extent = ppath.getPathData().getStrokeExtent();
			out.expandAll(extent);
		}
		out.left += this.placement.getX();
		out.right += this.placement.getX();
		out.top += this.placement.getY();
		out.bottom += this.placement.getY();
		return out;
	}

	/**
	 * Stores the resolved element so later calls skip resolving it again.
	 */
	public PaintableBase resolvePaintable() {
		this.element = this.element.resolve();
		return this.element;
	}

	public PaintableBase getPaintable() {
		return this.element;
	}

	/**
	 * The item's own placement (position, size, rotation and flip), not a copy.
	 */
	public ItemPlacement getTransform() {
		return this.placement;
	}

	public boolean hasFill() {
		return this.fill.getFill() != null;
	}

	public boolean isStrokeDashed() {
		return this.stroke.hasPathEffect();
	}

	public boolean hasStroke() {
		return this.stroke.getStroke() != null;
	}

	@Override
	public float getWidth() {
		return this.element.getWidth();
	}

	public boolean isText() {
		return this.element instanceof PaintableText;
	}

	/**
	 * Only path elements can be degenerate; all others report false.
	 */
	public boolean isDegeneratePath() {
		if (this.element instanceof PaintablePath) {
			PaintablePath pathable = (PaintablePath) this.element;
			return pathable.isDegenerate();
		} else {
			return false;
		}
	}

	public void setSize(float width, float height) {
		this.placement.setSizeFlipped(width, height);
		PaintableBase poss_element = this.element.resolve();
		this.element = poss_element;
		// The painters are resized only when the element reports a change, but the bounds are
		// always rebuilt.
		if (poss_element.setSizeChanged(width, height)) {
			this.fill.updatePaint(width, height);
			this.stroke.updateSize(width, height);
		}
		this.invalidateBounds();
	}

	@Override
	public Stroke getStrokeInternal() {
		// Returns the stroke in frozen form; setStroke reads the old extent through it.
		return Copyable.toFrozen(this.stroke.getStroke());
	}
}
