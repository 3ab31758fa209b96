/*
 * Dialog fragment for editing a picture fill. It shows a tappable preview that opens picture
 * selection, a parameter panel, a popup menu (reset, reset settings, copy, paste) and OK plus
 * Cancel or Back buttons. showPictureWithBack packs the target, request code, assets, picture and
 * back flag into the arguments, and createDialog reads them back from saved state or those
 * arguments. A selection comes back through receiveResult, and OK applies the panel's edits and
 * delivers the picture to the request target. The static clipboard is shared by every instance of
 * the dialog.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.activites.PictureSelectionActivity;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.view.ColumnLayout;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.cache.PictureCache.CacheEntry;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterPanel;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.colourpicker.TapHintView;

public class PictureDialog extends BaseDialogFragment {
	
	/**
	 * Built in createDialog and null before that, so setPicture2 checks it.
	 */
	private ParameterPanel pictureEditor;
	/**
	 * Receives the edited picture through deliverResult when OK is pressed; stored under the
	 * "Request" key together with requestCode.
	 */
	private AppTag requestTarget = null;
	private int requestCode = 0;

	/**
	 * Used to rebuild the picture from a bundle and to look up the cache entry whose id picture
	 * selection returns.
	 */
	private ObjectRegistry documentAssets = null;
	/**
	 * Picture to edit.
	 */
	private PictureFill picture = null;
	/**
	 * clipboard.
	 */
	private static PictureFill copiedPicture;
	/**
	 * current preview.
	 */
	private TapHintView picturePreview = null;

	/**
	 * by default Picture dialog will show a cancel button, set this to true in order to show back button instead.
	 */
	private boolean showBack = false;

	public PictureDialog() {
		super("DialogPicture");
	}
	
	/**
	 * Always passes showBack as true, so this entry point shows Back instead of Cancel.
	 */
	public static void showPicture(AppTag requestTarget,  int requestCode, ObjectRegistry documentAssets, PictureFill initial) {
		showPictureWithBack(requestTarget, requestCode, true, documentAssets, initial);
	}
	
	public static void showPictureWithBack(AppTag resultTarget, int requestCode, boolean showBack, ObjectRegistry documentAssets, PictureFill initial) {
		// Returns without showing anything if the app is closing, there is no target, or the
		// target yields no fragment manager.
		if (App.isClosing())
			return;
		if (resultTarget == null)
			return;
		
		FragmentManager fm = resultTarget.createFragment();
		if (fm == null)
			return;

		PictureDialog dialog = new PictureDialog();
		
		Bundle args = new Bundle();
		// These keys must match the ones createDialog and onSaveDialogState use.
		resultTarget.putRequestCode("Request", requestCode, args);
		if (documentAssets != null)
			ObjectRegistry.saveTo("DocumentAssets", args, documentAssets); 
		args.putBoolean("Back", showBack); 
		if (initial != null)
			initial.saveToBundle("Picture", args);
		dialog.setArguments(args);
		
		dialog.show(fm, "DialogPicture");
	}
	/**
	 * Hands out a copy made by PictureFill.copy rather than the live field, or null if no picture
	 * is set.
	 */
	protected PictureFill getPicture() {
		return picture != null ? picture.copy() : null;
	}

	protected void setPicture2(PictureFill picture) {
		// A null picture is ignored, so Paste with an empty clipboard changes nothing.
		if (picture == null)
			return;
		
		this.picture = picture;
		
		// Before createDialog has built the views, only the field changes; the views read it when
		// they are created.
		if (picturePreview != null) {
			picturePreview.setPicture(picture);
			picturePreview.setOptions(false, this.picture.isEmpty());
		}
		
		if (pictureEditor != null) {
			pictureEditor.setParameters(picture);
		}
	}

	@Override
	public void receiveResult(final int requestCode, final Object result) {
		super.receiveResult(requestCode, result);
		switch (requestCode) {
		// Code 1 is the one launchForSelect is given when the preview is tapped. Only an Integer
		// result is handled, used as an id in the asset binding.
		case 1: // select picture.
			if (result instanceof Integer){
				CacheEntry entry = documentAssets.getBinding().findById((Integer)result);
				picture.setPicture(entry);
				if (picturePreview != null) {
					picturePreview.setPicture(picture);
					picturePreview.setOptions(false, picture.isEmpty());
				}
			}
			break;
		}
	}
	
	@Override
	public void onResume() {
		// Refreshes the preview on return to the screen, so a picture chosen in the selection
		// activity is shown.
		super.onResume();
		if (picturePreview != null) {
			picturePreview.setPicture(picture);
			picturePreview.setOptions(false, picture.isEmpty());
		}
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		// Saved state takes precedence over the launch arguments so edits made before a
		// configuration change survive; both bundles use the same keys written by
		// showPictureWithBack and onSaveDialogState.
		if (savedInstanceState != null) {
			requestTarget = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			documentAssets = ObjectRegistry.restore("DocumentAssets", savedInstanceState);
			// Assets are restored first because fromBundle4 needs them to rebuild the picture.
			picture = PictureFill.fromBundle4("Picture", savedInstanceState, documentAssets);
			showBack = savedInstanceState.getBoolean("Back",  showBack);
		} else if (args != null) {
			requestTarget = AppTag.fromBundle("Request", args);
			requestCode = AppTag.getRequestCode("Request", args);
			documentAssets = ObjectRegistry.restore("DocumentAssets", args);
			picture = PictureFill.fromBundle4("Picture", args, documentAssets);
			showBack = args.getBoolean("Back",  showBack);
		}
		// If neither bundle held a picture, an empty fill is used, so the later isEmpty calls
		// don't need null checks.
		if (picture == null)
			picture = PictureFill.createEmpty();
		

		final FragmentActivity activity = getActivity();
		ItemListLayout list = new ItemListLayout(activity, false);
		AppSettings settings = App.getSettings();

		// When this flag is true, Cancel/Back sits at index 0 and OK at index 1; otherwise OK is
		// at 0 and Cancel/Back at 1.
		final boolean paid = (settings == null) ? false : settings.isOkCancelSwap();
		if (paid) {
			if (showBack) {
				Labels.plain("Back");
				list.addTextItem("Back");
			}
			else
				list.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst)); 
			list.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital)); 
		}
		else {
			list.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
			if (showBack) {
				Labels.plain("Back");
				list.addTextItem("Back");
			}
			else
				list.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
		}

		list.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				// The OK index is 1 when paid and 0 otherwise. The other of the two indexes
				// dismisses without delivering, and any further index returns false and leaves the
				// dialog open.
				if (item.getIndex() == (paid ? 1 : 0)) { // select button.
					if (pictureEditor != null) {
						// Pending panel edits are applied first so the delivered picture includes
						// them.
						pictureEditor.applyChanges();
					}
					if (requestTarget != null) {
						requestTarget.deliverResult(requestCode, picture);
					}
					
				} else if (item.getIndex() != (paid ? 0 : 1)) { // cancel button.
					return false;
				}
				dismiss();
				return true;
			}
		});
		
		boolean landscape = App.getScreenWidth() > App.getScreenHeight();
		int contentGap = Sizes.getHandleSize()*2;
		// With a handle size of 40 the gap is 80. A portrait width is min(max, 80 + 240 = 320) and
		// a landscape width is min(max, 240), so the editor below gets 320 − 80 = 240 or 240 when
		// the maximum does not limit it.
		int contentWidth = Math.min(App.getMaxDialogWidth(), (landscape ? 0 : contentGap) + 6*Sizes.getHandleSize());
		picturePreview = new TapHintView(activity);
		picturePreview.setPicture(picture);
		picturePreview.setOptions(false, picture.isEmpty());
		picturePreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes request code 1, which receiveResult matches when the selection comes
				// back.
				PictureSelectionActivity.launchForSelect(activity, getDialogState(), 1, documentAssets);
			}
		});
		
		// Menu.
		
		final float handleSize = Sizes.getHandleSize(), thickLine = Sizes.getThickLineWidth(), boldLine = Sizes.getBoldLineWidth();
		// Every menu indicator below uses the same handle, line and opacity sizes.
		final float opacity = Sizes.getDefaultOpacity();
		final PopupMenu menu = new PopupMenu(activity);
		
		menu.addIndicatorItem(
				new ActionItem(0, "Reset") {
					@Override
					public void perform() {
						// Replaces everything with an empty fill, including the chosen bitmap.
						PictureFill newPicture = PictureFill.createEmpty();
						setPicture2(newPicture);
					}
				},
				new Indicator(handleSize, thickLine, boldLine) {
					@Override
					public void draw(ShapeDrawer d) {
						d.drawRefresh(getExtent()*opacity);
					}
				});
		menu.addIndicatorItem(
				new ActionItem(1, "Reset Settings") {
					@Override
					public void perform() {
						// Keeps the current bitmap but takes all other settings from a fresh empty
						// fill.
						PictureFill newPicture = PictureFill.createEmpty();
						if (picture != null)
							newPicture.setPicture(picture.getBitmap());
						setPicture2(newPicture);
					}
				},
				new Indicator(handleSize, thickLine, boldLine) {
					@Override
					public void draw(ShapeDrawer d) {
						d.drawRefresh(getExtent()*opacity);
					}
				});
		menu.addIndicatorItem(
				new ActionItem(2, "Copy") {
					@Override
					public void perform() {
						// Paste (item 3) is enabled only on the first copy; after that the
						// clipboard is non-null and Paste is already enabled.
						if (copiedPicture == null)
							menu.updateItemState(3, true); // enabled.
						copiedPicture = getPicture();
					}
				},
				new Indicator(handleSize, thickLine, boldLine) {
					@Override
					public void draw(ShapeDrawer d) {
						d.drawFrontSquare(getExtent()*opacity);
					}
				});
		menu.addIndicatorItem(
				new ActionItem(3, "Paste") {
					@Override
					public void perform() {
						// Pastes a copy, so later edits in this dialog don't alter the clipboard.
						setPicture2(copiedPicture != null ? copiedPicture.copy() : null);
					}
				},
				new Indicator(handleSize, thickLine, boldLine) {
					@Override
					public void draw(ShapeDrawer d) {
						d.drawOverlappingFramesTab(getExtent()*0.8f);
					}
				});
		// A new dialog starts with Paste disabled unless an earlier copy, in any instance, filled
		// the static clipboard.
		if (copiedPicture == null)
			menu.updateItemState(3, false); // disabled.

		ScrollDialogBuilder builder = new ScrollDialogBuilder(activity);
		pictureEditor = new ParameterPanel(activity, picture, false) {
			@Override
			public void onParameterChanged(Parameter p) {
				  picturePreview.setPicture(picture);
			}
		};
		// 1 lays out side by side, 0 stacks vertically.
		ColumnLayout layout = landscape ? new ColumnLayout(activity, 1) : new ColumnLayout(activity, 0);
		layout.addWithSpacing(picturePreview, contentGap, contentGap);
		layout.addView(pictureEditor.getView(), new LinearLayout.LayoutParams(contentWidth-(landscape?0:contentGap), LinearLayout.LayoutParams.WRAP_CONTENT));
		
		builder.addLabelWithMenu("Picture Settings", menu); // title.
		builder.addViewWidth(layout, contentWidth);
		builder.addDivider();
		builder.addFullWidth(list); // buttons.
	
		// Blinking starts only if the picture is empty when the dialog is created; later
		// selections don't start it here.
		if (picture.isEmpty())
			picturePreview.startBlink();

		return builder.createDialog(false);
	}
	
	@Override
	protected void onSaveDialogState(Bundle outState) {
		// Save the state so that it can be restored.
		if (requestTarget != null) {
			requestTarget.putRequestCode("Request", requestCode, outState);
			if (documentAssets != null)
				ObjectRegistry.saveTo("DocumentAssets", outState, documentAssets); 
			if (picture != null)
				picture.saveToBundle("Picture", outState);
			outState.putBoolean("Back",  showBack);
		}
	}
}
