/*
 * The three hover phases that onHoverEvent maps onto onHover.
 */
package com.pelretix.vectordraw;

/**
 * Kind of a hover event passed on by MultiTouchTracker: the pointer came in, moved, or left.
 */
public enum HoverType {
    ENTER,
    MOVE,
    EXIT
}
