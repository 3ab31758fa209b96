/*
 * Holds an item's position, size, rotation, flip and lock flags, keeping each length and the angle
 * twice: as a packed int from LengthUtil or AngleUtil, and as a float. Setters that take floats
 * repack the value into the existing packed int, and the Pdu setters derive the float from the
 * packed int, so both copies of a value change together. The copy and restore methods instead
 * assign both copies directly. Geometry helpers move, rotate, mirror and resize the item, often in
 * its own rotated frame. writeTo and parse share one brace-delimited field order, and saveState
 * and restoreState share one set of tag-prefixed Bundle keys.
 */
package com.pelretix.vectordraw.paintable;

import android.graphics.Canvas;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

import java.io.IOException;

/**
 * encapsulates placement of an object,
 * including normalization and scaling
 * of position, size, flip and rotation values.
 */
public class ItemPlacement {

    /**
     * Each length pairs a packed int, built here as zero in the unit current at construction, with
     * a float kept in step by the setters; setXPdu and its siblings fill the float from
     * LengthUtil.toMillimetres.
     */
    private int xPdu = LengthUtil.packRaw(Length.LengthUnit.getCurrent(), 0);
    private float x = 0;

    private int yPdu = LengthUtil.packRaw(Length.LengthUnit.getCurrent(), 0);
    private float y = 0;

    private int widthPdu = LengthUtil.packRaw(Length.LengthUnit.getCurrent(), 0);
    private float width = 0;

    private int heightPdu = LengthUtil.packRaw(Length.LengthUnit.getCurrent(), 0);
    private float height = 0;

    /**
     * Rotation in degrees, with rotationPdu its AngleUtil-packed form; setRotation derives the
     * float from the packed value instead of storing its argument.
     */
    private int rotationPdu = 0;
    private float rotation = 0;

    private Flip flip = Flip.None;

    /**
     * These flags are only stored, copied, saved, written and parsed here; no method of this class
     * consults them.
     */
    private boolean locked = false;
    private boolean lockAspectRatio = false;

    /**
     * Scales the item about an origin along two axis vectors. The offset from (xOrigin, yOrigin)
     * is projected onto (xVec, yVec) and (xUnit, yUnit), the projections are scaled by scaleX and
     * scaleY, and the position is rebuilt from them; this rebuild assumes perpendicular unit
     * vectors. The size is then scaled, with the factors swapped when the item's own x axis lies
     * nearer the second axis.
     */
    public void resizeRotated(float xOrigin, float yOrigin,
                              float xUnit, float yUnit,
                              float xVec, float yVec,
                              float scaleX, float scaleY) {

        float xCurrent = getX();
        float yCurrent = getY();
        // An item already at the origin keeps its position and skips the projection.
        if (xCurrent != xOrigin || yCurrent != yOrigin) {
            float xDelta = xCurrent - xOrigin;
            float yDelta = yCurrent - yOrigin;
            // project onto x and y unit vectors, scaled by x and y scale factor
            float tOrtho = (xDelta * xVec + (yDelta * yVec)) * scaleX;
            // With xVec (1,0), xUnit (0,1), offset (4,2), scaleX 2 and scaleY 3, tOrtho is 8 and
            // tTrue is 6, so the new offset is (8,6).
            float tTrue = (xDelta * xUnit + (yDelta * yUnit)) * scaleY;

            float xNew = xOrigin + xVec * tOrtho;
            float yNew = yOrigin + yVec * tOrtho;
            xNew += xUnit * tTrue;
            yNew += yUnit * tTrue;

            setX(xNew);
            setY(yNew);
        }

        // Uniform scaling needs no axis decision, so width and height both take scaleX.
        if (scaleX == scaleY) {
            setWidth(getWidth() * scaleX);
            setHeight(getHeight() * scaleX);
            return;
        }

        double theta = (float) Math.toRadians(getRotation());
        float rx = (float) Math.cos(theta);
        float ry = (float) -Math.sin(theta);
        // Because ry is negated, temp is xVec·cos + yVec·sin: the cosine of the angle between xVec
        // and the item's rotated x axis, when xVec is a unit vector.
        float temp = xVec * rx + yVec * -ry;
        App.log("ItemStem", "tdott: " + temp);
        // Below √2/2 the axes are more than 45 degrees apart, so width follows the second axis and
        // takes scaleY. For example, rotation 90 with xVec (1,0) gives temp 0 and swaps the
        // factors.
        boolean reverseScale = Math.abs(temp) < Math.sqrt(2) / 2;
        if (reverseScale) {
            setWidth(getWidth() * scaleY);
            setHeight(getHeight() * scaleX);
        } else {
            setWidth(getWidth() * scaleX);
            setHeight(getHeight() * scaleY);
        }
    }

    /**
     * Copies every field directly, so packed values keep their source form and no float is
     * re-derived.
     */
    public void copyFrom(ItemPlacement placement) {
        xPdu = placement.xPdu;
        x = placement.x;
        yPdu = placement.yPdu;
        y = placement.y;
        widthPdu = placement.widthPdu;
        width = placement.width;
        heightPdu = placement.heightPdu;
        height = placement.height;
        rotationPdu = placement.rotationPdu;
        rotation = placement.rotation;
        flip = placement.flip;
        locked = placement.locked;
        lockAspectRatio = placement.lockAspectRatio;
    }

    /**
     * Takes the source's floats but rebuilds each packed value with LengthUtil.setLengthValue from
     * the source's packed form, unlike copySizeExact, which copies the packed ints unchanged.
     */
    public void copySizeScaled(ItemPlacement placement) {
        width = placement.width;
        widthPdu = LengthUtil.setLengthValue(placement.widthPdu, width);
        height = placement.height;
        heightPdu = LengthUtil.setLengthValue(placement.heightPdu, height);
    }

    /**
     * Same pattern as copySizeScaled, applied to position.
     */
    public void copyPositionScaled(ItemPlacement placement) {
        x = placement.x;
        xPdu = LengthUtil.setLengthValue(placement.xPdu, x);
        y = placement.y;
        yPdu = LengthUtil.setLengthValue(placement.yPdu, y);
    }

    /**
     * A null flip is ignored, so the current value stays.
     */
    public void setFlip(Flip flip) {
        if (flip != null)
            this.flip = flip;
    }

    /**
     * Repacks into the existing packed height, then stores the caller's exact float rather than a
     * value converted back.
     */
    public void setHeight(float height) {
        heightPdu = LengthUtil.setLengthValue(heightPdu, height);
        this.height = height;
    }

    public void setLocked(boolean state) {
        locked = state;
    }

    public void setLockAspectRatio(boolean state) {
        lockAspectRatio = state;
    }

    /**
     * Only one full turn is removed, so 370 becomes 10; values of exactly ±360 pass through
     * unchanged.
     */
    public void setRotation(float degrees) {
        if (degrees > 360) {
            degrees -= 360;
        } else if (degrees < -360) {
            degrees += 360;
        }
        // The float rotation is rebuilt from the packed angle by setRotationPdu, so getRotation
        // returns the converted value, not the argument itself.
        setRotationPdu(AngleUtil.floatToAngle(degrees));
    }

    public void copyRotation(ItemPlacement placement) {
        rotation = placement.rotation;
        rotationPdu = placement.rotationPdu;
    }

    public void setWidth(float width) {
        widthPdu = LengthUtil.setLengthValue(widthPdu, width);
        this.width = width;
    }

    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    public void copySizeExact(ItemPlacement placement) {
        width = placement.width;
        widthPdu = placement.widthPdu;
        heightPdu = placement.heightPdu;
        height = placement.height;
    }

    /**
     * setXPdu also sets x from the packed value; the next line then overwrites it with the
     * caller's exact float.
     */
    public void setX(float x) {
        setXPdu(LengthUtil.setLengthValue(xPdu, x));
        this.x = x;
    }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public void setY(float y) {
        setYPdu(LengthUtil.setLengthValue(yPdu, y));
        this.y = y;
    }

    /**
     * Sets the packed height and derives the float from it. Because parse uses these Pdu setters,
     * parsed floats always come from the packed values.
     */
    public void setHeightPdu(int heightPdu) {
        this.heightPdu = heightPdu;
        height = LengthUtil.toMillimetres(heightPdu);
    }

    public void setWidthPdu(int widthPdu) {
        this.widthPdu = widthPdu;
        width = LengthUtil.toMillimetres(widthPdu);
    }

    public void setXPdu(int xPdu) {
        this.xPdu = xPdu;
        x = LengthUtil.toMillimetres(xPdu);
    }

    public void setYPdu(int yPdu) {
        this.yPdu = yPdu;
        y = LengthUtil.toMillimetres(yPdu);
    }

    public void setRotationPdu(int rotationPdu) {
        this.rotationPdu = rotationPdu;
        rotation = AngleUtil.angleToFloat(rotationPdu);
    }

    public void translate(float x, float y) {
        setX(getX() + x);
        setY(getY() + y);
    }

    /**
     * Writes {x,y,width,height,rotation,flip,locked,lockAspectRatio} from the packed ints, the
     * flip name and the flags. The floats are not written, and parse reads the fields back in this
     * order.
     */
    public XmlWriter writeTo(XmlWriter writer) {
        writer.writeChar('{');
        writer.writeIntCompact(xPdu);
        writer.writeChar(',');
        writer.writeIntCompact(yPdu);
        writer.writeChar(',');
        writer.writeIntCompact(widthPdu);
        writer.writeChar(',');
        writer.writeIntCompact(heightPdu);
        writer.writeChar(',');
        // Rotation uses the packed int writer and is read back by readCodeUntil, unlike the four
        // compact lengths.
        writer.writeIntPacked(rotationPdu);
        writer.writeChar(',');
        writer.writeString(flip.toString());
        writer.writeChar(',');
        writer.writeBoolean(locked);
        writer.writeChar(',');
        writer.writeBoolean(lockAspectRatio);
        writer.writeChar('}');
        return writer;
    }

    /**
     * Turns a negative size into a positive one plus a mirror: width -5 with flip None becomes
     * width 5 with flip X, and the packed width is rebuilt from the new float.
     */
    public void normalizeFlip() {
        if (width < 0) {
            flip = flip.toggleHorizontal();
            width *= -1;
            widthPdu = LengthUtil.setLengthValue(widthPdu, width);
        }

        if (height < 0) {
            flip = flip.toggleVertical();
            height *= -1;
            heightPdu = LengthUtil.setLengthValue(heightPdu, height);
        }
    }

    /**
     * Mirroring a rotated item horizontally reverses its rotation, so 30 degrees becomes -30; a
     * rotation of zero needs no change.
     */
    public void flipHorizontal() {
        setFlip(flip.toggleHorizontal());
        if (getRotation() != 0.0f) {
            setRotation(-rotation);
        }
    }

    /**
     * When rotated, a vertical mirror is expressed as a horizontal mirror plus a half-turn, so
     * only the horizontal flip bit toggles.
     */
    public void flipVertical() {
        if (getRotation() == 0.0f) {
            setFlip(flip.toggleVertical());
            return;
        }
        setFlip(flip.toggleHorizontal());
        // Subtracting from ±180 keeps the sign of the rotation: 30 becomes 150 and -30 becomes
        // -150.
        if (rotation >= 0) {
            setRotation(180f - rotation);
        } else {
            setRotation(-180f - rotation);
        }
    }

    public Flip getFlip() {
        return flip;
    }

    public float getHeight() {
        return height;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isLockAspectRatio() {
        return lockAspectRatio;
    }

    public float getRotation() {
        return rotation;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getHeightPdu() {
        return heightPdu;
    }

    public int getRotationPdu() {
        return rotationPdu;
    }

    public int getWidthPdu() {
        return widthPdu;
    }

    public int getXPdu() {
        return xPdu;
    }

    public int getYPdu() {
        return yPdu;
    }

    public void moveBy(float dx, float dy) {
        setX(x + dx);
        setY(y + dy);
    }

    /**
     * Rotates the step (dx, dy) by the item's rotation before moving; at 90 degrees, a step of (1,
     * 0) moves the item by (0, 1).
     */
    public void moveRotated(float dx, float dy) {
        float tx = (float) Math.cos(Math.toRadians(rotation));
        float ty = (float) Math.sin(Math.toRadians(rotation));
        moveBy(tx * dx - ty * dy, tx * dy + ty * dx);
    }

    public void copyPosition(ItemPlacement placement) {
        x = placement.x;
        xPdu = placement.xPdu;
        y = placement.y;
        yPdu = placement.yPdu;
    }

    /**
     * Reads each value from tag-prefixed keys and falls back to the current value when a key is
     * absent. Floats and packed ints are assigned without setters, so they stay exactly as saved.
     * The flip falls back to its current value through Flip.fromString.
     */
    public void restoreState(String tag, Bundle state) {
        x = state.getFloat(tag + "x", x);
        xPdu = state.getInt(tag + "xPDU", xPdu);
        y = state.getFloat(tag + "y", y);
        yPdu = state.getInt(tag + "yPDU", yPdu);

        width = state.getFloat(tag + "w", width);
        widthPdu = state.getInt(tag + "wPDU", widthPdu);
        height = state.getFloat(tag + "h", height);
        heightPdu = state.getInt(tag + "hPDU", heightPdu);

        rotation = state.getFloat(tag + "r", rotation);
        rotationPdu = state.getInt(tag + "rPDR", rotationPdu);
        flip = Flip.fromString(state.getString(tag + "f"), flip);

        locked = state.getBoolean(tag + "l", locked);
        lockAspectRatio = state.getBoolean(tag + "lar", lockAspectRatio);
    }

    /**
     * Key names must match restoreState, including "rPDR" for the packed rotation.
     */
    public void saveState(String tag, Bundle state) {
        state.putFloat(tag + "x", x);
        state.putInt(tag + "xPDU", xPdu);
        state.putFloat(tag + "y", y);
        state.putInt(tag + "yPDU", yPdu);

        state.putFloat(tag + "w", width);
        state.putInt(tag + "wPDU", widthPdu);
        state.putFloat(tag + "h", height);
        state.putInt(tag + "hPDU", heightPdu);

        state.putFloat(tag + "r", rotation);
        state.putInt(tag + "rPDR", rotationPdu);
        state.putString(tag + "f", flip.toString());

        state.putBoolean(tag + "l", locked);
        state.putBoolean(tag + "lar", lockAspectRatio);
    }

    /**
     * Returns false when the record does not open with '{'. Otherwise it reads the fields in
     * writeTo order through the setters.
     */
    public boolean parse(TokenReader reader) throws IOException {
        if (!reader.acceptChar('{')) return false;

        setXPdu(reader.readParsedUntil(','));
        setYPdu(reader.readParsedUntil(','));

        setWidthPdu(reader.readParsedUntil(','));
        setHeightPdu(reader.readParsedUntil(','));

        setRotationPdu(reader.readCodeUntil(','));
        // An unrecognised flip name falls back to Flip.None.
        setFlip(Flip.fromString(reader.readUntil(','), Flip.None));

        // When reader.getMark() is below 4, the record ends after the locked flag and
        // lockAspectRatio keeps its current value.
        if (reader.getMark() >= 4) {
            setLocked(reader.readBooleanUntil(','));
            setLockAspectRatio(reader.readBooleanUntil('}'));
        } else {
            setLocked(reader.readBooleanUntil('}'));
        }
        return true;
    }

    /**
     * Like normalizeFlip, but for incoming sizes: a negative dimension toggles the matching mirror
     * and is stored as its absolute value through the setters.
     */
    public void setSizeFlipped(float width, float height) {
        if (width < 0) {
            flip = flip.toggleHorizontal();
            width *= -1;
        }

        if (height < 0) {
            flip = flip.toggleVertical();
            height *= -1;
        }
        setWidth(width);
        setHeight(height);
    }

    /**
     * Moves the position by half the size change, weighted by the anchor's factor and rotated into
     * the item's frame. The shift must use the old width and height, so it comes before
     * setSizeFlipped. At rotation 0 with a factor of 1, shrinking the width from 10 to 6 moves x
     * by 2.
     */
    public void shiftForScale(Anchor anchor, float newWidth, float newHeight) {
        float dx = (width - newWidth) * .5f * anchor.horizontal.toFactor();
        float dy = (height - newHeight) * .5f * anchor.vertical.toFactor();

        float tx = (float) Math.cos(Math.toRadians(rotation));
        float ty = (float) Math.sin(Math.toRadians(rotation));
        moveBy(tx * dx - ty * dy, tx * dy + ty * dx);

        setSizeFlipped(newWidth, newHeight);
    }

    /**
     * Rotates the position about the focus by the given degrees and adds the same angle to the
     * rotation. With focus (0, 0), position (1, 0) and 90 degrees, the item ends at (0, 1) and
     * turns 90 degrees further.
     */
    public void rotateAbout(float focusX, float focusY, float rotation) {
        double theta = Math.toRadians(rotation);
        double ns = Math.cos(theta);
        double ew = Math.sin(theta);
        float xOfs = getX() - focusX;
        float yOfs = getY() - focusY;
        double xTrans = xOfs * ns - yOfs * ew;
        double yTrans = xOfs * ew + yOfs * ns;

        setX((float) xTrans + focusX);
        setY((float) yTrans + focusY);
        setRotation(getRotation() + rotation);
    }

    /**
     * Only sums beyond ±360 are reduced by remainder: 350 + 20 gives 10, and -350 - 20 gives -10,
     * because Java's % keeps the sign. setRotation then applies its own single-turn rule.
     */
    public void rotateBy(float degrees) {
        float value = getRotation() + degrees;
        if (value > 360 || value < -360) {
            value = value % 360;
        }
        setRotation(value);
    }

    /**
     * Four mirror states made of two independent bits, horizontal for X and vertical for Y, with
     * XY holding both; each toggle or with method changes one bit and keeps the other.
     */
    public enum Flip {
        None,
        X,
        Y,
        XY;

        public static Flip fromString(String value, Flip default_) {
            Flip result = EnumParser.enumValueOr(value, default_, Flip.class);
            return result;
        }

        public boolean isHorizontal() {
            switch (this) {
                case X:
                case XY:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isVertical() {
            switch (this) {
                case Y:
                case XY:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns -1 on a mirrored axis and 1 otherwise, ready to multiply coordinates.
         */
        public float getScaleX() {
            return isHorizontal() ? -1 : 1;
        }

        public float getScaleY() {
            return isVertical() ? -1 : 1;
        }

        /**
         * Mirrors the point p (x, y) in place by this flip.
         */
        public void applyToPoint(float[] p) {
            p[0] *= getScaleX();
            p[1] *= getScaleY();
        }

        /**
         * Returns this when the bit already has the requested value, and toggles it otherwise.
         */
        public Flip withHorizontal(boolean value) {
            return (value == isHorizontal()) ? this : toggleHorizontal();
        }

        public Flip withVertical(boolean value) {
            return (value == isVertical()) ? this : toggleVertical();
        }

        public Flip toggleHorizontal() {
            switch (this) {
                case None:
                    return X;
                case X:
                    return None;
                case Y:
                    return XY;
                case XY:
                    return Y;
            }
            return this;
        }

        public Flip toggleVertical() {
            switch (this) {
                case None:
                    return Y;
                case Y:
                    return None;
                case X:
                    return XY;
                case XY:
                    return X;
            }
            return this;
        }

        /**
         * Mirrors about the canvas origin; None leaves the canvas untouched.
         */
        public void applyTo(Canvas canvas) {
            switch (this) {
                case X:
                    canvas.scale(-1, 1);
                    break;
                case Y:
                    canvas.scale(1, -1);
                    break;
                case XY:
                    canvas.scale(-1, -1);
                    break;
            }
        }

        public void applyTo(ShapeDrawer canvas) {
            switch (this) {
                case X:
                    canvas.scaleCanvas(-1, 1);
                    break;
                case Y:
                    canvas.scaleCanvas(1, -1);
                    break;
                case XY:
                    canvas.scaleCanvas(-1, -1);
                    break;
            }
        }

        /**
         * Negates the mirrored coordinates in place, with the same effect as applyToPoint.
         */
        public void applyTo(double[] point) {
            switch (this) {
                case X:
                    point[0] *= -1;
                    break;
                case Y:
                    point[1] *= -1;
                    break;
                case XY:
                    point[0] *= -1;
                    point[1] *= -1;
                    break;
            }
        }

        public void applyTo(float[] point) {
            switch (this) {
                case X:
                    point[0] *= -1;
                    break;
                case Y:
                    point[1] *= -1;
                    break;
                case XY:
                    point[0] *= -1;
                    point[1] *= -1;
                    break;
            }
        }
    }
}
