/*
 * Edits one integer setting with a label, a text field and an optional up/down arrow. Typed text
 * is parsed as a whole number and stored with setInt2. Drag movement is scaled by the setting's
 * step and gathered in a fraction, so partial steps carry over to the next one. Both paths rewrite
 * the field without firing its listener and call bindItem.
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
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class IntRow extends Row {

	protected final IntOption setting;
	protected final LinearLayout layout;
	protected final TextLabel label;
	protected final EditField editor;
	protected ThingView wheel = null;

	public IntRow(Context context, IntOption setting) {
		this.setting = setting;

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		label = new TextLabel(context);
		label.setText(setting.getLabel());

		editor = new EditField(context);
		// A negative entry is allowed only when the setting's minimum is below zero.
		editor.setInputKind(false, setting.getMin() < 0);
		editor.setTextSilently(setting.getDisplayText());

		editor.setListener(editor.new TextListener(){

			@Override
			public void onTextReady(CharSequence text) {
				try {
					// Text that is not a whole number, such as "1.5", throws; the exception is
					// printed and the setting is left unchanged.
					int aText = Integer.parseInt(text.toString());
					boolean changed = setting.setInt2(aText);
					if (changed)
						editor.setTextSilently(setting.getDisplayText());
					bindItem(setting);
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}});

		RowLayouts.addCenteredView(layout, label.getView());
		RowLayouts.addCenteredView(layout, editor.getView());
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
		editor.setTextSilently(setting.getDisplayText());
	}

	@Override
	public Row setEnabled(boolean enabled) {
		setColorScheme(enabled);
		return this;
	}

	public IntRow enableWheel(final int delay) {
		if (wheel != null) return this;

		int s = Sizes.getHandleSize();

		wheel = ThingFactory.createArrow(layout.getContext(), ThingView.SizeMode.WrapThing, ArrowThing.Orientation.UpDown, s);
		final ArrowThing arrow = (ArrowThing) wheel.getThing();
		wheel.setMyListener(new TouchHandler() {

			// Carries the part of the drag movement below one whole unit between applyStep calls
			// on this arrow.
			float fraction = 0;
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

				float delta = setting.getStep();
				// The movement in value units is pixels times step divided by step pixels; for
				// example, step 5, 10 step pixels and a 30-pixel move give 15.
				float y2 = (startY - lastY) * delta / DisplayUtil.getStepPixels();

				// A step is applied only when the movement is more than one full step, so with
				// step 5 any move worth 5 or less is dropped.
				if (Math.abs(y2) > delta) {
					applyStep(y2);
				}
				App.onTouchEnd();
				return super.onRelease(startX, startY, x, y);
			}

			@Override
			public boolean onDrag(float x, float y) {
				boolean handled = false;

				float delta = setting.getStep();
				float y2 = y * delta / DisplayUtil.getStepPixels();

				if (Math.abs(y2) > delta) {
					if (delay > 0) {
						long now = App.currentTime();
						// With a positive delay, at most one step is applied per delay
						// milliseconds.
						if (now - lastTime > delay) {
							lastTime = now;
							applyStep(y2);
							handled = true;
						}
					} else {
						applyStep(y2);
						handled = true;
					}
				}

				return handled;
			}

			void applyStep(float y) {
				if (arrow.isEnabled()) {
					// keep the fractional part for the next step
					fraction += y;
					// Example: a fraction of 0.7 plus 2.5 gives 3.2, which adds 3 and keeps 0.2.
					// The cast truncates toward zero, so -2.7 adds -2 and keeps -0.7.
					int whole = (int) fraction;
					fraction = fraction - whole;
					setting.setInt2(setting.getInt2() + whole);
					editor.setTextSilently(setting.getDisplayText());
					bindItem(setting);
				}
			}
		});
		RowLayouts.addCenteredView(layout, wheel);
		return this;
	}

	public IntRow setColorScheme(boolean enabled) {
		if (enabled) {
			label.setTextColor(0xff000000);
		} else {
			label.setTextColor(0xff888888);
		}
		editor.setEditable(enabled);
		if (wheel != null) {
			if (((ArrowThing)wheel.getThing()).setEnabled(enabled))  {
				wheel.invalidate();
			}
		}
		return this;
	}

	public IntRow setGravity(int gravity) {
		layout.setGravity(gravity);
		return this;
	}

}
