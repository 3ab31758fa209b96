package com.pelretix.vectordraw.menu;

import android.view.MotionEvent;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.HoverType;

/**
 * Tool implements the user control of an aspect of a drawing. It implements input event handlers for use on a
 * drawing canvas.
 */
public abstract class Tool {
    protected final ActivityDrawingEditor editor;
    protected final EditorController model;
    /** Touch event x,y coordinates when first touched down, in screen pixel units. */
    protected float downX;
    protected float downY;
    private float touchSlop = 0;
    protected float snappedDownX, snappedDownY;
    /** Current touch event x,y coordinates- during a drag of the initial touch, in canvas units. */
    protected float snappedX, snappedY;
    private boolean moved = false;
    protected boolean pressed = false;
    protected HoverType hoverType;
    /**
     * True while a pointer is over the view: a hovering device (mouse, stylus) between ENTER and
     * EXIT, or a pressed pointer until it is released.
     */
    protected boolean hovering;
    protected float hoverX;
    protected float hoverY;
    /**
     * Locked state passed in with the latest press or hover event.
     */
    protected boolean locked;
    /**
     * Set when a second finger's press was not handled because isLocked() returned true; further events are
     * ignored until a one-finger event clears it.
     */
    private boolean gesturePending = false;
    private boolean active = false;

    /** Construct tool for the given editor and its model. */
    public Tool(ActivityDrawingEditor editor, EditorController model) {
        this.editor = editor;
        this.model = model;
        touchSlop = DisplayUtil.getTouchSlop();
    }

	/**
	 * Return current state that determines if a tool can be chosen or engaged.
	 * @return boolean true if enabled, false if locked.
	 */
    public boolean isEnabled() {
        return !this.locked;
    }

	/**
	 * @return true if a second finger's press should leave a pending gesture instead of being handled.
	 */
    public boolean isLocked() {
    	return false;
    }

    public boolean hasMoved() {
    	return this.moved;
    }

    public boolean isPressed() {
        return pressed;
    }

    public boolean isActive() {
        return this.active;
    }

	/**
	 * Clear the active state and return the resulting state.
     */
    public boolean deactivate() {
        this.active = false;
        return isActive();
    }

    public abstract void onDown(HistoryState historyState);

    public abstract void onUp();

    /**
     * Update the tool from a press event. Return true if the event was used.
     * @param pointerId id of the pointer; 0 (ACTION_DOWN's value) is the first finger
     * @param pointerCount number of pointers down; 1 (BUTTON_PRIMARY's value) is one finger
     * @param touchX
     * @param touchY
     * @param canvasX
     * @param canvasY
     * @param locked
     * @return true if we use this event
     */
    public boolean press(int pointerId, int pointerCount, float touchX, float touchY, float canvasX, float canvasY, boolean locked) {
        // The locked flag is recorded on every press before any early return.
        this.locked = locked;
        // A second finger's press is deferred while isLocked() is true; subsequent events are then
        // dropped until one arrives with only one finger down.
        if ((pointerId == MotionEvent.ACTION_UP) && (!gesturePending)) {
        	// deactivate always returns false, so active is cleared here whether or not the press is
        	// deferred.
        	this.active = deactivate();
            if (isLocked()) {
            	gesturePending = true;
                return false;
            } else {
                this.active = false;
            }
        } else if (gesturePending) {
            if (pointerCount != MotionEvent.BUTTON_PRIMARY) {
                return false;
            } else {
                gesturePending = false;
            }
        }
        // A down resets the moved flag and records both the raw touch point, for slop tests, and
        // the snapped canvas point.
        if (pointerId == MotionEvent.ACTION_DOWN) {
        	this.moved = false;
        	this.pressed = false;
        	this.hovering = true;
        	this.downX = touchX;
            this.downY = touchY;
            GridSettings grid = model.getGrid();
            if (grid == null) {
                this.snappedDownX = canvasX;
                this.snappedDownY = canvasY;
            } else {
                this.snappedDownX = grid.snapX(canvasX);
                this.snappedDownY = grid.snapY(canvasY);
            }
            return true;
        }
        return false;
    }

    /**
     * Record a hover event.
     * @param action kind of hover motion describing the hover event
     * @param touchX x component of hover event position
     * @param touchY y component of hover event position
     * @param canvasX x component of hover event position in canvas coordinate units
     * @param canvasY y component of hover event position in canvas coordinate units
     * @param locked
     */
    public boolean isHovering() {
        return hovering;
    }

    public boolean hover(HoverType action, float touchX, float touchY, float canvasX, float canvasY, boolean locked) {
        this.hoverType = action;
        this.hovering = action != HoverType.EXIT;
        this.hoverX = canvasX;
        this.hoverY = canvasY;
        this.locked = locked;
        return false;
    }

	/**
	 * Update the tool state as it is being dragged along. Returns false while a gesture is pending.
	 *
	 * @param pointerId id of the pointer; 0 (ACTION_DOWN's value) is the first finger
	 * @param pointerCount number of pointers down; 1 (BUTTON_PRIMARY's value) is one finger
	 * @param touchX touch tracked x position in pixels
	 * @param touchY touch tracked y position in pixels
	 * @param canvasX
	 * @param canvasY
     */
	public boolean drag(int pointerId, int pointerCount, float touchX, float touchY, float canvasX, float canvasY) {
		if (gesturePending) {
			return false;
		}
		// Only the first pointer updates the snapped point and slop test here; others return
		// false.
		if (pointerId == MotionEvent.ACTION_DOWN) {
			this.pressed = true;
			GridSettings grid = model.getGrid();
			if (grid == null) {
				this.snappedX = canvasX;
				this.snappedY = canvasY;
			} else {
				this.snappedX = grid.snapX(canvasX);
				this.snappedY = grid.snapY(canvasY);
			}
			// movement beyond the touch slop counts as a move
			if (!this.moved) {
				// Squared distances are compared to avoid a square root; with a slop of 8 pixels a
				// move of 6 by 6 (72) does not count, while 6 by 7 (85) exceeds 64.
				if (((touchX - downX) * (touchX - downX) + (touchY - downY)
						* (touchY - downY)) > (this.touchSlop * this.touchSlop)) {
					this.moved = true;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Update the snapped position as the pointer is tracked.
	 *
	 * @return true
     */
    public boolean track(float touchX, float touchY, float canvasX, float canvasY) {
	    GridSettings grid = model.getGrid();
    	if (grid == null) {
    		this.snappedX = canvasX;
    		this.snappedY = canvasY;
    	} else {
	        this.snappedX = grid.snapX(canvasX);
	        this.snappedY = grid.snapY(canvasY);
    	}
    	return true;
	}

	/**
	 * Finalize the tool's state when the user stops dragging. Returns false while a gesture is pending.
	 *
	 * @param pointerId id of the pointer; 0 (ACTION_DOWN's value) is the first finger
	 * @param pointerCount number of pointers down; 1 (BUTTON_PRIMARY's value) is one finger
	 * @param touchX touch x position in pixels
	 * @param touchY touch y position in pixels
	 * @param canvasX
	 * @param canvasY
     */
	public boolean release(int pointerId, int pointerCount, float touchX, float touchY, float canvasX, float canvasY) {
		if (gesturePending) {
			// While a gesture is pending, a one-finger release clears the active and pressed
			// flags but is still reported as not handled.
			if (pointerCount == MotionEvent.BUTTON_PRIMARY) {
				this.active = false;
				this.pressed = false;
			}
			return false;
		}
		// pressed stays set until the next down, so a tool's release can tell a drag from a tap.
		if (pointerId == MotionEvent.ACTION_DOWN) {
			this.hovering = false;
			GridSettings grid = model.getGrid();
			if (grid == null) {
				this.snappedX = canvasX;
				this.snappedY = canvasY;
			} else {
				this.snappedX = grid.snapX(canvasX);
				this.snappedY = grid.snapY(canvasY);
			}
			return true;
		}
		return false;
	}

	/**
	 * @param historyState
	 */
	public abstract void onCancel(HistoryState historyState);

	/**
	 * Draw the tool's overlay.
	 * @param paint the canvas used for drawing.
	 * @param viewport 
	 * @param stylusTouching
   	 */
	public abstract void drawOverlay(ShapeDrawer paint, Viewport viewport, boolean stylusTouching);

	/**
	 * Lets a Tool draw additional graphics; does nothing by default.
	 * @param paint the canvas used for drawing.
	 * @param viewport 
   	 */
	public void drawExtras(ShapeDrawer paint, Viewport viewport) {}
}
