/*
 * Holds the app-wide user settings, loads and saves them as SharedPreferences keys through the
 * PreferenceStore base, and exposes four of them to the parameter editor. getParameter builds an
 * editor row from the current field value, storeParameter copies an edited row back and marks the
 * store dirty, and notifyChanged pushes the current value into an existing row. The three switches
 * share ids 0 to 3, so they must stay in step. Every public method is synchronized on the
 * instance, so editor updates, getters and the preference read and write passes do not interleave.
 */
package com.pelretix.vectordraw;

import android.content.SharedPreferences;

import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.IntOption;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

public class AppSettings extends PreferenceStore implements ParameterSet {

    /**
     * Page size most recently chosen; null until one is picked or a complete entry is read back,
     * and written to preferences only when non-null.
     */
    private PageSize lastPicked = null;

    private int maxUndoSteps = 30;
    private int colourPickerTab = 0;
    private boolean colourPickerArgb = true;
    private boolean okCancelSwap = true;
    /**
     * No setter or preference key changes this, so isHintsEnabled returns true for the life of the
     * object.
     */
    private boolean hintsEnabled = true;
    /**
     * Settable but not read or written by the preference methods, so a new instance starts false
     * again.
     */
    private boolean experimental = false;
    private boolean interstitialAds = false;
    private Length.LengthUnit defaultUnit = Length.LengthUnit.uCentimetre;
    /**
     * Text size is one packed int from LengthUtil.packLength holding both unit and value, so it is
     * stored directly as an int preference; the default is 18 points.
     */
    private int defaultTextSize = LengthUtil.packLength(Length.LengthUnit.uPoint, 18f);
    /**
     * Opaque ARGB grey; this field has no setter and no preference key, so getDefaultColour
     * returns this value.
     */
    private int defaultColour = 0xff444444;

    //region ParameterSet
    @Override
    public synchronized int getCount() {
        // Must equal the number of cases in getParameter; those indices are also the ids
        // storeParameter and notifyChanged switch on.
        return 4;
    }

    @Override
    public synchronized Parameter getParameter(int idx) {
        // Each call creates a new parameter holding a snapshot of the field, tagged with an id
        // equal to its index; indices outside 0 to 3 give null.
        switch (idx){
            case 0:         // Swap ok cancel buttons
                return new BooleanParameter(0, "OK button on the right", okCancelSwap);
            case 1:
                return Length.LengthUnit.createSetting(1, "Default Units", defaultUnit);
            case 2:
                return new UnitRow(2, "Text Size", defaultTextSize, TextBox.minTextSize, TextBox.maxTextSize);
            case 3:
                // The undo limit can be edited between 10 and 100; the field default is 30.
                return new IntOption(3,"Max. undo steps", maxUndoSteps,10, 100, false );

            default:
                return null;
        }
    }

    @Override
    public synchronized void storeParameter(Parameter param) {
        // An unknown id changes no field but still marks the store dirty, so the next save writes
        // all keys again.
        switch (param.getId()){
            case 0:
                okCancelSwap = param.getBoolean2();
                break;
            case 1:
                defaultUnit = Length.LengthUnit.fromSettingIndex(param);
                break;
            case 2:
                defaultTextSize = param.getInt2();
                break;
            case 3:
                maxUndoSteps = param.getInt2();
                break;
        }
        markDirty();
    }

    @Override
    public synchronized void notifyChanged(Parameter param) {
        // Copies the current field into an existing editor row; unknown ids are ignored.
        switch (param.getId()){
            case 0: // OkCancelSwap
                param.setBoolean2(okCancelSwap);
                break;

            case 1: // DefaultUnits
                Length.LengthUnit.saveSetting(param, defaultUnit);
                break;
            case 2:
                param.setInt2(defaultTextSize);
                break;
            case 3:
                param.setInt2(maxUndoSteps); // maxUndo
                break;

        }
    }
    //endregion

    @Override
    public synchronized boolean readPreferences(SharedPreferences preferences) {
        // The last page size is restored only when name, width and height are all present and both
        // sizes are non-zero; otherwise lastPicked keeps its current value.
        String s = preferences.getString("lastPickedName", null);
        int w = preferences.getInt("lastPickedWidthPDU", 0);
        int h = preferences.getInt("lastPickedHeightPDU", 0);
        if ( !(w==0 || h==0 || s==null)) {
                lastPicked = new PageSize(s, w, h);
        }
        // Each remaining key falls back to the field's current value, so a missing key keeps the
        // default; the colour picker tab alone falls back to 0.
        maxUndoSteps = preferences.getInt("MaxUndoSteps", maxUndoSteps);
        colourPickerTab = preferences.getInt("colourPickerTabIndex", 0);
        colourPickerArgb = preferences.getBoolean("colourPickerARGB", colourPickerArgb);
        okCancelSwap = preferences.getBoolean("OkCancelSwap", okCancelSwap);
        // The unit is stored as its numeric code and mapped back with fromCode.
        defaultUnit =  Length.LengthUnit.fromCode(preferences.getInt("defaultUnitType",defaultUnit.getCodeValue()));
        defaultTextSize = preferences.getInt("defaultTextSizePDU", defaultTextSize);
        interstitialAds = preferences.getBoolean("interstitialAds", interstitialAds);
        // Always reports success, so loadPreferences clears the dirty flag.
        return true;
    }

    @Override
    public synchronized boolean writePreferences(SharedPreferences.Editor editor) {
        // With no page picked the three page keys are left untouched, so a page saved earlier
        // stays in the preferences.
        if (lastPicked != null) {
            editor.putString("lastPickedName", lastPicked.getKey());
            editor.putInt("lastPickedWidthPDU", lastPicked.getWidthPdu());
            editor.putInt("lastPickedHeightPDU", lastPicked.getHeightPdu());
        }
        editor.putInt("MaxUndoSteps", maxUndoSteps);
        editor.putInt("colourPickerTabIndex", colourPickerTab);
        editor.putBoolean("colourPickerARGB", colourPickerArgb);
        editor.putBoolean("OkCancelSwap", okCancelSwap);
        editor.putInt("defaultUnitType", defaultUnit.getCodeValue());
        editor.putInt("defaultTextSizePDU", defaultTextSize);
        editor.putBoolean("interstitialAds", interstitialAds);
        // Returning true lets savePreferences commit the editor.
        return true;
    }
    //region Getters and setters

    public synchronized boolean isColourPickerArgb() {
        return colourPickerArgb;
    }

    public synchronized int getColourPickerTab() {
        return colourPickerTab;
    }

    public synchronized int getDefaultTextSize() {
        return defaultTextSize;
    }

    public synchronized Length.LengthUnit getDefaultUnit() {
        return defaultUnit;
    }

    public synchronized boolean isExperimental() {
        return experimental;
    }

    public synchronized boolean isHintsEnabled() {
        return hintsEnabled;
    }

    public synchronized PageSize getLastPicked() {
        return lastPicked;
    }

    public synchronized int getMaxUndoSteps() {
        return maxUndoSteps;
    }

    public synchronized boolean isOkCancelSwap() {
        return okCancelSwap;
    }

    public synchronized int getDefaultColour() {
        return defaultColour;
    }

    /** The ad style: interstitial ads instead of the top banner. */
    public synchronized boolean isInterstitialAds() {
        return interstitialAds;
    }

    //endregion

    public synchronized void resetDefaults(){
        // Restores only the four values exposed through the parameter editor; colour picker,
        // hints, experimental, ad style and last page keep their values.
        okCancelSwap = true;
        defaultUnit = Length.LengthUnit.uCentimetre;
        defaultTextSize = LengthUtil.packLength(Length.LengthUnit.uPoint, 18f);
        maxUndoSteps = 30;
        markDirty();
    }



    public synchronized void setColourPickerArgb(boolean colourPickerArgb) {
        this.colourPickerArgb = colourPickerArgb;
        markDirty();
    }

    public synchronized void setColourPickerTab(int colourPickerTab) {
        this.colourPickerTab = colourPickerTab;
        markDirty();
    }

    public synchronized void setExperimental(boolean experimental) {
        this.experimental = experimental;
        markDirty();
    }

    public synchronized void setInterstitialAds(boolean interstitialAds) {
        this.interstitialAds = interstitialAds;
        markDirty();
    }

    public synchronized void setLastPicked(PageSize size){
        // A new PageSize is built from the argument rather than keeping the caller's reference.
        lastPicked = new PageSize(size);
        markDirty();
    }
}
