/*
 * A list row showing a font's name and a pangram in that font's typeface. The favourite-aware
 * constructor adds a star button that toggles the entry in the font manager and redraws itself
 * filled or outlined. Adapters create rows through the constructors and recycle them through
 * `rebind`, which repeats the same label setup for a new position and entry. Only rows for fonts
 * from files draw the tinted background in `onDraw`.
 */
package com.pelretix.vectordraw.font;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.ModeButton;

class FontPreview extends LinearLayout
{
	private TextView label;
	private FontEntry entry = null;
	private boolean favourite=false;
	private ModeButton favouriteButton=null;

	public FontPreview(final Context context, final int position, final FontEntry entry)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setPadding(0, 6, 0, 6);
		final LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		layoutParams.weight=1;
		this.entry = entry;
		label = new TextView(context);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(label, layoutParams);

		// The view id tracks the adapter position; `rebind` updates it when the row is reused.
		setId(position);

		final Typeface typeface = App.getFontManager().getTypeface(entry);
		// With no typeface from the manager, the label falls back to bold default text.
		if(typeface == null)
			label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		else
			label.setTypeface(typeface, Typeface.NORMAL);

		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22.0f));

		label.setText(entry.name + "\n" + "The quick brown fox jumps over the lazy dog");
		// Non-file fonts skip `onDraw`, so only fonts loaded from the fonts folder get the tinted
		// background.
		setWillNotDraw(this.entry.getLocation() != FontEntry.FontLocation.File);
	}

	public FontPreview(final Context context, final int position, final FontEntry entry, final boolean isFavourite)
	{
		this(context,position,entry);

		final float handleSize=Sizes.getHandleSize();
		final float smallLinewidth=Sizes.getThickLineWidth();
		final float bigLinewidth=Sizes.getBoldLineWidth();
		final float defaultOpacity=Sizes.getDefaultOpacity();

		this.favourite=isFavourite;
		// The star re-reads the favourite state from the manager after toggling instead of
		// flipping the local flag, then invalidates so the indicator redraws.
		favouriteButton=
			new ModeButton(context, new ActionItem(0, "Toggle Favourite") {
				@Override
				public void perform()
				{
					App.getFontManager().toggleFavourite(FontPreview.this.entry);
					favourite=App.getFontManager().isFavourite(FontPreview.this.entry);
					FontPreview.this.invalidate();
				}
			}, new Indicator(handleSize, smallLinewidth, bigLinewidth) {
				@Override
				public void draw(final ShapeDrawer drawer)
				{
					// The outline width is 10% of the scaled extent; e.g. an extent of 20 gives a
					// border of 2, drawn as a gold fill with stroke when favourite and as a stroke
					// only otherwise.
					float extent=getExtent()*defaultOpacity;
					float border=extent*0.1f;
					if(favourite)
					{
						drawer.setPaintColor(Color.argb(255,252,194,0));
						drawer.setFillAndStroke(border);
					}
					else
					{
						drawer.setStrokeStyle(border);
					}
					drawer.drawStar(extent);
				}
		}, Color.LTGRAY);

		final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity=Gravity.CENTER_VERTICAL;
		addView(favouriteButton, layoutParams);
	}

	public boolean rebind(final Context context, final int position, final FontEntry entry)
	{
		// A row from a different context is refused, so the adapter builds a fresh one instead.
		if(context != getContext())
			return false;
		setId(position);
		this.entry = entry;
		// Only rows with a star (the Fonts tab) refresh the favourite flag; Favourites rows have
		// no button.
		if(favouriteButton!=null)
		{
			this.favourite=App.getFontManager().isFavourite(this.entry);
			favouriteButton.invalidate();
		}
		final Typeface typeface = App.getFontManager().getTypeface(entry);
		if(typeface == null)
			label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		else
			label.setTypeface(typeface, Typeface.NORMAL);

		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22.0f));

		label.setText(entry.name + "\n" + "The quick brown fox jumps over the lazy dog");
		setWillNotDraw(this.entry.getLocation() != FontEntry.FontLocation.File);
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// A semi-transparent (alpha 150) tint is painted before the children are drawn.
		canvas.drawColor(Color.argb(150, 203, 253, 255));
		super.onDraw(canvas);
	}
}
