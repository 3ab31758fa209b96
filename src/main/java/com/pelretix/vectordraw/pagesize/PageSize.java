/*
 * Describes one named page size and keeps each side in two forms: an integer Pdu length, which is
 * what gets saved and formatted, and a float millimetre value, which the size checks and the page
 * bounds read. The Pdu constructor and both setters recompute the millimetre fields with
 * LengthUtil.toMillimetres, so the two forms stay in step. Sizes are saved to and restored from a
 * Bundle under keys that start with a prefix the caller chooses. getBounds exposes the page as an
 * extent centred on the origin.
 */
package com.pelretix.vectordraw.pagesize;

import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.bounds.Extent;
import com.pelretix.vectordraw.store.Keyed;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

public class PageSize implements Keyed {
    private String name;
    private float width;
    private float height;
    private int widthPdu;
    private int heightPdu;

    /**
     * Each constant's value is also its index in NAMES, and toSpinnerItem passes that value
     * together with NAMES.
     */
    public enum Orientation {
        Portrait(0),
        Landscape(1);
        
        public static final String[] NAMES;
        private int value;

        static {
            NAMES = new String[]{"Portrait", "Landscape"};
        }

        private Orientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static Orientation fromValue(int value) {
            switch (value) {
                case 0:
                    return Portrait;
                case 1:
                    return Landscape;
                default:
                    // Any value other than 0 or 1 gives null, so callers must handle an unknown
                    // stored value.
                    return null;
            }
        }

        public static Orientation fromDimensions(float width, float height) {
            // Only a page that is strictly wider than tall counts as landscape, so a square page
            // such as 100 by 100 is Portrait.
            if (width > height) {
                return Landscape;
            }
            return Portrait;
        }

        public static ChoiceOption toSpinnerItem(int groupID, String label, Orientation value) {
            return new ChoiceOption(groupID, label, value.getValue(), NAMES);
        }
    }

    public static PageSize restore(String name, Bundle bundle) {
        // Reads the keys that save writes under the same prefix. A missing name comes back from
        // the Bundle as null and becomes an empty name, and missing sizes read as 0.
        return new PageSize(bundle.getString(name + ".name"), bundle.getInt(name + ".widthPDU"), bundle.getInt(name + ".heightPDU"));
    }

    public static PageSize createA4() {
        return new PageSize("", 210.0f, 297.0f);
    }

    public static PageSize ofPoints(float width, float height) {
        return new PageSize("", width, height);
    }

    public static PageSize ofInches(String name, float widthInches, float heightInches) {
        return new PageSize(name, LengthUtil.packLength(Length.LengthUnit.uInch, widthInches), LengthUtil.packLength(Length.LengthUnit.uInch, heightInches));
    }

    public static PageSize ofMillimetres(String name, float widthMillimetres, float heightMillimetres) {
        return new PageSize(name, LengthUtil.packLength(Length.LengthUnit.uMillimetre, widthMillimetres), LengthUtil.packLength(Length.LengthUnit.uMillimetre, heightMillimetres));
    }

    public PageSize(String name, float widthDoc, float heightDoc) {
        // The float sizes are read in the default unit from App settings, so 210 means 210 of
        // whatever unit is set there.
        this(name, LengthUtil.packInUnit(App.getSettings().getDefaultUnit(), widthDoc), LengthUtil.packInUnit(App.getSettings().getDefaultUnit(), heightDoc));
    }

    public PageSize(String name, int widthPdu, int heightPdu) {
        // A null name is stored as empty, so getKey does not return null for pages built here.
        if (name == null) {
            name = "";
        }
        this.name = name;
        this.widthPdu = widthPdu;
        this.heightPdu = heightPdu;
        this.width = LengthUtil.toMillimetres(widthPdu);
        this.height = LengthUtil.toMillimetres(heightPdu);
    }

    public PageSize(PageSize item) {
        this.name = item.name;
        this.width = item.width;
        this.height = item.height;
        this.widthPdu = item.widthPdu;
        this.heightPdu = item.heightPdu;
    }

    public PageSize(PageSize item, String name) {
        // Unlike the Pdu constructor, this one keeps the name exactly as given, null included.
        this.name = name;
        this.width = item.width;
        this.height = item.height;
        this.widthPdu = item.widthPdu;
        this.heightPdu = item.heightPdu;
    }

    public float getWidth() {
        return this.width;
    }

    public int getWidthPdu() {
        return this.widthPdu;
    }

    public float getHeight() {
        return this.height;
    }

    public int getHeightPdu() {
        return this.heightPdu;
    }

    public float getHalfWidth() {
        return this.width * 0.5f;
    }

    public float getHalfHeight() {
        return this.height * 0.5f;
    }

    public float getNegativeHalfWidth() {
        return (-this.width) * 0.5f;
    }

    public float getNegativeHalfHeight() {
        return (-this.height) * 0.5f;
    }

    public void setWidthPdu(int widthPdu) {
        // The millimetre copy is refreshed along with the Pdu length, because getBounds and the
        // size checks read only the millimetre value.
        this.widthPdu = widthPdu;
        this.width = LengthUtil.toMillimetres(widthPdu);
    }

    public void setHeightPdu(int heightPdu) {
        this.heightPdu = heightPdu;
        this.height = LengthUtil.toMillimetres(heightPdu);
    }

    @Override
    public String getKey() {
        return this.name;
    }

    public CharSequence describe() {
        // Formats both Pdu lengths with LengthUtil and joins them as width x height.
        return LengthUtil.formatLength(this.widthPdu) + " x " + LengthUtil.formatLength(this.heightPdu);
    }

    @Override
    public String toString() {
        return getKey();
    }

    public void save(String name, Bundle bundle) {
        // The three keys must stay in step with restore, which reads the same prefix plus suffix.
        bundle.putString(name + ".name", this.name);
        bundle.putInt(name + ".widthPDU", this.widthPdu);
        bundle.putInt(name + ".heightPDU", this.heightPdu);
    }

    public Extent getBounds() {
        // The extent reads the page's fields on every call instead of copying them, so later
        // setWidthPdu or setHeightPdu calls show up in an extent that was already handed out. For
        // a page 210 by 297 millimetres wide and high, it spans -105 to 105 in x and -148.5 to
        // 148.5 in y.
        return new Extent() {
            @Override
            public double getMinX() {
                return (double) PageSize.this.getNegativeHalfWidth();
            }

            @Override
            public double getMaxX() {
                return (double) PageSize.this.getHalfWidth();
            }

            @Override
            public double getMinY() {
                return (double) PageSize.this.getNegativeHalfHeight();
            }

            @Override
            public double getMaxY() {
                return (double) PageSize.this.getHalfHeight();
            }

            @Override
            public double getCenterX() {
                return 0.0d;
            }

            @Override
            public double getCenterY() {
                return 0.0d;
            }
        };
    }
}
