/*
 * Edits a shadow effect in a parameter panel and offers a menu to reset, copy and paste it through
 * a clipboard shared by every instance. Choosing the colour row opens a colour picker, whose
 * result comes back through receiveResult and is written into the shadow. OK first writes the
 * panel's pending edits into the shadow, then delivers the shadow to the request host; the other
 * button closes the dialog without delivering anything. The host, request code, shadow, Back-label
 * flag and default blur size come from the arguments, or from the saved state when the dialog is
 * recreated.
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
import com.pelretix.vectordraw.editors.ColourParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;

public class FxShadowDialog extends BaseDialogFragment {
	
	private AppTag requestHost = null;
	private int requestCode = 0;
	
	/**
	 * The panel edits this object directly; when none is supplied, one is built from the default
	 * blur radius.
	 */
	private ShadowEffect shadow = null;
	
	private ParameterPanel shadowView;
	
	/**
	 * When true, the cancel button reads "Back"; only the label changes, and the button still
	 * dismisses without delivering.
	 */
	private boolean labelBack = false;
	
	/**
	 * The blur radius used for a fresh shadow and by the Reset item.
	 */
	private int defaultSize = 0;
	
	/**
	 * Passed to the colour picker and compared in receiveResult to recognise the picker's answer.
	 */
	public int shadowRequestCode = 0;
	
	public FxShadowDialog() {
		super(TAG);
	}
	
	private ShadowEffect copyShadow() {
		if (shadow == null) return null;
		return shadow.copy();
	}
	
	/**
	 * A null effect is ignored, so Paste with an empty clipboard leaves the current shadow as it
	 * is. Otherwise the panel is bound to the new object.
	 */
	private void setShadow(ShadowEffect shadowEffect) {
		if (shadowEffect == null) return;
		shadow = shadowEffect;
		if (shadowView != null) {
			shadowView.setParameters(shadow);
		}
		
	}
	
	/**
	 * Being static, it keeps a copied shadow available to later dialogs for as long as the process
	 * lives.
	 */
	private static ShadowEffect clipboard;
	
	private static final String TAG = "DialogFXShadow";
	
	/**
	 * A null shadow is simply not stored, so createDialog falls back to a shadow built from
	 * defaultSizePDU.
	 */
	public static void show(DialogState dialogState, int requestCode, int defaultSizePDU, ShadowEffect shadow) {
		if (App.isClosing()) return;
		if (dialogState == null) return;
		FragmentManager fragmentManager = dialogState.createFragment();
		if (fragmentManager == null) return;
		
		FxShadowDialog dialog = new FxShadowDialog();
		
		Bundle args = new Bundle();
		dialogState.putRequestCode("Request", requestCode, args);
		if (shadow != null) shadow.saveToBundle("FXShadow", args);
		args.putInt("DefaultSizePDU", defaultSizePDU);
		dialog.setArguments(args);
		
		dialog.show(fragmentManager, TAG);
	}
	
	@Override
	public void receiveResult(int requestCode, Object result) {
		super.receiveResult(requestCode, result);
		if (requestCode == shadowRequestCode) {
			if (result instanceof ColourPickerDialog.ColourHolder) {
				shadow.setColour(((ColourPickerDialog.ColourHolder) result).colour);
				if (shadowView != null) shadowView.refreshRow(0);
			}
		}
	}
	
	
	
	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		// Saved state is preferred over the arguments, so edits made before recreation survive.
		if (savedInstanceState != null) {
			requestHost = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			shadow = ShadowEffect.fromBundle("FXShadow", savedInstanceState);
			labelBack = savedInstanceState.getBoolean("LabelBack", false);
			defaultSize = savedInstanceState.getInt("DefaultSizePDU");
		} else if (args != null) {
			requestHost = AppTag.fromBundle("Request", args);
			requestCode = AppTag.getRequestCode("Request", args);
			shadow = ShadowEffect.fromBundle("FXShadow", args);
			labelBack = args.getBoolean("LabelBack", false);
			defaultSize = args.getInt("DefaultSizePDU");
		} 
		if (shadow == null) {
			shadow = ShadowEffect.fromBlurRadius(defaultSize);
		}
		
		FragmentActivity context1 = getActivity();
		
		ItemListLayout buttonList = new ItemListLayout(context1, false);

		boolean cancelFirst = false;
		AppSettings settings = App.getSettings();
		if (settings != null) {
			cancelFirst = settings.isOkCancelSwap();
		}
		
		// The button order follows the swap setting, and the listener decodes the indices with the
		// same flag.
		if (cancelFirst) {
			buttonList.addTextItem(labelBack ? Labels.plain("Back") : Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
			buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
		} else {
			buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
			buttonList.addTextItem(labelBack ? Labels.plain("Back") : Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
		}
		final boolean cancelFirstFinal = cancelFirst;
		buttonList.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				if (item.getIndex() == (cancelFirstFinal ? 0 : 1)) { // Cancel
				} else if (item.getIndex() == (cancelFirstFinal ? 1 : 0)) { // Ok
					if (shadowView != null) shadowView.applyChanges();
					if (requestHost != null) {
						requestHost.deliverResult(requestCode, shadow);
					}
				} else return false;
				dismiss();
				return true;
			}
		});

		// Only a colour parameter with id 0 opens the picker; the chosen colour returns through
		// receiveResult rather than through this panel.
		shadowView = new ParameterPanel(context1, shadow, false) {
			@Override
			public void onColourChanged(Parameter parameter) {
				if (parameter.getId() == 0 && parameter instanceof ColourParameter) {
					ColourPickerDialog.show(getDialogState(), shadowRequestCode, parameter.getInt2());
				}
			}
		};
		
		// ------------------ Shadow Menu ----------------------------
		
		float iconSize = Sizes.getHandleSize();
		float lineWidth = Sizes.getThickLineWidth();
		float boldWidth = Sizes.getBoldLineWidth();
		float iconPadding = Sizes.getDefaultOpacity();
	
		// Each item pairs an action with an indicator icon drawn at the indicator's extent scaled
		// by iconPadding.
		PopupMenu shadowMenu = new PopupMenu(context1);
	
		shadowMenu.addIndicatorItem(new ActionItem(0, "Reset") {
			// Reset binds a new shadow built from defaultSize, discarding the current edits.
			@Override public void perform() { setShadow(ShadowEffect.fromBlurRadius(defaultSize)); }
		},	new Indicator(iconSize, lineWidth, boldWidth) { 
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawRefresh(getExtent() * iconPadding);
			}
		});
		shadowMenu.addIndicatorItem(new ActionItem(0, "Copy") {
			// Copy stores the result of copyShadow in the static clipboard.
			@Override public void perform() { clipboard = copyShadow(); }
		},	new Indicator(iconSize, lineWidth, boldWidth) { 
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawFrontSquare(getExtent() * iconPadding);
			}
		});
		shadowMenu.addIndicatorItem(new ActionItem(1, "Paste") {
			// Paste installs clipboard.copy() rather than the clipboard object itself; with an
			// empty clipboard, setShadow receives null and does nothing.
			@Override public void perform() { setShadow(clipboard == null ? null : clipboard.copy()); }
		},	new Indicator(iconSize, lineWidth, boldWidth) { 
			@Override
			public void draw(ShapeDrawer shapeDrawer) {
				shapeDrawer.drawOverlappingFramesTab(getExtent() * iconPadding);
			}
		});
		
		ScrollDialogBuilder diaBuilder = new ScrollDialogBuilder(context1);
		diaBuilder.addLabelWithMenu(Labels.plain("Shadow"), shadowMenu);
		
		// The panel is given a fixed width of 300 dp, converted to pixels.
		diaBuilder.addViewWidth(shadowView.getView(), DisplayUtil.dpToPixels(300.0F));
		
		diaBuilder.addDivider();
		diaBuilder.addFullWidth(buttonList);
		return diaBuilder.createDialog(false);
	}
	/**
	 * Nothing is saved without a request host. Otherwise the shadow, the default size and the
	 * label flag are written under the same keys that createDialog reads.
	 */
	@Override protected void onSaveDialogState(Bundle outState) {
		if (requestHost == null) return;
		requestHost.putRequestCode("Request", requestCode, outState);
		if (shadow != null) shadow.saveToBundle("FXShadow", outState);
		outState.putInt("DefaultSizePDU", defaultSize);
		outState.putBoolean("LabelBack", labelBack);
	}

}
