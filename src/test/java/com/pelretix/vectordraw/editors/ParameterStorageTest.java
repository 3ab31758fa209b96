/*
 * Fills every row of a GridSettings parameter set, then saves and loads it twice: once through a
 * Bundle under the key "Grid", and once through the preferences named "EditorGrid", read back by a
 * new instance. After each round trip, every parameter's int, boolean and float values are
 * compared row by row, so any value that one of the stores drops or changes fails the test.
 */
package com.pelretix.vectordraw.editors;

import android.os.Bundle;

import com.pelretix.vectordraw.menu.GridSettings;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A parameter set keeps its values when ParameterStorage saves and loads it back: the editor's grid
 * settings in the Bundle the grid dialog hands back and in the preferences the editor keeps them in.
 * (The settings screen's round trip is MainMenuActivityTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class ParameterStorageTest {

    /** Sets a parameter as an editor row of a ParameterPanel does: on a copy, then stored back. */
    private static void edit(ParameterSet set, int id, int value) {
        Parameter p = set.getParameter(id);
        // Boolean rows take any nonzero value as true, so the 1 entries in the test's values
        // switch those rows on.
        if (p.getType() == Parameter.ParameterType.Boolean) p.setBoolean2(value != 0);
        else p.setInt2(value);
        set.storeParameter(p);
    }

    private static void assertSameValues(ParameterSet expected, ParameterSet actual) {
        // The two sets must have the same row count; the rows are then compared by id, and the
        // floats must match exactly, with no tolerance.
        assertEquals(expected.getCount(), actual.getCount());
        for (int id = 0; id < expected.getCount(); id++) {
            Parameter e = expected.getParameter(id), a = actual.getParameter(id);
            String what = "parameter " + id + " " + e.getLabel();
            assertEquals(what, e.getInt2(), a.getInt2());
            assertEquals(what, e.getBoolean2(), a.getBoolean2());
            assertEquals(what, e.getFloat2(), a.getFloat2(), 0f);
        }
    }

    @Test
    public void gridSettingsKeepTheirValuesInABundleAndThePreferences() {
        GridSettings grid = new GridSettings();
        // Eleven values go to ids 0 to 10 in order, including packed lengths in inches and
        // centimetres, one of them negative, which must survive both stores.
        int[] values = {1, 0xff2040ff, 1, LengthUtil.packLength(Length.LengthUnit.uInch, 0.75f), 1,
                LengthUtil.packLength(Length.LengthUnit.uCentimetre, 0.5f),
                LengthUtil.packLength(Length.LengthUnit.uCentimetre, -0.25f), 1, 12, 1, 1};
        for (int id = 0; id < values.length; id++) edit(grid, id, values[id]);

        Bundle state = new Bundle();
        grid.save("Grid", state);
        assertSameValues(grid, GridSettings.create("Grid", state));

        grid.setPreferencesName("EditorGrid");
        // The set is marked dirty before savePreferences, so the save below sees it as changed.
        grid.markDirty();
        grid.savePreferences();
        GridSettings reopened = new GridSettings();
        reopened.setPreferencesName("EditorGrid");
        reopened.loadPreferences();
        assertSameValues(grid, reopened);
        assertTrue(reopened.isSnapToGrid());
        // The 12 among the values above comes back as the divisions, and a 1 comes back as snap to
        // grid switched on.
        assertEquals(12, reopened.getDivisions());
    }
}
