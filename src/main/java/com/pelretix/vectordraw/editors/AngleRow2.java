/*
 * Edits one angle setting through a row holding a label, a text field with a degree suffix, and an
 * optional up/down arrow that steps the value by dragging. Typed text flows through commitText and
 * dragged steps flow through applyStep; both write the setting with setInt2, refresh the field and
 * call bindItem. The sign flag set by setNegated shows the value negated in the field, and
 * applySign reverses that before parsing, so the setting keeps its own sign. A private lock keeps
 * text commits, display refreshes and colour changes from interleaving.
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
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.FixedPoint;
import com.pelretix.vectordraw.view.EditField;
import com.pelretix.vectordraw.view.SuffixEditField;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class AngleRow2 extends Row {

	protected final AngleRow setting;
	protected final LinearLayout layout;
	protected final TextLabel label;
	protected final EditField editor;
	/**
	 * Guards commitText, updateDisplay and setColorScheme; commitText calls updateDisplay while
	 * already holding it, which works because Java monitors are reentrant.
	 */
	private final Object lock = new Object();
	protected ThingView wheel = null;

	public AngleRow2(Context context, AngleRow setting) {
		this.setting = setting;

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		label = new TextLabel(context);
		label.setText(setting.getLabel());

		editor = new SuffixEditField(context, "\u00b0"); //$NON-NLS-1$
		editor.setInputKind(true, setting.getMin() < 0);
		editor.setListener(editor.new TextListener(){

			@Override
			public void onTextReady(CharSequence text) {
				commitText(text.toString());
			}});

		RowLayouts.addCenteredView(layout, label.getView());
		RowLayouts.addCenteredView(layout, editor.getView());

		updateDisplay();
	}

	/**
	 * Holds either 1 or -1, and is applied both to the text shown in the field and to wheel steps.
	 */
	private int sign = 1;

	// flips the sign of the shown text when the row is negated
	private CharSequence applySign(CharSequence text) {
		// Example with sign -1: "30" becomes "-30" and "-30" becomes "30", so the same call both
		// shows the negation and reverses it before parsing.
		if (sign > 0) {
			return text;
		} else {
			String s = text.toString();
			// Zero is shown unchanged, so it never gets a minus sign.
			if (s.equals("0")) //$NON-NLS-1$
				return text;
			if (s.startsWith("-")) { //$NON-NLS-1$
				return s.substring(1);
			} else {
				return "-" + s; //$NON-NLS-1$
			}
		}
	}

	private void commitText(String text) {
		synchronized (lock) {
			try {
				// Text that fails to parse throws NumberFormatException, which is printed and
				// leaves both the setting and the field unchanged.
				int angle = AngleUtil.parseAngle(applySign(text).toString());
				boolean changed = setting.setInt2(angle);
				if (changed)
					updateDisplay();
				// bindItem runs even when setInt2 reports that nothing changed.
				bindItem(setting);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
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
			editor.setTextSilently(applySign(setting.getDisplayText()));
		}
	}

	@Override
	public Row setEnabled(boolean enabled) {
		setColorScheme(enabled);
		return this;
	}

	public AngleRow2 enableWheel(final int delay) {
		// A second call returns at once, so the row never gets two arrows.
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
				// lastY, truncated toward zero; anything under one unit applies nothing.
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

				// Example: with 10 step pixels, a drag of 25 gives 2 steps and -9 gives 0. With a
				// positive delay, at most one step is applied per delay milliseconds, and skipped
				// moves return false.
				float y2 = y / DisplayUtil.getStepPixels();

				int amount = (int) y2;
				if (Math.abs(amount)  > 0) {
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
					// Multiplying by sign makes the shown value move the same way whether or not
					// the row is negated; for example, scale 10, 2 steps and sign -1 add -20 to
					// the stored value, which shows as +20. The sum is then rounded to the
					// setting's decimal places.
					int degrees = FixedPoint.addValue(setting.getInt2(), y * setting.getScale() * sign);
					degrees = FixedPoint.roundTo(degrees, setting.getDecimalPlaces());
					setting.setInt2(degrees);
					updateDisplay();
					bindItem(setting);
				}
			}
		});
		RowLayouts.addCenteredView(layout, wheel);
		return this;
	}

	public AngleRow2 setNegated(boolean negated) {
		sign = negated ? -1 : 1;
		updateDisplay();
		return this;
	}

	public void setValue(int angle) {
		setting.setInt2(angle);
		updateDisplay();
	}

	public AngleRow2 setColorScheme(boolean enabled) {
		synchronized (lock) {
			if (enabled) {
				label.setTextColor(0xff000000);
			} else {
				label.setTextColor(0xff888888);
			}
			editor.setEditable(enabled);
			if (wheel != null) {
				if (((ArrowThing)wheel.getThing()).setEnabled(enabled)) {
					wheel.invalidate();
				}
			}
			return this;
		}
	}

	public AngleRow2 setGravity(int gravity) {
		layout.setGravity(gravity);
		return this;
	}

}
