/*
 * Shows a shape picker dialog: a grid whose first cell is a Font Awesome icon and whose other
 * cells hold one default shape per standard type, plus a Settings tab where an OptionPanel edits
 * the chosen shape. The static pendingShape carries the starting shape from show() into
 * createDialog() and across state saves, because only the request code is written to the Bundle.
 * Tapping a cell, Reset or Paste all route through the panel's selectObject, which sets
 * selectedShape. OK delivers selectedShape to the requester, and choosing an icon in the picker
 * delivers it at once. The static copiedShape keeps the Copy menu's shape between dialog
 * instances.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ItemGrid;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;
import com.pelretix.vectordraw.icon.IconEntry;
import com.pelretix.vectordraw.icon.ShapeIconManager;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.shape.OptionPanel;
import com.pelretix.vectordraw.shape.PathIconShape;
import com.pelretix.vectordraw.shape.PointMarker;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.shape.ShapeFactory;
import com.pelretix.vectordraw.shape.ShapeGridPanel;
import com.pelretix.vectordraw.tabs.Tab;
import com.pelretix.vectordraw.tabs.TabHost;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.IconPickerAdapter;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

import java.util.ArrayList;

public class ShapesDialog extends BaseDialogFragment {

	private static Shape pendingShape;
	private static Shape copiedShape;

	private AppTag requester = null;
	private int requestCode = 0;

	private ShapeThing shapeRenderer;
	private PointMarker.SavedState[] tabs;
	private int fontAwesomeTab;
	private ItemGrid shapeGrid;
	private OptionPanel settingsPanel;
	private TabHost tabHost;

	private Shape selectedShape = ShapeFactory.createShape(Shape.ShapeType.Oval);
	private int selectedTab = 0;
	private int selectedIcon = -1;

	public ShapesDialog() {
		super("DialogShapes");
	}

	// compute the number of columns for grids of items
	public static int computeColumnCount(float itemSize, int itemCount, int extraRows) {
		int screenWidth = App.getScreenWidth();
		// ensure grid is at least some minimum width
		int columns2 = (int)((Math.min(DisplayUtil.dpToPixels(300.0f), screenWidth) / itemSize) + 0.5f);
		float width = screenWidth;
		// ensure the minimum grid fits within the screen
		if ((columns2 * itemSize) > width) {
			columns2--;
		}
		// number of rows that fit the screen height
		int rows = (int)(App.getScreenHeight() / itemSize) - extraRows;
		// try to set number of columns to fill the available width
		int columns = (int)(width / itemSize);
		// reduce the columns until the grid holds no more cells than items
		while ((rows * columns) > itemCount) {
			columns--;
		}
		return columns >= columns2 ? columns : columns2;
	}

	private Shape getSelectedShape() {
		// Copy uses this, so it stores selectedShape.copy() rather than the field's own object.
		return selectedShape.copy();
	}

	private void selectShape(Shape shape) {
		// tabs is null until createDialog() has built the grid, so a call made before then does
		// nothing.
		if (tabs == null) {
			return;
		}
		if (shape instanceof PathIconShape) {
			PathIconShape iconShape = (PathIconShape)shape;
			// A Font Awesome icon does not get its own cell; its glyph is written into the single
			// icon cell, and the dialog switches to the Shapes tab.
			if (iconShape.getIcon().getIconSet() == ShapeIconManager.IconSet.FontAwesome) {
				Shape oldShape = tabs[fontAwesomeTab].getNode();
				if (oldShape instanceof PathIconShape) {
					PathIconShape oldIconShape = (PathIconShape)oldShape;
					oldIconShape.setIcon(iconShape.getIcon());
					shapeGrid.invalidateCell(fontAwesomeTab);
					// selectedTab is -1 when no cell is highlighted, so there is nothing to clear
					// in that case.
					if (selectedTab > -1) {
						tabs[selectedTab].setHighlighted(false);
						shapeGrid.invalidateCell(selectedTab);
					}
					selectedTab = fontAwesomeTab;
					tabs[selectedTab].setHighlighted(true);
					if (settingsPanel != null) {
						selectedShape = settingsPanel.selectObject(shape);
					}
					tabHost.updateTab(0, true);
					return;
				}
			}
		}
		if (shape != null) {
			Shape.ShapeType shapeType = shape.getType();
			// A shape that is not an icon selects the first cell of the same type. The Settings
			// tab opens only if the shape has parameters.
			for (int i = 0; i < tabs.length; i++) {
				PointMarker.SavedState marker = tabs[i];
				Shape node = marker.getNode();
				if (node.getType() == shapeType) {
					if (selectedTab > -1) {
						tabs[selectedTab].setHighlighted(false);
					}
					selectedTab = i;
					tabs[selectedTab].setHighlighted(true);
					if (settingsPanel != null) {
						selectedShape = settingsPanel.selectObject(shape);
					}
					if (selectedShape.getParameterCount() == 0) {
						tabHost.updateTab(0, true);
					} else {
						tabHost.updateTab(1, true);
					}
					return;
				}
			}
			// If no cell has this type, the highlight is cleared and the shape is edited in
			// Settings without a cell. A null shape falls through and changes nothing.
			if (selectedTab > -1) {
				tabs[selectedTab].setHighlighted(false);
			}
			selectedTab = -1;
			selectedShape = settingsPanel.selectObject(shape);
			tabHost.updateTab(1, true);
			return;
		}
	}

	public static void show(AppTag requester, int requestCode, Shape initialShape) {
		// While the app is closing, no dialog is created.
		if (App.isClosing()) {
			return;
		}
		if (requester != null) {
			androidx.fragment.app.FragmentManager fm = requester.createFragment();
			if (fm != null) {
				ShapesDialog dlg = new ShapesDialog();
				Bundle arguments = new Bundle();
				requester.putRequestCode("Request", requestCode, arguments);
				// The shape does not go into the arguments Bundle; createDialog() reads it from
				// this static field instead.
				pendingShape = initialShape;
				dlg.setArguments(arguments);
				dlg.show(fm, "DialogShapes");
			}
		}
	}

	protected void showIconPicker() {
		// Opens a searchable grid of Font Awesome icons. Choosing one sends a PathIconShape
		// straight to the requester and closes both dialogs, skipping OK.
		ShapeIconManager.IconListing iconListing = ShapeIconManager.forIconSet(ShapeIconManager.IconSet.FontAwesome).newListing();
		// A null filter lists every icon when the picker opens.
		iconListing.setFilter(null);
		float lineWidth = Sizes.getThickLineWidth();
		float lineWidthBold = Sizes.getBoldLineWidth();
		float pitch = Sizes.getTouchTargetSize();
		int columns = computeColumnCount(pitch, tabs.length, 2);
		int width = (int)(columns * pitch);
		// The grid width is half a pitch narrower than the columns, and is capped by the screen
		// height.
		int gridWidth = Math.min(width - (int)(pitch * 0.5f), App.getScreenHeight());
		androidx.fragment.app.FragmentActivity activity = getActivity();
		final DialogBuilder builder = new DialogBuilder((Context)activity);
		// selectedIcon holds the codepoint of the incoming icon, or -1, and is handed to the
		// panel.
		final ShapeGridPanel grid = new ShapeGridPanel(getActivity(), columns, lineWidth, lineWidthBold, pitch, selectedIcon) {

			@Override
			public IconEntry getItem(int position) {
				return iconListing.getEntries().get(position);
			}

			@Override
			public int getItemCount() {
				return iconListing.getEntries().size();
			}

			@Override
			public void onItemClick(int position) {
				IconEntry iconEntry = getItem(position);
				PathIconShape shape = new PathIconShape(iconEntry);
				builder.dismiss();
				if (requester != null) {
					requester.deliverResult(requestCode, shape);
					dismiss();
				}
			}

			@Override
			public boolean onItemLongClick(int position) {
				IconEntry iconEntry = getItem(position);
				// A long press only shows the icon's name; it selects nothing.
				App.showMessage(iconEntry.getDisplayName(), false);
				return true;
			}
		};
		IconPickerAdapter adapter = new IconPickerAdapter(activity) {

			@Override
			public void onClearSearch() {
				// setFilter reports whether the listing changed, so the grid refreshes only when
				// needed. The same pattern repeats for typing and submitting.
				if (iconListing.setFilter(null)) {
					grid.refresh();
				}
			}

			@Override
			public ArrayList<String> getSuggestions(String str) {
				return iconListing.getMatchNames(str);
			}

			@Override
			public void onSearchTextChanged(String str) {
				if (iconListing.setFilter(str)) {
					grid.refresh();
				}
			}

			@Override
			public void onSearchSubmit(String str) {
				if (iconListing.setFilter(str)) {
					grid.refresh();
				}
			}
		};
		builder.addCustom("Font Awesome Icons", adapter);
		builder.addViewSized(grid.getView(), width, gridWidth);
		builder.show();
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		int activeTab = -1;
		// Saved state wins over the launch arguments. Either way, the shape comes from
		// pendingShape, and a TabIndex of -1 lets the shape decide which tab opens first.
		if (savedInstanceState != null) {
			requester = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			selectedShape = pendingShape;
			activeTab = savedInstanceState.getInt("TabIndex", -1);
		} else if (arguments != null) {
			requester = AppTag.fromBundle("Request", arguments);
			requestCode = AppTag.getRequestCode("Request", arguments);
			selectedShape = pendingShape;
			activeTab = arguments.getInt("TabIndex", -1);
		}
		float dim = Sizes.getHandleSize();
		float strokeWidth = Sizes.getThickLineWidth();
		float lineWidthBold = Sizes.getBoldLineWidth();
		float alpha = Sizes.getDefaultOpacity();
		float pitch = Sizes.getTouchTargetSize();

		androidx.fragment.app.FragmentActivity activity = getActivity();

		shapeRenderer = new PointMarker(pitch, strokeWidth, lineWidthBold);

		fontAwesomeTab = 0;
		// Cell 0 is the Font Awesome icon; cells 1 and up follow STANDARD_TYPES in order.
		tabs = new PointMarker.SavedState[Shape.ShapeType.STANDARD_TYPES.length + 1];
		IconEntry selectedGlyph = null;
		if (selectedShape instanceof PathIconShape) {
			PathIconShape iconShape = (PathIconShape)selectedShape;
			if (iconShape.getIcon().getIconSet() == ShapeIconManager.IconSet.FontAwesome) {
				selectedGlyph = iconShape.getIcon();
			}
			if (selectedGlyph != null) {
				selectedIcon = selectedGlyph.getCodepoint();
			}
		}
		// When the incoming shape is not a Font Awesome icon, the icon cell shows the "flag"
		// glyph.
		if (selectedGlyph == null) {
			selectedGlyph = ShapeIconManager.findIn(ShapeIconManager.IconSet.FontAwesome, "flag");
		}
		tabs[fontAwesomeTab] = new PointMarker.SavedState(new PathIconShape(selectedGlyph));
		for (int i = 0; i < Shape.ShapeType.STANDARD_TYPES.length; i++) {
			tabs[i + 1] = new PointMarker.SavedState(ShapeFactory.createShapeDefault(Shape.ShapeType.STANDARD_TYPES[i]));
		}
		settingsPanel = new OptionPanel(activity) {
			// The panel calls setRoot with the shape it is editing, which keeps selectedShape
			// current.
			@Override
			public void setRoot(Shape shape) {
				selectedShape = shape;
			}
		};
		if (selectedShape != null) {
			selectedTab = -1;
			// There is no break, so if several cells share the type, the last one wins. With no
			// match, cell 0 and its node are used.
			for (int i = 0; i < tabs.length; i++) {
				if (selectedShape.getType() == tabs[i].getNode().getType()) {
					selectedTab = i;
				}
			}
			if (selectedTab == -1) {
				selectedTab = 0;
				selectedShape = tabs[selectedTab].getNode();
			}
		} else {
			// With no incoming shape, the first standard type in cell 1 is chosen.
			selectedTab = 1;
			selectedShape = tabs[selectedTab].getNode();
		}
		// The panel's returned object becomes selectedShape, so later edits and OK work on it.
		selectedShape = settingsPanel.selectObject(selectedShape);
		tabs[selectedTab].setHighlighted(true);
		int columns = computeColumnCount(pitch, tabs.length, 2);
		final int width = (int)(columns * pitch);
		shapeGrid = new ItemGrid(activity, columns) {

			@Override
			public int getCount() {
				return tabs.length;
			}

			@Override
			public Object getItem(int position) {
				return tabs[position];
			}

			@Override
			public ShapeThing getThing(int position) {
				return shapeRenderer;
			}

			@Override
			public boolean onItemClick(int position) {
				// This records whether the tapped cell was already selected. A second tap on it
				// opens Settings even for a shape without parameters.
				boolean clicked = selectedTab == position;
				// The icon cell never becomes the selection here; it only opens the picker, and
				// the chosen icon is delivered from there.
				if (position == fontAwesomeTab) {
					// FontAwesome tab
					showIconPicker();
					return true;
				}
				if (selectedTab != position) {
					if (selectedTab > -1) {
						tabs[selectedTab].setHighlighted(false);
						invalidateCell(selectedTab);
					}
					selectedTab = position;
					if (selectedTab > -1) {
						tabs[selectedTab].setHighlighted(true);
						invalidateCell(selectedTab);
					}
				}
				if (selectedTab > -1) {
					selectedShape = tabs[selectedTab].getNode();
				}
				selectedShape = settingsPanel.selectObject(selectedShape);
				if (selectedShape.getParameterCount() > 0 || clicked) {
					tabHost.setCurrentTab(1);
				}
				return true;
			}
		};

		tabHost = new TabHost(activity);
		// These are final copies so the anonymous Indicator and tab classes below can capture
		// them.
		final int tabWidth = width;
		final float handleSize = dim;
		final float lineWidth = strokeWidth;
		final float temp = lineWidthBold;
		final float defaultOpacity = alpha;
		tabHost.addTab("Shapes", new Tab.TabListener() {
			@Override
			public void onTabAttached(Tab tab) {
				// -2 is WRAP_CONTENT and gravity 1 is CENTER_HORIZONTAL, which centres the grid
				// inside the tab.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
				layoutParams.gravity = 1;
				tab.getView().addView(shapeGrid.getView(), layoutParams);
			}
		});
		tabHost.addTab("Settings", new Tab.TabListener() {
			@Override
			public void onTabAttached(Tab tab) {
				tab.getView().addView(settingsPanel.getView());
			}

			@Override
			public void onTabSelected(Tab tab) {
			}
		});

		// A restored tab index is reused. Otherwise, shapes with parameters open on Settings (tab
		// 1) and all others open on Shapes (tab 0).
		if (activeTab == -1) {
			if (selectedShape.getParameterCount() > 0) {
				tabHost.setCurrentTab(1);
			} else {
				tabHost.setCurrentTab(0);
			}
		} else {
			tabHost.setCurrentTab(activeTab);
		}

		ItemListLayout itemListLayout = new ItemListLayout(activity, false);
		AppSettings appSettings = App.getSettings();
		// With no settings loaded, the order defaults to OK then Cancel.
		boolean inverted = appSettings == null ? false : appSettings.isOkCancelSwap();
		if (inverted) {
			itemListLayout.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
			itemListLayout.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
		} else {
			itemListLayout.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
			itemListLayout.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
		}
		final boolean inverted2 = inverted;
		itemListLayout.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				AppTag tag = requester;
				int index = item.getIndex();
				if (tag != null) {
					// Cancel is index 1 in the normal order and index 0 when swapped; any other
					// index is treated as OK. updateRows runs before selectedShape is read, as it
					// does in onSaveDialogState.
					if (index != (!inverted2 ? 1 : 0)) {
						settingsPanel.updateRows();
						requester.deliverResult(requestCode, selectedShape);
					}
					dismiss();
					return true;
				} else if (index == (!inverted2 ? 1 : 0)) {
					dismiss();
					return true;
				} else {
					return false;
				}
			}
		});

		PopupMenu menu = new PopupMenu(activity);
		menu.addIndicatorItem(new ActionItem(0, "Reset Settings") {

			@Override
			public void perform() {
				Shape shape;
				// Reset re-selects the highlighted cell's own shape. With no cell and no
				// parameters, it re-selects the current shape. Otherwise it builds a fresh shape
				// of the same type, falling back to the current shape if the factory returns null.
				if (selectedTab > -1) {
					shape = tabs[selectedTab].getNode();
				} else if (selectedShape.getParameterCount() == 0) {
					shape = selectedShape;
				} else {
					Shape defaultShape = ShapeFactory.createShape(selectedShape.getType());
					if (defaultShape != null) {
						selectShape(defaultShape);
						return;
					}
					shape = selectedShape;
				}
				selectShape(shape);
			}
		}, new Indicator(handleSize, lineWidth, temp) {

			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawRefresh(getExtent() * defaultOpacity);
			}
		});
		menu.addIndicatorItem(new ActionItem(1, "Copy") {

			@Override
			public void perform() {
				// The first Copy enables Paste, which is item 2.
				if (copiedShape == null) {
					menu.updateItemState(2, true);
				}
				copiedShape = getSelectedShape();
			}
		}, new Indicator(handleSize, lineWidth, temp) {

			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawFrontSquare(getExtent() * defaultOpacity);
			}
		});
		menu.addIndicatorItem(new ActionItem(2, "Paste") {

			@Override
			public void perform() {
				// Pasting a null shape changes nothing, because selectShape ignores null.
				selectShape(copiedShape);
			}
		}, new Indicator(handleSize, lineWidth, temp) {

			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawOverlappingFramesTab(getExtent() * defaultOpacity);
			}
		});
		// copiedShape is static, so Paste stays enabled in later dialogs once something has been
		// copied.
		if (copiedShape == null) {
			menu.updateItemState(2, false);
		}
		ScrollDialogBuilder scrollDialogBuilder = new ScrollDialogBuilder((Context)activity);
		tabHost.addButton(menu, "Menu");
		scrollDialogBuilder.addViewWidth(tabHost, tabWidth);
		scrollDialogBuilder.addDivider();
		scrollDialogBuilder.addFullWidth(itemListLayout);
		return scrollDialogBuilder.createDialog(false);
	}

	@Override
	protected void onSaveDialogState(Bundle outState) {
		super.onSaveDialogState(outState);
		// State is kept only when a requester exists. The edited shape is parked in pendingShape
		// for createDialog() to pick up on restore, and the current tab goes under TabIndex.
		if (requester != null) {
			requester.putRequestCode("Request", requestCode, outState);
			if (settingsPanel != null) {
				settingsPanel.updateRows();
			}
			pendingShape = selectedShape;
			outState.putInt("TabIndex", tabHost.getCurrentTabIndex());
		}
	}

}
