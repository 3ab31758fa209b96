/*
 * Describes a square with a square hole, where the border width is a percent of the half-size. The
 * percent is stored as a packed int for the editor row and the saved text, and as a fraction used
 * by toPath and getInnerRatio; the fraction is always rebuilt from the int. toPath draws the outer
 * and inner squares straight into an Android Path in opposite directions, without a VectorPath.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

/**
 * Square frame.
 */
public class Frame extends Shape {

    /**
     * Begins as the percent 50 only to seed thicknessPercent; the constructor turns it into a
     * fraction.
     */
    private float thickness=50;
    
    private int thicknessPercent=NumberUtil.packFloat(thickness);

    /**
     * Frame constructor.
     */
    public Frame() {
    	thickness=NumberUtil.toFloat(thicknessPercent)/100;
    }

    public Frame(Frame frame) {
        thicknessPercent=frame.thicknessPercent;
        thickness=frame.thickness;
    }

    /**
     * Takes a percent clamped to 0 to 100; withThickness(25) gives a border a quarter of the
     * half-size wide.
     */
    public static Frame withThickness(float thickness) {
        Frame shape = new Frame();
        shape.thicknessPercent=NumberUtil.packFloat(thickness = Math.min(100f,Math.max(thickness, 0f)));
        shape.thickness=NumberUtil.toFloat(shape.thicknessPercent)/100;
        return shape;
    }

    @Override
    public Shape copy() {
        return new Frame(this);
    }

    @Override
    public float getScale() {
        return 1;
    }

    @Override
    public Parameter getParameter(int id) {
        final Parameter p;
        // TODO constants
        switch (id) {
            case 0:
                p = new PercentRow(id, "Thickness", thicknessPercent, 1, 100);
                break;
            default:
                p = super.getParameter(id);
                break;
        }
        return p;
    }

    @Override
    public int getParameterCount() {
        return 1;
    }

    @Override
    public ShapeType getType() {
        return ShapeType.Frame;
    }

    @Override
    public Path toPath(Path path) {
    	if(path==null)path=new Path();
    	// scale is the half-size, so the outer square spans the unit size and is centred on the
    	// origin.
    	final float scale=0.5f*getUnitSize();
    	path.setFillType(Path.FillType.WINDING);
    	path.addRect(-scale, scale, scale, -scale, Path.Direction.CCW);
    	// Inner square in the opposite direction leaves a hole.
    	float scaleEx=scale*(1-thickness);
    	// With unit size 2 and thickness 0.5, scale is 1 and the inner half-size is 0.5; at
    	// thickness 1 the inner square shrinks to a point, and at 0 it cancels the outer square
    	// completely.
    	path.addRect(-scaleEx, scaleEx, scaleEx, -scaleEx, Path.Direction.CW);
        return path;
    }

    @Override
    public void setParameter(Parameter parameter) {
        switch (parameter.getId()) {
            case 0:
            	thickness=NumberUtil.toFloat(thicknessPercent=parameter.getInt2())/100;
                break;
            default:
                super.setParameter(parameter);
                break;
        }
    }

    @Override
    public boolean parse(TokenReader s) throws IOException {
        if (!s.acceptChar('{')) {
            return false;
        }
        // A mark above 1 means a packed percent; otherwise the text is a plain fraction such as
        // 0.25, scaled to 25 before packing, and Float.parseFloat throws NumberFormatException on
        // text it cannot read.
        if(s.getMark()>1) {
        	thicknessPercent=s.readDecimalUntil('}');
        } else {
        	thickness=Float.parseFloat(s.readUntil('}'));
        	thicknessPercent=NumberUtil.packFloat(thickness*100);
        }
        // Both branches end here, so the fraction always comes from the packed percent.
        thickness=NumberUtil.toFloat(thicknessPercent)/100;
        return true;
    }

    @Override
    public void writeTo(XmlWriter s) {
        s.writeChar('{');
        // Writes only the packed percent inside braces.
        s.writeIntWide(thicknessPercent);
        s.writeChar('}');
    }
    
    // Get inner ratio of 0..1
    public double getInnerRatio() {
    	// Equals the ratio of the inner half-size to the outer one in toPath, e.g. 0.5 at the
    	// default thickness.
    	return 1-thickness;
    }
}
