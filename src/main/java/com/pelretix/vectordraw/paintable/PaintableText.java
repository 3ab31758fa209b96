/*
 * Draws a TextBox at a size the box itself settles: each size change is passed to the box, and the
 * box's resulting width and height become the stored size. draw flips the canvas vertically and
 * shifts it by half that size. It also flips and shifts the local matrix of the paint's shader,
 * then restores the original matrix after drawing. A null box draws nothing and ignores size
 * changes. parse and writeTo share the {width,height,Text=...} form, in which the text part is
 * optional.
 */
package com.pelretix.vectordraw.paintable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.font.TextBox;

import java.io.IOException;

public class PaintableText
        extends PaintableBase {

    private TextBox text = null;

    /**
     * Goes through setText, so the box is fitted to the given size and the stored size becomes the
     * box's own.
     */
    public PaintableText(TextBox text, float width, float height) {
        super(width, height);
        setText(text);
    }

    /**
     * The leading floats are width and height. Without a "Text=" section the box is null and
     * nothing is drawn; a missing closing brace throws.
     */
    public static PaintableText parse(TokenReader reader) throws IOException {
        // {float,float,Text=...}

        if (!reader.acceptChar('{'))
            return null;

        float x = reader.readFloatUntil(',');
        float y = reader.readFloatUntil(',');

        TextBox box = null;
        if (reader.acceptSequence("Text=".toCharArray())) {
            box = TextBox.read(reader);
        }

        if (!reader.acceptChar('}'))
            throw new IOException("Parse Error: PaintableText");

        return new PaintableText(box, x, y);
    }

    @Override
    public void draw(ShapeDrawer drawer, MatrixHolder matrixHolder) {
        if (text != null) {
            Canvas c = drawer.getCanvas();
            c.save();
            // The flip is applied before the shift below, so the shift happens in flipped
            // coordinates.
            c.scale(1f, -1f, 0f, 0f);
            // shift by half the stored size so the text is centred
            c.translate(-getWidth() * .5f, -getHeight() * .5f);
            Matrix oldMatrix = null;
            Shader s = drawer.getPaint().getShader();
            if (s != null) {
                // The holder's matrix stores the shader's original local matrix, which is put back
                // after drawing. The matrix that gets changed is the copy returned by
                // drawer.copyMatrix, so the saved one stays intact.
                Matrix m = matrixHolder.getMatrix();
                s.getLocalMatrix(m);
                oldMatrix = m;
                m = drawer.copyMatrix(m);
                m.postScale(1f, -1f);
                m.postTranslate(getWidth() * .5f, getHeight() * .5f);
                s.setLocalMatrix(m);
            }
            text.draw(c, drawer.getPaint());
            if (s != null) {
                s.setLocalMatrix(oldMatrix);
            }
            c.restore();

        }
    }

    /**
     * Acts only when the size differs and a box exists. The stored size becomes whatever the box
     * reports after setBoundsChecked, not necessarily the request, and the method returns true
     * even if that size equals the old one.
     */
    @Override
    public boolean setSizeIfChanged(float width, float height) {
        if (width != getWidth() || height != getHeight()) {
            if (text != null) {
                text.setBoundsChecked(width, height);

                super.setSizeIfChanged(text.getWidth(), text.getHeight());
                return true;
            }
        }
        return false;
    }

    /**
     * Uses setBounds instead of setBoundsChecked and skips the change test; with a null box
     * nothing is stored.
     */
    @Override
    public void setSizeRaw(float width, float height) {
        if (text != null) {
            text.setBounds(width, height);
            super.setSizeRaw(text.getWidth(), text.getHeight());
        }
    }

    @Override
    public PaintableText copy() {
        // A new TextBox is built from the current one, and the constructor fits it to this size
        // again.
        return new PaintableText(text == null ? null : new TextBox(text), getWidth(), getHeight());
    }

    public TextBox getText() {
        return text;
    }

    public void setText(TextBox text) {
        this.text = text;
        if (text != null) {
            // fit the box, then store its resulting size
            this.text.setBoundsChecked(getWidth(), getHeight());

            super.setSizeIfChanged(this.text.getWidth(), this.text.getHeight());
        }
    }

    /**
     * Swaps the box without fitting it or updating the stored size.
     */
    public void setTextRaw(TextBox text) {
        this.text = text;
    }

    public XmlWriter writeTo(XmlWriter writer) {
        writer.writeChar('{');
        writer.writeFloat(getWidth());
        writer.writeChar(',');
        writer.writeFloat(getHeight());
        writer.writeString(",");
        if (text != null) {
            writer.writeString("Text=");
            text.write(writer);
        }
        writer.writeString("}");
        return writer;
    }
}
