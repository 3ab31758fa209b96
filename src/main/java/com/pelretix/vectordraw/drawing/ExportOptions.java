/*
 * Carries bitmap export choices (lossless flag, quality, resolution scale and a named preset) and
 * renders one page into a temporary bitmap. Preset and scale are kept in step from both sides:
 * setPreset copies the preset's resolution into scale, while setScale derives the preset from a
 * resolution and falls back to Custom when none matches. Options round-trip through a Bundle under
 * a caller-given key prefix, and the preset is recomputed from the stored resolution rather than
 * saved.
 */
package com.pelretix.vectordraw.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.TemporaryBitmapActivity;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layer.LayerRenderer;
import com.pelretix.vectordraw.units.Resolution;
import com.pelretix.vectordraw.util.EnumParser;

public class ExportOptions {

	public boolean lossless;
	public int quality;
	public Resolution scale;
	public ResolutionPreset preset = ResolutionPreset.Medium;
	public boolean allLayers = false;

	public ExportOptions() {
		// The starting scale is the Medium preset's measure in whatever unit detectDefault picks.
		scale = new Resolution(preset.getMeasure(Resolution.ResolutionUnit.detectDefault()));
		lossless = true;
		quality = 100;
	}

	public static ExportOptions fromBundle(String prefix, Bundle bundle) {
		ExportOptions export = new ExportOptions();
		export.readFromBundle(prefix, bundle);
		return export;
	}

	/**
	 * Export a single page to the temporary bitmap
	 * @param page The page to export
	 * @return true if the bitmap contains the exported image, false if error
	 */
	public boolean exportPage(Page page) {
		Canvas c = new Canvas();
		LayerRenderer renderer = new LayerRenderer();
		ShapeDrawer drawer = new ShapeDrawer();

		float density = scale.getPpmm();
		// Bitmap pixels are page size times pixels per unit, rounded; a page 210 wide at 6 per
		// unit gives a bitmap 1260 pixels wide.
		Bitmap b = TemporaryBitmapActivity.createBlankBitmap(Math.round(page.getWidth() * density), Math.round(page.getHeight() * density));
		if (b == null) {
			return false;
		}
		int width = b.getWidth();
		int height = b.getHeight();

		try {
			App.log("DrawingExport", "Check");
			renderer.allocateBitmap(width, height);

			c.setBitmap(b);
			drawer.setCanvas(c);

			// Moves the origin to the bitmap's centre, then flips y so drawing coordinates grow
			// upward, scaling both axes by the same density.
			c.translate((float) width * .5f, (float) height * .5f);
			c.scale(density, -1f * density);

			App.log("DrawingExport", "Drawing");
			page.drawPaper(drawer, true);
			page.drawItems(renderer, drawer, allLayers);
		} catch (OutOfMemoryError memoryError) {
			App.showMessage("Not enough memory to create image", true);
			return false;
		} finally {
			renderer.releaseBitmap();
			drawer.releaseCanvas();
			EnumParser.releaseCanvas(c);
		}
		return true;
	}

	public boolean isLossless() {
		return lossless;
	}

	/**
	 * For example, 6 pixels per unit times 10.4 is 62.4, which rounds to 62.
	 */
	public int scaledSize(float size) {
		return Math.round(scale.getPpmm() * size);
	}

	public int getQuality() {
		return quality;
	}

	public ExportOptions readFromBundle(String prefix, Bundle bundle) {
		allLayers = bundle.getBoolean(prefix + ".allLayers", allLayers);
		lossless = bundle.getBoolean(prefix + ".lossless", lossless);
		quality = bundle.getInt(prefix + ".quality", quality);
		// The bundle's resolution replaces scale, then setScale copies it onto itself only to
		// recompute the matching preset.
		scale = Resolution.fromBundle(prefix + ".pp", bundle);
		setScale(scale);
		return this;
	}

	public void copyFrom(ExportOptions o) {
		this.preset = o.preset;
		// A fresh Resolution keeps the two options from sharing one mutable scale object.
		this.scale = new Resolution(o.scale);
		this.lossless = o.lossless;
		this.quality = o.quality;
		this.allLayers = o.allLayers;
	}

	public void setScale(Resolution res) {
		this.preset = ResolutionPreset.fromMeasure(res.getUnit(), res);
		this.scale.copyFrom(res);
	}

	public void setPreset(ResolutionPreset preset) {
		this.preset = preset;
		// Custom has no stored measures, so the current scale is kept as it is.
		if (this.preset != ResolutionPreset.Custom) {
			Resolution.ResolutionUnit unit = scale.getUnit();
			scale.copyFrom(this.preset.getMeasure(unit));
		}
	}

	public void writeToBundle(String prefix, Bundle bundle) {
		bundle.putBoolean(prefix + ".allLayers", allLayers);
		bundle.putBoolean(prefix + ".lossless", lossless);
		bundle.putInt(prefix + ".quality", quality);
		scale.saveTo(prefix + ".pp", bundle);
	}
}
