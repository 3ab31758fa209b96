/*
 * Edits a stroke style in a dialog fragment: the stroke type (none, solid colour or gradient),
 * width, miter limit, cap, join, whether the stroke sits above or below, and the dash pattern. The
 * static show methods pack the caller, request code, options and a StrokeState into the fragment
 * arguments. createDialog reads these back, or reads the saved instance state, copies the current
 * stroke's style into working fields and builds the controls. Controls edit only those working
 * fields, and applyChangesIfModified writes them into a fresh copy of the current stroke before it
 * is delivered on OK or put on the static clipboard. The colour, gradient and dash sub-dialogs
 * answer through receiveResult with request codes 1, 2 and 3.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.colourpicker.CheckerSwatchView;
import com.pelretix.vectordraw.colourpicker.ColourPickerDialog;
import com.pelretix.vectordraw.colourpicker.FillView;
import com.pelretix.vectordraw.util.ColorPalette;
import com.pelretix.vectordraw.util.Copyable;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.DoubleSize;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.stroke.DashPattern;
import com.pelretix.vectordraw.stroke.DashPresetPicker;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.DashPreview.DashRenderer;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.editors.EnumRow;
import com.pelretix.vectordraw.editors.IntEditor;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.editors.ValueRow;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.ChoiceGroup;
import com.pelretix.vectordraw.menu.ChoiceItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.MenuItem;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.menu.ToolBar;
import com.pelretix.vectordraw.menu.ToolBarPanel;
import com.pelretix.vectordraw.menu.ToolEntry;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.RadioListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

/**
 * The working style fields below are the source of truth while the dialog is open. StrokeState
 * only receives them when applyChangesIfModified runs, or when a new solid or gradient stroke is
 * built from them in receiveResult.
 */
public class StrokeDialog extends BaseDialogFragment {
	/**
	 * Static handle to the built Dialog. While it is non-null, showWithStyles returns without
	 * showing anything, so only one stroke dialog can open at a time. Cancel and dismiss clear it.
	 */
	static Dialog dialog = null;
	/**
	 * Static, so it outlives each dialog instance. Copy puts a frozen stroke here, the three paste
	 * actions read it, and when the menu is built its nullness decides the state of the paste
	 * entries.
	 */
	private static Stroke clipboard = null;
	private AppTag caller = null;
	private int requestCode = 0;
	private StrokeState strokeState = null;
	/**
	 * When true, onResume opens the colour or gradient editor straight away, and the first colour
	 * or gradient result is delivered and closes this dialog. Any other result clears the flag.
	 */
	private boolean editColour = false;
	/**
	 * Width fallback passed through Stroke.orDefaultWidthPdu when there is no current stroke or
	 * when Reset is chosen.
	 */
	private int defaultSize = 0;
	private CheckerSwatchView solidButton = null;
	private RadioListLayout strokeTypeSelector = null;
	
	/**
	 * Working copies of the style. They start from Stroke defaults and are replaced from the
	 * current stroke in createDialog, setStroke and loadStyleFromState.
	 */
	private Paint.Cap strokeCap = Stroke.defaultCap();
	private Paint.Join strokeJoin = Stroke.defaultJoin();
	private int miterLimit = Stroke.defaultMiterLimitPdv();
	private int strokeWidth = Stroke.defaultWidthPdu();
	/**
	 * Aspect passed to the gradient editor after DoubleSize.scaled combines it with the stroke
	 * width. It stays null when the caller gave none.
	 */
	private DoubleSize boxAspect = null;
	private FillView gradientButton = null;
	private UnitRow widthValue = null;
	private EnumRow widthPicker = null;
	private ValueRow miterModel = null;
	private IntEditor miterPicker = null;
	private ToolBar toolbar = null;
	private ToolBarPanel previewPanel = null;
	private boolean strokeAbove = Stroke.defaultStrokeAbove();
	private DashPattern dashes = null;
	/**
	 * Draws the current dash pattern into the dash-preset toolbar icon. setDashes and resetStyle
	 * keep its effect in step with the dashes field.
	 */
	private DashRenderer dashPainter = new DashRenderer(null);
	private ChoiceGroup positionGroup = null;
	private ChoiceItem strokeBelowItem = null;
	private ChoiceItem strokeAboveItem = null;
	private Indicator strokeBelowIcon = null;
	private Indicator strokeAboveIcon = null;
	private ChoiceGroup capGroup = null;
	private ChoiceItem roundCapItem = null;
	private ChoiceItem buttCapItem = null;
	private ChoiceItem squareCapItem = null;
	private ChoiceGroup joinGroup = null;
	private ChoiceItem roundJoinItem = null;
	private ChoiceItem bevelJoinItem = null;
	private ChoiceItem miterJoinItem = null;
	private DashPresetPicker dashPicker = null;
	

	public StrokeDialog() {
		super("DialogStroke");
	}


	public static void showWithSolidAndGradient(AppTag caller, int requestCode,
			boolean editColour, Stroke current, SolidStroke solidStroke, 
			GradientStroke gradient, DoubleSize boxAspect1) {
		showWithStyles(caller, requestCode, editColour, 0, current, solidStroke, gradient, boxAspect1);
	}


	/**
	 * Any style edit made while None is selected switches the dialog to Solid, so the edit has a
	 * stroke to land on when OK applies the changes. When a stroke is already current, this does
	 * nothing.
	 */
	private void ensureSolidStyle() {
		StrokeState ss = this.strokeState;
		if (ss.currentStroke == null) {
			// Reuses an existing solid stroke, keeping its colour. Otherwise builds one from the
			// working fields with the default solid colour.
			if (ss.solidStroke == null)
				ss.solidStroke = new SolidStroke(strokeAbove, strokeWidth, strokeCap, strokeJoin, miterLimit, SolidStroke.defaultColour());
			ss.currentStroke = ss.solidStroke;
			solidButton.setColour(ss.solidStroke.getColour());
			// Index 1 is the Solid row, because createDialog adds None, Solid and Gradient in that
			// order. This moves the radio off None to match the new current stroke.
			strokeTypeSelector.selectSilently(1);
			updateMiterEnabled();
		}
	}


	/**
	 * Pushes the working fields into the position, cap and join groups and into the width and
	 * miter pickers. Caps that are not square or butt show as round, and joins that are not round
	 * or bevel show as miter.
	 */
	private void updateControls() {
		positionGroup.setSelected(strokeAbove ? strokeAboveItem : strokeBelowItem);
		switch (strokeCap) {
		case SQUARE:
			capGroup.setSelected(squareCapItem);
			break;
		case BUTT:
			capGroup.setSelected(buttCapItem);
			break;
		default:
		case ROUND:
			capGroup.setSelected(roundCapItem);
			break;
		}
		switch (strokeJoin) {
		case ROUND:
			joinGroup.setSelected(roundJoinItem);
			break;
		case BEVEL:
			joinGroup.setSelected(bevelJoinItem);
			break;
		default:
		case MITER:
			joinGroup.setSelected(miterJoinItem);
			break;
		}
		widthPicker.setValue(strokeWidth);
		if (strokeJoin == Paint.Join.MITER) {
			miterPicker.setActive(true);
			miterPicker.setValue(miterLimit);
		} else {
			// For non-miter joins, the picker shows the default limit and is disabled. The
			// miterLimit field itself keeps its value.
			miterPicker.setValue(Stroke.defaultMiterLimitPdv());
			miterPicker.setActive(false);
		}
	}


	public static void clearInstance() {
		dialog = null;
	}


	/**
	 * When a stroke is current, ensureSolidStyle does nothing. This is why the early call from
	 * createDialog, made before the swatch buttons exist, only runs when a current stroke was
	 * loaded.
	 */
	private void setDashes(DashPattern dashes) {
		ensureSolidStyle();
		this.dashes = dashes;
		
		// Patterns linked to the stroke width take their unit from it. For example, a width change
		// from 4 to 8 doubles the unit of a linked pattern.
		if (dashes != null)
			dashes.setUnitIfLinked(strokeWidth);
		
		dashPainter.setEffect(dashes);

		// The preview panel is still null during createDialog's early call, so no refresh is
		// possible then.
		if (previewPanel != null)
			previewPanel.refreshView(false);
	}


	/**
	 * Updates only the field and any linked dash unit. The width control is not refreshed here, so
	 * callers outside the width picker, such as Paste Width, must set it themselves.
	 */
	private void setStrokeWidth(int width) {
		ensureSolidStyle();
		strokeWidth = width;
		if (dashes != null) {
			dashes.setUnitIfLinked(strokeWidth);
		}

	}


	/**
	 * When None is selected, nothing is loaded and the working fields keep their previous values.
	 * The controls are updated before the dashes, so setDashes sees the loaded width.
	 */
	private void loadStyleFromState() {
		Stroke stroke = strokeState.currentStroke;
		if (stroke != null) {
			strokeWidth = stroke.getWidthPdu();
			strokeCap = stroke.getCap();
			strokeJoin = stroke.getJoin();
			strokeAbove = stroke.getStrokeAbove();
			miterLimit = stroke.getMiterLimitPdv();
			updateControls();
			setDashes(stroke.getDashEffect());
		}
	}


	/**
	 * Puts the stroke in the solid or gradient slot according to its runtime type. A stroke of any
	 * other type fills neither slot.
	 */
	public static void showWithBoxAspect(AppTag caller, int requestCode, boolean editColour, 
			int defaultSizePDU, Stroke stroke, DoubleSize boxAspect1) {
		showWithStyles(caller, requestCode, editColour, defaultSizePDU,
				stroke, stroke instanceof SolidStroke ? (SolidStroke) stroke : null, 
				stroke instanceof GradientStroke ? (GradientStroke) stroke : null, boxAspect1);
	}
	
	
	/**
	 * Returns without effect while another instance is showing, when the caller is null, or when
	 * it yields no fragment manager. All state goes through the argument bundle under the same
	 * keys that createDialog and onSaveDialogState use.
	 */
	public static void showWithStyles(AppTag caller, int requestCode, boolean editColour, 
			int defaultSizePDU, Stroke stroke, SolidStroke solidStroke, 
			GradientStroke gradient, DoubleSize boxAspect) {
		if (dialog != null) {
			return;
		}
		StrokeDialog dialog = null;
		if (caller != null) {
			androidx.fragment.app.FragmentManager fm = caller.createFragment();
			if (fm != null) {
				dialog = new StrokeDialog();
				Bundle args = new Bundle();
				caller.putRequestCode("Request", requestCode, args);
				args.putBoolean("EditColour", editColour);
				// StrokeState.save may copy the current stroke into an empty slot, so that the
				// saved type index can be found by identity.
				new StrokeState(stroke, solidStroke, gradient).save("DialogStroke", args);
				args.putInt("DefaultSizePDU", defaultSizePDU);
				if (boxAspect != null)
					boxAspect.saveToBundle("BoxAR", args);
				dialog.setArguments(args);
				dialog.show(fm, "DialogStroke");
			}
		}
	}


	public static void showWithStroke(AppTag caller, int requestCode, boolean editColour, Stroke current, DoubleSize boxAspect) {
		showWithBoxAspect(caller, requestCode, editColour, 0, current, boxAspect);
	}


	/**
	 * Request code 1 is the colour picker, 2 is the gradient editor and 3 is the dash editor,
	 * matching the codes passed to their show calls in this class.
	 */
	@Override
	public void receiveResult(int sourceRequestCode, Object data) {
		boolean okay = false;
		switch (sourceRequestCode) {
		case 1:
			if (data instanceof ColourPickerDialog.ColourHolder) {
				int newColour = ((ColourPickerDialog.ColourHolder) data).colour;
				StrokeState ss = strokeState;
				// A first solid stroke takes its width, cap, join, miter and position from the
				// working fields. An existing one is replaced by its copy() before recolouring,
				// rather than being changed in place.
				if (ss.solidStroke == null)
					ss.solidStroke = new SolidStroke(strokeAbove, strokeWidth, strokeCap, strokeJoin, miterLimit, newColour);
				else {
					ss.solidStroke = (SolidStroke) ss.solidStroke.copy();
					ss.solidStroke.setColour(newColour);
				}
				ss.currentStroke = ss.solidStroke;
				solidButton.setColour(newColour);
				// Moves the radio to Solid, since a colour chosen while None or Gradient was
				// showing also makes Solid current.
				strokeTypeSelector.selectSilently(1);
				updateMiterEnabled();
				okay = true;
			}
			break;

		// Returns directly, so a dash result never delivers or dismisses, and it leaves the
		// editColour flag as it is. A null result means no dashes.
		case 3:
			// Dash Effect
			if (data == null) {
				setDashes(null);
			} else if (data instanceof DashPattern) {
				setDashes((DashPattern) data);
			}
			return;

		case 2:
			if (data instanceof FillGradient) {
				StrokeState ss = strokeState;
				if (ss.gradientStroke == null) {
					// The received gradient is wrapped in a new FillGradient, so the stroke does
					// not share the object returned by the editor.
					ss.gradientStroke = new GradientStroke(new FillGradient((FillGradient) data), strokeAbove, strokeWidth, strokeCap, strokeJoin, miterLimit);
				} else {
					ss.gradientStroke = (GradientStroke) ss.gradientStroke.copy();
					ss.gradientStroke.setFill(new FillGradient((FillGradient) data));
				}
				ss.currentStroke = ss.gradientStroke;
				gradientButton.setGradient(ss.gradientStroke);
				strokeTypeSelector.selectSilently(2);
				updateMiterEnabled();
				okay = true;
			}
			break;
		}
		
		// In direct-edit mode, the new stroke goes back to the caller as soon as the colour or
		// gradient arrives, and the dialog closes. Any other outcome turns direct-edit mode off,
		// so the shortcut runs at most once.
		if (okay && this.editColour) {
			if (caller != null)
				caller.deliverResult(requestCode, strokeState);
			dismiss();
		} else {
			this.editColour = false;
		}

	}


	/**
	 * Returns null before createDialog has run or while None is selected. Pending edits are
	 * applied first, and the stroke is frozen before it is shared through the static clipboard;
	 * applyStroke only ever changes a copy of it.
	 */
	protected Stroke getStrokeForCopy() {
		if (strokeState == null)
			return null;
		applyChangesIfModified();
		if (strokeState.currentStroke != null)
			strokeState.currentStroke.freeze();
		return strokeState.currentStroke;
	}


	/**
	 * Applies pending edits first, so the value reflects text still in the width picker, then
	 * converts the width with LengthUtil.toMillimetres. It is used to scale the box aspect for the
	 * gradient editor.
	 */
	public float getStrokeWidthDp() {
		applyChangesIfModified();
		return LengthUtil.toMillimetres(strokeWidth);
	}


	/**
	 * Restores the style defaults and clears the dashes, but keeps the stroke type and colour. The
	 * width falls back through defaultSize rather than the plain default.
	 */
	protected void resetStyle() {
		strokeCap = Stroke.defaultCap();
		strokeJoin = Stroke.defaultJoin();
		strokeAbove = Stroke.defaultStrokeAbove();
		strokeWidth = Stroke.orDefaultWidthPdu(defaultSize);	// May be default.
		miterLimit = Stroke.defaultMiterLimitPdv();
		updateControls();
		dashes = null;
		dashPainter.setEffect(null);
		if (previewPanel != null)
			previewPanel.refreshView(false);
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		// Clearing the static handle lets the next show call open a dialog again.
		clearInstance();
		super.onCancel(dialog);
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		clearInstance();
		super.onDismiss(dialog);
	}


	/**
	 * Loads a copy of the given Stroke and its style values.
	 * @param stroke: Stroke - may be null.
	 */
	protected void setStroke(Stroke stroke) {
		// The state exists only after createDialog, so a paste before then is ignored.
		if (strokeState == null)
			return;
		if (stroke == null)
			strokeState.currentStroke = null;
		else
			strokeState.currentStroke = Copyable.toFrozen(stroke);
		
		// The radio index follows the runtime type: 1 for solid, 2 for gradient, and 0 (None) for
		// null or any other type. An unknown type also clears the current stroke.
		int selectedItem = 0;
		if (strokeState.currentStroke instanceof SolidStroke) {
			selectedItem = 1;
			strokeState.solidStroke = (SolidStroke) stroke;
			solidButton.setColour(strokeState.solidStroke.getColour());
		} else if (strokeState.currentStroke instanceof GradientStroke) {
			selectedItem = 2;
			strokeState.gradientStroke = (GradientStroke) stroke;
			gradientButton.setGradient(strokeState.getGradientBrush());
		} else {
			strokeState.currentStroke = null;
			selectedItem = 0;
		}
		strokeTypeSelector.selectSilently(selectedItem);
		// Afterwards the working fields and controls reflect the pasted stroke. Its dash pattern
		// is taken over, which also refreshes the preview.
		loadStyleFromState();
	}


	/**
	 * With None selected, the miter picker keeps whatever state it had.
	 */
	protected void updateMiterEnabled() {
		if (strokeState.currentStroke == null)
			return;
		miterPicker.setActive(strokeJoin == Paint.Join.MITER);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Opens the editor that matches the current stroke, but only when that stroke is the one
		// held in its slot. When None is current, no editor opens.
		if (editColour) {
			StrokeState ss = strokeState;
			Stroke currentStroke = ss.currentStroke;
			if (currentStroke instanceof SolidStroke
					&& currentStroke == ss.solidStroke) {
				App.prepareForDialog();
				ColourPickerDialog.show(getDialogState(), 1,
						strokeState.solidStroke.getColour());
			} else if (currentStroke instanceof GradientStroke
					&& currentStroke == ss.gradientStroke) {
				App.prepareForDialog();
				GradientDialog.show(getDialogState(), 2, strokeState.getGradientBrush(),
						DoubleSize.scaled(boxAspect, getStrokeWidthDp()));
			}
		}
	}


	/**
	 * Pushes any typed but uncommitted text in the two pickers through their bindItem handlers,
	 * then compares every working field with the current stroke. The dashes are compared by
	 * reference, so an equal but separate pattern also counts as a change. applyStroke runs only
	 * on a difference, which leaves an unedited stroke as the same object. When None is current,
	 * nothing happens.
	 */
	protected void applyChangesIfModified() {
		boolean changed = false;
		// Ensure controls submit any edits.
		widthPicker.onChange();
		miterPicker.onChange();
		Stroke target = strokeState.currentStroke;
		if (target != null) {
			changed = strokeWidth != target.getWidthPdu();
			changed = changed || miterLimit != target.getMiterLimitPdv();
			changed = changed || strokeCap != target.getCap();
			changed = changed || strokeJoin != target.getJoin();
			changed = changed || strokeAbove != target.getStrokeAbove();
			changed = changed || dashes != target.getDashEffect();
			if (changed) {
				strokeState.applyStroke(strokeWidth, strokeCap, strokeJoin, miterLimit, strokeAbove, dashes);
			}
		}
	}


	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		// Saved instance state wins over the arguments. onSaveDialogState does not store
		// EditColour, so after recreation the flag reads false and direct-edit mode does not
		// resume.
		if (savedInstanceState != null) {
			caller = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			strokeState = StrokeState.load("DialogStroke", savedInstanceState);
			editColour = savedInstanceState.getBoolean("EditColour");
			boxAspect = DoubleSize.fromBundle("BoxAR", savedInstanceState);
			defaultSize = savedInstanceState.getInt("DefaultSizePDU");
		} else if (args != null) {
			caller = AppTag.fromBundle("Request", args);
			requestCode = AppTag.getRequestCode("Request", args);
			strokeState = StrokeState.load("DialogStroke", args);
			editColour = args.getBoolean("EditColour");
			boxAspect = DoubleSize.fromBundle("BoxAR", args);
			defaultSize = args.getInt("DefaultSizePDU");
		}
		final androidx.fragment.app.FragmentActivity context = getActivity();
		RadioListLayout.OnSelectedListener strokeListener = null;
		
		// With neither bundle, the dialog starts empty, with None selected.
		if (strokeState == null)
			strokeState = new StrokeState();
		// If current stroke is defined then load current values.
		strokeWidth = Stroke.orDefaultWidthPdu(defaultSize);	// may be default
		Stroke currentStroke = strokeState.currentStroke;
		if (currentStroke != null) {
			strokeWidth = currentStroke.getWidthPdu();
			strokeCap = currentStroke.getCap();
			strokeJoin = currentStroke.getJoin();
			miterLimit = currentStroke.getMiterLimitPdv();
			strokeAbove = currentStroke.getStrokeAbove();
			setDashes(currentStroke.getDashEffect());
		}
		// Stroke width controls
		Labels.plain("Width");
		// The width row accepts values from 0 to 1000 and starts at the loaded width.
		widthValue = new UnitRow(0, "Width", strokeWidth, 0f, 1000f);
		widthPicker = new EnumRow(context, widthValue) {
				@Override
				public void bindItem(Parameter item) {
					// Every committed width, whether from the wheel or from typing, goes through
					// setStrokeWidth. A linked dash unit therefore follows it, and a None stroke
					// switches to Solid.
					setStrokeWidth(item.getInt2());
				}
		};
		widthPicker.enableWheel(100);
		
		// Miter limit controls
		miterModel = Stroke.createMiterLimitParam(3, miterLimit);
		miterPicker = new IntEditor(context, miterModel) {
			@Override
			public void bindItem(Parameter item) {
				// Reads the committed value from the model, not from the item argument. miterModel
				// is the same parameter this editor was built with.
				miterLimit = miterModel.getInt2();
				ensureSolidStyle();
			}
		};
		miterPicker.addDragControl(100);
		
		// OK and Cancel buttons
		ItemListLayout buttons = new ItemListLayout(context, false);
		boolean cancelFirst = false;
		AppSettings settings = App.getSettings();
		if (settings != null)
			cancelFirst = settings.isOkCancelSwap();
		// Cancel may come first, depending on the user setting. With no settings object, OK comes
		// first.
		if (cancelFirst) {
			buttons.addTextItem(Labels.wordWithCase(Labels.Word.Cancel,
					Labels.Capitalisation.CapitalFirst));
			buttons.addTextItem(Labels.wordWithCase(Labels.Word.Ok,
					Labels.Capitalisation.Capital));
		} else {
			buttons.addTextItem(Labels.wordWithCase(Labels.Word.Ok,
					Labels.Capitalisation.Capital));
			buttons.addTextItem(Labels.wordWithCase(Labels.Word.Cancel,
					Labels.Capitalisation.CapitalFirst));
		}
		final boolean cancelFirstCopy = cancelFirst;
		buttons.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				// Item indices follow the order of insertion. When Cancel comes first, index 1 is
				// OK and index 0 is Cancel; otherwise the reverse. OK applies pending edits and
				// delivers the state; Cancel only dismisses; any other index is reported as not
				// handled.
				if (item.getIndex() == (cancelFirstCopy ? 1 : 0)) {
					applyChangesIfModified();
					if (caller != null)
						caller.deliverResult(requestCode, strokeState);
				} else if (item.getIndex() != (cancelFirstCopy ? 0 : 1)) {
					return false;
				}
				dismiss();
				return true;
			}
		});
		
		// Stroke type selector
		strokeTypeSelector = new RadioListLayout(context, true);
		strokeListener = new RadioListLayout.OnSelectedListener() {
			@Override
			public void onSelected(int newIndex, boolean fromUser) {
				// Pending edits are applied before a user switch, so they land on the stroke being
				// left rather than the one being selected.
				if (fromUser)
					applyChangesIfModified();
				switch (newIndex) {
				case 1:
					// With no solid stroke yet, this opens the colour picker and returns the radio
					// to the current type. The switch to Solid happens in receiveResult only when
					// a colour arrives.
					if (strokeState.solidStroke == null) {
						ColourPickerDialog.show(getDialogState(), 1, strokeState.getSolidColour());
						strokeTypeSelector.selectSilently(strokeState.getSelectedType());
					} else {
						strokeState.currentStroke = strokeState.solidStroke;
						// A selection not made by the user opens the colour picker for the
						// existing stroke. A user selection only makes it current and refreshes
						// the miter picker.
						if (!fromUser)
							ColourPickerDialog.show(getDialogState(), 1, strokeState.solidStroke.getColour());
						else
							updateMiterEnabled();
					}
					break;
				case 2:
					if (strokeState.gradientStroke == null) {
						GradientDialog.show(getDialogState(), 2, strokeState.getGradientBrush(),
								DoubleSize.scaled(boxAspect, getStrokeWidthDp()));
						strokeTypeSelector.selectSilently(strokeState.getSelectedType());
					} else {
						strokeState.currentStroke = strokeState.gradientStroke;
						if (!fromUser)
							GradientDialog.show(getDialogState(), 2, strokeState.getGradientBrush(),
									DoubleSize.scaled(boxAspect, getStrokeWidthDp()));
						else
							updateMiterEnabled();
					}
					break;
				case 0:
					// None keeps the solid and gradient slots, so selecting them again restores
					// their earlier strokes.
					strokeState.currentStroke = null;
					updateMiterEnabled();
					break;
				}
			}
		};
		strokeTypeSelector.setListener(strokeListener);
		
		// None
		Labels.plain("None");
		// The options must be added in this order, because index 0, 1 and 2 mean None, Solid and
		// Gradient here and in StrokeState.getSelectedType.
		strokeTypeSelector.addOption("None");
		
		// Solid
		solidButton = new CheckerSwatchView(context);
		// With no solid stroke, the swatch shows the default solid colour.
		solidButton.setColour(strokeState.getSolidColour());
		solidButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click always opens the picker. A picked colour makes Solid current through
				// receiveResult.
				ColourPickerDialog.show(getDialogState(), 1, strokeState.getSolidColour());
			}
		});
		
		// Gradient
		gradientButton = new FillView(context);
		gradientButton.setGradient(strokeState.gradientStroke);
		
		gradientButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GradientDialog.show(getDialogState(), 2, strokeState.getGradientBrush(),
						DoubleSize.scaled(boxAspect, getStrokeWidthDp()));
			}
		});
		
		Labels.plain("Solid");
		strokeTypeSelector.addRowWithView("Solid", solidButton);
		Labels.plain("Gradient");
		strokeTypeSelector.addRowWithView("Gradient", gradientButton);
		// Shows the loaded type without the listener acting on it as a user choice.
		strokeTypeSelector.selectSilently(strokeState.getSelectedType());
		
		float handleSize = Sizes.getHandleSize();
		float thinLine = Sizes.getThickLineWidth();
		float thickLine = Sizes.getBoldLineWidth();
		float opacity = Sizes.getDefaultOpacity();
		
		PopupMenu styleMenu = new PopupMenu(context);
		
		// Reset
		ActionItem resetItem = new ActionItem(0, "Reset") {
			@Override
			public void perform() {
				resetStyle();
			}
		};
		final Indicator resetIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawRefresh(inset);
			}
		};
		styleMenu.addIndicatorItem(resetItem, resetIcon);
		
		// Copy
		final ActionItem copyItem = new ActionItem(0, "Copy") {
			@Override
			public void perform() {
				// Stores null when None is selected, which also sets the state of the paste
				// entries from that result.
				clipboard = getStrokeForCopy();
				boolean hasStroke = clipboard != null;
				styleMenu.updateItemState(1, hasStroke);
				styleMenu.updateItemState(2, hasStroke);
				styleMenu.updateItemState(3, hasStroke);
			}
		};
		Indicator copyIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawFrontSquare(inset);
			}
		};
		styleMenu.addIndicatorItem(copyItem, copyIcon);
		
		// Paste
		final ActionItem pasteItem = new ActionItem(1, "Paste") {
			@Override
			public void perform() {
				// Pasting an empty clipboard selects None.
				setStroke(clipboard);
			}
		};
		final Indicator pasteIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawOverlappingFramesTab(inset);
			}
		};
		styleMenu.addIndicatorItem(pasteItem, pasteIcon);
		
		// Paste Width
		ActionItem pasteWidthItem = new ActionItem(2, "Paste Width") {
			@Override
			public void perform() {
				// With an empty clipboard, this falls back to the plain default width, not to
				// defaultSize. The picker is set by hand because setStrokeWidth does not refresh
				// it.
				setStrokeWidth(clipboard == null ? Stroke.defaultWidthPdu() : clipboard.getWidthPdu());
				widthPicker.setValue(strokeWidth);
			}
		};
		Indicator pasteWidthIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawOverlappingFramesTab(inset);
			}
		};
		styleMenu.addIndicatorItem(pasteWidthItem, pasteWidthIcon);
		
		// Paste Dashes
		ActionItem pasteDashesItem = new ActionItem(3, "Paste Dashes") {
			@Override
			public void perform() {
				// Copies the pasted pattern, so later edits here do not reach the clipboard
				// stroke.
				if (clipboard != null)
					setDashes(DashPattern.copy(clipboard.getDashEffect()));
			}
		};
		Indicator pasteDashesIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawOverlappingFramesTab(inset);
			}
		};
		styleMenu.addIndicatorItem(pasteDashesItem, pasteDashesIcon);
		
		// Enable/disable paste actions according to whether we have Stroke
		// in clipboard.
		boolean enabled = clipboard != null;
		styleMenu.updateItemState(1, enabled);
		styleMenu.updateItemState(2, enabled);
		styleMenu.updateItemState(3, enabled);

		
		
		// Each pal.next() call supplies the id for the next item created below.
		ColorPalette pal = new ColorPalette();
		int lineCol = -16777216;
		
		toolbar = new ToolBar(
				0f, ToolBar.Orientation.LeftRight, -1) {
		};

		
		previewPanel = new ToolBarPanel(context, ThingView.SizeMode.MeasureThing) {
		};

		strokeBelowIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float diam = getExtent() * opacity;
				gc.drawFramedSquare(diam, false);
			}
		};
		// Every ChoiceItem's onSelected calls ensureSolidStyle and then sets one working field.
		// The menus built below refresh the preview once the choice has been made.
		this.strokeBelowItem = new StrokeBelowItem(pal.next());

		strokeAboveIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float diam = getExtent() * opacity;
				gc.drawFramedSquare(diam, true);
			}
		};
		this.strokeAboveItem = new StrokeAboveItem(pal.next());
		
		positionGroup = new ChoiceGroup(false);
		positionGroup.addItem(strokeAboveItem);
		positionGroup.addItem(strokeBelowItem);
		// Starts the position group on the loaded strokeAbove value.
		positionGroup.setSelected(strokeAbove ? strokeAboveItem : strokeBelowItem);

		// Join
		bevelJoinItem = new BevelJoinItem(pal.next());
		Indicator bevelIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawBevelCorner(inset, Paint.Join.BEVEL);
			}
		};
		
		miterJoinItem = new MiterJoinItem(pal.next());
		Indicator miterIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawBevelCorner(inset, Paint.Join.MITER);
			}
		};
		
		roundJoinItem = new RoundJoinItem(pal.next());
		Indicator roundIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawBevelCorner(inset, Paint.Join.ROUND);
			}
		};
		
		
		joinGroup = new ChoiceGroup(false);
		joinGroup.addItem(miterJoinItem);
		joinGroup.addItem(bevelJoinItem);
		joinGroup.addItem(roundJoinItem);
		// Set current state.
		switch (strokeJoin) {
		case ROUND:
			joinGroup.setSelected(roundJoinItem);
			break;
		case BEVEL:
			joinGroup.setSelected(bevelJoinItem);
			break;
		default:
		case MITER:
			joinGroup.setSelected(miterJoinItem);
			break;
		}
		// The preview is redrawn after each join choice, so the toolbar icon shows the new join.
		PopupMenu joinMenu = new PopupMenu(context) {
			@Override
			public void onItemSelected(MenuItem item) {
				super.onItemSelected(item);
				if (previewPanel != null)
					previewPanel.refreshView(false);
			}
		};

		// Draws the icon of whichever join is on, then the corner marker that shows the entry
		// opens a menu.
		final Indicator joinIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				if (roundJoinItem.isOn())
					roundIcon.draw(gc);
				else if (miterJoinItem.isOn())
					miterIcon.draw(gc);
				else if (bevelJoinItem.isOn())
					bevelIcon.draw(gc);
				gc.drawCornerTriangle(getExtent());
			}
		};

		joinMenu.addIndicatorItem(roundJoinItem, roundIcon);
		joinMenu.addIndicatorItem(bevelJoinItem, bevelIcon);
		joinMenu.addIndicatorItem(miterJoinItem, miterIcon);
		// Opens the join menu above its toolbar entry.
		ActionItem joinAction = new ActionItem(pal.next(), "Join Style") {
			@Override
			public void perform() {
				if (toolbar != null)
					toolbar.drawSelectionTop(joinMenu, this);
			}
		};

		// Cap

		roundCapItem = new RoundCapItem(pal.next());
		Indicator roundCapIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawLineCap(inset, Paint.Cap.ROUND);
			}
		};

		buttCapItem = new ButtCapItem(pal.next());
		Indicator buttIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawLineCap(inset, Paint.Cap.BUTT);
			}
		};
		
		squareCapItem = new SquareCapItem(pal.next());
		Indicator squareIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawLineCap(inset, Paint.Cap.SQUARE);
			}
		};
		
		
		capGroup = new ChoiceGroup(false);
		capGroup.addItem(squareCapItem);
		capGroup.addItem(buttCapItem);
		capGroup.addItem(roundCapItem);
		// Selects the loaded cap, using the same fallback to round as updateControls.
		switch (strokeCap) {
		case SQUARE:
			capGroup.setSelected(squareCapItem);
			break;
			
		case BUTT:
			capGroup.setSelected(buttCapItem);
			break;
			
		default:
		case ROUND:
			capGroup.setSelected(roundCapItem);
			break;
		}

		PopupMenu capMenu = new PopupMenu(context) {
			@Override
			public void onItemSelected(MenuItem item) {
				super.onItemSelected(item);
				if (previewPanel != null)
					previewPanel.refreshView(false);
			}
		};

		final Indicator capIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				if (squareCapItem.isOn())
					squareIcon.draw(gc);
				else if (buttCapItem.isOn())
					buttIcon.draw(gc);
				else if (roundCapItem.isOn())
					roundCapIcon.draw(gc);
				gc.drawCornerTriangle(getExtent());
			}
		};
		
		ActionItem capAction = new ActionItem(pal.next(), "Cap Style") {
			@Override
			public void perform() {
				if (toolbar != null)
					toolbar.drawSelectionTop(capMenu, this);
			}
		};
		capMenu.addIndicatorItem(roundCapItem, roundCapIcon);
		capMenu.addIndicatorItem(buttCapItem, buttIcon);
		capMenu.addIndicatorItem(squareCapItem, squareIcon);
		
		// Stroke Order

		PopupMenu strokeMenu = new PopupMenu(context) {
			@Override
			public void onItemSelected(MenuItem item) {
				super.onItemSelected(item);
				if (previewPanel != null)
					previewPanel.refreshView(false);
			}
		};

		// Draws the current position's icon, read through the outer fields, then the menu marker.
		final Indicator strokeIcon = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				if (strokeBelowItem.isOn())
					StrokeDialog.this.strokeBelowIcon.draw(gc);
				else if (strokeAboveItem.isOn())
					StrokeDialog.this.strokeAboveIcon.draw(gc);
				gc.drawCornerTriangle(getExtent());
			}
		};
		
		ActionItem strokeAction = new ActionItem(pal.next(), "Stroke Order") {
			@Override
			public void perform() {
				if (toolbar != null)
					toolbar.drawSelectionTop(strokeMenu, this);
			}
		};
		strokeMenu.addIndicatorItem(strokeAboveItem, strokeAboveIcon);
		strokeMenu.addIndicatorItem(strokeBelowItem, strokeBelowIcon);

		// A preset pick is copied before use, so the preset is not shared with the stroke.
		dashPicker = new DashPresetPicker(context) {
			@Override
			public void select(DashPattern dashes) {
				setDashes(DashPattern.copy(dashes));
			}
		};

		// Dash Effect
		ToolEntry dashesList = new ToolEntry(new ActionItem(2, "Stroke Dashes") {
				@Override
				public void perform() {
					// Use popup menu: list.
					if (toolbar != null) {
						toolbar.drawSelectionTop(dashPicker.getAdapter(), this);
					}
				}
			}, new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				// The dash path fits inside the entry's borders. For example, handleSize 10,
				// thickLine 2 and thinLine 1 give a width of |20 − 3| = 17 and a height of |10 −
				// 3| = 7.
				float pathWidth = Math.abs(handleSize * 2f - thickLine - thinLine);
				float pathHeight = Math.abs(handleSize - thickLine - thinLine);
				gc.resetPath();
				dashPainter.drawPath(gc, pathWidth, pathHeight);
				// Draw corner wedge on top of path and icon.
				gc.drawWedgeCorner(pathWidth, pathHeight);
			}
		}, 
			-16777216
		) {
			@Override
			public float getWidth() {
				// The preset entry is twice as wide as it is tall, to leave room for the dash
				// preview.
				return getHeight() * 2f;
			}
			@Override
			public void drawShape(ShapeDrawer gc) {
				MenuItem model = this.model;
				if (model != null && indicator != null) {
					// Inactive entries draw in a fixed alternative colour instead of the entry
					// colour.
					gc.setPaintColor(model.isActive() ? color : -7829368);
					gc.setFillStyle();
					indicator.draw(gc);

					if (indicator.isSelected()) {
						// Outline the selected entry.
						float width = Math.abs(getWidth() - thickLine - thinLine) + 0.5f * thinLine;
						float height = Math.abs(getHeight() - thickLine - thinLine) + 0.5f * thinLine;
						gc.setStrokeStyle(thinLine);
						gc.drawRoundRectPathFill(0, 0, width, height, height / 6f);
					}
				}
			}
		};

		// Dash Effect
		final ActionItem close = new ActionItem(2, "Stroke Dashes") {
				@Override
				public void perform() {
					// Here dashes is the field, because the local Indicator of the same name is
					// declared after this class. The editor's result comes back as request code 3.
					DashEffectDialog.show(getDialogState(), 3, dashes, strokeWidth, strokeCap);
				}
		};
		final Indicator dashes = new Indicator(handleSize, thinLine, thickLine) {
			@Override
			public void draw(ShapeDrawer gc) {
				float inset = getExtent() * opacity;
				gc.drawCogIcon(inset);
			}
		};
		ToolEntry dashesAction = new ToolEntry(close, 
				dashes, lineCol);

		// Now add the items.
		toolbar.addActionWithIcon(capAction, capIcon, lineCol);
		toolbar.addActionWithIcon(joinAction, joinIcon, lineCol);
		toolbar.addActionWithIcon(strokeAction, strokeIcon, lineCol);
		toolbar.addItem(dashesList);
		toolbar.addItem(dashesAction);
		
		previewPanel.attachToolBar(toolbar);
		
		ScrollDialogBuilder builder = new ScrollDialogBuilder(context);
		Labels.plain("Stroke Style");
		builder.addLabelWithMenu("Stroke Style", styleMenu);
		// The preview is six handle sizes wide, rounded to the nearest pixel; handleSize 10 gives
		// 60.
		builder.addViewWidth(previewPanel.getView(), (int) ((6f * handleSize) + 0.5f));
		builder.addDivider();
		builder.addEndAligned(strokeTypeSelector);
		builder.addEndAligned(widthPicker.getView());
		builder.addEndAligned(miterPicker.getView());
		builder.addDivider();
		builder.addFullWidth(buttons);

		// Disables the miter picker for a non-miter join once all controls exist.
		updateMiterEnabled();
		// Storing the static handle here is what makes later show calls return early.
		dialog = builder.createDialog(false);
		return dialog;
	}


	@Override
	protected void onSaveDialogState(Bundle outState) {
		// Nothing is saved without a caller. EditColour is not saved, so a recreated dialog reads
		// it as false.
		if (caller != null) {
			caller.putRequestCode("Request", requestCode, outState);
			strokeState.save("DialogStroke", outState);
			outState.putInt("DefaultSizePDU", defaultSize);
			if (boxAspect != null)
				boxAspect.saveToBundle("BoxAR", outState);
		}
	}


	/**
	 * Holds the last solid and last gradient stroke, and which of them is current. The type is
	 * found by object identity with a slot, so currentStroke must be the same object as the slot
	 * it belongs to.
	 */
	public static class StrokeState {
		public Stroke currentStroke = null;
		public SolidStroke solidStroke = null;
		public GradientStroke gradientStroke = null;
		
		StrokeState() {
		}
		
		StrokeState(Stroke current, SolidStroke solidStroke, GradientStroke gradient) {
			currentStroke = current;
			this.solidStroke = solidStroke;
			gradientStroke = gradient;
		}

		private static StrokeState load(String keyPrefix, Bundle outState) {
			StrokeState ss = new StrokeState();
			ss.loadFromBundle(keyPrefix, outState);
			return ss;
		}
		
		/**
		 * Each slot is read only when the bundle holds a stroke of the matching type. The
		 * ".Stroke" index defaults to 0, which gives None.
		 */
		private StrokeState loadFromBundle(String keyPrefix, Bundle outState) {
			Stroke stroke = Stroke.fromBundle(keyPrefix + ".Solid", outState);
			if (stroke instanceof SolidStroke)
				solidStroke = (SolidStroke) stroke;
			stroke = Stroke.fromBundle(keyPrefix + ".Gradient", outState);
			if (stroke instanceof GradientStroke)
				gradientStroke = (GradientStroke) stroke;
			int type = outState.getInt(keyPrefix + ".Stroke", 0);
			currentStroke = type == 1 ? solidStroke 
					: type == 2 ? gradientStroke : null;
			return this;
		}

		public FillGradient getGradientBrush() {
			return gradientStroke == null ? null : gradientStroke.getFill();
		}

		/**
		 * Compares by identity, so a current stroke held in neither slot reports None.
		 */
		public int getSelectedType() {
			// Get index of currently selected radio button.
			int selection = 0;
			if (currentStroke == null)
				selection = 0;
			else if (currentStroke == solidStroke)
				selection = 1;
			else if (currentStroke == gradientStroke)
				selection = 2;
			return selection;
		}


		public int getSolidColour() {
			return solidStroke == null ? SolidStroke.defaultColour() 
					: solidStroke.getColour();
		}


		/**
		 * Fills an empty slot from the current stroke first, so the identity check below can find
		 * it. If the current stroke matches neither slot, no index is written, and load later
		 * reads 0.
		 */
		public void save(String tag, Bundle args) {
			if (currentStroke instanceof SolidStroke) {
				if (solidStroke == null)
					solidStroke = (SolidStroke) currentStroke;
			} else if (currentStroke instanceof GradientStroke) {
				if (gradientStroke == null)
					gradientStroke = (GradientStroke) currentStroke;
			}
			if (solidStroke != null)
				solidStroke.saveType(tag + ".Solid", args);
			if (gradientStroke != null)
				gradientStroke.saveType(tag + ".Gradient", args);
			// Index of currently selected radio button.
			if (currentStroke == null)
				args.putInt(tag + ".Stroke", 0);
			else if (currentStroke == solidStroke)
				args.putInt(tag + ".Stroke", 1);
			else if (currentStroke == gradientStroke)
				args.putInt(tag + ".Stroke", 2);
		}


		/**
		 * Replaces the current slot with its copy() before setting the values, and keeps
		 * currentStroke identical to that slot, so getSelectedType still works. A stroke handed in
		 * by the caller or frozen on the clipboard is therefore not changed by these setters.
		 */
		public void applyStroke(int width, Paint.Cap cap, Paint.Join join,
				int miterLimit, boolean strokeAbove, DashPattern dashes) {
			if (currentStroke == null)
				return;
			if (currentStroke == gradientStroke) {
				gradientStroke = (GradientStroke) gradientStroke.copy();
				currentStroke = gradientStroke;
			} else if (currentStroke == solidStroke) {
				solidStroke = (SolidStroke) solidStroke.copy();
				currentStroke = solidStroke;
			}
			currentStroke.setWidthPdu(width);
			currentStroke.setCap(cap);
			currentStroke.setJoin(join);
			currentStroke.setMiterLimitPdv(miterLimit);
			currentStroke.setStrokeAbove(strokeAbove);
			currentStroke.setDashEffect(dashes);
		}
	}
	
	
	private class RoundCapItem extends ChoiceItem {

		public RoundCapItem(int id) {
			super(id, "Round");
		}

		@Override
		public void onDeselected() {
		}

		/**
		 * Like every choice item, this first switches None to Solid and then sets the cap. The
		 * menu then refreshes the preview.
		 */
		@Override
		public void onSelected() {
			ensureSolidStyle();
			strokeCap = Paint.Cap.ROUND;
		}

	}

	private class MiterJoinItem extends ChoiceItem {

		public MiterJoinItem(int id) {
			super(id, "Miter");
		}

		@Override
		public void onDeselected() {
		}

		/**
		 * Only the miter join uses the limit, so selecting it enables the miter picker.
		 */
		@Override
		public void onSelected() {
			ensureSolidStyle();
			strokeJoin = Paint.Join.MITER;
			miterPicker.setActive(true);
		}
	}

	private class BevelJoinItem extends ChoiceItem {

		public BevelJoinItem(int id) {
			super(id, "Bevel");
		}

		@Override
		public void onDeselected() {
		}

		/**
		 * Bevel joins ignore the miter limit, so the picker is disabled. The stored limit is kept.
		 */
		@Override
		public void onSelected() {
			ensureSolidStyle();
			strokeJoin = Paint.Join.BEVEL;
			miterPicker.setActive(false);
		}
	}

	private class RoundJoinItem extends ChoiceItem {

		public RoundJoinItem(int id) {
			super(id, "Round");
		}

		@Override
		public void onDeselected() {
		}

		@Override
		public void onSelected() {
			// Round joins also ignore the limit, so the miter picker is disabled here as well.
			ensureSolidStyle();
			strokeJoin = Paint.Join.ROUND;
			miterPicker.setActive(false);
		}
	}

	private class StrokeBelowItem extends ChoiceItem {

		public StrokeBelowItem(int id) {
			super(id, "Stroke Below");
		}

		@Override
		public void onDeselected() {
		}

		@Override
		public void onSelected() {
			// The stroke goes below; updateControls and the initial selection map false to this
			// item.
			ensureSolidStyle();
			strokeAbove = false;
		}
	}

	private class StrokeAboveItem extends ChoiceItem {

		public StrokeAboveItem(int id) {
			super(id, "Stroke Above");
		}

		@Override
		public void onDeselected() {
		}

		@Override
		public void onSelected() {
			ensureSolidStyle();
			strokeAbove = true;
		}
	}

	private class ButtCapItem extends ChoiceItem {
		
		ButtCapItem(int id) {
			super(id, "Butt");
		}
		
		@Override
		public void onDeselected() {
		}
		
		@Override
		public void onSelected() {
			// Sets the butt cap after switching None to Solid, like the other cap items.
			ensureSolidStyle();
			strokeCap = Paint.Cap.BUTT;
		}
		
	}

	private class SquareCapItem extends ChoiceItem {
		
		SquareCapItem(int id) {
			super(id, "Square");
		}
		
		@Override
		public void onDeselected() {
		}
		
		@Override
		public void onSelected() {
			ensureSolidStyle();
			strokeCap = Paint.Cap.SQUARE;
		}
		
	}


}
