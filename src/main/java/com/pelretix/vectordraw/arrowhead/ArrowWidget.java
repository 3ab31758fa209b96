/*
 * Wraps an arrow symbol in a touchable view. Pressing highlights it with a green ring and
 * cancelling clears the ring. Releasing clears the ring and reports the widget's index and style
 * to the listener, if one is set. Drawing goes through the widget's ArrowDrawer with its default
 * colours.
 */
package com.pelretix.vectordraw.arrowhead;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import com.pelretix.vectordraw.controls.CircleMarker;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.TouchListener;
import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.thing.ThingView;

public class ArrowWidget
{
	private final CircleMarker thing;
	private boolean selected = false;
	private final ThingView view;
	private final int index;
	private ArrowChangeListener listener = null;
	/**
	 * Set only in the constructor; the marker's drawContent and the release handler both read it
	 * from here.
	 */
	private ArrowStyle style;
	public ArrowDrawer arrowDrawer = new ArrowDrawer();
	public ArrowWidget(int index, Context context, ArrowStyle style, float radius, boolean checkedColor)
	{
		this.index = index;
		this.style = style;
		this.thing = new CircleMarker(radius, Color.BLACK)
		{
			@Override
			public void drawContent(ShapeDrawer drawer)
			{
				// The ring is drawn before the arrow so the arrow stays on top.
				if (selected)
					drawRing(drawer, Color.GREEN);
				arrowDrawer.draw(drawer, this.getRadius(), ArrowWidget.this.style);
			}
		};
		this.view = new ThingView(context, ThingView.SizeMode.WrapThing);
		this.view.setMyListener(new TouchListener(false)
		{
			@Override
			public boolean onCancel()
			{
				ArrowWidget.this.selected = false;
				// Invalidating forces a redraw so the change to the ring shows.
				ArrowWidget.this.view.invalidate();
				return true;
			}
			@Override
			public boolean onPress(float realX, float realY, float subpixelX, float subpixelY)
			{
				ArrowWidget.this.selected = true;
				ArrowWidget.this.view.invalidate();
				return true;
			}
			@Override
			public boolean onRelease(float realX, float realY, float subpixelX, float subpixelY)
			{
				ArrowWidget.this.selected = false;
				ArrowWidget.this.view.invalidate();
				// The listener may be set after construction or never; without one, a release only
				// clears the highlight.
				if (ArrowWidget.this.listener != null)
					ArrowWidget.this.listener.onArrowChanged(ArrowWidget.this.index, ArrowWidget.this.style);
				return true;
			}
		});
		this.view.setThing(this.thing);
		this.thing.setChecked(checkedColor);
	}

	public View getView()
	{
		return view;
	}

	public void setListener(ArrowChangeListener listener)
	{
		this.listener = listener;
	}
}
