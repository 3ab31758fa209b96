/*
 * Walks every id of a set in order and moves each value, by its ParameterType, to or from a Bundle
 * or SharedPreferences; ids whose getParameter returns null are skipped, and kinds play no part
 * here. The key for id 3 under prefix "grid" is "grid.3", so two sets need different prefixes to
 * share one Bundle or one preferences file.
 */
package com.pelretix.vectordraw.editors;

import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Saves the values of a ParameterSet to a Bundle or the preferences and loads them back, each
 * under prefix + "." + id. Loading goes through storeParameter, so the set reacts as to an edit.
 */
public class ParameterStorage {

	public static void saveToBundle(ParameterSet set, String prefix, Bundle bundle) {
		for (int id = 0; id < set.getCount(); ++id) {
			Parameter p = set.getParameter(id);
			if (p == null) continue;
			String key = prefix + "." + id;
			switch (p.getType()) {
				case Int: bundle.putInt(key, p.getInt2()); break;
				case Float: bundle.putFloat(key, p.getFloat2()); break;
				case Boolean: bundle.putBoolean(key, p.getBoolean2()); break;
				case String: bundle.putString(key, p.getString2()); break;
			}
		}
	}

	public static void loadFromBundle(ParameterSet set, String prefix, Bundle bundle) {
		for (int id = 0; id < set.getCount(); ++id) {
			Parameter p = set.getParameter(id);
			if (p == null) continue;
			String key = prefix + "." + id;
			switch (p.getType()) {
				// The parameter's current value is the default, so a missing key keeps it; the
				// setter may still clamp or round what was saved.
				case Int: p.setInt2(bundle.getInt(key, p.getInt2())); break;
				case Float: p.setFloat2(bundle.getFloat(key, p.getFloat2())); break;
				case Boolean: p.setBoolean2(bundle.getBoolean(key, p.getBoolean2())); break;
				case String: p.setString2(bundle.getString(key, p.getString2())); break;
			}
			// Called for every parameter, changed or not, so the set receives each value once.
			set.storeParameter(p);
		}
	}

	public static void saveToEditor(ParameterSet set, String prefix, SharedPreferences.Editor editor) {
		for (int id = 0; id < set.getCount(); ++id) {
			Parameter p = set.getParameter(id);
			if (p == null) continue;
			String key = prefix + "." + id;
			switch (p.getType()) {
				// The editor only collects the values; the caller still has to commit or apply it.
				case Int: editor.putInt(key, p.getInt2()); break;
				case Float: editor.putFloat(key, p.getFloat2()); break;
				case Boolean: editor.putBoolean(key, p.getBoolean2()); break;
				case String: editor.putString(key, p.getString2()); break;
			}
		}
	}

	public static void loadFromPreferences(ParameterSet set, String prefix, SharedPreferences prefs) {
		for (int id = 0; id < set.getCount(); ++id) {
			Parameter p = set.getParameter(id);
			if (p == null) continue;
			String key = prefix + "." + id;
			switch (p.getType()) {
				case Int: p.setInt2(prefs.getInt(key, p.getInt2())); break;
				case Float: p.setFloat2(prefs.getFloat(key, p.getFloat2())); break;
				case Boolean: p.setBoolean2(prefs.getBoolean(key, p.getBoolean2())); break;
				case String: p.setString2(prefs.getString(key, p.getString2())); break;
			}
			set.storeParameter(p);
		}
	}
}
