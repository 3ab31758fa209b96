/*
 * Converts between the app's own enum of three tile modes, Android Shader.TileMode values and
 * lowercase names used for choice options and text. Each kind's value is both its index into NAMES
 * and the selection stored in a ChoiceOption, so fromIndex and toShaderTileMode undo what
 * tileModeParameter records.
 */
package com.pelretix.vectordraw.fill;

import android.graphics.Shader;

import com.pelretix.vectordraw.editors.ChoiceOption;

public class TileModes
{
    public enum TileModeKind
    {
        Clamp(0),
        Repeat(1),
        Mirror(2);

        /**
         * Must stay equal to the kind's position in NAMES and to the cases in fromIndex and
         * toShaderTileMode.
         */
        private final int value;

        public static final String[] NAMES =
        {
            "clamp",
            "repeat",
            "mirror"
        };

        TileModeKind(int value)
        {
            this.value = value;
        }

        /**
         * Any mode without a case here yields null.
         */
        public static TileModeKind fromShaderMode(Shader.TileMode mode)
        {
            switch(mode)
            {
                case MIRROR: return Mirror;
                case REPEAT: return Repeat;
                case CLAMP: return Clamp;
                default: return null;
            }
        }

        /**
         * An index outside 0 to 2 yields null, e.g. a choice value of 3.
         */
        public static TileModeKind fromIndex(int index)
        {
            switch(index)
            {
                case 2: return Mirror;
                case 1: return Repeat;
                case 0: return Clamp;
                default: return null;
            }
        }

        public static ChoiceOption tileModeParameter(int id, TileModeKind kind)
        {
            // kind.getValue() picks the initially selected entry of NAMES, e.g. Mirror selects
            // "mirror" at index 2.
            return new ChoiceOption(id, "Tile mode", kind.getValue(), NAMES);
        }

        public static ChoiceOption namedTileModeParameter(int id, String label, TileModeKind kind)
        {
            return new ChoiceOption(id, label, kind.getValue(), NAMES);
        }

        public Shader.TileMode toShaderTileMode()
        {
            switch(value)
            {
                case 1: return Shader.TileMode.REPEAT;
                case 0: return Shader.TileMode.CLAMP;
                case 2: return Shader.TileMode.MIRROR;
                default: return null;
            }
        }

        public int getValue()
        {
            return value;
        }

    }

    /**
     * Matching is exact and case-sensitive, so "Clamp" or null returns null.
     */
    static Shader.TileMode parseTileMode(String tileModeName)
    {
        if("clamp".equals(tileModeName)) return Shader.TileMode.CLAMP;
        if("mirror".equals(tileModeName)) return Shader.TileMode.MIRROR;
        if("repeat".equals(tileModeName)) return Shader.TileMode.REPEAT;
        return null;
    }

    /**
     * An unmapped mode gives "invalid", which parseTileMode does not accept back.
     */
    static String tileModeName(Shader.TileMode mode)
    {
        switch(mode)
        {
            case CLAMP: return "clamp";
            case REPEAT: return "repeat";
            case MIRROR: return "mirror";
            default: return "invalid";
        }
    }
}
