/*
 * Wraps a Slider drawn in a ThingView and turns touches on it into values for a subclass. A press
 * moves the thumb straight to the finger and a drag moves it by the finger's change, and both
 * report onValueChanging. The release reports onValueChanged once, but a cancelled touch reports
 * no final value. Every press calls App.onTouchStart, and both release and cancel call
 * App.onTouchEnd, so each gesture closes the touch it opened. The static helpers convert between a
 * property's own range and the slider's 0..1 fraction.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.view.View;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.Slider;
import com.pelretix.vectordraw.controls.TouchHandler;
import com.pelretix.vectordraw.thing.ThingView;

/**
 * A slider control for a fraction 0..1 (layer opacity, colour alpha, path density): a ThingView
 * showing a controls/Slider that follows the finger. Subclasses get the value while it is dragged
 * and when it is let go.
 */
public abstract class SliderBar {

	/** While false, dragging still moves the thumb but no value is reported. */
	public boolean enabled = true;
	/** Set for a slider shown over the drawing rather than inside a panel. */
	public boolean floating = false;

	/**
	 * Holds the thumb position; every change to it is followed by invalidate so the view repaints.
	 */
	private final Slider slider;
	private final ThingView view;

	/**
	 * @param colour thumb colour
	 * @param squareTrack not used: every slider in the app passes false
	 * @param vertical true for a tall slider whose value runs along its height
	 */
	public SliderBar(Context context, float width, float height, int colour, boolean squareTrack, boolean vertical) {
		slider = new Slider(width, height, colour, vertical);
		view = new ThingView(context, ThingView.SizeMode.WrapThing);
		view.setThing(slider);
		view.setMyListener(new TouchHandler() {
			@Override
			public boolean onPress(float x, float y, float rawX, float rawY) {
				// Paired with App.onTouchEnd in both onRelease and onCancel.
				App.onTouchStart();
				slider.jumpTo(x, y);
				view.invalidate();
				if (enabled) onValueChanging(slider.getValue());
				// The value is read after jumpTo, so a press alone already reports where the thumb
				// landed.
				return super.onPress(x, y, rawX, rawY);
			}

			@Override
			public boolean onDrag(float dx, float dy) {
				slider.dragBy(dx, dy);
				view.invalidate();
				// The thumb still moves while enabled is false; only the report is skipped.
				if (enabled) onValueChanging(slider.getValue());
				return true;
			}

			@Override
			public boolean onRelease(float x, float y, float rawX, float rawY) {
				if (enabled) onValueChanged(slider.getValue());
				App.onTouchEnd();
				return super.onRelease(x, y, rawX, rawY);
			}

			@Override
			public boolean onCancel() {
				// No onValueChanged here, so a cancelled drag leaves the last onValueChanging
				// value as the subclass's final one.
				App.onTouchEnd();
				return super.onCancel();
			}
		});
	}

	/** Called while the thumb is dragged. */
	public abstract void onValueChanging(float fraction);

	/** Called when the thumb is let go. */
	public abstract void onValueChanged(float fraction);

	public void setValue(float fraction) {
		// Moves the thumb without calling onValueChanging or onValueChanged, so showing a value
		// loaded from the model doesn't report it back.
		slider.setValue(fraction);
		view.invalidate();
	}

	public void setTrackColor(int colour) {
		slider.setColor(colour);
		view.invalidate();
	}

	public View getView() {
		return view;
	}

	/** Maps value in min..max to a fraction 0..1. */
	public static float normalize(double min, double max, double value) {
		// Example: min 0, max 200, value 50 gives 50 / 200 = 0.25. Values outside min..max give
		// fractions outside 0..1, since nothing clamps them.
		return (float) ((value - min) / (max - min));
	}

	/** Maps a fraction 0..1 back to min..max. */
	public static float denormalize(double min, double max, double fraction) {
		// Example: min 0, max 200, fraction 0.25 gives 0 + 0.25 × 200 = 50, the inverse of
		// normalize.
		return (float) (min + fraction * (max - min));
	}
}
