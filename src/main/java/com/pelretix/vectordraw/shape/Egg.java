/*
 * Describes an egg outline set by two percent values: one for the width at the side points and one
 * for how far below the top those points sit. Each value is held as a packed int percent for the
 * editor rows and the saved text, and as a fraction (percent over 100) used in drawing. The
 * constructor, create, setParameter and parse each set the int first and derive the fraction from
 * it. addCurves hands four points to the path's SmoothPath, which draws the smoothed outline, and
 * toPath turns the result into an Android Path through a pooled VectorPath.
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
 * Egg shape built from a smoothed four-point outline.
 */
public class Egg extends Shape {

    /**
     * Starts as a percent only to seed horizontalPercent; the constructor then replaces it with
     * the unpacked percent over 100, so the default is 1.0.
     */
    private float horizontalFactor=100;
    
    private int horizontalPercent=NumberUtil.packFloat(horizontalFactor);
    
    /**
     * Same two-step default as the horizontal pair, seeding a 60 percent vertical setting.
     */
    private float verticalFactor=60;
    
    private int verticalPercent=NumberUtil.packFloat(verticalFactor);

    public Egg() {
        horizontalFactor=NumberUtil.toFloat(horizontalPercent)/100;
        verticalFactor=NumberUtil.toFloat(verticalPercent)/100;
    }

    /**
     * Egg constructor.
     *
     * @param block Egg object.
     */
    public Egg(Egg block) {
        this.horizontalFactor = block.horizontalFactor;
        this.horizontalPercent = block.horizontalPercent;
        this.verticalFactor = block.verticalFactor;
        this.verticalPercent = block.verticalPercent;
    }

    /**
     * Arguments are percents clamped to 0 to 100, not fractions; create(60, 30) stores 60 and 30
     * and draws with the unpacked values over 100, about 0.6 and 0.3.
     */
    public static Egg create(float horizontalFactor, float verticalFactor) {
    	Egg shape = new Egg();
    	shape.horizontalPercent=NumberUtil.packFloat(horizontalFactor = Math.min(100,Math.max(horizontalFactor,0f)));
    	shape.horizontalFactor=NumberUtil.toFloat(shape.horizontalPercent)/100;
    	shape.verticalPercent=NumberUtil.packFloat(verticalFactor = Math.min(100,Math.max(verticalFactor,0f)));
    	shape.verticalFactor=NumberUtil.toFloat(shape.verticalPercent)/100;
        return shape;
    }

    @Override
    public boolean hasHole() {
        return true;
    }

    @Override
    public Shape copy() {
        return new Egg(this);
    }

    @Override
    public float getScale() {
        return 2f / 3;
    }

    @Override
    public LinePath toGeometry(float startX, float startY, float endX, float endY) {
        // Needs at least three base nodes; only nodes 0 and 2 are retyped, and the others keep the
        // base types.
        LinePath path = super.toGeometry(startX, startY, endX, endY);
        path.getNode(0).setType(ArrowStyle.StraightLs);
        path.getNode(2).setType(ArrowStyle.StraightLs);
        return path;
    }

    @Override
    public Parameter getParameter(int id) {
        final Parameter p;
        // TODO constants
        switch (id) {
            case 0:
                // Ids 0 and 1 line up with the cases in setParameter; the 0 to 100 ranges match
                // the clamp in create.
                p = new PercentRow(id, "Horizontal Factor", horizontalPercent, 0, 100);
                break;
            case 1:
                p = new PercentRow(id, "Vertical Factor", verticalPercent, 0, 100);
                break;
            default:
                p = super.getParameter(id);
                break;
        }
        return p;
    }

    @Override
    public int getParameterCount() {
        return 2;
    }

    @Override
    public boolean addCurves(VectorPath path) {
    	double half=getUnitSize()*0.5;
    	double horizontalCurve=half*horizontalFactor;
        // A factor under 0.001 is floored to a thousandth of half, so the side points never land
        // on the centre line or at the top's height, and the four points stay distinct.
        if(horizontalFactor<0.001f)horizontalCurve=half*0.001;
        double verticalCurve=half*verticalFactor;
        if(verticalFactor<0.001f)verticalCurve=half*0.001;
        
    	// The SmoothPath comes from the given VectorPath and is cleared before use, so only these
    	// four points are drawn.
    	SmoothPath smoothPath=path.getExtras();
    	smoothPath.clear();
    	// Top midpoint, cw
    	smoothPath.addPoint(0, -half);
    	// With unit size 2 and the defaults 1.0 and 0.6, the points are (0,-1), (1,-0.4), (0,1)
    	// and (-1,-0.4), so the widest part sits on the top's side of the centre.
    	smoothPath.addPoint(horizontalCurve, -half+verticalCurve);
    	smoothPath.addPoint(0, half);
    	smoothPath.addPoint(-horizontalCurve, -half+verticalCurve);
    	
    	// Returns whatever drawTo reports; toPath converts the result only when this is true.
    	return smoothPath.drawTo(path, getUnitSize());
    	
    }

    @Override
    public ShapeType getType() {
        return ShapeType.Egg;
    }

    @Override
    public Path toPath(Path path) {
    	if (path == null) {
            path = new Path();
        }
        // Borrows a pooled VectorPath, fills it through addCurves and copies it into the given
        // Path, or into a new one when the argument is null.
        VectorPath cached = VectorPath.obtainFirst();
        if (addCurves(cached)) {
            cached.toAndroidPath(path);
            VectorPath.releaseFirst(cached);
        }
        return path;
    }

    @Override
    public void setParameter(Parameter parameter) {
        switch (parameter.getId()) {
            case 0:
                // The row's packed percent becomes the stored int, and the fraction is derived
                // from it.
                horizontalFactor=NumberUtil.toFloat(horizontalPercent=parameter.getInt2())/100;
                break;
            case 1:
                verticalFactor=NumberUtil.toFloat(verticalPercent=parameter.getInt2())/100;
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
        // There is no mark check here, unlike Droplet and Frame; both values are always read as
        // packed percents.
        horizontalFactor=NumberUtil.toFloat(horizontalPercent=s.readDecimalUntil(','))/100;
        verticalFactor=NumberUtil.toFloat(verticalPercent=s.readDecimalUntil('}'))/100;
        return true;
    }

    @Override
    public void writeTo(XmlWriter s) {
    	s.writeChar('{');
        // Writes the packed percents, not the fractions, in the {horizontal,vertical} layout that
        // parse reads.
        s.writeIntWide(horizontalPercent);
        s.writeChar(',');
        s.writeIntWide(verticalPercent);
        s.writeChar('}');
    }
}
