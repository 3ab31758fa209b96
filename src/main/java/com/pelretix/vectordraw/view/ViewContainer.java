package com.pelretix.vectordraw.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/*
 * Using the full potential of a frame layout requires dropping a view into the frame. This abstraction is to help us set the child up correctly.
 */
public class ViewContainer {

	public class ChildView {

		public View view = null;

		ChildView(View view) {
			super();
			this.view = view;
		}

		public void matchParent() {
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(p);
		}

		public void makeVisible() {
			view.setVisibility(View.VISIBLE);
		}

	}

	MeasuringFrame container;

	public ViewContainer(Context context) {
		super();

		container = new MeasuringFrame(context);
	}

	/**
	 * The child keeps whatever layout params the frame gives it until matchParent is called.
	 */
	public ChildView addView(View child) {
		container.addView(child);
		return new ChildView(child);
	}

	public FrameLayout getLayout() {
		return container;
	}

	/**
	 * Takes the full size offered and measures each child no larger than itself.
	 */
	private static class MeasuringFrame extends FrameLayout {

		public MeasuringFrame(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			int width = MeasureSpec.getSize(widthMeasureSpec);
			// With no constraint, it uses 4096 pixels on that axis.
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
				width = 4096;
			}

			int height = MeasureSpec.getSize(heightMeasureSpec);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
				height = 4096;
			}

			setMeasuredDimension(width, height);

			// Children may take at most the size of this frame.
			final int specAtMost = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			final int specAtMostHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
			// Children are only measured here. FrameLayout's layout still positions them.
			for (int i = 0; i < this.getChildCount(); i++) {
				((View) this.getChildAt(i)).measure(specAtMost, specAtMostHeight);
			}

		}

	}

}
