/*
 * Shows a dialog that asks for a file name, with the extension drawn after the typed text so the
 * user edits only the base name. The static show methods pack the request host, request code,
 * extension, starting name and title into the fragment arguments. createDialog reads these back,
 * preferring saved state when the dialog is recreated, and builds the text field and an OK/Cancel
 * list. OK calls getFileName, which appends the extension and delivers the result to the request
 * host. onSaveDialogState stores the currently typed text so that a recreated dialog restores it.
 */
package com.pelretix.vectordraw.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.util.FocusHandler;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

public class FileNameDialog extends BaseDialogFragment {
	/**
	 * Receives the finished name through deliverResult; it is filled in createDialog from the
	 * arguments or the saved state.
	 */
	private AppTag requestHost = null;
	private int requestCode = -1;
	/**
	 * Appended to the typed name in getFileName and passed to the field as its drawn suffix; null
	 * means nothing is appended.
	 */
	private String extension = null;
	
	/**
	 * Stays null until createDialog builds it, which is why getFileName and onSaveDialogState
	 * check it first.
	 */
	private SuffixEditText input = null;
	
	public FileNameDialog() {
		super(TAG, false);
	}
	public static final String TAG = "DialogFileName";
	
	/**
	 * Returns without showing anything when the app is closing, the host is null or the host gives
	 * no fragment manager. The request code is stored under "Request" so that createDialog can
	 * rebuild the host with AppTag.fromBundle.
	 */
	public static void show(AppTag requestHost, int requestCode, String extension, String fileName, String labelText) {
		if (App.isClosing()) return;

		if (requestHost == null) return;
		
		FragmentManager fragmentManager = requestHost.createFragment();
		if (fragmentManager == null) return;

		FileNameDialog dialog = new FileNameDialog();
		
		Bundle args = new Bundle();
		requestHost.putRequestCode("Request", requestCode, args);
		args.putString("extension", extension);
		args.putString("filename", fileName);
		args.putString("title", labelText);
		
		dialog.setArguments(args);
		dialog.show(fragmentManager, TAG);
	}
	
	/**
	 * showNew and showRename differ only in the title text they pass to show.
	 */
	public static void showNew(AppTag requestHost, int requestCode, String extension, String fileName) {
		show(requestHost, requestCode, extension, fileName, "File name");
	}
	
	public static void showRename(AppTag requestHost, int requestCode, String extension, String fileName) {
		show(requestHost, requestCode, extension, fileName, "Rename File");
	}
	
	/**
	 * Returns the typed text plus the extension, so "sketch" with ".svg" gives "sketch.svg". An
	 * empty field shows a message and returns null, and the OK handler then leaves the dialog
	 * open.
	 */
	public String getFileName() {
		if (input == null) return null;
		String textName = getInputText();
		if (textName.length() > 0) {
			return (extension != null) ? textName + extension : textName;
		}
		App.showMessage("Please enter a file name", false);
		return null;
	}
	
	/**
	 * Assumes input has been created; its callers check for null first.
	 */
	public String getInputText() {
		return input.getText().toString();
	}
	
	public void setFileName(String text) {
		// A missing "filename" entry arrives as null and is turned into an empty field.
		if (text == null) text = "";
		input.setText(text);
	}
	
	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		String initialName = null;
		String dialogTitle = null;
		
		// Saved state takes priority over the arguments, so text typed before recreation replaces
		// the original name.
		if (savedInstanceState != null) {
			requestHost = AppTag.fromBundle("Request", savedInstanceState);
			requestCode = AppTag.getRequestCode("Request", savedInstanceState);
			extension = savedInstanceState.getString("extension");
			initialName = savedInstanceState.getString("filename");
			dialogTitle = savedInstanceState.getString("title");
		} else if (args != null) {
			requestHost = AppTag.fromBundle("Request", args);
			requestCode = AppTag.getRequestCode("Request", args);
			extension = args.getString("extension");
			initialName = args.getString("filename");
			dialogTitle = args.getString("title");
		}
		
		FragmentActivity context1 = getActivity();
		
		ItemListLayout buttonList = new ItemListLayout(context1, false);
		
		// With the swap setting on, Cancel is index 0 and OK is index 1; otherwise the order is
		// reversed. The click listener decodes the indices with the same flag, so both must change
		// together.
		boolean cancelFirst = false;
		AppSettings settings = App.getSettings();
		if (settings != null) {
			cancelFirst = settings.isOkCancelSwap();
		}
		
		if (cancelFirst) {
			buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
			buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
		} else {
			buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Ok, Labels.Capitalisation.Capital));
			buttonList.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
		}
		final boolean cancelFirstFinal = cancelFirst;
		buttonList.setListener(new ItemListLayout.OnItemActionListener() {
			@Override
			public boolean onItemClick(ItemListLayout.Item item) {
				if (item.getIndex() == (cancelFirstFinal ? 0 : 1)) { // Cancel
					dismiss();
				} else if (item.getIndex() == (cancelFirstFinal ? 1 : 0)) { // Ok
					String fileName = getFileName();
					// A null name comes from an empty field, so the dialog stays open for the user
					// to correct it.
					if (fileName != null) {
						if (requestHost != null && input != null) {
							requestHost.deliverResult(requestCode, fileName);
						}
						dismiss();
					}
				} else return false;
				return true;
			}
		});
		
		// The field is created after the listener but before any click can happen, so the
		// listener's input check only guards against use before this line.
		input = new SuffixEditText(context1, extension);
	
		// spToPx converts the size to pixels, so the pixel unit is used here; the suffix paint
		// follows through the overridden setTextSize.
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22.0F));
		input.setTextColor(Color.BLACK);
		
		int padding1 = (int) DisplayUtil.getPadding();
		input.setPadding(padding1, padding1, padding1, padding1);
		
		// The starting name is set before the focus request, so that request acts on the filled-in
		// field.
		setFileName(initialName);
		FocusHandler.requestFocus(input, 100, FocusHandler.FOCUS_SELECT);
		
		DialogBuilder diaBuilder = new DialogBuilder(context1);
		diaBuilder.addLabel(dialogTitle);
		diaBuilder.addFullWidth(input);
		diaBuilder.addDivider();
		diaBuilder.addFullWidth(buttonList);
		return diaBuilder.createDialog(false);
	}
	/**
	 * Nothing is saved without a request host, because a recreated dialog could not deliver a
	 * result anyway.
	 */
	@Override protected void onSaveDialogState(Bundle outState) {
		if (requestHost == null) return;
		requestHost.putRequestCode("Request", requestCode, outState);
		if (extension != null) outState.putString("extension", extension);
		if (input != null) outState.putString("filename", getInputText());
	}
	
	// -------------- SuffixEditText ----------------------------
	/** Extends EditText by drawing a suffix after the last line of text input. */ 
	public static class SuffixEditText extends EditText {
		/**
		 * A separate paint draws the suffix in the field's hint colour; setTextSize keeps its size
		 * in step with the field.
		 */
		private TextPaint paint = new TextPaint();
		private String suffix = "";
		public SuffixEditText(Context context, String suffix) {
			super(context);
			paint.setColor(getCurrentHintTextColor());
			paint.setTextSize(getTextSize());
			paint.setTextAlign(Paint.Align.LEFT);
			// A null suffix is stored as empty, so onDraw draws nothing visible.
			if (suffix == null) suffix = "";
			this.suffix = suffix;
			setSuffix(suffix);
		}
	    @Override
	    public void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
			if (suffix == null) return;
			int lineCount = getLineCount();
			Layout layout = getLayout();
			if (lineCount <= 0 || getLayout() == null) return;
			int rowIndex = lineCount - 1;
			int y = getPaddingTop() + layout.getLineBaseline(rowIndex);
			float x = getPaddingLeft() + layout.getLineMax(rowIndex);
	        canvas.drawText(suffix, x, y, paint);
	    }
		/**
		 * invalidate schedules onDraw so that the new suffix appears.
		 */
		public void setSuffix(String newSuffix) {
			this.suffix = newSuffix;
			invalidate();
		}
		/**
		 * getTextSize returns the result in pixels whatever unit was passed, so the suffix paint
		 * always matches the typed text.
		 */
		@Override
		public void setTextSize(int unit, float size) {
			super.setTextSize(unit, size);
			paint.setTextSize(getTextSize());
			setSuffix(suffix);
		}
		@Override
		public void setTypeface(Typeface tf) {
			super.setTypeface(tf);
			// Any call that arrives during the EditText constructor would find paint still null,
			// because field initialisers run after the superclass constructor.
			if (paint != null) paint.setTypeface(tf);
			invalidate();
		}
	}

}
