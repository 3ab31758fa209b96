/*
 * Shows an editor for a glow effect and returns the edited effect to the result target that opened
 * it. show packs the request code, an optional starting glow and a default size into the
 * arguments. createDialog restores these, preferring saved state, and otherwise builds a glow from
 * that size. A colour change in the panel opens a colour picker whose answer returns through
 * receiveResult, which writes the colour into the shared effect and redraws that row. Copy and
 * Paste use a static clipboard shared across instances, and onSaveDialogState writes the keys
 * createDialog reads.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.colourpicker.ColourPickerDialog;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.editors.ColourParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class FxGlowDialog extends BaseDialogFragment {
	/**
	 * Static clipboard for Copy and Paste, shared across dialog instances and null until the first
	 * Copy.
	 */
	private static GlowEffect copiedGlow;
	private AppTag resultTarget = null;
	private int requestCode = 0;
	private GlowEffect effect = null;
	private boolean labelBack = false;
	private int defaultSizePdu = 0;

	private ParameterPanel effectView;

	/**
	 * Request id passed to the colour picker and matched in receiveResult; it starts at 0.
	 */
	public int glowRequestId = 0;

	public FxGlowDialog() {
		super("DialogFXGlow");
	}

	private GlowEffect cloneEffect() {
		if (effect != null) {
			return effect.copy();
		}
		return null;
	}

	/**
	 * Null is ignored, so Paste with an empty clipboard changes nothing; the panel is refreshed
	 * only once it exists.
	 */
	private void setEffect(GlowEffect setValue) {
		if (setValue == null) return;
		this.effect = setValue;
		if (effectView != null) effectView.setParameters(setValue);
	}

	/**
	 * Returns silently while the app is closing or without a fragment manager; with no
	 * overrideEffect the glow is later built from defaultSizePdu.
	 */
	public static void show(BaseDialogFragment.DialogState dialogState, int requestCode, int defaultSizePdu, GlowEffect overrideEffect) {
		if (App.isClosing()) return;
		if (dialogState == null) return;
		FragmentManager fragmentManager = dialogState.createFragment();
		if (fragmentManager == null) return;
		FxGlowDialog dialog = new FxGlowDialog();
		Bundle bundle = new Bundle();
		dialogState.putRequestCode("Request", requestCode, bundle);
		if (overrideEffect != null) {
			overrideEffect.saveToBundle("FXGlow", bundle);
		}
		bundle.putInt("DefaultSizePDU", defaultSizePdu);
		dialog.setArguments(bundle);
		dialog.show(fragmentManager, "DialogFXGlow");
	}

	@Override
	public void receiveResult(int requestId, Object resultValue) {
		// The base class sees the result first; only a ColourHolder arriving under glowRequestId
		// is handled here.
		super.receiveResult(requestId, resultValue);
		if (requestId == glowRequestId && resultValue instanceof ColourPickerDialog.ColourHolder) {
			ColourPickerDialog.ColourHolder colourHolder = (ColourPickerDialog.ColourHolder) resultValue;
			// refreshRow(0) matches parameter id 0, the only id onColourChanged opens the picker
			// for, so just that row is redrawn with the new colour.
			effect.setColour(colourHolder.colour);
			if (effectView != null) effectView.refreshRow(0);
		}
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Saved state wins over the arguments so edits survive recreation; an absent LabelBack key
		// reads as false.
		if (savedInstanceState != null) {
			resultTarget = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			effect = GlowEffect.fromBundle("FXGlow", savedInstanceState);
			labelBack = savedInstanceState.getBoolean("LabelBack", false);
			defaultSizePdu = savedInstanceState.getInt("DefaultSizePDU");
		} else if (args != null) {
			resultTarget = AppTag.fromBundle("Request", args);
			requestCode = AppTag.getRequestCode("Request", args);
			effect = GlowEffect.fromBundle("FXGlow", args);
			labelBack = args.getBoolean("LabelBack", false);
			defaultSizePdu = args.getInt("DefaultSizePDU");
		}
		// Used when neither bundle held a glow; for example, defaultSizePdu 8 gives
		// fromBlurRadius(8).
		if (effect == null) {
			effect = GlowEffect.fromBlurRadius(defaultSizePdu);
		}

		FragmentActivity context = getActivity();

		ItemListLayout buttonPanel = new ItemListLayout(context, false);
		boolean cancelFirst = false;
		AppSettings settings = App.getSettings();
		if (settings != null) {
			cancelFirst = settings.isOkCancelSwap();
		}
		// With the swap on, index 0 is Cancel or Back and index 1 is OK; otherwise the order is
		// reversed, and the listener below decodes indices by the same rule.
		if (cancelFirst) {
			buttonPanel.addTextItem(labelBack ? Labels.plain("Back") : Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
			buttonPanel.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
		} else {
			buttonPanel.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
			buttonPanel.addTextItem(labelBack ? Labels.plain("Back") : Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
		}
		// Final copy so the anonymous listener can capture the chosen order.
		final boolean finalCancelFirst = cancelFirst;
		buttonPanel.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				if (item.getIndex() == (finalCancelFirst ? 0 : 1)) {
					dismiss();
					return true;
				}
				if (item.getIndex() == (finalCancelFirst ? 1 : 0)) {
					// Pending panel values are applied before delivery so the returned effect
					// reflects the latest edits.
					if (effectView != null) effectView.applyChanges();
					if (resultTarget != null) resultTarget.deliverResult(requestCode, effect);
					dismiss();
					return true;
				}
				// Indices other than the two buttons are not consumed.
				return false;
			}
		});

		// The panel is subclassed so a colour change hands off to the colour picker, seeded with
		// the parameter's getInt2 value.
		effectView = new ParameterPanel(context, effect, false) {
			@Override public void onColourChanged(Parameter parameter) {
				// Row 0 holds the glow colour; pick it in the colour dialog.
				if (parameter.getId() == 0 &&
						parameter instanceof ColourParameter) {
					// Passing getDialogState with glowRequestId lets the picker's answer be
					// matched in receiveResult.
					ColourPickerDialog.show(getDialogState(), glowRequestId, parameter.getInt2());
				}
			};
		};

		// Shared sizes for the three menu indicators; each draw call passes the default opacity
		// multiplied by the indicator's extent.
		float typefaceSize = Sizes.getHandleSize();
		float drawSize = Sizes.getThickLineWidth();
		float boldSize = Sizes.getBoldLineWidth();
		float alpha1 = Sizes.getDefaultOpacity();

		PopupMenu popupMenu = new PopupMenu(context);
		popupMenu.addIndicatorItem(
				new ActionItem(0, "Reset") {
					@Override public void perform() {
						// Resets to the same glow the dialog starts with when none was supplied,
						// using the restored defaultSizePdu.
						setEffect(GlowEffect.fromBlurRadius(defaultSizePdu));
					};
				},
				new Indicator(typefaceSize, drawSize, boldSize) {
					@Override public void draw(ShapeDrawer sd) { sd.drawRefresh(alpha1 * getExtent()); }
				}
		);
		popupMenu.addIndicatorItem(
				new ActionItem(0, "Copy") {
					@Override public void perform() {
						// A copy is stored so later edits in this dialog do not alter the copied
						// glow.
						copiedGlow = cloneEffect();
					};
				},
				new Indicator(typefaceSize, drawSize, boldSize) {
					@Override public void draw(ShapeDrawer sd) { sd.drawFrontSquare(alpha1 * getExtent()); }
				}
		);
		popupMenu.addIndicatorItem(
				new ActionItem(1, "Paste") {
					@Override public void perform() {
						// Pasting a fresh copy keeps the clipboard separate from the live effect,
						// so repeated pastes each start from the copied glow.
						setEffect(copiedGlow != null ? copiedGlow.copy() : null);
					};
				},
				new Indicator(typefaceSize, drawSize, boldSize) {
					@Override public void draw(ShapeDrawer sd) { sd.drawOverlappingFramesTab(alpha1 * getExtent()); }
				}
		);

		ScrollDialogBuilder builder = new ScrollDialogBuilder(context);
		builder.addLabelWithMenu(Labels.plain("Glow"), popupMenu);
		// The panel width is 300 dp, converted to pixels for the current display.
		builder.addViewWidth(effectView.getView(), DisplayUtil.dpToPixels(300.0F));
		builder.addDivider();
		builder.addFullWidth(buttonPanel);
		return builder.createDialog(false);
	}

	/**
	 * Nothing is written without a result target; otherwise the keys mirror those createDialog
	 * reads back.
	 */
	@Override protected void onSaveDialogState(Bundle outstate) {
		if (resultTarget == null) return;
		resultTarget.putRequestCode("Request", requestCode, outstate);
		if (effect != null) effect.saveToBundle("FXGlow", outstate);
		outstate.putInt("DefaultSizePDU", defaultSizePdu);
		outstate.putBoolean("LabelBack", labelBack);
	}
}
