/*
 * Shows an editor for an edge blur effect and hands the edited effect back to the result target
 * that opened it. The static show method packs the request code, an optional starting effect and a
 * default size into the fragment arguments. createDialog reads these back, preferring saved
 * instance state, and builds an effect from the default size when none arrives. One effect object
 * is shared by the parameter panel, the popup menu actions and the OK handler, and
 * onSaveDialogState writes the same keys that createDialog reads.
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
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class FxEdgeBlurDialog extends BaseDialogFragment {
	/**
	 * Clipboard for Copy and Paste; being static it outlives any single dialog, so a blur copied
	 * in one instance can be pasted into a later one, and it stays null until the first Copy.
	 */
	private static EdgeBlurEffect copiedEdgeBlur;
	private AppTag resultTarget = null;
	private int requestCode = 0;
	/**
	 * The effect being edited; createDialog makes it non-null before the panel and buttons are
	 * built, and setEffect swaps it together with the panel's values.
	 */
	private EdgeBlurEffect effect = null;
	private boolean labelBack = false;
	private int defaultSizePdu = 0;

	private ParameterPanel effectView;

	public FxEdgeBlurDialog() {
		super("DialogFXEdgeBlur");
	}

	private EdgeBlurEffect cloneEffect() {
		if (effect != null) {
			return effect.copy();
		}
		return null;
	}

	/**
	 * Null is ignored, so Paste does nothing while the clipboard is empty; the panel is updated
	 * only once createDialog has built it.
	 */
	private void setEffect(EdgeBlurEffect setValue) {
		if (setValue == null) return;
		this.effect = setValue;
		if (effectView != null) effectView.setParameters(setValue);
	}

	/**
	 * Nothing is shown while the app is closing or when no fragment manager is available; a null
	 * overrideEffect stores no effect key, so createDialog falls back to the default size.
	 */
	public static void show(BaseDialogFragment.DialogState dialogState, int requestCode, int defaultSizePdu, EdgeBlurEffect overrideEffect) {
		if (App.isClosing()) return;
		if (dialogState == null) return;
		FragmentManager fragmentManager = dialogState.createFragment();
		if (fragmentManager == null) return;
		FxEdgeBlurDialog dialog = new FxEdgeBlurDialog();
		Bundle bundle = new Bundle();
		dialogState.putRequestCode("Request", requestCode, bundle);
		if (overrideEffect != null) {
			overrideEffect.saveToBundle("FXEdgeBlur", bundle);
		}
		bundle.putInt("DefaultSizePDU", defaultSizePdu);
		dialog.setArguments(bundle);
		dialog.show(fragmentManager, "DialogFXEdgeBlur");
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Saved state takes precedence over the arguments so edits survive recreation; an absent
		// LabelBack key reads as false.
		if (savedInstanceState != null) {
			resultTarget = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			effect = EdgeBlurEffect.fromBundle("FXEdgeBlur", savedInstanceState);
			labelBack = savedInstanceState.getBoolean("LabelBack", false);
			defaultSizePdu = savedInstanceState.getInt("DefaultSizePDU");
		} else if (args != null) {
			resultTarget = AppTag.fromBundle("Request", args);
			requestCode = AppTag.getRequestCode("Request", args);
			effect = EdgeBlurEffect.fromBundle("FXEdgeBlur", args);
			labelBack = args.getBoolean("LabelBack", false);
			defaultSizePdu = args.getInt("DefaultSizePDU");
		}
		// Reached when neither bundle yielded an effect; for example, defaultSizePdu 12 gives
		// forRadius(12).
		if (effect == null) {
			effect = EdgeBlurEffect.forRadius(defaultSizePdu);
		}

		FragmentActivity context = getActivity();

		ItemListLayout buttonPanel = new ItemListLayout(context, false);
		boolean cancelFirst = false;
		AppSettings settings = App.getSettings();
		if (settings != null) {
			cancelFirst = settings.isOkCancelSwap();
		}
		// The swap setting only changes order: with it on, index 0 is Cancel or Back and index 1
		// is OK; with it off the two are reversed, and the listener decodes indices by the same
		// rule.
		if (cancelFirst) {
			buttonPanel.addTextItem(labelBack ? Labels.plain("Back") : Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
			buttonPanel.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
		} else {
			buttonPanel.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
			buttonPanel.addTextItem(labelBack ? Labels.plain("Back") : Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
		}
		// Copied into a final local so the anonymous listener can capture it.
		final boolean finalCancelFirst = cancelFirst;
		buttonPanel.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				if (item.getIndex() == (finalCancelFirst ? 0 : 1)) {
					dismiss();
					return true;
				}
				if (item.getIndex() == (finalCancelFirst ? 1 : 0)) {
					// The panel's pending values are applied to the effect first, so the delivered
					// object carries the latest edits.
					if (effectView != null) effectView.applyChanges();
					if (resultTarget != null) resultTarget.deliverResult(requestCode, effect);
					dismiss();
					return true;
				}
				// Any other index is left unhandled.
				return false;
			}
		});

		effectView = new ParameterPanel(context, effect, false);

		// Shared by the three menu indicators; each draw call passes the default opacity
		// multiplied by the indicator's extent.
		float typefaceSize = Sizes.getHandleSize();
		float drawSize = Sizes.getThickLineWidth();
		float boldSize = Sizes.getBoldLineWidth();
		float alpha1 = Sizes.getDefaultOpacity();

		PopupMenu popupMenu = new PopupMenu(context);
		popupMenu.addIndicatorItem(
				new ActionItem(0, "Reset") {
					@Override public void perform() {
						// Restores the same default used when no effect was supplied, from the
						// restored defaultSizePdu.
						setEffect(EdgeBlurEffect.forRadius(defaultSizePdu));
					};
				},
				new Indicator(typefaceSize, drawSize, boldSize) {
					@Override public void draw(ShapeDrawer sd) { sd.drawRefresh(alpha1 * getExtent()); }
				}
		);
		popupMenu.addIndicatorItem(
				new ActionItem(0, "Copy") {
					@Override public void perform() {
						// Paste later passes a copy of this object to setEffect, and only a fresh
						// copy is stored here, so the clipboard never becomes the live effect.
						copiedEdgeBlur = cloneEffect();
					};
				},
				new Indicator(typefaceSize, drawSize, boldSize) {
					@Override public void draw(ShapeDrawer sd) { sd.drawFrontSquare(alpha1 * getExtent()); }
				}
		);
		popupMenu.addIndicatorItem(
				new ActionItem(1, "Paste") {
					@Override public void perform() {
						// A fresh copy is pasted each time, so repeated pastes and later edits
						// never share an object with the clipboard.
						setEffect(copiedEdgeBlur != null ? copiedEdgeBlur.copy() : null);
					};
				},
				new Indicator(typefaceSize, drawSize, boldSize) {
					@Override public void draw(ShapeDrawer sd) { sd.drawOverlappingFramesTab(alpha1 * getExtent()); }
				}
		);

		ScrollDialogBuilder builder = new ScrollDialogBuilder(context);
		builder.addLabelWithMenu(Labels.plain("Edge Blur"), popupMenu);
		// The panel is given 300 dp, converted to pixels for the current display.
		builder.addViewWidth(effectView.getView(), DisplayUtil.dpToPixels(300.0F));
		builder.addDivider();
		builder.addFullWidth(buttonPanel);
		return builder.createDialog(false);
	}

	/**
	 * When there is no result target nothing is written; otherwise the keys match those
	 * createDialog reads after recreation.
	 */
	@Override protected void onSaveDialogState(Bundle outstate) {
		if (resultTarget == null) return;
		resultTarget.putRequestCode("Request", requestCode, outstate);
		if (effect != null) effect.saveToBundle("FXEdgeBlur", outstate);
		outstate.putInt("DefaultSizePDU", defaultSizePdu);
		outstate.putBoolean("LabelBack", labelBack);
	}
}
