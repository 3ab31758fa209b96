/*
 * Holds the settings of a stamp tool and turns them into the size and rotation of each stamp.
 * Width and height are kept twice, as a packed length with its unit and as a millimetre float, and
 * each write sets both. Rotation and the random range likewise pair an angle index with its float.
 * refresh draws fresh random values and stores the results in width, height and rotation for the
 * getters. The settings are exposed to editors as 16 parameters by id and saved to a Bundle or to
 * preferences through ParameterStorage.
 */
package com.pelretix.vectordraw.menu;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.PreferenceStore;
import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.PercentValue;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.ParameterStorage;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.units.LengthUtil;

import java.util.Random;

public class Stamper extends PreferenceStore implements ParameterSet
{
   /**
    * One generator shared by every random draw in applyRotation and applyScale.
    */
   private final Random random = new Random();

   /**
    * Results of the latest refresh; they start at 0, and reset does not change them.
    */
   public float width = 0, height = 0;
   public float rotation = 0;
   public int rotationIndex = AngleUtil.floatToAngle(0);
   /**
    * Reads rotationIndex, which Java initialises first because it is declared above; rangeMin and
    * rangeMax below depend in the same way on rangeMinus and rangePlus.
    */
   public float rotationBase = AngleUtil.angleToFloat(rotationIndex);
   public boolean randomiseRotation = false;
   public boolean limitRandomRange = false;

   /**
    * Bounds of the limited random rotation as angle indices, with float copies that applyRotation
    * uses.
    */
   private int rangeMinus = AngleUtil.floatToAngle(-45), rangePlus = AngleUtil.floatToAngle(45);
   private float rangeMin = AngleUtil.angleToFloat(rangeMinus), rangeMax = AngleUtil.angleToFloat(rangePlus);

   /**
    * Lengths are stored packed with their unit as widthPx/heightPx; widthBase/heightBase hold the
    * same values converted by LengthUtil.toMillimetres.
    */
   private int widthPx;
   private float widthBase;
   private boolean randomiseWidth = false;
   /**
    * Percent bounds for a random width, 75 and 125 by default, so a 40 mm base gives widths from
    * 30 up to just under 50 mm.
    */
   private float minWidthPercent, maxWidthPercent;

   private int heightPx;
   private float heightBase;
   private boolean randomiseHeight;
   private float minHeightPercent, maxHeightPercent;
   private boolean lockAspectRatio;
   private boolean stampingEnabled;
   private boolean matchSelection;

   /**
    * Returns a value from 0 up to, but not including, maxValue, since nextFloat stays below 1.
    */
   private float randomUpTo(float maxValue)
   {
      return random.nextFloat() * maxValue;
   }

   /**
    * Scales one draw into the span: with 75 and 125 and a draw of 0.5, 50 * 0.5 + 75 gives 100.
    */
   private float randomBetween(float minValue, float maxValue)
   {
      float value = random.nextFloat();
      return ((maxValue - minValue) * value) + minValue;
   }

   /**
    * Width starts at the default size for the current unit and height copies it; the rotation and
    * range fields are already set by their initializers.
    */
   Stamper()
   {
      widthBase = LengthUtil.toMillimetres(widthPx = defaultSize());
      minWidthPercent = 75;
      maxWidthPercent = 125;
      randomiseHeight = false;

      heightPx = widthPx;
      heightBase = widthBase;
      minHeightPercent = 75;
      maxHeightPercent = 125;
      lockAspectRatio = false;
      stampingEnabled = false;
      matchSelection = false;
   }

   /**
    * Default stamp side in the current unit, packed with that unit by LengthUtil.packLength; a
    * unit not listed in the switch returns 0 without packing.
    */
   public static int defaultSize()
   {
      final LengthUnit currentUnit = LengthUnit.getCurrent();

      float value = 0;
      switch(currentUnit)
      {
         case uMillimetre: value = 40f; break;
         case uInch : value = 1.5f; break;
         case uCentimetre: value = 4f; break;
         case uPoint : value = 108f; break;
         default: return 0;
      }

      return LengthUtil.packLength(currentUnit, value);
   }

   /**
    * Builds a default Stamper, then overwrites it from the bundle entries under prefix.
    */
   public static Stamper fromBundle(final String prefix, final Bundle state)
   {
      final Stamper result = new Stamper();
      result.restoreState(prefix, state);
      return result;
   }

   /**
    * Rotation is stored negated. With a limited range, base 30 and a drawn offset of 10 give -40.
    * Without a limit the base is ignored and a value from 0 up to 360 is drawn and negated. With
    * no randomising, the result is just the negated base.
    */
   private void applyRotation()
   {
      if (randomiseRotation)
      {
         if (limitRandomRange)
         {
            float randomOffset = randomBetween(rangeMin, rangeMax);
            App.log("Rotation", "randomOffset = " + randomOffset);
            rotation = (rotationBase + randomOffset) * -1;
         }
         else rotation = randomUpTo(360) * -1;
      }
      else rotation = rotationBase * -1;
      App.log("Rotation", "Rotation = " + rotation);
   }

   /**
    * Unlocked, each side is drawn from its own percent range or kept at its base; for example,
    * randomising width only, a 40 mm base and a draw of 110 percent give width 44 while height
    * stays at its base.
    */
   private void applyScale()
   {
      // with a locked aspect ratio both sides share one random factor
      if ((randomiseWidth || randomiseHeight) && lockAspectRatio)
      {
         // When both sides are randomised under a lock, the width range wins and the height range
         // goes unused; for example, bases 40 and 20 with factor 1.1 give 44 and 22.
         if (randomiseWidth)
         {
            float scalePercent = randomBetween(minWidthPercent, maxWidthPercent) / 100f;
            width = widthBase * scalePercent;
            height = heightBase * scalePercent;
         }
         else if (randomiseHeight)
         {
            float scalePercent = randomBetween(minHeightPercent, maxHeightPercent) / 100f;
            width = widthBase * scalePercent;
            height = heightBase * scalePercent;
         }
      }
      else
      {
         if (randomiseWidth)
         {
            float scalePercent = randomBetween(minWidthPercent, maxWidthPercent) / 100f;
            width = widthBase * scalePercent;
         }
         else width = widthBase;

         if (!randomiseHeight) height = heightBase;
         else
         {
            float scalePercent = randomBetween(minHeightPercent, maxHeightPercent) / 100f;
            height = heightBase * scalePercent;
         }
      }

      // A negative base or percent would give a negative side, so each side is replaced by its
      // magnitude.
      if (width < 0) width = -width;
      if (height < 0) height = -height;
   }

   public float getHeightBase()
   {
      return heightBase;
   }

   public int getHeightPx()
   {
      return heightPx;
   }

   public int getRotationIndex()
   {
      return rotationIndex;
   }

   public float getWidthBase()
   {
      return widthBase;
   }

   public int getWidthPx()
   {
      return widthPx;
   }

   public float getRotation()
   {
      return rotation;
   }

   public float getWidth()
   {
      return width;
   }

   public float getHeight()
   {
      return height;
   }

   public boolean isRandomiseHeight()
   {
      return randomiseHeight;
   }

   public boolean isRandomiseWidth()
   {
      return randomiseWidth;
   }

   public boolean isLockAspectRatio()
   {
      return lockAspectRatio;
   }

   public boolean isMatchSelection()
   {
      return matchSelection;
   }

   public boolean isStampingEnabled() { return stampingEnabled; }

   public Stamper restoreState(final String prefix, final Bundle state)
   {
      ParameterStorage.loadFromBundle(this, prefix, state);
      return this;
   }

   /**
    * Restores the constructor's defaults, clears randomiseRotation and limitRandomRange, and puts
    * the range back to -45 and 45; width, height and rotation keep the last refresh results until
    * refresh runs again.
    */
   public void reset()
   {
      randomiseRotation = false;
      limitRandomRange = false;
      randomiseWidth = false;

      // These set the angle indices and their float limits together, so the editor rows match.
      rangeMin = AngleUtil.angleToFloat(rangeMinus = AngleUtil.floatToAngle(-45));
      rangeMax = AngleUtil.angleToFloat(rangePlus = AngleUtil.floatToAngle(45));

      widthBase = LengthUtil.toMillimetres(widthPx = defaultSize());
      minWidthPercent = 75;
      maxWidthPercent = 125;

      randomiseHeight = false;

      heightPx = widthPx;
      heightBase = widthBase;
      minHeightPercent = 75;
      maxHeightPercent = 125;
      lockAspectRatio = false;

      stampingEnabled = false;
      matchSelection = false;

      rotationBase = AngleUtil.angleToFloat(rotationIndex = AngleUtil.floatToAngle(0));
   }

   /**
    * Each call draws new random values, so two calls with the same settings can give different
    * stamps; the rotation and scale steps share only the generator.
    */
   public void refresh()
   {
      applyRotation();
      applyScale();
   }

   /**
    * Changes the number inside the packed width through LengthUtil.setLengthValue and updates the
    * millimetre copy to match.
    */
   public void adjustWidth(float widthValue)
   {
      widthBase = LengthUtil.toMillimetres(widthPx = LengthUtil.setLengthValue(widthPx, widthValue));
   }

   public void adjustHeight(float heightValue)
   {
      heightBase = LengthUtil.toMillimetres(heightPx = LengthUtil.setLengthValue(heightPx, heightValue));
   }

   /**
    * The percent used depends on the flags: the width percent when width is randomised, the height
    * percent when only height is randomised under a lock, and otherwise the plain base; for
    * example, 40 mm at 75 percent gives 30.
    */
   public float getMinWidth()
   {
      if (randomiseWidth) return widthBase * (minWidthPercent / 100f);
      else if (randomiseHeight && lockAspectRatio) return widthBase * (minHeightPercent / 100f);
      return widthBase;
   }

   public float getMaxWidth()
   {
      if (randomiseWidth) return widthBase * (maxWidthPercent / 100f);
      else if (randomiseHeight && lockAspectRatio) return widthBase * (maxHeightPercent / 100f);
      return widthBase;
   }

   /**
    * Checks randomiseHeight first, then the width percent under a lock, and otherwise returns the
    * base; for example, a 20 mm base at 75 percent gives 15.
    */
   public float getMinHeight()
   {
      if (randomiseHeight) return heightBase * (minHeightPercent / 100f);
      else if (randomiseWidth && lockAspectRatio) return heightBase * (minWidthPercent / 100f);
      return heightBase;
   }

   public float getMaxHeight()
   {
      if (randomiseHeight) return heightBase * (maxHeightPercent / 100f);
      else if (randomiseWidth && lockAspectRatio) return heightBase * (maxWidthPercent / 100f);
      return heightBase;
   }

   public void setStampingEnabled(boolean stampingEnabled)
   {
      this.stampingEnabled = stampingEnabled;
   }

   public void setRandomiseHeight(boolean randomiseHeight)
   {
      this.randomiseHeight = randomiseHeight;
   }

   public void setRandomiseWidth(boolean randomiseWidth)
   {
      this.randomiseWidth = randomiseWidth;
   }

   /**
    * Copies the selected size and rotation only while stamping and matching the selection are both
    * on; otherwise nothing changes.
    */
   public void setSizeAndRotation(int widthPx, int heightPx, int rotationIndex)
   {
      if (!stampingEnabled || !matchSelection) return;
      this.widthBase = LengthUtil.toMillimetres(this.widthPx = widthPx);
      this.heightBase = LengthUtil.toMillimetres(this.heightPx = heightPx);
      this.rotationIndex = rotationIndex;
      // The base becomes the negated float of the given index, and rotationIndex is rebuilt from
      // it. So if that float is 30, the base is -30, and without randomising applyRotation's own
      // negation turns it back into a rotation of 30.
      this.rotationIndex = AngleUtil.floatToAngle(this.rotationBase = AngleUtil.angleToFloat(rotationIndex) * -1);
   }

   public void saveState(final String prefix, final Bundle state)
   {
      ParameterStorage.saveToBundle(this, prefix, state);
   }


   /**
    * Ids 0 to 15 must match getCount and the switches in storeParameter and notifyChanged; any
    * other id returns null. The editor limits hold min percents to 1 to 100 and max percents to
    * 100 to 200, so values set through these rows give a min no larger than the max.
    */
   @Override
   public Parameter getParameter(final int id)
   {
      switch (id)
      {
         case 0: return new UnitRow(id, "Width", widthPx, 0f, 10000f);
         case 1: return new UnitRow(id, "Height", heightPx, 0f, 10000f);
         case 2: return AngleRow.createWrapping(id, "Rotation", rotationIndex);
         case 3: return new BooleanParameter(id, "Randomise width", randomiseWidth);
         case 4: return new PercentValue(id, "Min. width", minWidthPercent, 1f, 100f, 0);
         case 5: return new PercentValue(id, "Max. width", maxWidthPercent,100f, 200f, 0);
         case 6: return new BooleanParameter(id, "Randomise height", randomiseHeight);
         case 7: return new PercentValue(id, "Min. height", minHeightPercent, 1f, 100f, 0);
         case 8: return new PercentValue(id, "Max. height", maxHeightPercent,100f, 200f, 0);
         case 9: return new BooleanParameter(id, "Lock aspect ratio", lockAspectRatio);
         case 10: return new BooleanParameter(id, "Randomise rotation", randomiseRotation);
         case 11: return new BooleanParameter(id, "Limit random range", limitRandomRange);
         case 12: return new AngleRow(id, "Range -", rangeMinus, -360f, 0f);
         case 13: return new AngleRow(id, "Range +", rangePlus, 0f, 360f);
         case 14: return new BooleanParameter(id, "Enable stamping", stampingEnabled);
         case 15: return new BooleanParameter(id, "Match selection", matchSelection);
         default: return null;
      }
   }

   @Override
   public int getCount()
   {
      return 16;
   }

   /**
    * Writes an edited value back; packed lengths and angle indices update their float copies in
    * the same step, and an unknown id is ignored.
    */
   @Override
   public void storeParameter(final Parameter parameter)
   {
      switch (parameter.getId())
      {
         case 0: widthBase = LengthUtil.toMillimetres(widthPx = parameter.getInt2()); break;
         case 1: heightBase = LengthUtil.toMillimetres(heightPx = parameter.getInt2()); break;
         case 2: rotationBase = AngleUtil.angleToFloat(rotationIndex = parameter.getInt2()); break;
         case 3: randomiseWidth = parameter.getBoolean2(); break;
         case 4: minWidthPercent = parameter.getFloat2(); break;
         case 5: maxWidthPercent = parameter.getFloat2(); break;
         case 6: randomiseHeight = parameter.getBoolean2(); break;
         case 7: minHeightPercent = parameter.getFloat2(); break;
         case 8: maxHeightPercent = parameter.getFloat2(); break;
         case 9: lockAspectRatio = parameter.getBoolean2(); break;
         case 10: randomiseRotation = parameter.getBoolean2(); break;
         case 11: limitRandomRange = parameter.getBoolean2(); break;
         case 12: rangeMin = AngleUtil.angleToFloat(rangeMinus = parameter.getInt2()); break;
         case 13: rangeMax = AngleUtil.angleToFloat(rangePlus = parameter.getInt2()); break;
         case 14: stampingEnabled = parameter.getBoolean2(); break;
         case 15: matchSelection = parameter.getBoolean2(); break;
      }
   }

   /**
    * Pushes the current field values into the parameter, the reverse of storeParameter, using the
    * same ids.
    */
   @Override
   public void notifyChanged(final Parameter parameter)
   {
      switch (parameter.getId())
      {
         case 0: parameter.setInt2(widthPx); break;
         case 1: parameter.setInt2(heightPx); break;
         case 2: parameter.setInt2(rotationIndex); break;
         case 3: parameter.setBoolean2(randomiseWidth); break;
         case 4: parameter.setFloat2(minWidthPercent); break;
         case 5: parameter.setFloat2(maxWidthPercent); break;
         case 6: parameter.setBoolean2(randomiseHeight); break;
         case 7: parameter.setFloat2(minHeightPercent); break;
         case 8: parameter.setFloat2(maxHeightPercent); break;
         case 9: parameter.setBoolean2(lockAspectRatio); break;
         case 10: parameter.setBoolean2(randomiseRotation); break;
         case 11: parameter.setBoolean2(limitRandomRange); break;
         case 12: parameter.setInt2(rangeMinus); break;
         case 13: parameter.setInt2(rangePlus); break;
         case 14: parameter.setBoolean2(stampingEnabled); break;
         case 15: parameter.setBoolean2(matchSelection); break;
      }
   }

   /**
    * Loads every parameter under the Stamper key and always returns true.
    */
   @Override
   public boolean readPreferences(final SharedPreferences sp)
   {
      ParameterStorage.loadFromPreferences(this, "Stamper", sp);
      return true;
   }

   /**
    * Saves under the same Stamper key that readPreferences loads and always returns true.
    */
   @Override
   public boolean writePreferences(final SharedPreferences.Editor editor)
   {
      ParameterStorage.saveToEditor(this, "Stamper", editor);
      return true;
   }
}
