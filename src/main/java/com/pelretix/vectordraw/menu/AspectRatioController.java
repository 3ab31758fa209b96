/*
 * Keeps the chosen aspect ratio for resizing and shows it in a popup menu of ratio choices.
 * Selecting a RatioItem goes through selectRatio, which stores the ratio and enables the toolbar
 * item; each menu selection then refreshes the toolbar. setShape and setFont record what is
 * selected, and that changes how the ratio applies: MatchShape needs a shape, and an auto-height
 * text box turns the ratio off. hasRatio and scaleFor report the resulting effective ratio, and
 * the indicators draw previews of it from the same fields.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.shape.Shape;

/**
 * Maintains a selected aspect ratio and reflects it in the menu
 */
public class AspectRatioController {
	
	public final ActionItem aspectMenuItem;
	public final Indicator sizeDrawer;
	private final ToolBar controller;
	private final EditorController window;
	/**
	 * Groups the ratio items so that choosing one deselects the others.
	 */
	private final ChoiceGroup ratioGroup = new ChoiceGroup(false);
	private final RatioItem anyItem, squareItem, goldenItem, matchItem, widescreenItem, ratio3x2Item, ratio4x3Item;

	/**
	 * null counts as no ratio in hasRatio, scaleFor and drawRatioPreview.
	 */
	private Ratio ratio = Ratio.Any;
	private boolean keepAspect = true;
	private Shape shape = null;
	/**
	 * True only while the text box passed to setFont has auto height. It is cleared by passing
	 * null or a box without auto height.
	 */
	private boolean hasFont = false;
	
	public AspectRatioController(AppActivity activity, EditorController window, final ToolBar controller, ColorPalette colorPalette, float gap, float indent, float thickness, float size) {

		this.window = window;
		this.controller = controller;
		
		anyItem = new RatioItem(colorPalette, Ratio.Any, "Any");
		squareItem = new RatioItem(colorPalette, Ratio.Square, "Square");
		goldenItem = new RatioItem(colorPalette, Ratio.Golden, "Golden Ratio");
		matchItem = new RatioItem(colorPalette, Ratio.MatchShape, "Match Shape");
		widescreenItem = new RatioItem(colorPalette, Ratio.R_16_9, "16:9");
		ratio3x2Item = new RatioItem(colorPalette, Ratio.R_3_2, "3:2");
		ratio4x3Item = new RatioItem(colorPalette, Ratio.R_4_3, "4:3");
		
		ratioGroup.addItem(anyItem);
		ratioGroup.addItem(squareItem);
		ratioGroup.addItem(matchItem);
		ratioGroup.addItem(goldenItem);
		ratioGroup.addItem(widescreenItem);
		ratioGroup.addItem(ratio3x2Item);
		ratioGroup.addItem(ratio4x3Item);

		PopupMenu menu = new PopupMenu(activity) {
			@Override
			public void onItemSelected(MenuItem menuItem) {
				super.onItemSelected(menuItem);
				controller.refresh();
			}
		};
		
		menu.addTextItem("Aspect Ratio");
		menu.addIndicatorItem(anyItem,  anyItem.createSizedDrawer(gap, indent, thickness, size));
		menu.addIndicatorItem(matchItem, matchItem.createSizedDrawer(gap, indent, thickness, size));
		menu.addIndicatorItem(squareItem, squareItem.createSizedDrawer(gap, indent, thickness, size));
		menu.addIndicatorItem(goldenItem, goldenItem.createSizedDrawer(gap, indent, thickness, size));
		menu.addIndicatorItem(widescreenItem, widescreenItem.createSizedDrawer(gap, indent, thickness, size));
		menu.addIndicatorItem(ratio3x2Item, ratio3x2Item.createSizedDrawer(gap, indent, thickness, size));
		menu.addIndicatorItem(ratio4x3Item, ratio4x3Item.createSizedDrawer(gap, indent, thickness, size));
		
		// The action opens the ratio menu, unless an auto-height text box is selected, since no
		// ratio applies to it. In that case it shows a message and opens the text editor.
		aspectMenuItem = new ActionItem(colorPalette.next(), "Aspect Ratio") {
			@Override
			public void perform() {
				if (shape == null && hasFont) {
					App.showMessage("Disable 'Auto height' first", true);
					AspectRatioController.this.window.showTextEditor();
				} else
					controller.drawSelectionSide(menu, aspectMenuItem, keepAspect);
			}
		};		
		
		sizeDrawer = new Indicator(gap, indent, thickness) {
			public void draw(ShapeDrawer drawer) {
				
				float scale = getExtent() * size;
				// When MatchShape has no shape, or an auto-height text box is selected, the
				// preview falls back to Any, matching the cases where hasRatio is false.
				boolean useShape = (shape != null || (ratio != Ratio.MatchShape && !hasFont));
				drawRatioPreview(drawer, scale, useShape ? shape : null, useShape ? ratio : Ratio.Any);
				drawer.drawCornerTriangle(getExtent());
			}
		};
	}

	/**
	 * True only when a concrete ratio applies right now. MatchShape needs a shape, and an
	 * auto-height text box turns every ratio off.
	 */
	public boolean hasRatio() {
		
		if (ratio == null) return false;
		else if (shape == null) {
			if (hasFont) return false;
			if (ratio == Ratio.MatchShape) return false;
		}

		return (ratio != Ratio.Any);
	}

	/**
	 * Returns the factor for the chosen ratio, turned to fit the box's orientation. For Golden,
	 * w=100 and h=50 give 1.618, while w=50 and h=100 give about 0.618. Equal sides take the
	 * reciprocal.
	 */
	public float scaleFor(float w, float h) {
		
		if (ratio == null) return 1;
		else if (shape == null) {
			if (hasFont) return 1;
			if (ratio == Ratio.MatchShape) return 1;
		} else {
			if (ratio == Ratio.MatchShape) return shape.getScale();
		}
		
		switch (ratio) {
		default: return 1;
		case Square: return 1;
		case Golden:
		case R_16_9:
		case R_3_2:
		case R_4_3:
			
			float r = ratio.ratioValue;
			return (h < w) ? r : 1 / r;
		}
	}

	public Ratio getRatio() {
		return ratio;
	}

	protected void selectRatio(Ratio ratio, boolean hasSelection) {
		
		// The group is marked directly only for Any, Square and MatchShape. For the other ratios
		// it keeps its current selection.
		if (ratio == null) ratioGroup.setSelected(null); else
		switch (ratio) {
		case Any: ratioGroup.setSelected(anyItem); break;
		case Square: ratioGroup.setSelected(squareItem); break;
		case MatchShape: ratioGroup.setSelected(matchItem); break;
		default: break;
		}
		
		this.ratio = ratio;
		
		aspectMenuItem.setActive(hasSelection);
	}
	
	public void setKeepAspect(boolean value) {
		keepAspect = value;
	}

	public boolean isKeepAspect() {
		return keepAspect;
	}
	
	public void setShape(Shape shape) {
		
		// MatchShape previews depend on the shape's scale, so they refresh even when the same
		// shape is passed again.
		if (ratio == Ratio.MatchShape || this.shape != shape) {
			controller.refresh();
		}
		
		this.shape = shape;
		this.matchItem.setActive(shape != null);
	}
	
	public void setFont(TextBox box) {
		
		boolean autoHeight = box != null && box.isAutoHeight();
		if (autoHeight != hasFont) {
			controller.refresh();
		}
		
		// Text and shape selections exclude each other here: a text box clears the shape, and
		// MatchShape is disabled.
		this.shape = null;
		this.hasFont = autoHeight;
		this.matchItem.setActive(false);
	}
	
	/**
	 * Draw a preview of the given ratio at the given size
	 */
	private static void drawRatioPreview(ShapeDrawer drawer, float h1, Shape shape, Ratio ratio) {

		if (ratio != null) {
			float h0;
			switch (ratio) {
			case Square: drawer.drawCenteredRect(0, 0, h1, h1); break;
			case MatchShape: 
				if (shape == null) break;
				h0 = shape.getScale();
				// The longer side gets the full size h1. A scale of 2 with h1=10 draws 10 by 5,
				// and a scale of 0.5 draws 5 by 10.
				if (h0 > 1) drawer.drawCenteredRect(0, 0, h1, h1 / h0);
				else drawer.drawCenteredRect(0, 0, h1 * h0, h1);
				break;
			case Golden:
			case R_4_3:
			case R_3_2:
			case R_16_9:
				h0 = ratio.ratioValue;
				drawer.drawCenteredRect(0, 0, h1, h1 / h0);
				break;
				
			// Any has no proportion to show, so it draws a sprocket instead.
			default: drawer.drawSprocket(h1); break;
			}
		}
	}
	
	private class RatioItem extends ChoiceItem {
		
		public final Ratio ratio;
		
		public RatioItem(ColorPalette palette, Ratio ratio, String caption) {
			super(palette.next(), caption);
			this.ratio = ratio;
		}
		
		@Override
		public void onSelected() {
			selectRatio(ratio, true);
		}

		@Override
		public void onDeselected() {
		}
		
		public Indicator createSizedDrawer(float firstSecondGap, float indent, float outdent, float size) {
			return new Indicator(firstSecondGap, indent, outdent) {
				@Override
				public void draw(ShapeDrawer drawer) {
					// This reads the outer shape field at draw time, so the MatchShape entry
					// follows the current selection.
					drawRatioPreview(drawer, getExtent() * size, shape, ratio);
				}
			};
		}
	}
	
	public enum Ratio {
		Any, MatchShape, 
		Square(1.0f), 
		Golden(1.618034f), 
		R_16_9(1.7777778f),
		R_3_2(1.5f),
		R_4_3(4.0f / 3.0f);
		
		final float ratioValue;
		
		Ratio() {
			// Any and MatchShape keep 0 here. Code that uses ratioValue only reads it for the
			// fixed ratios, so this 0 is never used as a divisor.
			ratioValue = 0;
		}
		
		Ratio(float value) {
			this.ratioValue = value;
		}
	}
}
