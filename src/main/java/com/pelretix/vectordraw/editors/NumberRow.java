/*
 * Edits one FloatParameter through a labelled text field and, once attachSlider is called, an
 * up/down arrow that steps the value by dragging. Typed text is parsed, written with setFloat2 and
 * echoed back formatted. Arrow drags add a distance-scaled step to getFloat2. Both paths end in
 * bindItem, which subclasses implement, and refresh the field with setTextSilently. applyEnabled
 * greys the label, locks the field and disables the arrow if one is attached.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.graphics.Color;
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

public abstract class NumberRow extends Row {
	protected final FloatParameter item;
	protected final LinearLayout container;
	protected final TextLabel toggle;
	protected final EditField field;
	/**
	 * Null until attachSlider runs; applyEnabled and attachSlider both check for that.
	 */
	protected ThingView slider;

	public NumberRow(Context context, FloatParameter i) {
		this(context, new EditField(context), i);
	}

	public NumberRow(final Context context, final EditField f, final FloatParameter i) {
		super();
		slider = null;
		item = i;
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		toggle = new TextLabel(context);
		toggle.setText(i.getLabel());

		// Second flag follows whether the parameter's minimum is below zero.
		f.setInputKind(true, i.getMinimum() < 0);
		f.setTextSilently(item.formatValue());
		// Text that is not a number is logged and leaves the item unchanged; otherwise bindItem
		// runs even when setFloat2 reports no change, and the field is rewritten only when it
		// does.
		f.setListener(f.new TextListener() {
			@Override
			public void onTextReady(CharSequence newText) {
				float value;
				try {
					value = Float.parseFloat(newText.toString());
					if (item.setFloat2(value)) {
						field.setTextSilently(item.formatValue());
					}
					bindItem(item);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});
		field = f;

		RowLayouts.addCenteredView(container, toggle.getView());
		RowLayouts.addCenteredView(container, f.getView());
	}


	public void onChange() {
		field.flushPending();
	}

	public com.pelretix.vectordraw.editors.Parameter getItem() {
		return item;
	}

	public View getView() {
		return container;
	}

	public void updateDisplay() {
		field.setTextSilently(item.formatValue());
	}

	@Override
	public Row setEnabled(boolean enabled) {
		applyEnabled(enabled);
		return this;
	}

	public NumberRow attachSlider(final int repeatTime) {
		// A second call returns without adding another arrow.
		if (slider != null) return this;

		int handleSize = Sizes.getHandleSize();
		slider = ThingFactory.createArrow(container.getContext(),
				ThingView.SizeMode.WrapThing,
				ArrowThing.Orientation.UpDown, handleSize);
		final ArrowThing arrow = (ArrowThing) slider.getThing();

		slider.setMyListener(new TouchHandler() {

			long lastStepTime = 0L;

			@Override
			public boolean onPress(float x1, float y1, float x2, float y2) {
				if (arrow.setShadow(true)) {
					slider.invalidate();
				}
				App.onTouchStart();
				return super.onPress(x1, y1, x2, y2);
			}

			@Override
			public boolean onCancel() {
				if (arrow.setShadow(false)) {
					slider.invalidate();
				}
				App.onTouchEnd();
				return super.onCancel();
			}

			@Override
			public boolean onRelease(float x1, float y1, float x2, float y2) {

				if (arrow.setShadow(false)) {
					slider.invalidate();
				}
				final float step = item.getStep();
				// Distance since lastY is scaled so that getStepPixels() pixels equal one step;
				// with step 0.5, 20 step pixels and 100 pixels moved, cm is 2.5, which clears the
				// one-step threshold and is added to the value.
				final float cm = ((y1-lastY) * step) / DisplayUtil.getStepPixels();
				if (Math.abs(cm) > step) {
					applyStep(cm);
				}
				App.onTouchEnd();

				return super.onRelease(x1, y1, x2, y2);
			}

			void applyStep(float step) {
				if (arrow.isEnabled()) {
					// The setFloat2 result is ignored; the field and bindItem are refreshed for
					// every step taken while the arrow is enabled.
					float newValue = item.getFloat2() + step;
					item.setFloat2(newValue);
					field.setTextSilently(item.formatValue());
					bindItem(item);
				}
			}

			@Override
			public boolean onDrag(float x1, float y1) {
				boolean needsChange = false;
				final float step = item.getStep();
				// Unlike onRelease, this scales y1 itself; for a positive step, the test passes
				// only when the absolute y1 exceeds getStepPixels().
				final float cm = (y1 * step) / DisplayUtil.getStepPixels();
				if (Math.abs(cm) > step) {

					// with a repeat time, steps are limited to one per interval
					if (repeatTime > 0) {
						final long now = App.currentTime();
						// lastStepTime starts at zero, and the returned flag tells the handler
						// whether a step was applied.
						if (now - lastStepTime > repeatTime) {
							applyStep(cm);
							lastStepTime = now;
							needsChange = true;
						}

					} else {
						applyStep(cm);
						needsChange = true;
					}

				}
				return needsChange;
			}
		});
		RowLayouts.addCenteredView(container, slider);
		return this;
	}

	public NumberRow applyEnabled(boolean enabled) {
		if (enabled) {
			toggle.setTextColor(Color.BLACK);
		} else {
			toggle.setTextColor(Color.GRAY);
		}
		field.setEditable(enabled);
		if (slider != null) {
			// Invalidates only when the arrow reports that its state changed.
			boolean _change = ((ArrowThing)this.slider.getThing()).setEnabled(enabled);
			if (_change) {
				slider.invalidate();
			}
		}

		return this;
	};


}
