/*
 * An immutable bundle of the values that the align menu and its helper share, all assigned once in
 * the constructor and read through public final fields, so they can be passed around as one
 * argument.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.util.ColorPalette;

/**
 * What the align menu and its helper share: the id source, the activity that hosts the popup, the
 * editor whose selection is aligned and the indicator geometry (start, thickness, end).
 */
public class AlignContext
{
   public final ColorPalette palette;
   public final ActivityDrawingEditor parent;
   public final EditorController context;
   public final float x, y, z;

   public AlignContext(ColorPalette palette, ActivityDrawingEditor parent, EditorController context, float x, float y, float z)
   {
      this.palette = palette;
      this.parent = parent;
      this.context = context;
      this.x = x;
      this.y = y;
      this.z = z;
   }
}
