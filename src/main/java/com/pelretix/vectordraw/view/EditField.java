/*
 * Wraps an EditText and reports its text to a TextListener once editing pauses or ends, not on
 * each keystroke. An edit posts a DelayedCallback to the app handler five seconds ahead. Losing
 * focus, next or previous, a done-like IME action, or flushPending reports at once instead. The
 * watchers exist only after setListener, which also makes the field editable.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelretix.vectordraw.App;

public class EditField {

	/**
	 * Raised only by setTextSilently around its setText, so that change schedules no report.
	 */
	private boolean suppressChange = false;

	public abstract class TextListener {

		public abstract void onTextReady(CharSequence text);

	}

	private class DelayedCallback implements Runnable {

		final Handler handler = App.getHandler();

		private boolean pending = false;

		/**
		 * Runs the listener at once if a report is pending. With nothing pending it does nothing.
		 */
		public synchronized void flush() {
			if (pending) {
				handler.removeCallbacks(this);
				pending = false;
				run();
			}
		}

		/**
		 * Each call adds another delayed post. Run removes every queued post of this runnable, so
		 * with edits at 0 s and 3 s the report comes at 5 s and the 8 s post is dropped.
		 */
		public synchronized void schedule(final int milliseconds) {
			pending = true;
			handler.postDelayed(this, milliseconds);
		}

		@Override
		public synchronized void run() {
			// The listener is read when the report runs, and with none set the posts are still
			// cleared. It receives the live Editable returned by getText.
			TextListener l = listener;
			if (l != null) {
				l.onTextReady(editText.getText());
			}
			handler.removeCallbacks(this);
			pending = false;
		}

	}

	private final PlainEditText editText;

	TextListener listener = null;

	final DelayedCallback delayedNotifier = new DelayedCallback();

	static class PlainEditText extends EditText {
		public PlainEditText(Context context) {
			super(context);
		}
	}

	/**
	 * Lets a subclass supply its own PlainEditText subtype, as SuffixEditField does.
	 */
	public EditField(Context ctx, PlainEditText editText) {
		super();
		this.editText = editText;
	}

	public EditField(Context context) {
		this.editText = new PlainEditText(context);
	}

	/**
	 * Leaves the editor enabled even after setEditable(false), and does not touch the focusability
	 * settings made there.
	 */
	public void refresh() {
		editText.setEnabled(false);
		editText.setSelected(false);
		editText.setEnabled(true);
	}

	public void flushPending() {
		delayedNotifier.flush();
	}

	public String getText2() {
		return editText.getText().toString();
	}

	public View getView() {
		return editText;
	}

	public void setEditable(boolean editable) {
		editText.setEnabled(editable);
		if (editable) {
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
		} else {
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
		}
	}

	public EditField setGravity(int gravity) {
		editText.setGravity(gravity);
		return this;
	}

	public void setListener(TextListener listener) {
		this.listener = listener;

		// Each setListener call adds one more TextWatcher, whereas the editor-action and focus
		// listeners below replace earlier ones.
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!suppressChange) {
					delayedNotifier.schedule(5000);
				}
			}

		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {

				// Next and previous report at once, then move focus to the neighbouring field only
				// when it is an EditText, with the cursor at its end; otherwise false leaves the
				// action to the IME.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					delayedNotifier.run();
					View nextSelector = null;
					// If the forward search throws IllegalArgumentException the downward search is
					// used instead, and the backward case falls back to upward in the same way.
					try {
						nextSelector = v.focusSearch(View.FOCUS_FORWARD);
					} catch (IllegalArgumentException e) {
						nextSelector = v.focusSearch(View.FOCUS_DOWN);
					}
					if (nextSelector != null && nextSelector instanceof EditText) {

						nextSelector.requestFocus();
						EditText editorView = (EditText) nextSelector;
						editorView.setSelection(editorView.length());
						return true;
					}
				} else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
					delayedNotifier.run();
					View nextSelector = null;
					try {
						nextSelector = v.focusSearch(View.FOCUS_BACKWARD);
					} catch (IllegalArgumentException e) {
						nextSelector = v.focusSearch(View.FOCUS_UP);
					}
					if (nextSelector != null && nextSelector instanceof EditText) {
						nextSelector.requestFocus();
						EditText editorView = (EditText) nextSelector;
						editorView.setSelection(editorView.length());
						return true;
					}
				} else if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					// Send, go, search and done refresh the editor and report immediately.
					refresh();
					delayedNotifier.run();
					return true; // was consumed
				}
				return false;

			}

		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					delayedNotifier.run();
				} else {
					App.onEditTextFocused(editText);
				}
			}

		});

		setEditable(true);

	}

	public void setMaxHeight(int h) {
		editText.setMaxHeight(h);
	}

	public void setMaxLength(int length) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public EditField setInputKind(boolean decimalValue, boolean signed) {
		int flags = decimalValue ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER;

		flags = signed ? flags | InputType.TYPE_NUMBER_FLAG_SIGNED : flags;

		editText.setInputType(flags);
		return this;
	}

	public void enableScrolling() {
		editText.setVerticalScrollBarEnabled(true);
		editText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
	}

	public void setTextColor(int color) {
		editText.setTextColor(color);
	}

	public void setTextSilently(CharSequence text) {
		suppressChange = true;
		editText.setText(text);
		suppressChange = false;
	}

	private float defaultTextSize = 0;

	/**
	 * Sets the text size as a percentage of the field's default size.
	 */
	public void setTextSize(int percent) {
		// The first call captures the current pixel size as the base, so later calls scale that
		// base instead of compounding: with a 20 px default, 150 then 50 give 30 px and then 10
		// px.
		if (defaultTextSize == 0) defaultTextSize = editText.getTextSize();
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * percent / 100f);
	}

	public void selectAll() {
		editText.selectAll();
	}

	public void setWidth(int pixels) {
		editText.setWidth(pixels);
	}

	public EditField setEms(int emus) {
		editText.setEms(emus);
		return this;
	}

}
