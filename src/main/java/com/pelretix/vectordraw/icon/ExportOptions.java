/*
 * Holds the settings for an SVG export: target folder and file name, output length unit,
 * compression, image embedding and whether all layers are written. An editor reads and writes each
 * setting by id through the ParameterSet methods. restore and copyFrom load a saved or existing
 * set, and save writes the same keys back to a Bundle. Every unit change goes through setUnits,
 * which keeps the scale factor and unit symbol in step, so toUnits and format can turn millimetre
 * coordinates into text in the chosen unit.
 */
package com.pelretix.vectordraw.icon;

import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.SuffixParameter;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.units.LengthUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ExportOptions implements ParameterSet
{

    /**
     * Multiplier from millimetres to the export unit, set by setUnits to the reciprocal of the
     * unit's millimetres per unit.
     */
    private double unitScale;
    private DecimalFormat formatter;
    private boolean embedImages;
    private boolean compress;
    private String filepath = null;
    private String filename = null;
    private String unitSymbol;
    private boolean allLayers;
    private LengthUnit units;

    public ExportOptions() {
        unitScale = 1.0;
        // Allows up to six fraction digits and uses UK symbols, so decimals print with a dot
        // whatever the device locale; 1.23456789 prints as 1.234568.
        formatter = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.UK));
        // Fills unitScale and unitSymbol for the default unit taken from the app settings, so the
        // settings must be available when an instance is built.
        setUnits(App.getSettings().getDefaultUnit());
        allLayers = false;
        embedImages = false;
        compress = false;
    }

    /**
     * Starts from defaults taken from the current settings, then overrides them with whatever keys
     * the bundle holds under the prefix.
     */
    public static ExportOptions fromBundle(String prefix, Bundle bundle) {
        ExportOptions result = new ExportOptions();
        result.restore(prefix, bundle);
        return result;
    }

    @Override
    public Parameter getParameter(int index) {
        switch (index) {
            // These ids are the ones storeParameter and notifyChanged switch on; the file name
            // field shows the extension that matches the current compress flag.
            case 0: return new SuffixParameter(index, "Filename", filename, getExtension());
            case 1: return LengthUnit.createSetting(1, "Export Units", units);
            case 2: return new BooleanParameter(index,"Compress file (.svgz)", compress);
            case 4: return new BooleanParameter(index,"Embed Images", embedImages);
            case 5: return new BooleanParameter(index,"All Layers", allLayers);
        }
        return null;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public void storeParameter(Parameter p) {
        // Copies an edited value back into the matching field by id; an id not listed here is
        // ignored.
        switch (p.getId())
        {
            case 0:
                filename = p.getString2();
                break;
            case 1:
                setUnits(LengthUnit.fromSettingIndex(p));
                break;
            case 2:
                compress = p.getBoolean2();
                break;
            case 4:
                embedImages = p.getBoolean2();
                break;
            case 5:
                allLayers = p.getBoolean2();
                break;
        }
    }

    @Override
    public void notifyChanged(Parameter p) {
        // Pushes the current field value into an existing parameter, the reverse direction of
        // storeParameter.
        switch (p.getId())
        {
            case 0:
                p.setString2(filename);
                break;
            case 1:
                LengthUnit.saveSetting(p, units);
                break;
            case 2:
                p.setBoolean2(compress);
                break;
            case 4:
                p.setBoolean2(embedImages);
                break;
            case 5:
                p.setBoolean2(allLayers);
                break;
        }
    }

    public boolean isAllLayers() {
        return allLayers;
    }

    public boolean isCompress() {
        return compress;
    }

    public boolean isEmbedImages() {
        return embedImages;
    }

    public String getExtension() {
        // Follows the compress flag, so getFile and the file name field change extension when
        // compression is toggled.
        return compress ? ".svgz" : ".svg";
    }

    public File getFile() {
        // Returns null until both folder and name are set; folder /x with name icon and
        // compression on gives /x/icon.svgz.
        if (filepath != null && filename != null)
        {
            return new File(filepath, filename + getExtension());
        }
        return null;
    }

    public String getFilename() {
        return filename;
    }

    public String getUnitSymbol() {
        return unitSymbol;
    }

    public ExportOptions restore(String prefix, Bundle bundle) {
        // A missing string key makes getString return null, clearing folder and name, while
        // missing unit and flag keys fall back to the values already held.
        filepath = bundle.getString(prefix + ".filepath");
        filename = bundle.getString(prefix + ".filename");
        int u = bundle.getInt(prefix + ".exportUnits", units.getCodeValue());
        // Goes through setUnits so the scale and symbol follow the restored unit.
        setUnits(LengthUnit.fromCode(u));
        allLayers = bundle.getBoolean(prefix + ".allLayers", allLayers);
        embedImages = bundle.getBoolean(prefix + ".embedImages", embedImages);
        compress = bundle.getBoolean(prefix + ".compress", compress);
        return this;
    }

    public void copyFrom(ExportOptions opts) {
        filepath = opts.filepath;
        filename = opts.filename;
        setUnits(opts.units);
        allLayers = opts.allLayers;
        embedImages = opts.embedImages;
        compress = opts.compress;
    }

    public void setUnits(LengthUnit units) {
        this.units = units;
        // A unit of 10 mm per unit gives a scale of 0.1, so toUnits(25) returns 2.5.
        unitScale = 1.0 / units.getMmPerUnit();
        unitSymbol = LengthUtil.unitSuffix(this.units);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public double toUnits(double millimetres) {
        return millimetres * unitScale;
    }

    public String format(double number) {
        // Whole numbers print with no decimal part, 3.0 as 3; a value outside int range no longer
        // equals its cast and goes to the formatter.
        int asInt = (int) number;
        if (number == (double)asInt)
        {
            return Integer.toString(asInt);
        }
        return formatter.format(number);
    }

    public void save(String prefix, Bundle bundle) {
        // Uses the same keys restore reads, so saving and restoring with one prefix carries every
        // field across.
        bundle.putString(prefix + ".filepath", filepath);
        bundle.putString(prefix + ".filename", filename);
        bundle.putInt(prefix + ".exportUnits", units.getCodeValue());
        bundle.putBoolean(prefix + ".allLayers", allLayers);
        bundle.putBoolean(prefix + ".embedImages", embedImages);
        bundle.putBoolean(prefix + ".compress", compress);
    }
}
