/*
 * A NumberRow for a PercentValue whose edit field shows a percent sign after the number.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;

import com.pelretix.vectordraw.view.SuffixEditField;

public abstract class PercentRow2 extends NumberRow {
    public PercentRow2(Context context, PercentValue adapter) {
        super(context,new SuffixEditField(context,"%"),adapter);
    }

}
