/*
 * Mutable axis-aligned box in which top is the smaller y value. A fresh or reset box holds
 * infinities with left and top above right and bottom, so isEmpty is true and the first
 * includePoint or union sets every side; after that they can only widen it. The other helpers
 * flip, offset, expand and rotate it in place about the origin.
 */
package com.pelretix.vectordraw.drawing;

import com.pelretix.vectordraw.paintable.ItemPlacement;

public final class Bounds {
    public float left = Float.POSITIVE_INFINITY;
    public float right = Float.NEGATIVE_INFINITY;
    public float top = Float.POSITIVE_INFINITY;
    public float bottom = Float.NEGATIVE_INFINITY;

    public float getCenterX(){
        return (left+right) * .5f;
    }

    public float getCenterY(){
        return (bottom+top)*.5f;
    }

    public boolean contains(float x, float y){
        // The test is half-open: the left and top edges belong to the box, the right and bottom
        // edges do not, and an empty box contains nothing.
        return left < right && top <bottom &&
        (x >= left && x < right && y >= top && y < bottom);
    }

    public boolean isNear(float x, float y, float margin) {
        float centerX = getCenterX();
        float centerY = getCenterY();

        // Each axis passes when the point lies within half of the larger of margin and the box
        // size; a box 4 wide with margin 10 accepts x up to 5 from its centre.
        boolean near = Math.abs(x - centerX) < Math.max(margin, getWidth()) * .5f &&
                Math.abs(y - centerY) < Math.max(margin, getHeight()) * .5f;
        return near;
    }

    public boolean containsBounds(Bounds bounds){
        return left<right && top <bottom &&
        left<= bounds.left && top<=bounds.top &&
        right>=bounds.right && bottom >= bounds.bottom;
    }

    public void applyFlip(ItemPlacement.Flip flip) {
        if(flip.isHorizontal()){
            float tmp = left;
            // Mirrors about the origin, so an x range of [2, 6] becomes [-6, -2].
            left = -right;
            right = -tmp;
        }
        if(flip.isVertical()){
            float tmp = bottom;
            bottom = -top;
            top = -tmp;
        }
    }

    public void expandAll(float size){
        // A negative size shrinks the box and can leave it empty.
        left-= size;
        right+= size;
        top-= size;
        bottom+= size;
    }


    public void expandXY(float addX, float addY){
        left-= addX;
        right+= addX;
        top-= addY;
        bottom+= addY;
    }

    public void union(Bounds bounds) {
        // An empty box takes the other one wholesale, even if that one is empty too; an empty
        // argument is ignored.
        if(isEmpty()){
            set(bounds);
        }else if(!bounds.isEmpty()){
            if(left > bounds.left) left = bounds.left;
            if(right < bounds.right) right = bounds.right;
            if(top > bounds.top) top = bounds.top;
            if(bottom < bounds.bottom) bottom = bounds.bottom;
        }
    }

    /** Union with scaled bounds. paddingValue is useful when we need to add padding after scaling */
    public void unionScaled(float xOffset, float yOffset, float scaleValue, float paddingValue) {
        // The box is scaled about its own centre, offset and padded, then merged into itself, so
        // it can only grow; left 0, right 10, scale 2 and padding 1 give -6 to 16.
        float newLeft = left;
        float newRight = right;
        float newTop = top;
        float newBottom = bottom;
        if(scaleValue != 1){
            float centerX = getCenterX();
            float centerY = getCenterY();
            float halfWidth = getWidth()*scaleValue*.5f;
            float halfHeight = getHeight()*scaleValue*.5f;
            newLeft = centerX-halfWidth;
            newRight = centerX+halfWidth;
            newBottom = centerY+halfHeight;
            newTop = centerY-halfHeight;
        }

        newLeft+=xOffset -paddingValue;
        newRight+=xOffset +paddingValue;
        newTop += yOffset -paddingValue;
        newBottom+=yOffset +paddingValue;
        if(left > newLeft) left = newLeft;
        if(right < newRight) right = newRight;
        if(top > newTop) top = newTop;
        if(bottom < newBottom) bottom = newBottom;
    }

    public void includePoint(float x, float y) {
        if(left > x) left = x;
        if(right < x) right = x;
        if(top > y) top = y;
        if(bottom < y) bottom = y;

    }

    public float getWidth() {
        return right - left;
    }

    public float getHeight() { return bottom - top; }

    public void set(Bounds bounds) {
        left = bounds.left;
        bottom = bounds.bottom;
        right = bounds.right;
        top = bounds.top;
    }

    public void reset() {
        left = Float.POSITIVE_INFINITY;
        right = Float.NEGATIVE_INFINITY;
        top = Float.POSITIVE_INFINITY;
        bottom = Float.NEGATIVE_INFINITY;
    }


    /*returns true if the bounds overlap*/
    public boolean intersects(Bounds other){
        return
        left < other.right && other.left < right
        && top < other.bottom && other.top < bottom
        ;
    }

    public final boolean isEmpty(){
        // A box of zero width or zero height also counts as empty.
        return left >= right || top >= bottom;
    }

    public void offset(float dx, float dy) {
        left+= dx;
        right+=dx;
        top+=dy;
        bottom+=dy;
    }

    /* Rotate the bounding box around the origin (0, 0) */
    public void rotate(float degreesCCW) {
        if (degreesCCW != 0) {
            double radiansCCW = Math.toRadians(degreesCCW);
            double cosAngle = Math.cos(radiansCCW);
            double sinAngle = Math.sin(radiansCCW);

            // All four corners are rotated and the box then encloses them, so it grows for angles
            // that are not multiples of 90; rotating [0,2]x[0,1] by 90 gives x from -1 to 0 and y
            // from 0 to 2.
            float topLeftX = (float) (left * cosAngle - top * sinAngle);
            float topLeftY = (float) (left * sinAngle + top * cosAngle);

            float topRightX = (float) (right * cosAngle - top * sinAngle);
            float topRightY = (float) (right * sinAngle + top * cosAngle);

            float bottomLeftX = (float) (left * cosAngle - bottom * sinAngle);
            float bottomLeftY = (float) (left * sinAngle + bottom * cosAngle);

            float bottomRightX = (float) (right * cosAngle - bottom * sinAngle);
            float bottomRightY = (float) (right * sinAngle + bottom * cosAngle);

            left = Math.min(Math.min(topLeftX, topRightX), Math.min(bottomRightX, bottomLeftX));
            right = Math.max(Math.max(topLeftX, topRightX), Math.max(bottomRightX, bottomLeftX));
            top = Math.min(Math.min(topLeftY, topRightY), Math.min(bottomRightY, bottomLeftY));
            bottom = Math.max(Math.max(topLeftY, topRightY), Math.max(bottomRightY, bottomLeftY));
        }
    }

}
