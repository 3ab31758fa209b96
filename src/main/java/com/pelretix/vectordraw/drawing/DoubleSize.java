/*
 * Width and height pair in doubles that can be padded, scaled to fit a box while keeping its
 * aspect ratio, and saved to or read from an Android Bundle under keys built from a prefix.
 */
package com.pelretix.vectordraw.drawing;

import android.os.Bundle;

public class DoubleSize {

    public DoubleSize( double width, double height){
        this.width = width;
        this.height = height;
    }

    public static DoubleSize scaled(DoubleSize size, float padding){
        if(size==null){
            return null;
        }
        return size.padded(padding);
    }

    public DoubleSize padded(double padding){
        // Zero padding returns this same instance; otherwise the padding is added once to each
        // side.
        if(padding==0){
            return this;
        }
        return new DoubleSize(width + padding, height + padding);
    }

    public boolean isPositive(){
        return width>0 && height >0;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    public double width;
    public double height;

    public void fitWithin(double boundsWidth, double boundsHeight){
        double scaleWidth = boundsWidth/width;
        double scaleHeight = boundsHeight/height;
        // The smaller ratio wins so both sides fit; 200x100 into 100x100 scales by 0.5 to give
        // 100x50.
        if(scaleWidth<=scaleHeight){
            width*= scaleWidth;
            height*= scaleWidth;
        }else{
            width*= scaleHeight;
            height*= scaleHeight;

        }
    }

    public void saveToBundle(String key, Bundle bundle){
        bundle.putDouble(key+".Width", width);
        bundle.putDouble(key+".Height", height);
    }

    public static DoubleSize fromBundle(String key, Bundle bundle){
        // Missing keys read as 0, which isPositive rejects.
        double x = bundle.getDouble(key+".Width", 0);
        double y = bundle.getDouble(key+".Height", 0);
        return new DoubleSize(x, y);
    }

}
