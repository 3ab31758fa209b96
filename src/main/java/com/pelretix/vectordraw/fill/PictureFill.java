/*
 * Describes a fill that paints a cached bitmap through a BitmapShader, placed by tile modes, a
 * stretch mode, percent offsets, a rotation and a percent scale. Instances come from parse,
 * fromBundle4, createEmpty or the copy constructor, and writeType and saveToBundle store the same
 * fields. An editor reads and changes the seven properties through getParameter, storeParameter
 * and notifyChanged, keyed by ids 0 to 6. On each call, draw builds or reuses a Paint and
 * recomputes the shader's local matrix from these values and the canvas size.
 */
package com.pelretix.vectordraw.fill;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.Bundle;

import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.cache.PictureCache;
import com.pelretix.vectordraw.cache.PictureCache.CacheEntry;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.fill.StretchModes.StretchMode;
import com.pelretix.vectordraw.fill.TileModes.TileModeKind;
import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.NumberUtil;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

import java.io.IOException;

public class PictureFill extends Fill implements ParameterSet {

	/**
	 * Each numeric property is kept twice: a packed int, which is used for equality, hashing,
	 * storage and the editor rows, and the float unpacked from it for drawing. Defaults go through
	 * the same pack and unpack step, so the default floats match what unpacking the stored
	 * defaults gives.
	 */
	private static final int DEFAULT_OFFSET_RAW = NumberUtil.packFloat(0f);
	private static final float DEFAULT_OFFSET = NumberUtil.toFloat(DEFAULT_OFFSET_RAW);
	private static final int DEFAULT_ROTATION_RAW = AngleUtil.floatToAngle(0f);
	private static final float DEFAULT_ROTATION = AngleUtil.angleToFloat(DEFAULT_ROTATION_RAW);
	private static final int DEFAULT_SCALE_RAW = NumberUtil.packFloat(100f);
	private static final float DEFAULT_SCALE = NumberUtil.toFloat(DEFAULT_SCALE_RAW);
	/**
	 * A null entry marks the fill as empty; draw then paints the placeholder image.
	 */
	private CacheEntry bitmap = null;
	private TileMode tileModeX = null;
	private TileMode tileModeY = null;
	/**
	 * Scale 100 means the bitmap's own size before stretching.
	 */
	private StretchMode stretchMode = StretchMode.StretchBoth;
	private int offsetXRaw = DEFAULT_OFFSET_RAW;
	private float offsetX = DEFAULT_OFFSET;
	private int offsetYRaw = DEFAULT_OFFSET_RAW;
	private float offsetY = DEFAULT_OFFSET;
	private int rotationRaw = DEFAULT_ROTATION_RAW;
	private float rotation = DEFAULT_ROTATION;
	private int scaleRaw = DEFAULT_SCALE_RAW;
	private float scale = DEFAULT_SCALE;

	private PictureFill(CacheEntry bitmap, TileMode tileModeX, TileMode tileModeY) {
		this.bitmap = bitmap;
		this.tileModeX = tileModeX;
		this.tileModeY = tileModeY;
	}

	/**
	 * Each float is packed and then unpacked, so the kept float equals what a save and reload
	 * would give.
	 */
	private PictureFill(CacheEntry bitmap, TileMode tileModeX, TileMode tileModeY, StretchMode stretchMode, float offsetX,
			float offsetY, float rotation, float scale) {
		this.bitmap = bitmap;
		this.tileModeX = tileModeX;
		this.tileModeY = tileModeY;
		this.stretchMode = stretchMode;
		this.offsetX = NumberUtil.toFloat(this.offsetXRaw = NumberUtil.packFloat(offsetX));
		this.offsetY = NumberUtil.toFloat(this.offsetYRaw = NumberUtil.packFloat(offsetY));
		this.rotation = AngleUtil.angleToFloat(this.rotationRaw = AngleUtil.floatToAngle(rotation));
		this.scale = NumberUtil.toFloat(this.scaleRaw = NumberUtil.packFloat(scale));
	}

	// Takes already packed values; the trailing argument only tells this overload apart.
	private PictureFill(CacheEntry bitmap, TileMode tileModeX, TileMode tileModeY, StretchMode stretchMode, int offsetXRaw,
			int offsetYRaw, int rotationRaw, int scaleRaw, Object dummy) {
		this.bitmap = bitmap;
		this.tileModeX = tileModeX;
		this.tileModeY = tileModeY;
		this.stretchMode = stretchMode;
		this.offsetX = AngleUtil.angleToFloat(this.offsetXRaw = offsetXRaw);
		this.offsetY = AngleUtil.angleToFloat(this.offsetYRaw = offsetYRaw);
		this.rotation = AngleUtil.angleToFloat(this.rotationRaw = rotationRaw);
		this.scale = NumberUtil.toFloat(this.scaleRaw = scaleRaw);
	}

	/**
	 * The CacheEntry reference is shared, not duplicated.
	 */
	public PictureFill(PictureFill other) {
		this.bitmap = other.bitmap;
		this.tileModeX = other.tileModeX;
		this.tileModeY = other.tileModeY;
		this.stretchMode = other.stretchMode;
		this.offsetXRaw = other.offsetXRaw;
		this.offsetX = other.offsetX;
		this.offsetYRaw = other.offsetYRaw;
		this.offsetY = other.offsetY;
		this.rotationRaw = other.rotationRaw;
		this.rotation = other.rotation;
		this.scaleRaw = other.scaleRaw;
		this.scale = other.scale;
	}

	/**
	 * Reads "{index,tileX,tileY,stretch,offsetX,offsetY,rotation,scale}" and throws IOException if
	 * the opening brace is missing or a mode name is unknown. The picture index is looked up in
	 * the registry's binding.
	 */
	public static PictureFill parse(TokenReader tokens, ObjectRegistry registry) throws IOException {
		if (tokens.acceptChar('{')) {
			int index = tokens.readIntUntil(',');
			CacheEntry picture = registry.getBinding().findById(index);
			TileMode tileModeX = TileModes.parseTileMode(tokens.readUntil(','));
			if (null == tileModeX) {
				throw new IOException("FillPicture: Invalid Tile Mode X");
			}
			TileMode tileModeY = TileModes.parseTileMode(tokens.readUntil(','));
			if (null == tileModeY) {
				throw new IOException("FillPicture: Invalid Tile Mode Y");
			}
			StretchMode stretchMode = StretchModes.stretchFromString(tokens.readUntil(','));
			if (null == stretchMode) {
				throw new IOException("FillPicture: Invalid Stretch Mode");
			}
			// Marks above 2 hold packed integers; otherwise plain floats with offsets and scale as fractions.
			if (tokens.getMark() > 2) {
				return new PictureFill(picture, tileModeX, tileModeY, stretchMode, tokens.readDecimalUntil(','),
						tokens.readDecimalUntil(','), tokens.readCodeUntil(','), tokens.readDecimalUntil('}'), null);
			}
			// In this branch, offsets and scale are fractions and are turned into percents; for
			// example, 0.5 becomes an offset of 50 and 1.0 becomes a scale of 100.
			return new PictureFill(picture, tileModeX, tileModeY, stretchMode, tokens.readFloatUntil(',') * 100f,
					tokens.readFloatUntil(',') * 100f, tokens.readFloatUntil(','), tokens.readFloatUntil('}') * 100f);
		}
		throw new IOException("FillPicture: Expected Character '{' not found");
	}

	/**
	 * Returns null instead of throwing when a mode string is missing or unknown. Missing numeric
	 * keys fall back to the defaults, and a null registry leaves the fill empty.
	 */
	public static PictureFill fromBundle4(String prefix, Bundle data, ObjectRegistry registry) {
		CacheEntry picture = registry == null ? null :registry.getBinding().findById(data.getInt(prefix + ".Picture", -1));
		TileMode tileModeX = TileModes.parseTileMode(data.getString(prefix + ".TileModeX"));
		if (tileModeX == null)
			return null;
		TileMode tileModeY = TileModes.parseTileMode(data.getString(prefix + ".TileModeY"));
		if (tileModeY == null)
			return null;
		StretchMode stretchMode = StretchModes.stretchFromString(data.getString(prefix + ".StretchMode"));
		if (stretchMode == null)
			return null;
		int offsetXRaw = data.getInt(prefix + ".OffsetXPDV", DEFAULT_OFFSET_RAW);
		int offsetYRaw = data.getInt(prefix + ".OffsetYPDV", DEFAULT_OFFSET_RAW);
		int rotationRaw = data.getInt(prefix + ".RotationPDR", DEFAULT_ROTATION_RAW);
		int scaleRaw = data.getInt(prefix + ".ScalePDV", DEFAULT_SCALE_RAW);
		return new PictureFill(picture, tileModeX, tileModeY, stretchMode, offsetXRaw, offsetYRaw, rotationRaw, scaleRaw,
				null);
	}

	/**
	 * No picture, repeat tiling on both axes, and the field defaults: StretchBoth, zero offsets,
	 * zero rotation, scale 100.
	 */
	public static PictureFill createEmpty() {
		return new PictureFill(null, TileMode.REPEAT, TileMode.REPEAT);
	}

	public TileModeKind getTileModeX() {
		return TileModeKind.fromShaderMode(this.tileModeX);
	}

	public TileModeKind getTileModeY() {
		return TileModeKind.fromShaderMode(this.tileModeY);
	}

	public boolean isEmpty() {
		return this.bitmap == null;
	}

	/**
	 * Compares by reference and reports whether the picture changed, so callers can skip redrawing
	 * when it did not.
	 */
	public boolean setPicture(CacheEntry picture) {
		if (this.bitmap != picture) {
			this.bitmap = picture;
			return true;
		}
		return false;
	}

	public void setStretchMode(StretchMode stretchMode) {
		this.stretchMode = stretchMode;
	}

	/**
	 * A null mode leaves the current tile mode unchanged.
	 */
	public void setTileModeX(TileModeKind mode) {
		if (mode != null)
			this.tileModeX = mode.toShaderTileMode();
	}

	public void setTileModeY(TileModeKind mode) {
		if (mode != null)
			this.tileModeY = mode.toShaderTileMode();
	}

	/**
	 * Ids 0 to 6 must match storeParameter and notifyChanged. Rows take the packed values; offsets
	 * range from -100 to 100 percent and scale from 1 to 500.
	 */
	@Override
	public Parameter getParameter(int id) {
		switch (id) {
		case 0:
			return TileModeKind.namedTileModeParameter(id, "Tile mode X", this.getTileModeX());
		case 1:
			return TileModeKind.namedTileModeParameter(id, "Tile mode Y", this.getTileModeY());
		case 2:
			return StretchMode.createProperty(id, this.stretchMode);
		case 3:
			return new PercentRow(id, "Offset X", offsetXRaw, -100f, 100f);
		case 4:
			return new PercentRow(id, "Offset Y", offsetYRaw, -100f, 100f);
		case 5:
			return AngleRow.createWrapping(id, "Rotation", rotationRaw);
		case 6:
			return new PercentRow(id, "Scale", scaleRaw, 1f, 500f);
		default:
			return null;
		}
	}

	@Override
	public int getCount() {
		return 7;
	}

	/**
	 * Each numeric case stores the packed int and refreshes its float in the same step, which
	 * keeps the two copies in sync; unknown ids are ignored.
	 */
	@Override
	public void storeParameter(Parameter item) {
		switch (item.getId()) {
		case 0:
			setTileModeX(TileModeKind.fromIndex(item.getInt2()));
			break;
		case 1:
			setTileModeY(TileModeKind.fromIndex(item.getInt2()));
			break;
		case 2:
			setStretchMode(StretchMode.fromValue(item.getInt2()));
			break;
		case 3:
			offsetX = NumberUtil.toFloat(offsetXRaw = item.getInt2());
			break;
		case 4:
			offsetY = NumberUtil.toFloat(offsetYRaw = item.getInt2());
			break;
		case 5:
			rotation = AngleUtil.angleToFloat(rotationRaw = item.getInt2());
			break;
		case 6:
			scale = NumberUtil.toFloat(scaleRaw = item.getInt2());
			break;
		}
	}

	/**
	 * Copies the current value back into the editor row, for example after setStretchMode; unknown
	 * ids leave the row untouched.
	 */
	@Override
	public void notifyChanged(Parameter item) {
		int value;
		switch (item.getId()) {
		case 0:
			value = getTileModeX().getValue();
			break;
		case 1:
			value = getTileModeY().getValue();
			break;
		case 2:
			value = getStretchMode().getValue();
			break;
		case 3:
			value = offsetXRaw;
			break;
		case 4:
			value = offsetYRaw;
			break;
		case 5:
			value = rotationRaw;
			break;
		case 6:
			value = scaleRaw;
			break;
		default:
			return;
		}
		item.setInt2(value);
	}

	@Override
	public boolean equals(Object another) {
		if (this == another)
			return true;
		if (!(another instanceof PictureFill))
			return false;
		PictureFill that = (PictureFill) another;
		// Numbers are compared in packed form, so floats that pack to the same int count as equal.
		return super.equals(that) && Equality.objectsEqual(this.bitmap, that.bitmap)
				&& Equality.objectsEqual(this.tileModeX, that.tileModeX) && Equality.objectsEqual(this.tileModeY, that.tileModeY)
				&& Equality.objectsEqual(this.stretchMode, that.stretchMode) && Equality.longsEqual(this.offsetXRaw, that.offsetXRaw)
				&& Equality.longsEqual(this.offsetYRaw, that.offsetYRaw)
				&& Equality.longsEqual(this.rotationRaw, that.rotationRaw)
				&& Equality.longsEqual(this.scaleRaw, that.scaleRaw);
	}

	@Override
	public int hashCode() {
		int result = HashUtil.seed();
		result = HashUtil.combine(result, super.hashCode());
		result = HashUtil.combine(result, this.bitmap == null ? 0 : this.bitmap.hashCode());
		result = HashUtil.combine(result, this.tileModeX.hashCode());
		result = HashUtil.combine(result, this.tileModeY.hashCode());
		result = HashUtil.combine(result, this.stretchMode.hashCode());
		HashUtil.hashInt(this.offsetXRaw);
		result = HashUtil.combine(result, this.offsetXRaw);
		HashUtil.hashInt(this.offsetYRaw);
		result = HashUtil.combine(result, this.offsetYRaw);
		HashUtil.hashInt(this.rotationRaw);
		result = HashUtil.combine(result, this.rotationRaw);
		HashUtil.hashInt(this.scaleRaw);
		result = HashUtil.combine(result, this.scaleRaw);
		return result;
	}

	@Override
	public Fill copyFill() {
		return copy();
	}

	@Override
	public Paint draw(Paint paint, float canvasWidth, float canvasHeight) {
		if (paint == null) {
			paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(false);
			paint.setFilterBitmap(true);
		}
		paint.setStyle(Paint.Style.FILL);
		// Scale is clamped to 1..500, the same range as the editor row. Only the float changes;
		// scaleRaw keeps its value.
		if (this.scale < 1f)
			this.scale = 1f;
		if (this.scale > 500f)
			this.scale = 500f;
		Shader shader = paint.getShader();
		Bitmap bitmap = null;
		int rotation = 0;
		if (null == this.bitmap) {
			bitmap = PictureCache.getPlaceholderImage();
		} else {
			bitmap = this.bitmap.getBitmap();
		}
		if (this.bitmap != null) {
			rotation = this.bitmap.getRotation();
		}
		// A shader already on the paint is reused and only its local matrix is replaced, so a
		// reused paint keeps the bitmap and tile modes it was built with.
		if (shader == null) {
			shader = new BitmapShader(bitmap, this.tileModeX, this.tileModeY);
			paint.setShader(shader);
		}
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		Matrix m = new Matrix();
		m.reset();
		// Centres the bitmap on the origin so rotation and scaling pivot around its middle.
		m.postTranslate(width * -0.5f, height * -0.5f);
		// A cache entry turned by 90 or 270 degrees has its sides swapped, so the stretch ratios
		// below use the displayed width and height.
		if (rotation == 90 || rotation == 270) {
			float tempSize = width;
			width = height;
			height = tempSize;
		}
		m.postRotate(this.rotation + rotation);
		// Percent to factor: a scale of 250 gives 2.5 on both axes.
		m.postScale(this.scale * 0.01f, this.scale * 0.01f);
		// The ratios fit the bitmap to the canvas. For a 50x50 bitmap on a 200x100 canvas,
		// StretchBoth scales by 4 and 2, while StretchHorizontal scales by 4 and 4.
		StretchModes.applyStretch(m, this.stretchMode, canvasWidth / width, canvasHeight / height);
		// Offsets are percents of the canvas size; offset X 50 on a 200-wide canvas moves 100. Y
		// is negated here because the flip below negates it again.
		m.postTranslate(this.offsetX * 0.01f * canvasWidth, -this.offsetY * 0.01f * canvasHeight);
		m.postScale(1, -1);
		shader.setLocalMatrix(m);
		return paint;
	}

	@Override
	public FillType getType() {
		return FillType.Picture;
	}

	@Override
	public boolean isPicture() {
		return true;
	}

	@Override
	public XmlWriter writeType(XmlWriter writer) {
		super.writeType(writer);
		writer.writeChar('{');
		writer.writeInt(this.bitmap == null ? -1 : this.bitmap.getIndex());
		writer.writeChar(',');
		writer.writeString(TileModes.tileModeName(this.tileModeX));
		writer.writeChar(',');
		writer.writeString(TileModes.tileModeName(this.tileModeY));
		writer.writeChar(',');
		writer.writeString(StretchModes.stretchToString(this.stretchMode));
		writer.writeChar(',');
		writer.writeIntWide(this.offsetXRaw);
		writer.writeChar(',');
		writer.writeIntWide(this.offsetYRaw);
		writer.writeChar(',');
		writer.writeIntPacked(this.rotationRaw);
		writer.writeChar(',');
		writer.writeIntWide(this.scaleRaw);
		writer.writeChar('}');
		return writer;
	}

	@Override
	public void saveToBundle(String prefix, Bundle data) {
		super.saveToBundle(prefix, data);
		data.putInt(prefix + ".Picture", this.bitmap == null ? -1 : this.bitmap.getIndex());
		data.putString(prefix + ".TileModeX", TileModes.tileModeName(this.tileModeX));
		data.putString(prefix + ".TileModeY", TileModes.tileModeName(this.tileModeY));
		data.putString(prefix + ".StretchMode", StretchModes.stretchToString(this.stretchMode));
		data.putInt(prefix + ".OffsetXPDV", this.offsetXRaw);
		data.putInt(prefix + ".OffsetYPDV", this.offsetYRaw);
		data.putInt(prefix + ".RotationPDR", this.rotationRaw);
		data.putInt(prefix + ".ScalePDV", this.scaleRaw);
	}

	@Override
	public PictureFill copy() {
		return new PictureFill(this);
	}

	/**
	 * Rescales the offset on the axis that the stretch mode does not follow. For example, with
	 * StretchHorizontal, width 200 and height 100, an offset Y of 10 becomes 20. StretchBoth
	 * leaves both offsets unchanged, and the changed offset is repacked so both copies stay in
	 * sync.
	 */
	public void stretchTo(float width, float height) {
		switch (stretchMode) {
		case StretchBoth:
			break;
		case StretchHorizontal:
			if (offsetY != 0f)
				offsetY = NumberUtil.toFloat(offsetYRaw = NumberUtil.packFloat(offsetY *= (width / height)));
			break;
		case StretchVertical:
			if (offsetX != 0f)
				offsetX = NumberUtil.toFloat(offsetXRaw = NumberUtil.packFloat(offsetX *= (height / width)));
			break;
		}
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public CacheEntry getBitmap() {
		return bitmap;
	}

	public float getRotation() {
		return rotation;
	}

	public float getScale() {
		return scale;
	}

	public StretchMode getStretchMode() {
		return stretchMode;
	}
}
