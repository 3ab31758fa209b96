/*
 * Wraps an icon entry as a drawable shape; the entry is looked up by set code and icon name, and
 * its width sets the scale. Drawing, path building and saving all handle a missing icon: they draw
 * nothing, return the path they were given, or write empty keys.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppStartup;
import com.pelretix.vectordraw.DebugLog;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.icon.IconEntry;
import com.pelretix.vectordraw.icon.ShapeIconManager;

import java.io.IOException;

public class PathIconShape extends Shape {

	private IconEntry icon = null;

	PathIconShape() {
	}

	public PathIconShape(IconEntry icon) {
		this.icon = icon;
	}

	@Override
	public Shape copy() {
		// This returns the same instance, so calling setIcon on a copy also changes the original.
		return this;
	}

	@Override
	public float getScale() {
		// With no icon set, the default scale is given, as the drawing methods skip a null icon.
		return icon == null ? super.getScale() : icon.getWidth();
	}

	@Override
	public boolean addCurves(VectorPath v) {
		if (this.icon == null)
			return false;

		this.icon.drawTo(v);
		return true;
	}

	@Override
	public ShapeType getType() {
		return ShapeType.PathIcon;
	}

	@Override
	public Path toPath(Path path) {
		// No Path is created here, so when there is no icon a null argument comes back as null.
		if (this.icon == null)
			return path;

		return this.icon.toPath(path);
	}

	@Override
	public boolean parse(TokenReader tr) throws IOException {
		if (!tr.acceptChar('{'))
			return false;
		String sourceKey = tr.readUntil(',');
		String iconKey = tr.readUntil('}');
		this.icon = ShapeIconManager.find(sourceKey, iconKey);
		// An unknown icon is logged, but parsing still succeeds and the shape is left empty, so
		// the rest of the document can load.
		if(this.icon == null)
		{
			if(AppStartup.isBusy())
			{
				DebugLog.log("PathIcon, SVGIcon is null, still loading\nReading\nSourceKey = " + sourceKey.toString() + "\nIconKey = " + iconKey.toString());
			}
			else
			{
				DebugLog.log("PathIcon, SVGIcon is null\nReading\nSourceKey = " + sourceKey.toString() + "\nIconKey = " + iconKey.toString());
			}
		}
		return true;
	}

	@Override
	public void writeTo(XmlWriter xw) {
		// The two-field '{,}' layout that parse reads is kept even when there is no icon.
		if(this.icon == null){
			App.log("PathIcon", "SVGIcon is null");
			xw.writeChar('{');
			xw.writeChar(',');
		}else{
			xw.writeChar('{');
			xw.writeString(this.icon.getIconSet().getCode());
			xw.writeChar(',');
			xw.writeString(this.icon.getName());
		}
		xw.writeChar('}');
	}

	public IconEntry getIcon() {
		return icon;
	}

	public void setIcon(IconEntry icon) {
		this.icon = icon;
	}


}
