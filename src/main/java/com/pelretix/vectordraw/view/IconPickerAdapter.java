/*
 * Wraps an AutoCompleteTextView whose edits drive the abstract hooks: an empty text calls
 * onClearSearch, any other text calls onSearchTextChanged, and an editor action or a picked
 * suggestion calls onSearchSubmit. The drop-down list is filled by a filter that asks
 * getSuggestions.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Search bar of the icon picker: a text field that offers matching icon names while typing and
 * reports the search text to the subclass.
 */
public abstract class IconPickerAdapter {

	private final AutoCompleteTextView field;

	public IconPickerAdapter(Context context) {
		field = new AutoCompleteTextView(context);
		field.setSingleLine();
		field.setHint("Search");
		field.setInputType(InputType.TYPE_CLASS_TEXT);
		field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Suggestions appear from the first typed character.
		field.setThreshold(1);
		field.setAdapter(new SuggestionAdapter(context));
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every change, including the text a picked suggestion puts in, so
				// onSearchTextChanged comes before onSearchSubmit in that case.
				if (s.length() == 0) {
					onClearSearch();
				} else {
					onSearchTextChanged(s.toString());
				}
			}
		});
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action submits, not only search; returning true marks the action as
				// handled.
				onSearchSubmit(field.getText().toString());
				field.dismissDropDown();
				return true;
			}
		});
		field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSearchSubmit(field.getText().toString());
			}
		});
	}

	public View getView() {
		return field;
	}

	/** The text was cleared: show every icon again. */
	public abstract void onClearSearch();

	/** Names to offer for the text typed so far. */
	public abstract ArrayList<String> getSuggestions(String text);

	public abstract void onSearchTextChanged(String text);

	/** A search was confirmed, or a suggestion picked. */
	public abstract void onSearchSubmit(String text);

	/**
	 * Lists what getSuggestions returns for the typed text, without filtering it again.
	 */
	private class SuggestionAdapter extends ArrayAdapter<String> {

		SuggestionAdapter(Context context) {
			// Starts empty; publishResults replaces its contents after each filtering.
			super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// A null constraint or a null result both become an empty list, so
					// publishResults always gets a list.
					List<String> names = constraint == null ? new ArrayList<String>() : getSuggestions(constraint.toString());
					if (names == null) names = new ArrayList<>();
					results.values = names;
					results.count = names.size();
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The list shows exactly what the subclass returned, with no filtering by the
					// adapter.
					clear();
					addAll((List<String>) results.values);
					notifyDataSetChanged();
				}
			};
		}
	}
}
