/*
 * Base touch callback class in which every method does nothing and returns false where a result is
 * expected, so subclasses override only the gestures they handle; the consuming flag is fixed at
 * construction.
 */
package com.pelretix.vectordraw.controls;

public class TouchListener {

    private boolean consuming;

    public TouchListener(boolean consuming){this.consuming = consuming;}

    public boolean isConsuming(){return consuming;}

    public boolean onPress(float x, float y, float velocityX, float velocityY){return false;}

    public void onMove(float x, float y){};

    public boolean onLongPress(float x, float y){return false;}

    public boolean onDrag(float xSpeed, float ySpeed, float x, float y){return false;}

    public boolean onCancel(){return false;}

    public void onHover(float x, float y){}

    public void onDoubleTap(float x, float y){}

    public boolean onRelease(float xSpeed, float ySpeed, float x, float y){return false;}

}
