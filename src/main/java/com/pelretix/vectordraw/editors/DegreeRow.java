/*
 * A NumberRow for a RotationSetting whose edit field shows a degree sign after the number.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;

import com.pelretix.vectordraw.view.SuffixEditField;

public abstract class DegreeRow extends NumberRow {

    public DegreeRow(Context context, RotationSetting item) {
        super(context,new SuffixEditField(context,"°"),item);
    }
}
