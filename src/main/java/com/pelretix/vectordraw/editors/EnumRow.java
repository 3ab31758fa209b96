/*
 * Edits one length setting with a label, a numeric text field, a spinner of every length unit and
 * an optional up/down drag arrow. commitText parses typed text in the setting's current unit,
 * selectItem converts the stored value when a unit is chosen, and applyStep adds fixed-point
 * amounts for drag steps. Each path writes the setting with setInt2, rewrites the field text
 * through setTextSilently and calls bindItem. A private lock keeps commits, unit changes, display
 * refreshes and colour changes from interleaving.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ArrowThing;
import com.pelretix.vectordraw.controls.ThingFactory;
import com.pelretix.vectordraw.controls.TouchHandler;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.units.FixedPoint;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.ItemSpinner;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class EnumRow extends Row {

	protected final UnitRow setting;
	protected final LinearLayout layout;
	protected final TextLabel label;
	protected final EditField editor;
	protected final ItemSpinner chooser;
	private final Object lock = new Object();
	protected ThingView wheel = null;

	public EnumRow(Context context, UnitRow setting) {
		this.setting = setting;

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		label = new TextLabel(context);
		label.setText(setting.getLabel());

		editor = new EditField(context);
		// The field accepts a minus sign only when the setting's minimum is below zero.
		editor.setInputKind(true, setting.getMin() < 0f);

		editor.setListener(editor.new TextListener(){

			@Override
			public void onTextReady(CharSequence text) {
				commitText(text.toString());
			}});

		chooser = new ItemSpinner(context){

			@Override
			public int getCount() {
				return Length.LengthUnit.getAllUnits().length;
			}

			@Override
			public CharSequence getItemText(int position) {
				return Length.LengthUnit.getAllUnits()[position].getSuffix();
			}

			@Override
			public void onNothingSelected() {
			}

			@Override
			public void onItemSelected(int position) {
				Length.LengthUnit u = Length.LengthUnit.getAllUnits()[position];
				selectItem(u);
			}};

		RowLayouts.addCenteredView(layout, label.getView());
		RowLayouts.addCenteredView(layout, editor.getView());
		RowLayouts.addCenteredView(layout, chooser.getView());

		updateDisplay();
	}

	private void commitText(String text) {
		synchronized (lock) {
			try {
				// Text is read in the setting's current unit type; unparsable text prints the
				// exception and leaves both the setting and the field as they were.
				int fixedPointValue = LengthUtil.packParsed(setting.getUnitType(), text);
				boolean changed = setting.setInt2(fixedPointValue);
				if (changed)
					editor.setTextSilently(setting.getDisplayText());
				bindItem(setting);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void selectItem(Length.LengthUnit u) {
		synchronized (lock) {
			// Pending typed text is committed first, so the conversion starts from what was last
			// entered and not from an older stored value.
			editor.flushPending();
			int displayedCurrent = setting.getInt2();
			int result = LengthUtil.convertUnit(displayedCurrent, u);
			// The field is rewritten only when the conversion changes the stored integer, and
			// bindItem is called either way.
			if (result != setting.getInt2()) {
				setting.setInt2(result);
				editor.setTextSilently(setting.getDisplayText());
			}
			bindItem(setting);
		}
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
		synchronized (lock) {
			editor.setTextSilently(setting.getDisplayText());
			// The spinner position comes from the unit's code value, while onItemSelected indexes
			// getAllUnits by position, so the two agree only when each unit's code value equals
			// its index there.
			chooser.setSelection(setting.getUnitType().getCodeValue());
		}
	}

	@Override
	public Row setEnabled(boolean enabled) {
		setColorScheme(enabled);
		return this;
	}

	public EnumRow enableWheel(final int delay) {
		if (wheel != null) return this;

		int s = Sizes.getHandleSize();
		wheel = ThingFactory.createArrow(layout.getContext(), ThingView.SizeMode.WrapThing, ArrowThing.Orientation.UpDown, s);
		final ArrowThing arrow = (ArrowThing) wheel.getThing();
		wheel.setMyListener(new TouchHandler() {

			long lastTime = 0;

			@Override
			public boolean onCancel() {
				if (arrow.setShadow(false))
					wheel.invalidate();
				App.onTouchEnd();
				return super.onCancel();
			}

			@Override
			public boolean onPress(float startX, float startY, float x, float y) {
				if (arrow.setShadow(true))
					wheel.invalidate();
				App.onTouchStart();
				return super.onPress(startX, startY, x, y);
			}

			@Override
			public boolean onRelease(float startX, float startY, float x, float y) {
				if (arrow.setShadow(false))
					wheel.invalidate();

				// The release step is the whole number of step-pixel units between startY and
				// lastY, truncated toward zero, so less than one unit applies nothing.
				float y2 = (startY - lastY) / DisplayUtil.getStepPixels();

				int amount = (int) y2;
				if (Math.abs(amount) > 0) {
					applyStep(amount);
				}
				App.onTouchEnd();
				return super.onRelease(startX, startY, x, y);
			}

			@Override
			public boolean onDrag(float x, float y) {
				boolean handled = false;

				float y2 = y / DisplayUtil.getStepPixels();

				int amount = (int) y2;
				// With a positive delay, steps are throttled to one per delay milliseconds, and
				// moves that are skipped return false.
				if (Math.abs(amount) > 0) {
					if (delay > 0) {
						long now = App.currentTime();
						if (now - lastTime > delay) {
							lastTime = now;
							applyStep(amount);
							handled = true;
						}
					} else {
						applyStep(amount);
						handled = true;
					}
				}

				return handled;
			}

			void applyStep(int y) {
				if (arrow.isEnabled()) {
					// Each step adds y*100 in the setting's fixed-point units, and the sum is then
					// rounded to one decimal place; for example, a 3-step drag adds 300 before
					// rounding.
					int amount = y * 100;
					int result = FixedPoint.addValue(setting.getInt2(), amount);
					result = FixedPoint.roundTo(result, 1);
					setting.setInt2(result);
					editor.setTextSilently(setting.getDisplayText());
					bindItem(setting);
				}
			}
		});
		RowLayouts.addCenteredView(layout, wheel);
		return this;
	}

	public void setValue(int s) {
		// Unlike the edit paths, this refreshes both the text and the unit spinner and skips
		// bindItem.
		setting.setInt2(s);
		updateDisplay();
	}

	public EnumRow setColorScheme(boolean enabled) {
		synchronized (lock) {
			if (enabled) {
				label.setTextColor(0xff000000);
			} else {
				label.setTextColor(0xff888888);
			}
			editor.setEditable(enabled);
			chooser.setEnabled(enabled);
			if (wheel != null) {
				if (((ArrowThing)wheel.getThing()).setEnabled(enabled)) {
					wheel.invalidate();
				}
			}
			return this;
		}
	}

	public EnumRow setGravity(int gravity) {
		layout.setGravity(gravity);
		return this;
	}

	public void setTextSize(int size) {
		editor.setTextSize(size);
	}

	/**
	 * Colours the value, e.g. red to flag a value that cannot be used.
	 */
	public void setTextColor(int color) {
		editor.setTextColor(color);
	}

}
