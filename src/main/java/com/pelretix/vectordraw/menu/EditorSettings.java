/*
 * Holds the drawing editor's display options (page masking, highlighting, zoom bar and zoom
 * window, background colour, grid button and layer panel side) and moves them between a Bundle,
 * SharedPreferences and a generic parameter editor. Setters call markDirty only when a value
 * changes, and readFromBundle, readPreferences, copyFrom and storeParameter all go through those
 * setters. The parameter editor sees nine options with ids 0 to 8: getParameter builds an editor
 * value from the fields, storeParameter writes an edited value back, and notifyChanged refreshes
 * an existing value from the fields. Two options are also copied into static fields that any code
 * can read without an instance, but only when updateCacheFromThis is called.
 */
package com.pelretix.vectordraw.menu;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import com.pelretix.vectordraw.PreferenceStore;
import com.pelretix.vectordraw.drawing.DrawingView.GridButtonLocation;
import com.pelretix.vectordraw.drawing.DrawingView.ZoomWindowLocation;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.ColourParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.util.EnumParser;

public class EditorSettings extends PreferenceStore implements ParameterSet
{
    /**
     * Guards the two static cache fields so that updateCache and clearCache change both of them
     * together; readers take no lock and read each volatile field on its own.
     */
    private static final Object cacheLock = new Object();
    /**
     * Static, so one copy is shared by every instance; it stays false until updateCacheFromThis is
     * called and is not refreshed when the setters run.
     */
    private static volatile boolean cachedDrawTextOutline = false;
    private static volatile boolean cachedMaskOutsidePage = false;

    // ===== Private fields =====
    private boolean drawTextOutline = false;
    private boolean maskOutsidePage = false;
    private boolean highlightOutsidePage = false;
    private boolean zoomBarShow = true;
    private boolean zoomBarOnLeft = true;
    /**
     * Only this field's setter accepts null; a null here makes getZoomWindowLocationName return
     * null.
     */
    private ZoomWindowLocation zoomWindowLocation = ZoomWindowLocation.Hidden;
    // Background colour - never transparent
    private int editorBackgroundColour = Color.BLACK;
    /**
     * Hidden means no grid button; storeParameter only ever picks TopLeft, TopRight or Hidden.
     */
    private GridButtonLocation gridButtonLocation = GridButtonLocation.TopRight;
    // Whether to display the Layers panel on the right-hand side of the screen, otherwise on the left-hand side
    private boolean layerPanelOnRight = false;

    public EditorSettings()
    {
    }

    /**
     * Copies all nine fields directly without the setters, then calls markDirty unconditionally,
     * so the new copy counts as changed even when it equals the source.
     */
    public EditorSettings(EditorSettings other)
    {
        drawTextOutline = other.drawTextOutline;
        maskOutsidePage = other.maskOutsidePage;
        zoomWindowLocation = other.zoomWindowLocation;
        highlightOutsidePage = other.highlightOutsidePage;
        zoomBarShow = other.zoomBarShow;
        zoomBarOnLeft = other.zoomBarOnLeft;
        editorBackgroundColour = other.editorBackgroundColour;
        gridButtonLocation = other.gridButtonLocation;
        layerPanelOnRight = other.layerPanelOnRight;
        markDirty();
    }

    /**
     * Puts both cached flags back to false; resetCache is its only caller.
     */
    private static void clearCache()
    {
        synchronized (cacheLock) {
            cachedDrawTextOutline = false;
            cachedMaskOutsidePage = false;
        }
    }

    public static boolean isCachedDrawTextOutline()
    {
        return cachedDrawTextOutline;
    }

    /**
     * Copies only drawTextOutline and maskOutsidePage into the static cache, under the lock so
     * that both flags come from the same settings object.
     */
    private static void updateCache(EditorSettings settings)
    {
        synchronized (cacheLock) {
            cachedDrawTextOutline = settings.isDrawTextOutline();
            cachedMaskOutsidePage = settings.isMaskOutsidePage();
            settings.isHighlightOutsidePage();
        }
    }

    public static boolean isCachedMaskOutsidePage()
    {
        return cachedMaskOutsidePage;
    }

    /**
     * Starts from the field defaults, so any key missing from the bundle keeps its default value.
     */
    public static EditorSettings fromBundle(String tag, Bundle bundle)
    {
        EditorSettings result = new EditorSettings();
        result.readFromBundle(tag, bundle);
        return result;
    }

    /**
     * Keys are the tag plus a dot plus the field name, the same keys writeToBundle uses; each
     * current value is passed as the fallback for a missing key.
     */
    public EditorSettings readFromBundle(String tag, Bundle bundle)
    {
        setDrawTextOutline(bundle.getBoolean(tag + ".drawTextOutline", drawTextOutline));
        setMaskOutsidePage(bundle.getBoolean(tag + ".maskOutsidePage", maskOutsidePage));
        // The enum is stored by name, so it is read back as a String and converted with the
        // current location as the fallback.
        setZoomWindowLocation(EnumParser.enumValueOr(bundle.getString(tag + ".zoomWindowLocation"), zoomWindowLocation, ZoomWindowLocation.class));
        setHighlightOutsidePage(bundle.getBoolean(tag + ".highlightOutsidePage", highlightOutsidePage));
        setZoomBarShow(bundle.getBoolean(tag + ".zoomBarShow", zoomBarShow));
        setZoomBarOnLeft(bundle.getBoolean(tag + ".zoomBarOnLeft", zoomBarOnLeft));
        // The setter forces the alpha to 255, so a stored translucent colour comes back opaque.
        setBackgroundColour(bundle.getInt(tag + ".editorBackgroundColour", editorBackgroundColour));
        setGridButtonLocation(EnumParser.enumValueOr(bundle.getString(tag + ".gridButtonLocation"), gridButtonLocation, GridButtonLocation.class));
        // The key says layerPanelUIOnRight, not the field name; it must match writeToBundle.
        setLayerPanelOnRight(bundle.getBoolean(tag + ".layerPanelUIOnRight", layerPanelOnRight));
        return this;
    }

    /**
     * Assigns the defaults straight to the fields instead of going through the setters, and leaves
     * the static cache as it is.
     */
    public void resetDefaults()
    {
        drawTextOutline = false;
        maskOutsidePage = false;
        highlightOutsidePage = false;
        zoomBarShow = true;
        zoomBarOnLeft = true;
        zoomWindowLocation = ZoomWindowLocation.Hidden;
        editorBackgroundColour = Color.BLACK;
        gridButtonLocation = GridButtonLocation.TopRight;
        layerPanelOnRight = false;
    }

    public void copyFrom(EditorSettings rhs)
    {
        // A null source is ignored and leaves every field unchanged.
        if (rhs != null) {
            setDrawTextOutline(rhs.drawTextOutline);
            setMaskOutsidePage(rhs.maskOutsidePage);
            setZoomWindowLocation(rhs.getZoomWindowLocation());
            setHighlightOutsidePage(rhs.highlightOutsidePage);
            setZoomBarShow(rhs.zoomBarShow);
            setZoomBarOnLeft(rhs.zoomBarOnLeft);
            setBackgroundColour(rhs.editorBackgroundColour);
            setGridButtonLocation(rhs.gridButtonLocation);
            setLayerPanelOnRight(rhs.layerPanelOnRight);
        }
    }

    /**
     * Each boolean setter follows the same pattern: markDirty is called only when the new value
     * differs, then the field is assigned.
     */
    public void setDrawTextOutline(boolean drawTextOutline)
    {
        if (this.drawTextOutline != drawTextOutline) {
            markDirty();
        }
        this.drawTextOutline = drawTextOutline;
    }

    public void setBackgroundColour(int backgroundColour)
    {
        // The comparison uses the colour as passed in, before the alpha is replaced below.
        if (backgroundColour != this.editorBackgroundColour) {
            markDirty();
        }
        // Keeps red, green and blue and sets alpha to 255, so the background is never transparent;
        // for example 0x80FF0000 is stored as 0xFFFF0000.
        this.editorBackgroundColour = Color.argb(255, Color.red(backgroundColour), Color.green(backgroundColour), Color.blue(backgroundColour));
    }

    public void setGridButtonLocation(GridButtonLocation gridButtonLocation)
    {
        // A null location is ignored, so the field never becomes null through this setter.
        if (gridButtonLocation != null) {
            if (gridButtonLocation != this.gridButtonLocation) {
                markDirty();
            }
            this.gridButtonLocation = gridButtonLocation;
        }
    }

    public void setHighlightOutsidePage(boolean highlightOutsidePage)
    {
        if (this.highlightOutsidePage != highlightOutsidePage) {
            markDirty();
        }
        this.highlightOutsidePage = highlightOutsidePage;
    }

    public void setLayerPanelOnRight(boolean layerPanelOnRight)
    {
        if (this.layerPanelOnRight != layerPanelOnRight) {
            markDirty();
        }
        this.layerPanelOnRight = layerPanelOnRight;
    }

    public void setMaskOutsidePage(boolean maskOutsidePage)
    {
        if (this.maskOutsidePage != maskOutsidePage) {
            markDirty();
        }
        this.maskOutsidePage = maskOutsidePage;
    }

    public void setZoomBarOnLeft(boolean zoomBarOnLeft)
    {
        if (this.zoomBarOnLeft != zoomBarOnLeft) {
            markDirty();
        }
        this.zoomBarOnLeft = zoomBarOnLeft;
    }

    public void setZoomBarShow(boolean zoomBarShow)
    {
        if (this.zoomBarShow != zoomBarShow) {
            markDirty();
        }
        this.zoomBarShow = zoomBarShow;
    }

    public void setZoomWindowLocation(ZoomWindowLocation location)
    {
        if (zoomWindowLocation != location) {
            markDirty();
        }
        zoomWindowLocation = location;
    }

    /**
     * Each call builds a new Parameter from the current field; the id doubles as the switch key in
     * storeParameter and notifyChanged, and any id outside 0 to 8 gives null.
     */
    @Override
    public Parameter getParameter(int id)
    {
        switch (id) {
            case 0:
                return new ColourParameter(id, "Editor background colour", editorBackgroundColour);
            case 1:
                return new BooleanParameter(id, "Mask outside page", maskOutsidePage);
            case 2:
                return new BooleanParameter(id, "Highlight text bounds", drawTextOutline);
            case 3:
                return ZoomWindowLocation.createSetting(id, "Finger view", zoomWindowLocation);
            case 4:
                return new BooleanParameter(id, "Show zoom slider", zoomBarShow);
            case 5:
                return new BooleanParameter(id, "Slider on left", zoomBarOnLeft);
            case 6:
                // The editor shows only on or off here; which corner the button uses is chosen in
                // storeParameter.
                return new BooleanParameter(id, "Show Grid button", gridButtonLocation != GridButtonLocation.Hidden);
            case 7:
                // Shown as a choice with index 0 for the left side and 1 for the right side, built
                // by PanelSide.createSetting.
                return PanelSide.createSetting(id, "Layer Panel", layerPanelOnRight);
            case 8:
                return new BooleanParameter(id, "Hightlight outside page", highlightOutsidePage);
            default:
                return null;
        }
    }

    /**
     * Must equal the number of ids handled in getParameter so that ids 0 to 8 are all listed.
     */
    @Override
    public int getCount()
    {
        return 9;
    }

    /**
     * Ids outside 0 to 8 fall through the switch and change nothing.
     */
    @Override
    public void storeParameter(Parameter parameter)
    {
        switch (parameter.getId()) {
            case 0:
                setBackgroundColour(parameter.getInt2());
                break;
            case 1:
                setMaskOutsidePage(parameter.getBoolean2());
                break;
            case 2:
                setDrawTextOutline(parameter.getBoolean2());
                break;
            case 3:
                setZoomWindowLocation(ZoomWindowLocation.fromIndex(parameter.getInt2()));
                break;
            case 4:
                setZoomBarShow(parameter.getBoolean2());
                break;
            case 5:
                setZoomBarOnLeft(parameter.getBoolean2());
                break;
            case 6:
                // Turning the button on puts it on the opposite side from the layer panel: TopLeft
                // if the panel is currently on the right, otherwise TopRight. The panel side is
                // read as it is at this moment, so storing id 7 afterwards does not move the
                // button.
                setGridButtonLocation(parameter.getBoolean2() ? (layerPanelOnRight ? GridButtonLocation.TopLeft : GridButtonLocation.TopRight) : GridButtonLocation.Hidden);
                break;
            case 7:
                // Any index other than 1 maps to the left side; see PanelSide.fromIndex.
                setLayerPanelOnRight(PanelSide.fromIndex(parameter.getInt2()).isRightSide());
                break;
            case 8:
                setHighlightOutsidePage(parameter.getBoolean2());
                break;
        }
    }

    /**
     * Runs the other way from storeParameter: it copies the current field into the given
     * parameter, for example after a linked option changed the field.
     */
    @Override
    public void notifyChanged(Parameter parameter)
    {
        switch (parameter.getId()) {
            case 0:
                parameter.setInt2(editorBackgroundColour);
                break;
            case 1:
                parameter.setBoolean2(maskOutsidePage);
                break;
            case 2:
                parameter.setBoolean2(drawTextOutline);
                break;
            case 3:
                parameter.setInt2(zoomWindowLocation.getValue());
                break;
            case 4:
                parameter.setBoolean2(zoomBarShow);
                break;
            case 5:
                parameter.setBoolean2(zoomBarOnLeft);
                break;
            case 6:
                parameter.setBoolean2(gridButtonLocation != GridButtonLocation.Hidden);
                break;
            case 7:
                parameter.setInt2(PanelSide.fromBoolean(layerPanelOnRight).getIndex());
                break;
            case 8:
                parameter.setBoolean2(highlightOutsidePage);
                break;
        }
    }

    /**
     * Preference keys differ from the field and bundle names (drawTextOutline is stored under
     * DrawTextBounds), and each read passes the current value as the default. It always returns
     * true.
     */
    @Override
    public boolean readPreferences(SharedPreferences preferences)
    {
        setDrawTextOutline(preferences.getBoolean("DrawTextBounds", isDrawTextOutline()));
        setHighlightOutsidePage(preferences.getBoolean("HighlightOutsidePage", isHighlightOutsidePage()));
        setMaskOutsidePage(preferences.getBoolean("MaskOutsidePage", isMaskOutsidePage()));
        // The enum is stored by name; a missing key gives null, and the current location is passed
        // as the fallback.
        setZoomWindowLocation(EnumParser.enumValueOr(preferences.getString("ZoomWindowLocation", null), zoomWindowLocation, ZoomWindowLocation.class));
        setZoomBarShow(preferences.getBoolean("ZoomBarShow", isZoomBarShow()));
        setZoomBarOnLeft(preferences.getBoolean("ZoomBarOnLeft", isZoomBarOnLeft()));
        // Goes through setBackgroundColour, so a stored colour is made opaque on load.
        setBackgroundColour(preferences.getInt("EditorBackgroundColour", getBackgroundColour()));
        setGridButtonLocation(EnumParser.enumValueOr(preferences.getString("GridButtonLocation", null), gridButtonLocation, GridButtonLocation.class));
        setLayerPanelOnRight(preferences.getBoolean("LayerPanelUIOnRight", isLayerPanelOnRight()));
        return true;
    }

    /**
     * Writes the same keys readPreferences reads; the editor is not committed or applied here, and
     * it always returns true.
     */
    @Override
    public boolean writePreferences(SharedPreferences.Editor editor)
    {
        editor.putBoolean("DrawTextBounds", isDrawTextOutline());
        editor.putBoolean("MaskOutsidePage", isMaskOutsidePage());
        editor.putBoolean("HighlightOutsidePage", isHighlightOutsidePage());
        // A null location is written as a null string, which readPreferences then treats like a
        // missing value and keeps its fallback.
        editor.putString("ZoomWindowLocation", getZoomWindowLocationName());
        editor.putBoolean("ZoomBarShow", isZoomBarShow());
        editor.putBoolean("ZoomBarOnLeft", isZoomBarOnLeft());
        editor.putInt("EditorBackgroundColour", getBackgroundColour());
        editor.putString("GridButtonLocation", getGridButtonLocationName());
        editor.putBoolean("LayerPanelUIOnRight", isLayerPanelOnRight());
        return true;
    }

    /**
     * Clears the shared static flags for all instances, not just this one.
     */
    public void resetCache()
    {
        clearCache();
    }

    /**
     * Call this after the settings change if readers of the static getters should see the new
     * values.
     */
    public void updateCacheFromThis()
    {
        updateCache(this);
    }

    public boolean isDrawTextOutline()
    {
        return drawTextOutline;
    }

    public int getBackgroundColour()
    {
        return editorBackgroundColour;
    }

    /**
     * Same test as parameter id 6.
     */
    public boolean hasGridButton()
    {
        return gridButtonLocation != GridButtonLocation.Hidden;
    }

    /**
     * Gives the enum constant's toString, which is the form the enum parsing reads back.
     */
    public String getGridButtonLocationName()
    {
        return (gridButtonLocation == null) ? null : gridButtonLocation.toString();
    }

    public boolean isPanelOnRight() {
        return layerPanelOnRight;
    }

    public boolean isHighlightOutsidePage()
    {
        return highlightOutsidePage;
    }

    public boolean isLayerPanelOnRight()
    {
        return layerPanelOnRight;
    }

    public boolean isMaskOutsidePage()
    {
        return maskOutsidePage;
    }

    public boolean isZoomBarOnLeft()
    {
        return zoomBarOnLeft;
    }

    public boolean isZoomBarShow()
    {
        return zoomBarShow;
    }

    public ZoomWindowLocation getZoomWindowLocation()
    {
        return zoomWindowLocation;
    }

    public String getZoomWindowLocationName()
    {
        return (zoomWindowLocation == null) ? null : zoomWindowLocation.toString();
    }

    /**
     * Writes the same keys readFromBundle reads, each prefixed with the tag so several settings
     * objects can share one bundle.
     */
    public void writeToBundle(String tag, Bundle bundle)
    {
        bundle.putBoolean(tag + ".drawTextOutline", drawTextOutline);
        bundle.putBoolean(tag + ".maskOutsidePage", maskOutsidePage);
        bundle.putString(tag + ".zoomWindowLocation", getZoomWindowLocationName());
        bundle.putBoolean(tag + ".highlightOutsidePage", highlightOutsidePage);
        bundle.putBoolean(tag + ".zoomBarShow", zoomBarShow);
        bundle.putBoolean(tag + ".zoomBarOnLeft", zoomBarOnLeft);
        bundle.putInt(tag + ".editorBackgroundColour", editorBackgroundColour);
        bundle.putString(tag + ".gridButtonLocation", getGridButtonLocationName());
        bundle.putBoolean(tag + ".layerPanelUIOnRight", isLayerPanelOnRight());
    }

    /**
     * Maps the layerPanelOnRight boolean to the choice index used by the parameter editor: 0 for
     * the left side, 1 for the right side.
     */
    public enum PanelSide
    {
        LeftSide(0),
        RightSide(1);

        final int index;

        PanelSide(int index)
        {
            this.index = index;
        }

        public static PanelSide fromBoolean(boolean onRight)
        {
            if (onRight) {
                return RightSide;
            }
            return LeftSide;
        }

        /**
         * Only index 1 gives RightSide; every other index, including out-of-range ones such as -1
         * or 5, gives LeftSide.
         */
        public static PanelSide fromIndex(int index)
        {
            if (index == RightSide.index) {
                return RightSide;
            }
            return LeftSide;
        }

        public static ChoiceOption createSetting(int id, String name, boolean isOnRight)
        {
            PanelSide side = PanelSide.fromBoolean(isOnRight);
            // The label order must match the indexes, because the selected index is the side's
            // index.
            return new ChoiceOption(id, name, side.index, new String[] { "left side", "right side" });
        }

        public int getIndex()
        {
            return index;
        }

        public boolean isRightSide()
        {
            return this == RightSide;
        }
    }
}
