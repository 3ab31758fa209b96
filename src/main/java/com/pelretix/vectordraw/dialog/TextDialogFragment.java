/*
 * Shows a dialog that edits a TextBox: style toggles and alignment pop-ups in a toolbar, a font
 * button, a text button, size, line-spacing, trim and auto-height rows, and OK/Cancel buttons.
 * show() builds the fragment and puts the request code and the box into its arguments, first
 * running a loading task when the font manager is not yet loaded. createDialog() restores the box,
 * builds each widget, and binds each widget's callback to change the shared textBox field. Results
 * from the font and text sub-dialogs come back through receiveResult(), and OK hands textBox to
 * requestTarget. The Reset, Copy and Paste menu pushes a whole box back into the widgets through
 * applyTextBox().
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.AppActivity.ActivityRequest;
import com.pelretix.vectordraw.cache2.LoadingDialog;
import com.pelretix.vectordraw.cache2.LoadingTask;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.EnumRow;
import com.pelretix.vectordraw.editors.IntEditor;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.editors.ToggleRow;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.font.FontButton;
import com.pelretix.vectordraw.font.FontEntry;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.ChoiceGroup;
import com.pelretix.vectordraw.menu.ChoiceItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.MenuItem;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.menu.ToolBar;
import com.pelretix.vectordraw.menu.ToolBarPanel;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;
import com.pelretix.vectordraw.view.TextButton;
import com.pelretix.vectordraw.view.WidgetFactory;

public class TextDialogFragment extends BaseDialogFragment {

	/**
	 * Request code passed to the text-string sub-dialog; receiveResult() treats a String result
	 * under this code as the new text.
	 */
	private static int textRequestCode = 1;
	/**
	 * Never assigned, so it keeps Java's default of 0, which keeps it apart from textRequestCode
	 * (1) when receiveResult() tells the two sub-dialogs apart.
	 */
	private static int fontRequestCode;
	/**
	 * Clipboard for the Copy and Paste menu; being static, it is shared by every instance of this
	 * dialog and outlives any one of them.
	 */
	private static TextBox copiedText;
	
	/**
	 * Receiver and code for the final result, read from saved state or the arguments in
	 * createDialog(); OK delivers nothing when the target is null.
	 */
	private AppTag requestTarget = null;
	private int requestCode = 0;
	/**
	 * The box being edited; every widget callback writes straight into this object, so the box is
	 * changed in place while the user works.
	 */
	private TextBox textBox = null;
	private PercentRow lineSpacingRow = null;
	private IntEditor lineSpacingEditor = null;
	private UnitRow sizeRow = null;
	private EnumRow sizeSelector = null;
	private BooleanParameter trimSpacesParameter;
	private ToggleRow trimSpacesRow;
	private BooleanParameter autoHeightParameter;
	private ToggleRow autoHeightRow;
	private FontButton fontButton = null;
	private TextButton textButton = null;
	private ChoiceGroup horizontalAlignGroup = null;
	private ChoiceItem alignLeftItem = null;
	private ChoiceItem alignCentreItem = null;
	private ChoiceItem alignRightItem = null;
	private ChoiceItem justifyItem = null;
	private ChoiceGroup verticalAlignGroup = null;
	private ChoiceItem alignMiddleItem = null;
	private ChoiceItem alignBottomItem = null;
	private ChoiceItem alignTopItem = null;
	private ChoiceItem boldItem = null;
	private ChoiceItem italicItem = null;
	private ChoiceItem underlineItem = null;
	
	public TextDialogFragment() {
		super("DialogText");
	}

	private TextBox copyText() {
		return textBox.copy();
	}
	
	/**
	 * Copies every value of a box into the open widgets and makes it the edited box. Each optional
	 * widget is checked for null, but boldItem, italicItem and underlineItem are not, so this must
	 * run only after createDialog() has built them. A null box is ignored.
	 */
	private void applyTextBox(TextBox textBox, boolean styleOnly) {

		if (textBox == null) {
			return;
		}

		if (styleOnly) {
			// Keep the current text, take only the style of the given box
			String text = this.textBox == null ? "" : this.textBox.getText();
			textBox = textBox.withText(text);
		}

		this.textBox = textBox;
		
		if (fontButton != null) {
			fontButton.setEntry(this.textBox.getFont());
		}
		if (textButton != null) {
			textButton.setText("text: " + this.textBox.getTruncatedText(16));
		}
		if (lineSpacingRow != null && lineSpacingEditor != null) {
			lineSpacingRow.setInt2(this.textBox.getLineSpacingPdp());
			lineSpacingEditor.updateDisplay();
		}
		if (trimSpacesRow != null) {
			trimSpacesRow.setChecked(this.textBox.isTrimSpaces());
		}
		if (autoHeightRow != null) {
			autoHeightRow.setChecked(this.textBox.isAutoHeight());
		}
		if (sizeSelector != null) {
			sizeSelector.setValue(this.textBox.getSizePdu());
		}
		// Any horizontal alignment other than left, right or centred selects Justify, matching the
		// fallback used when the dialog is built.
		if (horizontalAlignGroup != null) {
			TextBox.HorizontalAlignment alignment = this.textBox.getAlignment();
			if (alignment == TextBox.HorizontalAlignment.FlushLeft && alignLeftItem != null) {
				alignLeftItem.select();
			}
			else if (alignment == TextBox.HorizontalAlignment.FlushRight && alignRightItem != null) {
				alignRightItem.select();
			}
			else if (alignment == TextBox.HorizontalAlignment.Centred && alignCentreItem != null) {
				alignCentreItem.select();
			}
			else if (justifyItem != null) {
				justifyItem.select();
			}
		}
		// Unlike the horizontal group, there is no fallback here, so a vertical value other than
		// the three leaves the current selection as it was.
		if (verticalAlignGroup != null) {
			TextBox.VerticalAlignment alignment = this.textBox.getVerticalAlignment();
			if (alignment == TextBox.VerticalAlignment.Bottom && alignBottomItem != null) {
				alignBottomItem.select();
			}
			else if (alignment == TextBox.VerticalAlignment.Centre && alignMiddleItem != null) {
				alignMiddleItem.select();
			}
			else if (alignment == TextBox.VerticalAlignment.Top && alignTopItem != null) {
				alignTopItem.select();
			}
		}
		
		// select() and deselect() trigger the item callbacks, which check the current style before
		// toggling, so re-selecting a bold item on a bold box leaves it bold.
		if (this.textBox.getStyle().isBold()) {
			boldItem.select();
		}
		else {
			boldItem.deselect();
		}
		if (this.textBox.getStyle().isItalic()) {
			italicItem.select();
		}
		else {
			italicItem.deselect();
		}
		if (this.textBox.isUnderline()) {
			underlineItem.select();
		}
		else {
			underlineItem.deselect();
		}
	}

	/**
	 * Opens the dialog, doing nothing while the app is closing or when there is no request. Both
	 * branches build the same arguments: the request under "Request" and the box under "Text",
	 * which is left out when text is null. createDialog() then falls back to a new TextBox.
	 */
	public static void show(final ActivityRequest activityRequest, final int requestCode, final TextBox text) {

		if (App.isClosing()) {
			return;
		}
		if (activityRequest == null) {
			return;
		}
		// Fonts must be ready before the font button and default font are used, so the dialog is
		// only shown from onComplete(), after the background task has called finishLoading(). A
		// spinner is shown in the meantime.
		if (!App.getFontManager().isLoaded()) {
			new LoadingTask("FontActivity") {
				@Override
				public void onPrepare() {
				}

				@Override
				public void runInBackground() {
					try {
						Thread.sleep(10000L);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					App.getFontManager().finishLoading();
				}

				@Override
				public void onComplete() {
					// Runs after loading; createFragment() may return null, in which case nothing
					// is shown.
					androidx.fragment.app.FragmentManager manager = activityRequest.createFragment();
					if (manager != null) {
						TextDialogFragment dialog = new TextDialogFragment();
						Bundle args = new Bundle();
						activityRequest.putRequestCode("Request", requestCode, args);
						if (text != null) {
							text.saveToBundle("Text", args);
						}
						dialog.setArguments(args);
						dialog.show(manager, "DialogText");
					}
				}

				@Override
				public void onCancelled() {
				}
			}.start(new LoadingDialog(LoadingDialog.DialogStyle.Spinner, "Loading Fonts, please wait...", 0, 0, false));
		}
		else {
			androidx.fragment.app.FragmentManager manager = activityRequest.createFragment();
			if (manager != null) {
				TextDialogFragment dialog = new TextDialogFragment();
				Bundle args = new Bundle();
				activityRequest.putRequestCode("Request", requestCode, args);
				if (text != null) {
					text.saveToBundle("Text", args);
				}
				dialog.setArguments(args);
				dialog.show(manager, "DialogText");
			}
		}
	}

	/**
	 * Routes sub-dialog results by code. A FontEntry under fontRequestCode goes to both the box
	 * and the font button. A String under textRequestCode replaces the text and refreshes the
	 * button label to at most 20 characters. Results of any other type, or with any other code,
	 * are ignored here.
	 */
	@Override
	public void receiveResult(int requestCode, Object result) {
		super.receiveResult(requestCode, result);
		if (requestCode == fontRequestCode) {
			// instanceof is false for null, so this one test also covers the null result.
			if (result != null && result instanceof FontEntry) {
				FontEntry entry = (FontEntry) result;
				if (textBox != null) {
					textBox.setFont(entry);
				}
				if (fontButton != null) {
					fontButton.setEntry(entry);
				}
			}
		}
		else if (requestCode == textRequestCode) {
			if (result instanceof String) {
				String text = (String) result;
				if (textBox != null) {
					textBox.setText(text);
					if (textButton != null) {
						textButton.setText("text: " + textBox.getTruncatedText(20));
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();
		if (savedInstanceState != null) {
			requestTarget = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			textBox = TextBox.fromBundle("Text", savedInstanceState);
		}
		else if (args != null) {
			requestTarget = AppTag.fromBundle("Request", args);
			requestCode = AppTag.getRequestCode("Request", args);
			textBox = TextBox.fromBundle("Text", args);
		}
		// Neither bundle held a box, for example when show() was called with null text.
		if (textBox == null) {
			textBox = new TextBox();
		}

		androidx.fragment.app.FragmentActivity activity = getActivity();
		
		// Fall back to the default font if the text box has none
		if (textBox.getFont() == null) {
			FontEntry font = App.getFontManager().defaultFont;
			textBox.setFont(font);
		}
		
		// Each style callback reads the box's current style before toggling, so repeated select or
		// deselect calls cannot flip the style back. For example, selecting Bold on a box that is
		// already bold changes nothing.
		boldItem = new ChoiceItem(0, "Bold") {
			@Override
			public void onSelected() {
				if (!textBox.getStyle().isBold()) {
					textBox.setStyle(textBox.getStyle().toggleBold());
				}
			}
			@Override
			public void onDeselected() {
				if (textBox.getStyle().isBold()) {
					textBox.setStyle(textBox.getStyle().toggleBold());
				}
			}
		};

		// Shared sizing for every Indicator below. scale shrinks each icon's drawing relative to
		// its extent.
		float size = Sizes.getHandleSize();
		float width = Sizes.getThickLineWidth();
		float fadeWidth = Sizes.getBoldLineWidth();
		float scale = Sizes.getDefaultOpacity();
		ToolBar toolBar = new ToolBar(0.0f, ToolBar.Orientation.LeftRight, -1) {};
		ToolBarPanel panel = new ToolBarPanel(activity, ThingView.SizeMode.MeasureThing) {};
		Indicator boldIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawBoldB(getExtent() * scale);
			}
		};
		italicItem = new ChoiceItem(1, "Italic") {
			@Override
			public void onSelected() {
				if (!textBox.getStyle().isItalic()) {
					textBox.setStyle(textBox.getStyle().toggleItalic());
				}
			}
			@Override
			public void onDeselected() {
				if (textBox.getStyle().isItalic()) {
					textBox.setStyle(textBox.getStyle().toggleItalic());
				}
			}
		};
		Indicator italicIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawSerifI(getExtent() * scale);
			}
		};
		underlineItem = new ChoiceItem(2, "Underline") {
			@Override
			public void onSelected() {
                textBox.setUnderline(true);
			}
			@Override
			public void onDeselected() {
                textBox.setUnderline(false);
			}
		};
		Indicator underlineIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawUnderlinedU(getExtent() * scale);
			}
		};
		// The items start unselected, so only the set styles are selected here; onSelected() then
		// sees the style already set and does not toggle it again.
		if (textBox.getStyle().isBold()) {
			boldItem.select();
		}
		if (textBox.getStyle().isItalic()) {
			italicItem.select();
		}
		if (textBox.isUnderline()) {
			underlineItem.select();
		}

		// Alignment items set the box only when selected; onDeselected() is empty because
		// selecting another item in the group sets the new value itself.
		alignLeftItem = new ChoiceItem(3, "Align Left") {
			@Override
			public void onSelected() {
				textBox.setAlignment(TextBox.HorizontalAlignment.FlushLeft);
			}
			@Override
			public void onDeselected() {
			}
		};
		Indicator alignLeftIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawStripesMirrored(getExtent() * scale);
			}
		};
		alignCentreItem = new ChoiceItem(4, "Align Centre") {
			@Override
			public void onSelected() {
				textBox.setAlignment(TextBox.HorizontalAlignment.Centred);
			}
			@Override
			public void onDeselected() {
			}
		};
		Indicator alignCentreIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawStripesCentered(getExtent() * scale);
			}
		};
		alignRightItem = new ChoiceItem(5, "Align Right") {
			@Override
			public void onSelected() {
				textBox.setAlignment(TextBox.HorizontalAlignment.FlushRight);
			}
			@Override
			public void onDeselected() {
			}
		};
		Indicator alignRightIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawFullStripes(getExtent() * scale);
			}
		};
		justifyItem = new ChoiceItem(6, "Justify") {
			@Override
			public void onSelected() {
				textBox.setAlignment(TextBox.HorizontalAlignment.Justify);
			}
			@Override
			public void onDeselected() {
			}
		};
		Indicator justifyIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawEqualStripes(getExtent() * scale);
			}
		};
		alignTopItem = new ChoiceItem(7, "Align Top") {
			@Override
			public void onSelected() {
				textBox.setVerticalAlignment(TextBox.VerticalAlignment.Top);
			}
			@Override
			public void onDeselected() {
			}
		};
		Indicator alignTopIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawGaugeFull(getExtent() * scale);
			}
		};
		alignMiddleItem = new ChoiceItem(8, "Align Centre") {
			@Override
			public void onSelected() {
				textBox.setVerticalAlignment(TextBox.VerticalAlignment.Centre);
			}
			@Override
			public void onDeselected() {
			}
		};
		Indicator alignMiddleIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawGaugeZero(getExtent() * scale);
			}
		};
		alignBottomItem = new ChoiceItem(9, "Align Bottom") {
			@Override
			public void onSelected() {
				textBox.setVerticalAlignment(TextBox.VerticalAlignment.Bottom);
			}
			@Override
			public void onDeselected() {
			}
		};
		Indicator alignBottomIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawGaugeNegative(getExtent() * scale);
			}
		};
		// Left, Centre, Right and Justify form one group, and the item matching the box's current
		// alignment is selected before the menus are built.
		horizontalAlignGroup = new ChoiceGroup(false);
		horizontalAlignGroup.addItem(alignLeftItem);
		horizontalAlignGroup.addItem(alignCentreItem);
		horizontalAlignGroup.addItem(alignRightItem);
		horizontalAlignGroup.addItem(justifyItem);
		// Maps the stored alignment to its item; any value other than left, right or centred falls
		// to Justify.
		TextBox.HorizontalAlignment alignment = textBox.getAlignment();
		ChoiceItem align;
		if (alignment == TextBox.HorizontalAlignment.FlushLeft) {
			align = alignLeftItem;
		}
		else if (alignment == TextBox.HorizontalAlignment.FlushRight) {
			align = alignRightItem;
		}
		else if (alignment == TextBox.HorizontalAlignment.Centred) {
			align = alignCentreItem;
		}
		else {
			align = justifyItem;
		}
		align.select();
		// After a pick, the panel is refreshed so the toolbar icon redraws with the newly selected
		// alignment.
		PopupMenu horizontalMenu = new PopupMenu(activity) {
			@Override
			public void onItemSelected(MenuItem item) {
				super.onItemSelected(item);
				panel.refreshView(false);
			}
		};
		horizontalMenu.addIndicatorItem(alignLeftItem, alignLeftIcon);
		horizontalMenu.addIndicatorItem(alignCentreItem, alignCentreIcon);
		horizontalMenu.addIndicatorItem(alignRightItem, alignRightIcon);
		horizontalMenu.addIndicatorItem(justifyItem, justifyIcon);
		// Opens the pop-up anchored to the toolbar panel's view, not to the tapped icon.
		ActionItem horizontalAlignAction = new ActionItem(10, "Horizontal Alignment") {
			@Override
			public void perform() {
				View view = panel.getView();
				horizontalMenu.showAnchored(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.LEFT);
			}
		};
		// The toolbar icon mirrors whichever alignment is selected. The chosen sub-icon is drawn
		// inside a canvas scaled by scale, and it applies scale again to its own extent, so it
		// comes out smaller than in the pop-up. If no item is selected, only the triangle is
		// drawn.
		Indicator horizontalAlignIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.saveState();
				shapeDrawer.scaleCanvas(scale, scale);
				if (alignLeftItem.isSelected()) {
					alignLeftIcon.draw(shapeDrawer);
				}
				else if (alignCentreItem.isSelected()) {
					alignCentreIcon.draw(shapeDrawer);
				}
				else if (alignRightItem.isSelected()) {
					alignRightIcon.draw(shapeDrawer);
				}
				else if (justifyItem.isSelected()) {
					justifyIcon.draw(shapeDrawer);
				}
				shapeDrawer.restoreState();
				// Drawn after restoreState(), so the corner triangle uses the full, unscaled
				// extent and marks the icon as opening a menu.
				shapeDrawer.drawCornerTriangle(getExtent());
			}
		};

		// Vertical group: Top, Centre and Bottom, with Bottom chosen for any stored value other
		// than Top or Centre.
		verticalAlignGroup = new ChoiceGroup(false);
		verticalAlignGroup.addItem(alignTopItem);
		verticalAlignGroup.addItem(alignMiddleItem);
		verticalAlignGroup.addItem(alignBottomItem);
		TextBox.VerticalAlignment valignment = textBox.getVerticalAlignment();
		ChoiceItem valign;
		if (valignment == TextBox.VerticalAlignment.Top) {
			valign = alignTopItem;
		}
		else if (valignment == TextBox.VerticalAlignment.Centre) {
			valign = alignMiddleItem;
		}
		else {
			valign = alignBottomItem;
		}
		valign.select();
		PopupMenu verticalMenu = new PopupMenu(activity) {
			@Override
			public void onItemSelected(MenuItem item) {
				super.onItemSelected(item);
				panel.refreshView(false);
			}
		};
		verticalMenu.addIndicatorItem(alignTopItem, alignTopIcon);
		verticalMenu.addIndicatorItem(alignMiddleItem, alignMiddleIcon);
		verticalMenu.addIndicatorItem(alignBottomItem, alignBottomIcon);
		ActionItem verticalAlignAction = new ActionItem(11, "Vertical Alignment") {
			@Override
			public void perform() {
				View view = panel.getView();
				verticalMenu.showAnchored(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.LEFT);
			}
		};
		Indicator verticalAlignIcon = new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.saveState();
				shapeDrawer.scaleCanvas(scale, scale);
				if (alignTopItem.isSelected()) {
					alignTopIcon.draw(shapeDrawer);
				}
				else if (alignMiddleItem.isSelected()) {
					alignMiddleIcon.draw(shapeDrawer);
				}
				else if (alignBottomItem.isSelected()) {
					alignBottomIcon.draw(shapeDrawer);
				}
				shapeDrawer.restoreState();
				shapeDrawer.drawCornerTriangle(getExtent());
			}
		};
		
		// Toolbar order is Bold, Italic, Underline, then the two alignment menus, all drawn in
		// opaque black.
		toolBar.addActionWithIcon(boldItem, boldIcon, 0xff000000);
		toolBar.addActionWithIcon(italicItem, italicIcon, 0xff000000);
		toolBar.addActionWithIcon(underlineItem, underlineIcon, 0xff000000);
		toolBar.addActionWithIcon(horizontalAlignAction, horizontalAlignIcon, 0xff000000);
		toolBar.addActionWithIcon(verticalAlignAction, verticalAlignIcon, 0xff000000);
		panel.attachToolBar(toolBar);
		
		int lineSpacing = textBox.getLineSpacingPdp();
		// Line spacing is edited as an offset limited to the range -100 to +100. bindItem() copies
		// the row's value back into the box.
		lineSpacingRow = new PercentRow(12, "Line spacing +/-", lineSpacing, -100.0f, 100.0f);
		final IntEditor expandEditor = new IntEditor(activity, lineSpacingRow) {
			@Override
			public void bindItem(Parameter parameter) {
				textBox.setLineSpacingPdp(lineSpacingRow.getInt2());
			}
		};
		expandEditor.setGravity(Gravity.RIGHT);
		expandEditor.setTextSize(100);
		lineSpacingEditor = expandEditor;

		Labels.plain("Size");
		int size2 = textBox.getSizePdu();
		// The size row is limited to TextBox.minTextSize and TextBox.maxTextSize, and bindItem()
		// writes the chosen value back to the box.
		sizeRow = new UnitRow(13, "Size", size2, TextBox.minTextSize, TextBox.maxTextSize);
		final EnumRow sizeSelector2 = new EnumRow(activity, sizeRow) {
			@Override
			public void bindItem(Parameter parameter) {
				textBox.setSizePdu(sizeRow.getInt2());
			}
		};
		sizeSelector2.enableWheel(Gravity.RIGHT);
		sizeSelector2.setTextSize(100);
		sizeSelector = sizeSelector2;

		Labels.plain("Trim spaces");
		boolean trimSpaces = textBox.isTrimSpaces();
		// Each toggle row writes its parameter's boolean back into the box from bindItem().
		trimSpacesParameter = new BooleanParameter(14, "Trim spaces", trimSpaces);
		final ToggleRow trimSpacesLayout = new ToggleRow(activity, trimSpacesParameter) {
			@Override
			public void bindItem(Parameter parameter) {
				textBox.setTrimSpaces(trimSpacesParameter.getBoolean2());
			}
		};
		trimSpacesLayout.setGravity(Gravity.RIGHT);
		trimSpacesRow = trimSpacesLayout;
		Labels.plain("Auto height");
		boolean autoHeight = textBox.isAutoHeight();
		autoHeightParameter = new BooleanParameter(15, "Auto height", autoHeight);
		final ToggleRow autoHeightLayout = new ToggleRow(activity, autoHeightParameter) {
			@Override
			public void bindItem(Parameter parameter) {
				textBox.setAutoHeight(autoHeightParameter.getBoolean2());
			}
		};
		autoHeightLayout.setGravity(Gravity.RIGHT);
		autoHeightRow = autoHeightLayout;

		FontEntry font = textBox.getFont();
		// The font button gets the dialog state and fontRequestCode, the code that receiveResult()
		// matches for a FontEntry result.
		fontButton = new FontButton(activity, font, getDialogState(), fontRequestCode);

		ItemListLayout dialogItems = new ItemListLayout(activity, false);

        AppSettings settings = App.getSettings();
		// With no settings the buttons default to OK first. The swap setting decides which list
		// index is OK and which is Cancel.
		final boolean cancelFirst = settings == null ? false : settings.isOkCancelSwap();
        if (cancelFirst) {
        	dialogItems.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
            dialogItems.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
        }
        else {
        	dialogItems.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
            dialogItems.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
        }
        dialogItems.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				// Called on both buttons before the index test, so whatever these editors do on
				// change happens before textBox is delivered.
				lineSpacingEditor.onChange();
				sizeSelector.onChange();
				// OK is index 0 normally and index 1 when swapped. For example, with cancelFirst
				// true, tapping index 1 delivers textBox and closes, while index 0 closes without
				// delivering. Any other index returns false.
				if (item.getIndex() == (cancelFirst ? 1 : 0)) {
					if (requestTarget != null) {
						requestTarget.deliverResult(requestCode, textBox);
					}
					dismiss();
					return true;
				}
				else if (item.getIndex() == (cancelFirst ? 0 : 1)) {
					dismiss();
					return true;
				}
				return false;
			}
        });
        // The label shows the text cut to at most 20 characters. Tapping it opens the text-string
        // dialog with the full text, and its reply arrives under textRequestCode.
        textButton = WidgetFactory.createTextButton(activity, "text: " + textBox.getTruncatedText(20));
        textButton.setSingleLine();
        textButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TextStringDialog.show(getDialogState(), textRequestCode, textBox.getText());
			}
        }); 
        PopupMenu copyMenu = new PopupMenu(activity);
        // Reset replaces both style and text with a new TextBox, giving it the default font when
        // it has none.
        copyMenu.addIndicatorItem(new ActionItem(0, "Reset") {
			@Override
			public void perform() {
				TextBox box = new TextBox();
				FontEntry font = box.getFont();
				if (font == null) {
					box.setFont(App.getFontManager().defaultFont);
				}
				applyTextBox(box, false);
			}
        }, new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawRefresh(getExtent() * 0.8f);
			}
        });
        copyMenu.addIndicatorItem(new ActionItem(1, "Copy") {
			@Override
			public void perform() {
				// The first Copy switches on items 2 and 3 (Paste and Paste Style), which start
				// disabled while the clipboard is empty.
				if (copiedText == null) {
					copyMenu.updateItemState(2, true);
					copyMenu.updateItemState(3, true);
				}
				copiedText = copyText();
			}
        }, new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawFrontSquare(getExtent() * 0.8f);
			}
        });
        copyMenu.addIndicatorItem(new ActionItem(2, "Paste") {
			@Override
			public void perform() {
				// Applies a copy of the clipboard, so edits made after pasting leave copiedText
				// unchanged for later pastes.
				applyTextBox(copiedText.copy(), false);
			}
        }, new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawOverlappingFramesTab(getExtent() * 0.8f);
			}
        });
        copyMenu.addIndicatorItem(new ActionItem(3, "Paste Style") {
			@Override
			public void perform() {
				// Takes only the style; applyTextBox() puts the current text into the box returned
				// by withText().
				applyTextBox(copiedText, true);
			}
        }, new Indicator(size, width, fadeWidth) {
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawOverlappingFramesTab(getExtent() * 0.8f);
			}
        });
        // Paste entries stay disabled until something has been copied
        if (copiedText == null) {
			copyMenu.updateItemState(2, false);
			copyMenu.updateItemState(3, false);
        }

        // Layout from top to bottom: the titled row with the copy menu, the toolbar at 300 dp, the
        // font, the text, size and spacing, the two toggles, then OK and Cancel.
        ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);
		Labels.plain("Text Box");
		builder.addLabelWithMenu("Text Box", copyMenu);
		builder.addViewWidth(panel.getView(), DisplayUtil.dpToPixels(300.0f));
		builder.addDivider();
        builder.addFullWidth(fontButton.getView());
        builder.addDivider();
        builder.addFullWidth(textButton);
        builder.addDivider();
        builder.addFullWidth(sizeSelector.getView());
        builder.addFullWidth(lineSpacingEditor.getView());
        builder.addDivider();
        builder.addFullWidth(trimSpacesRow.getView());
        builder.addFullWidth(autoHeightRow.getView());
        builder.addDivider();
        builder.addFullWidth(dialogItems);
        return builder.createDialog(false);
	}
	
	@Override
	protected void onSaveDialogState(Bundle outState) {
		// Saves the request and the box only when there is a request target, so a dialog without
		// one is rebuilt from its arguments instead.
		if (requestTarget != null) {
			requestTarget.putRequestCode("Request", requestCode, outState);
			if (textBox != null) {
				textBox.saveToBundle("Text", outState);
			}
		}
	}
}
