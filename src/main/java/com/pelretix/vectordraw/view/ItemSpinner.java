/*
 * Builds a spinner whose rows are single-line TextViews labelled by getItemText and counted by
 * getCount, both supplied by the subclass. SpinnerView listens to its own selections and forwards
 * one to the subclass only when the position differs from the last it recorded.
 * setSelectionQuietly presets that record so the resulting callback is skipped.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.pelretix.vectordraw.DisplayUtil;

import java.util.List;

public abstract class ItemSpinner {

	private SpinnerView spinner = null;

	protected ItemSpinner(Context ctx) {
		spinner = new SpinnerView(ctx);

		// Wrap-content drop-down width is applied only on API level 16 and later.
		if (Build.VERSION.SDK_INT >= 16) {
			spinner.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		}

	}

	/**
	 * Returns null unless overridden, so the adapter's getItem yields null for every position.
	 */
	public Object getItem3(int position) {
		return null;
	}

	public View getView() {
		return spinner;
	}

	public abstract CharSequence getItemText(int position);

	/**
	 * Called when the selection is cleared; nothing to do unless overridden.
	 */
	public void onNothingSelected() {
	}

	public abstract void onItemSelected(int position);

	public abstract int getCount();

	/**
	 * Also toggles each touchable view that getTouchables returns.
	 */
	public void setEnabled(boolean enabled) {
		spinner.setEnabled(enabled);
		final List<View> touchables = spinner.getTouchables();
		for (View v : touchables) {
			v.setEnabled(enabled);
		}
	}

	public void setSelection(int pos) {
		spinner.setSelection(pos);
	}

	public void setSelectionQuietly(int pos) {
		spinner.setSelectionNoListener(pos);
	}

	public class SpinnerView extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

		protected final LabelAdapter adapter;

		public class LabelAdapter extends BaseAdapter {

			protected Context ctx;
			private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			private int padding = DisplayUtil.dpToPixels(6.0F);

			@Override
			public int getCount() {
				return ItemSpinner.this.getCount();
			}

			@Override
			public Object getItem(int position) {
				return getItem3(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A recycled TextView is reused when bindLabel accepts it; any other view, or one
				// from a different context, gets a fresh label.
				if (convertView instanceof TextView) {
					if (bindLabel((TextView) convertView, ctx, position)) {
						return convertView;
					}
				}
				return createLabel(ctx, position);

			}

			LabelAdapter(Context ctx) {
				super();
				this.ctx = ctx;
			}

			protected TextView createLabel(Context ctx, int position) {
				TextView t = new TextView(ctx);

				t.setId(position);
				t.setSingleLine();
				t.setText(getItemText(position));
				t.setGravity(gravity);
				t.setPadding(padding, padding, padding, padding);

				return t;
			}

			protected boolean bindLabel(TextView convertView, Context ctx, int position) {
				if (ctx != convertView.getContext()) {
					return false; // Inflated view is from incorrect context.
				} else {
					// set the resource position here...
					convertView.setId(position);
					convertView.setText(getItemText(position));
					convertView.setGravity(gravity);
				}
				return true;
			}

		}

		public SpinnerView(Context context) {
			super(context);

			setOnItemSelectedListener(this);
			adapter = new LabelAdapter(context);
			setAdapter(adapter);
			setMyGravity(Gravity.CENTER_HORIZONTAL);

		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// For example, after position 2 is forwarded a second event for 2 is dropped, while a
			// later event for 3 is forwarded and recorded.
			if (lastPosition != position) {
				ItemSpinner.this.onItemSelected(position);
				lastPosition = position;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			ItemSpinner.this.onNothingSelected();
		}

		/**
		 * Starting at 0 means an initial selection of position 0 is not forwarded to the subclass.
		 */
		private int lastPosition = 0;

		/**
		 * The gravity goes to the adapter's labels and notifyDataSetChanged redraws them. On API
		 * 11 and later the spinner's own gravity is set to centered whatever the argument.
		 */
		public void setMyGravity(int gravity) {
			adapter.gravity = gravity;
			adapter.notifyDataSetChanged();
			if (Build.VERSION.SDK_INT >= 11) {
				this.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			}
		}

		/**
		 * Unlike setSelectionNoListener this leaves lastPosition alone, so a real change reaches
		 * onItemSelected.
		 */
		@Override
		public void setSelection(int position) {
			/*
			 * We aren't protected from the listener, so we might call back...
			 */
			super.setSelection(position);
		}

		/*
		 * Set selection without notifying the listener.
		 */
		public void setSelectionNoListener(int position) {
			// Setting lastPosition first makes the resulting onItemSelected see an unchanged
			// position and skip onItemSelected.
			lastPosition = position;
			spinner.setSelection(position);
		}

	}

}
