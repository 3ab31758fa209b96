/*
 * Lays out a label and an edit field side by side and keeps a StringValue in step with them. Text
 * that the field reports is written into the value and passed to bindItem, which subclasses
 * implement, and updateDisplay puts the value back into the field. onChange flushes text that is
 * still being typed, so a panel can collect it before it closes.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.SuffixEditField;
import com.pelretix.vectordraw.view.TextLabel;

/**
 * Row that edits a StringValue in a text field; a SuffixParameter shows its suffix after the text.
 */
public abstract class StringRow extends Row {

	protected final StringValue setting;
	protected final LinearLayout layout;
	protected final TextLabel label;
	protected final EditField editor;

	public StringRow(Context context, StringValue setting) {
		this.setting = setting;
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		label = new TextLabel(context);
		label.setText(setting.getLabel());
		// Only a SuffixParameter gets a SuffixEditField; the suffix is shown, not stored in the
		// value.
		if (setting instanceof SuffixParameter) {
			editor = new SuffixEditField(context, ((SuffixParameter) setting).getSuffix());
		} else {
			editor = new EditField(context);
		}
		editor.setEms(8);
		// The form editor.new TextListener() ties the listener to this particular field.
		editor.setListener(editor.new TextListener() {
			@Override
			public void onTextReady(CharSequence text) {
				StringRow.this.setting.setString2(text.toString());
				bindItem(StringRow.this.setting);
			}
		});
		RowLayouts.addCenteredView(layout, label.getView());
		RowLayouts.addCenteredView(layout, editor.getView());
		// Runs at the end of the constructor, once the field exists, to show the starting text.
		updateDisplay();
	}

	@Override
	public void onChange() {
		editor.flushPending();
	}

	@Override
	public Parameter getItem() {
		return setting;
	}

	@Override
	public View getView() {
		return layout;
	}

	@Override
	public void updateDisplay() {
		editor.setTextSilently(setting.getString2());
	}

	@Override
	public Row setEnabled(boolean enabled) {
		// Disabling greys the label and stops editing; the row stays visible.
		label.setTextColor(enabled ? Color.BLACK : Color.GRAY);
		editor.setEditable(enabled);
		return this;
	}

	/**
	 * Shows and stores the text, then binds it.
	 */
	public void setText(String text) {
		setting.setString2(text);
		updateDisplay();
		bindItem(setting);
	}
}
