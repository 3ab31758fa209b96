package com.pelretix.vectordraw.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.anchor.GridPosition;
import com.pelretix.vectordraw.anchor.Location;
import com.pelretix.vectordraw.anchor.Placement;
import com.pelretix.vectordraw.anchor.Point;
import com.pelretix.vectordraw.anchor.Size;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layer.LayerRenderer;
import com.pelretix.vectordraw.units.Resolution;
import com.pelretix.vectordraw.units.Resolution.ResolutionUnit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Settings for exporting to image
 * Only supports png/jpg
 */
public class ExportSettings {

	private ScaleMode sizeMode = ScaleMode.AutoSize;

	// Parameters
	public Placement bounds = null;
	public GridPosition alignment = GridPosition.Centre;
	public float alignX = 0, alignY = 0;
	public float translateX = 0, translateY = 0;
	public Resolution widthMeasure = new Resolution(ResolutionUnit.PPI, 72f), heightMeasure = new Resolution(ResolutionUnit.PPI, 72f);
	public int pixelWidth = 0, pixelHeight = 0;
	public int margin = 0;
	public boolean layered = true;
	public boolean grayscale = false;
	public ImageFormat format = ImageFormat.PNG;
	public int quality = 100;
	public boolean aborted = false;

	public ExportSettings() {

	}

	private void renderPage(LayerRenderer renderer, ShapeDrawer drawer, Page page, boolean preview) {
		// The background fill is skipped only when both layered and grayscale are set; margin is
		// passed as the paint colour.
		if (!layered || !grayscale) {
			drawer.setFillStyle();
			drawer.setPaintColor(margin);
			drawer.fillCanvas();
		}

		if (layered) {
			page.drawPaper(drawer, grayscale);
		}

		page.drawItems(renderer, drawer, preview);
	}

	private void setSizeMode(ScaleMode newMode) {
		sizeMode = newMode;
	}

	/**
	 * Create an image of a page and save it to a file
	 * @param page The page to draw
	 * @param file The image file to write to
	 * @return True if written successfully
	 * @throws com.pelretix.vectordraw.drawing.ExportSettings.ExportException If a fatal error occurs
	 */
	public final boolean exportTo(Page page, File file) throws ExportException {
		if (!isValid()) {
			throw new ExportException("Invalid settings");
		}

		// Calculate layout parameters
		layout(page.getWidth(), page.getHeight());
		// Nothing in layout sets this flag, so it has to be set before calling exportTo.
		if (aborted) {
			return false;
		}

		// Init drawing tools
		Bitmap bitmap;
		try {
			// ARGB_8888 uses four bytes per pixel, e.g. 2000 x 1000 needs about 8 MB.
			bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError memoryError) {
			throw new ExportException("Out of Memory, couldn't create image");
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Canvas c = new Canvas(bitmap);
		LayerRenderer renderer = new LayerRenderer();

		ShapeDrawer drawer = new ShapeDrawer();
		drawer.setCanvas(c);

		// Origin moves to the image centre, so page coordinates are centred on the image.
		c.translate((float) width * .5f, (float) height * .5f);
		// The negative y scale flips the axis so document y grows upward.
		c.scale(widthMeasure.getPpmm(), heightMeasure.getPpmm() * -1f);
		c.translate(-translateX, -translateY);

		// Draw content
		renderPage(renderer, drawer, page, false);
		// Released before writing so the drawer keeps no reference to the bitmap's canvas.
		drawer.releaseCanvas();

		// Write this image to a file
		FileOutputStream stream;
		try {
			stream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			throw new ExportException("File Not Found");
		}
		boolean success;
		try {
			success = bitmap.compress(format.toCompressFormat(), quality, stream);
		} finally {
			try {
				stream.close();
			} catch (IOException ignored) {
				// The compress result is still reported
			}
		}
		// Skipped when compress throws, since only the stream is closed in finally.
		bitmap.recycle();
		return success;
	}

	/**
	 * Prepare settings to save a picture at the same size as a page in document units
	 * @param measure Amount of pixels per document unit
	 * @param docWidth The page width in units
	 * @param docHeight The page height in units
	 */
	public void setAutoSize(Resolution measure, float docWidth, float docHeight) {
		setSizeMode(ScaleMode.AutoSize);
		resetOffsets();
		widthMeasure.copyFrom(measure);
		heightMeasure.copyFrom(measure);
		// E.g. 72 ppi is about 2.835 ppmm, so a 210 wide page gives 595 pixels.
		pixelWidth = Math.round(widthMeasure.getPpmm()*docWidth);
		pixelHeight = Math.round(heightMeasure.getPpmm()*docHeight);
	}

	public void resetOffsets() {
		alignment = GridPosition.Centre;
		alignX = 0;
		alignY = 0;
		translateX = 0;
		translateY = 0;
	}

	/**
	 * Calculate settings to crop a paper to a set image size
	 * @param width The image pixel width
	 * @param height The image pixel height
	 * @param docWidth The target width, in document units
	 * @param docHeight The target height, in document units
	 */
	public void setCrop(int width, int height, float docWidth, float docHeight) {
		setSizeMode(ScaleMode.Crop);
		float ratio;
		float widthRatio = docWidth/(float) width;
		float heightRatio = docHeight/(float) height;
		// A larger width ratio means the page is relatively wider, so height is matched and the
		// sides are cut off.
		if (widthRatio > heightRatio) { // match height
			// Document scale = image units/document units
			ratio = ((float) height)/docHeight;
		} else { // match width
			ratio = ((float) width)/ docWidth;
		}

		resetOffsets();
		widthMeasure.setPpmm(ratio);
		heightMeasure.setPpmm(ratio);
		pixelWidth = width;
		pixelHeight = height;
	}

	// Filenames
	public String withExtension(String baseName) {
		return baseName + format.getExtension();
	}

	public ScaleMode getSizeMode() {
		return sizeMode;
	}

	/**
	 * Calculate settings so that a document fits into a fixed image size
	 * @param pixelWidth The image width in pixels
	 * @param pixelHeight The image height in pixels
	 * @param docWidth The document width in document units
	 * @param docHeight The document height in document units
	 */
	public void setInside(int pixelWidth, int pixelHeight, float docWidth, float docHeight) {
		setSizeMode(ScaleMode.Inside);

		// Calculate scale such that the whole document fits inside
		float ratio;
		float widthRatio = docWidth/(float) pixelWidth;
		float heightRatio = docHeight/(float) pixelHeight;
		// The larger ratio is the tighter side; matching it keeps the whole page inside, e.g.
		// 200x100 units into 100x100 pixels gives 0.5 ppmm.
		if (widthRatio > heightRatio) { // match width
			ratio = ((float) pixelWidth)/docWidth;
		} else { // match height
			ratio = ((float) pixelHeight)/docHeight;
		}

		resetOffsets();
		widthMeasure.setPpmm(ratio);
		heightMeasure.setPpmm(ratio);
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
	}

	/**
	 * Set up to manually position a document in a custom size image
	 * @param scaleX Horizontal scale
	 * @param scaleY Vertical scale
	 * @param align Align relative to paper
	 * @param alignX Alignment offset in document units
	 * @param alignY Alignment offset in document units
	 * @param width Image width in pixels
	 * @param height Image height in pixels
	 */
	public void setManual(Resolution scaleX, Resolution scaleY, GridPosition align, float alignX, float alignY, int width, int height) {
		setSizeMode(ScaleMode.Manual);
		setAlignment(align, alignX, alignY);
		widthMeasure.copyFrom(scaleX);
		heightMeasure.copyFrom(scaleY);
		pixelWidth = width;
		pixelHeight = height;
	}

	/**
	 * Recalculate settings based on a page size
	 * @param pageWidth The page width in document units
	 * @param pageHeight The page height in document units
	 */
	public void layout(float pageWidth, float pageHeight) {
		// Only null when setSizeMode is given null; layout then leaves everything unchanged.
		if (getSizeMode() == null) {
			return;
		}

		// Bounds are stored before the mode call, so setManual's alignment update sees the new
		// page size.
		bounds = new Placement(new Point(0f, 0f), new Size(pageWidth, pageHeight));

		// Choose settings based on the size mode
		switch (getSizeMode()) {
			case AutoSize:
				// widthMeasure is passed back in as its own source, so AutoSize keeps the current
				// resolution and only resizes the image.
				setAutoSize(widthMeasure, pageWidth, pageHeight);
				break;
			case Stretch:
				setStretch(pixelWidth, pixelHeight, pageWidth, pageHeight);
				break;
			case Crop:
				setCrop(pixelWidth, pixelHeight, pageWidth, pageHeight);
				break;
			case Inside:
				setInside(pixelWidth, pixelHeight, pageWidth, pageHeight);
				break;
			case Manual:
				setManual(widthMeasure, heightMeasure, alignment, alignX, alignY,
						pixelWidth, pixelHeight);
				break;
		}
	}

	/**
	 * Calculate page-image offsets for page alignment
	 */
	public void updateTranslation() {
		translateX = alignX;
		translateY = alignY;

		// Without bounds the offsets alone are used.
		if (bounds == null) { return; }

		Anchor anchor = alignment.toAnchor();
		if (anchor == null) { return; }
		Location location = bounds.locate(anchor);

		// The anchor offset is added to each axis.
		translateX = translateX + location.offset.first;
		translateY = translateY + location.offset.second;
	}

	/**
	 * Set an alignment
	 * @param alignment The grid position to align to
	 * @param alignX The x offset to further position the paper
	 * @param alignY The y offset to further position the paper
	 */
	public void setAlignment(GridPosition alignment, float alignX, float alignY) {
		this.alignment = alignment;
		this.alignX = alignX;
		this.alignY = alignY;
		updateTranslation();
	}

	/**
	 * Set parameters based on a fixed image size
	 * @param width The image width in pixels
	 * @param height The image height in pixels
	 * @param docWidth The page width in document units
	 * @param docHeight The page height in document units
	 */
	public void setStretch(int width, int height, float docWidth, float docHeight) {
		setSizeMode(ScaleMode.Stretch);
		resetOffsets();
		// Width and height scale separately, so aspect ratio is not kept.
		widthMeasure.setPpmm((float) width/docWidth);
		heightMeasure.setPpmm((float) height/docHeight);
		pixelWidth = width;
		pixelHeight = height;
	}

	/**
	 * If all necessary parameters are set
	 * @return If this setting can safely be used to export
	 */
	public boolean isValid() {
		// Zero or negative pixel sizes are rejected before a bitmap is created.
		return format != null
				&& getSizeMode() != null
				&& pixelWidth > 0
				&& pixelHeight > 0;
	}

	public static final class ExportException extends Exception {
		// Error on export, include an explanation message as the exception message
		public ExportException(String message) {
			super(message);
		}
	}
}
