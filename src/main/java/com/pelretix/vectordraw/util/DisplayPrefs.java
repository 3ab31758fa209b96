/*
 * Holds the display's pixel density as pixels per millimetre and persists it through the
 * PreferenceStore read and write hooks. The constructor copies the current DisplayMetrics first
 * and then builds a PpmmStore whose defaults come from those metrics. Saved values are kept in the
 * portrait frame, so in landscape the x and y values are swapped on both load and save.
 */
package com.pelretix.vectordraw.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.PreferenceStore;
import com.pelretix.vectordraw.units.Length.LengthUnit;

/**
 *  Global User Preferences
 */
public class DisplayPrefs extends PreferenceStore {

    /**
     * Inner, non-static class, so it reads the outer metrics field; it must be constructed only
     * after metrics has been filled in.
     */
    public class PpmmStore {

        public float xPpmm;
        public float yPpmm;
        /**
         * Orientation captured once at construction; later rotations do not update it.
         */
        int mode;

        PpmmStore(Context c) {
            // The default density is xdpi or ydpi multiplied by the LengthUnit.uInch value of one
            // millimetre.
            float unitsPerMm = LengthUnit.uInch.fromMillimetres(1f);
            mode = App.getOrientation();
            xPpmm = metrics.xdpi * unitsPerMm;
            yPpmm = metrics.ydpi * unitsPerMm;
        }

        public synchronized boolean load(SharedPreferences preferences) {
            try {
                // The current values serve as defaults, so missing keys keep the metrics-derived
                // numbers.
                float txPpmm = preferences.getFloat("xppmm", xPpmm);
                float tyPpmm = preferences.getFloat("yppmm", yPpmm);
                if (mode == Configuration.ORIENTATION_PORTRAIT) {
                    xPpmm = txPpmm;
                    yPpmm = tyPpmm;
                } else if (mode == Configuration.ORIENTATION_LANDSCAPE) {
                    xPpmm = tyPpmm;
                    // For an orientation that is neither portrait nor landscape, nothing is
                    // assigned and the metrics-derived values stay.
                    yPpmm = txPpmm;
                }

                return true;
            } catch (ClassCastException e) {
                e.printStackTrace();
                return false;
            }
        }

        public synchronized boolean save(SharedPreferences.Editor editor) {

            if (mode == Configuration.ORIENTATION_PORTRAIT) {
                editor.putFloat("xppmm", xPpmm);
                editor.putFloat("yppmm", yPpmm);
            } else if (mode == Configuration.ORIENTATION_LANDSCAPE) {
                editor.putFloat("xppmm", yPpmm);
                editor.putFloat("yppmm", xPpmm);
            } else {
                return true;
            }
            return true;
        }

    }

    public final DisplayMetrics metrics = new DisplayMetrics();
    public final PpmmStore units;

    public DisplayPrefs() {
        this(App.getContext());
    }

    public DisplayPrefs(Context c) {
        // metrics must be populated before units is created, because the PpmmStore constructor
        // reads xdpi and ydpi.
        metrics.setTo(c.getResources().getDisplayMetrics());
        units = new PpmmStore(c);
    }

    @Override
    public synchronized boolean readPreferences(SharedPreferences preferences) {
        return units.load(preferences);
    }

    @Override
    public synchronized boolean writePreferences(SharedPreferences.Editor editor) {
        return units.save(editor);
    }

}
