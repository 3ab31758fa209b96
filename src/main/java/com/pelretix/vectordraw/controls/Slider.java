/*
 * Slider control whose value runs from 0 to 1 and moves a round or rounded-rect thumb along a
 * track centred on the origin. computeGeometry derives track and thumb sizes once, from the width
 * and height. setValue, dragBy and jumpTo all go through the same clamp and thumb-position
 * formula.
 */
package com.pelretix.vectordraw.controls;

import android.graphics.Color;

public class Slider extends ShapeThing {

	private float width;
	private float height;
	private int color;
	private boolean vertical = true;
	private boolean roundEnds = true;

	private float trackWidth;
	private float trackHeight;
	private float trackCornerRadius;
	private float thumbX;
	private float thumbY;
	private float knobRadius;
	private float thumbSize;
	private float thumbStroke;
	private float trackLength;
	private float padding;
	private float value = 0;

	public Slider(float width, float height, int baseColor, boolean vertical){
		this.width = width;
		this.height = height;
		this.color = baseColor;
		this.vertical = vertical;
		computeGeometry();
	}

	private void computeGeometry() {

		if(vertical) {
			// Vertical example with width 100 and height 400: padding is 5, trackLength 85,
			// thumbSize 42.5 and knobRadius 31.875, and trackHeight goes from 395 to 358.75 and
			// then to 295.
			padding = width * .05f;

			trackLength = width * 0.9f - padding;
			thumbSize = trackLength * .5f;
			thumbStroke = thumbSize*.25f;

			trackWidth = width*0.1f;
			trackHeight = height-padding;
			trackCornerRadius = trackWidth*.5f;

			if(roundEnds){
				knobRadius = (trackLength + thumbSize)*.25f;
				trackHeight -= width - knobRadius*2f;
			}

			// leave room for the thumb at both ends of the track
			trackHeight-= roundEnds? knobRadius*2f : thumbSize;

			thumbX = 0;
			// Maps value 0..1 to an offset from minus half to plus half the track, so 0.5 is the
			// centre; with trackHeight 295, value 0 puts the thumb at -147.5.
			thumbY = (value -.5f)*trackHeight;;
		}else {
			padding = height * .05f;

			thumbSize = height * 0.9f - padding;
			trackLength = thumbSize * .5f;
			thumbStroke = trackLength*.25f;

			trackHeight = height*0.1f;
			trackWidth = width - padding;
			trackCornerRadius = trackHeight*.5f;

			if(roundEnds){
				knobRadius = (trackLength + thumbSize)*.25f;
				trackWidth -= height - knobRadius*2f;
			}
			trackWidth-= roundEnds? knobRadius*2f : trackLength;

			thumbY = 0;
			thumbX = (value-.5f)*trackWidth;
		}
	}

	@Override
	public float getHeight() { return height; }

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public void drawShape(ShapeDrawer sd) {

		// Track and thumb are each drawn twice: first as a dark grey outline stroke of padding
		// width, then filled over it.
		sd.setStrokeStyle(padding);
		// draw outline
		sd.setPaintColor(Color.DKGRAY);
		sd.drawRoundRectPathFill(0,0, trackWidth, trackHeight, trackCornerRadius);

		//draw track fill
		sd.setFillStyle();
		sd.setPaintColor(Color.WHITE);

		sd.drawRoundRectPathFill(0,0, trackWidth, trackHeight, trackCornerRadius);
		sd.setStrokeStyle(padding);

		// draw outline
		sd.setPaintColor(Color.DKGRAY);
		if(roundEnds){
			sd.drawCircle(thumbX, thumbY, knobRadius);
		}else{
			sd.drawRoundRectPathFill(thumbX,thumbY, trackLength, thumbSize, thumbStroke);
		}

		//draw slider thumb
		sd.setFillStyle();
		sd.setPaintColor(color);
		if(roundEnds){
			sd.drawCircle(thumbX, thumbY, knobRadius);
		}else {
			sd.drawRoundRectPathFill(thumbX, thumbY, trackLength, thumbSize, thumbStroke);
		}
	}

	public float getValue(){ return value; }

	public void dragBy(float xSpeed, float ySpeed) {
		if(vertical) {
			// Drag distance is divided by the whole control size, not the track, so dragging one
			// full height changes the value by 1 before clamping.
			setValue(getValue()+ ySpeed /getHeight());
		}else{
			setValue(getValue() + xSpeed /getWidth());
		}
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setValue(float newValue) {
		value = Math.min(1, Math.max(0, newValue));
		if(vertical) {
			thumbX = 0;
			thumbY = (value-.5f)*trackHeight;
		}else {
			thumbX = (value-.5f)*trackWidth;
			thumbY = 0;
		}
	}

	public void jumpTo(float x, float y) {
		if(vertical) {
			// Reverses the thumb formula; y of 73.75 on a 295 track gives 0.25 + 0.5 = 0.75.
			setValue(y /trackHeight + .5f);
		}else{
			setValue(x/trackWidth + .5f);
		}
	}
}
