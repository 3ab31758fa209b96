/*
 * Describes a heart outline that blends between two fixed sets of control points by a single
 * percent. The percent is kept as a packed int for the editor row and the saved text, and as a 0
 * to 1 fraction used by addCurves; withBlend, setParameter and parse each derive the fraction from
 * the int. addCurves interpolates every coordinate, draws one half of the outline with two cubics
 * and mirrors it with negated x for the other half. toPath goes through fillPath, which fills a
 * pooled VectorPath and copies it into an Android Path.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

/**
 * Heart shape.
 */
public class Heart extends Shape {

	/**
	 * Starts as the percent 50 to seed blendPercent; the constructor replaces it with a fraction
	 * halfway between the two point sets.
	 */
	private float blend=50;
	
	private int blendPercent=NumberUtil.packFloat(blend);
    
    public Heart() {
    	blend=NumberUtil.toFloat(blendPercent)/100;
    }
    
    /**
     * Heart constructor.
     * @param block Heart shape.
     */
    public Heart(Heart block) {
        this.blendPercent=block.blendPercent;
    	this.blend=block.blend;
    }
    
    /**
     * fillRatio is a percent clamped to 0 to 100; withBlend(75) blends three quarters of the way
     * toward the full-blend points.
     */
    public static Heart withBlend(float fillRatio) {
        Heart shape = new Heart();
        shape.blendPercent=NumberUtil.packFloat(fillRatio = Math.min(100f,Math.max(fillRatio, 0f)));
        shape.blend=NumberUtil.toFloat(shape.blendPercent)/100;
        return shape;
    }

    @Override
    public boolean hasHole() {
        return true;
    }

    @Override
    public Shape copy() {
        return new Heart(this);
    }

    @Override
    public float getScale() {
        return 1;
    }

    @Override
    public LinePath toGeometry(float startX, float startY, float endX, float endY) {
        LinePath path = super.toGeometry(startX, startY, endX, endY);
        // Retypes base nodes 0 to 3, so the base geometry must have at least four nodes.
        path.getNode(0).setType(ArrowStyle.MirrorLs);
        path.getNode(1).setType(ArrowStyle.Straight);
        path.getNode(2).setType(ArrowStyle.MirrorLs);
        path.getNode(3).setType(ArrowStyle.Straight);
        return path;
    }

    @Override
    public Parameter getParameter(int id) {
        final Parameter p;
        // TODO constants
        switch (id) {
            case 0:
                // Id 0 matches setParameter, and the 0 to 100 range matches the clamp in
                // withBlend.
                p = new PercentRow(id, "Blend", blendPercent, 0, 100);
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
    public boolean addCurves(VectorPath path) {
    	// Control points at zero blend
    	final float x1=0;
    	final float x2=-0.6f;
    	final float x3=-1;
    	final float x4=-1;
    	final float x5=-1;
    	final float x6=0;
    	final float y1=-1;
    	final float y2=-0.6672982f;
    	final float y3=-0.15593283f;
    	final float y4=0.43834475f;
    	final float y5=1.1207793f;
    	final float y6=1.2155216f;
    	final float y7=0.53308696f;
    	// Control points at full blend
    	final float bx2=-0.27650702f;
    	final float bx3=-0.8585913f;
    	final float bx4=-0.9864943f;
    	final float bx5=-1.1073995f;
    	final float bx6=-0.3871103f;
    	final float by1=-1;
    	final float by2=-0.28084582f;
    	final float by3=-0.38496202f;
    	final float by4=0.23736788f;
    	final float by5=0.8256493f;
    	final float by6=1.3471575f;
    	final float by7=0.7049226f;
    	// Interpolate linearly between both sets
    	float k1=blend;
    	// k2 weights the zero-blend set and k1 the full-blend set; at blend 0.5, x2 becomes
    	// 0.5*-0.6 + 0.5*-0.2765, about -0.438.
    	float k2=1-k1;
    	// d supplies the full-blend x of the start point and the tip, so both keep x 0 at every
    	// blend.
    	final float d=0;
        // Coordinates are constants near ±1, not multiples of the unit size; the unit size is
        // passed to resetSquare along with winding fill.
        path.resetSquare(Path.FillType.WINDING,getUnitSize());
        // Start top
        path.moveTo(k2*x1+k1*d, k2*y1+k1*by1);
        
        // First half of the outline: from the top point to the side point (x4, y4), then on to the
        // tip at (0, y7).
        path.cubicTo(k2*x2+k1*bx2, k2*y2+k1*by2,
                k2*x3+k1*bx3, k2*y3+k1*by3,
                k2*x4+k1*bx4, k2*y4+k1*by4);

        path.cubicTo(k2*x5+k1*bx5, k2*y5+k1*by5,
        		k2*x6+k1*bx6, k2*y6+k1*by6,
        		k2*0+k1*d, k2*y7+k1*by7);
        
        // Second half retraces the first in reverse with x negated, so the outline is
        // mirror-symmetric about x = 0 and ends at the start point.
        path.cubicTo(k2*-x6+k1*-bx6, k2*y6+k1*by6,
        		k2*-x5+k1*-bx5, k2*y5+k1*by5,
        		k2*-x4+k1*-bx4, k2*y4+k1*by4);

        path.cubicTo(k2*-x3+k1*-bx3, k2*y3+k1*by3,
                k2*-x2+k1*-bx2, k2*y2+k1*by2,
                k2*-x1+k1*d, k2*y1+k1*by1);
        
        path.close();
        return true;
    }

    @Override
    public ShapeType getType() {
        return ShapeType.Heart;
    }

    @Override
    public Path toPath(Path path) {
        return fillPath(path);
    }

    @Override
    public void setParameter(Parameter parameter) {
        switch (parameter.getId()) {
            case 0:
            	blend=NumberUtil.toFloat(blendPercent=parameter.getInt2())/100;
            	break;
            default:
                super.setParameter(parameter);
                break;
        }
    }

    @Override
    public boolean parse(TokenReader s) throws IOException {
        if(!s.acceptChar('{')) {
        	return false;
        }
        // Below mark 10 the text is a 0 to 1 fraction, clamped and scaled to a percent, e.g. 0.75
        // becomes 75 and 1.4 becomes 100; from mark 10 on it is already a packed percent.
        if(s.getMark()<10) {
        	blendPercent=NumberUtil.packFloat(Math.min(1f,Math.max(s.readFloatUntil('}'), 0f))*100f);
        } else {
        	blendPercent=s.readDecimalUntil('}');
        }
        // Both branches leave blendPercent set, so the fraction always comes from it.
        blend=NumberUtil.toFloat(blendPercent)/100;
        return true;
    }

    @Override
    public void writeTo(XmlWriter s) {
        s.writeChar('{');
        // Writes only the packed percent inside braces.
        s.writeIntWide(blendPercent);
        s.writeChar('}');
    }
    
    public Path fillPath(Path output) {
        if (output == null) {
            output = new Path();
        }
        // Borrows a pooled VectorPath, fills it through addCurves and copies it into the given
        // Path, or into a new one when the argument is null.
        VectorPath cached = VectorPath.obtainFirst();
        if (addCurves(cached)) {
            cached.toAndroidPath(output);
            VectorPath.releaseFirst(cached);
        }
        return output;
    }
}
