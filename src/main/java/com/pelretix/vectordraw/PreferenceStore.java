/*
 * Base for settings objects backed by a named SharedPreferences file: subclasses map fields to
 * keys in readPreferences and writePreferences and call markDirty on change. Nothing loads or
 * saves until setPreferencesName has set the file name, and savePreferences writes only when
 * dirty.
 */
package com.pelretix.vectordraw;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferenceStore {
    private boolean dirty = false;
    private String preferencesName=null;

    public void markDirty(){
        dirty = true;
    }

    public void loadPreferences(){
        if (preferencesName == null) return;
        final SharedPreferences preferences = App.getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (readPreferences(preferences)) dirty = false;
    }

    public abstract boolean readPreferences(SharedPreferences preferences);

    public abstract boolean writePreferences(SharedPreferences.Editor editor);


    public void savePreferences(){
        if ((preferencesName == null) || (!dirty)) return;
        final SharedPreferences preferences = App.getContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (preferences==null) return;
        final SharedPreferences.Editor editor = preferences.edit();
        if (!writePreferences(editor)) return;
        // commit returns false on failure, which leaves the store dirty so the next save tries
        // again.
        dirty = !editor.commit();
    }

    public void setPreferencesName(String name){
        preferencesName = name;
    }

}
