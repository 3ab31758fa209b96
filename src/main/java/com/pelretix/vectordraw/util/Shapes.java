package com.pelretix.vectordraw.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class Shapes {

    /**
     * Each corner is a quadratic curve whose control point is the sharp corner, so it approximates
     * a rounded corner of radius r. path is rewound first, so it can be reused between calls
     * without keeping old contours.
     */
    public static void drawRoundRect(Canvas c, Paint p, Path path, float left, float top, float right, float bottom,
            float r) {
        path.rewind();
        path.moveTo(left, bottom - r);
        //  curve through the bottom-left corner
        path.quadTo(left, bottom, left + r, bottom);
        // bottom edge
        path.lineTo(right - r, bottom);
        //  curve through bottom-right corner
        path.quadTo(right, bottom, right, bottom - r);
        // right edge
        path.lineTo( right, top + r);
        //  curve through top-right corner
        path.quadTo(right, top, right - r, top);
        // top edge
        path.lineTo( left + r, top);
        //  curve through top-left corner
        path.quadTo(left, top, left, top + r);
        // left edge
        path.close();

        // draw path
        c.drawPath(path, p);
    }

}
