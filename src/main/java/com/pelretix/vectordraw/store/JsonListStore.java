/*
 * Keeps a list of keyed items in memory and persists it as JSON shaped like {"list": [[...],
 * [...]]}, where subclasses convert each item to and from one inner array. The list is loaded on
 * first add or remove, from a subclass-supplied default when built without a file, otherwise from
 * the file, and falls back to an empty list. Successful changes mark the store dirty, and save
 * writes only when dirty, clearing the flag only after a successful write. Every public method
 * synchronizes on the store.
 */
package com.pelretix.vectordraw.store;

import com.pelretix.vectordraw.file.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonListStore<T extends Keyed> {

    protected File file = null;
    protected ItemList<T> list = null;
    protected boolean loadFromDefault = false;
    protected boolean dirty = false;

    /**
     * Without a file, loading relies on createDefaultList and save always returns false.
     */
    protected JsonListStore() {
        this.loadFromDefault = true;
    }

    protected JsonListStore(File file) {
        this.file = file;
    }


    public synchronized boolean add(T item) {
        ensureLoaded();
        if(list != null) {
            boolean result = list.addItem(item);
            if(result) {
                dirty = true;
            }
            return result;
        }
        else {
            return false;
        }
    }

    protected synchronized void ensureLoaded() {
        if (list == null) {
            // Order matters: a default list wins when requested, the file is read only if no
            // default was produced, and an empty list is the final fallback, so list is non-null
            // afterwards.
            if(loadFromDefault) {
                list = createDefaultList();
            }
            if (list == null) {
                loadFromFile();
            }
        }
        if (list == null) {
            list = new ItemList<>();
        }
    }

    /**
     * Does not load first, so before any add, remove or loadFromFile it returns false.
     */
    public synchronized boolean contains(T item) {
        if (list != null) {
            return list.containsItem(item);
        } else {
            return false;
        }
    }

    public abstract T fromJson(JSONArray jsonArray) throws JSONException;

    public abstract JSONArray toJson(T t) throws JSONException;

    public abstract ItemList<T> createDefaultList();

    public synchronized boolean isDirty() {
        return dirty;
    }

    /**
     * Returns true whenever some list is held afterwards, even an earlier one kept because this
     * read failed.
     */
    public synchronized boolean loadFromFile() {
        if (file == null) {
            return false;
        }

        String text = FileUtils.readFileQuietly(file);
        if (text != null) {
            try {
                JSONObject root = new JSONObject(text);
                JSONArray listJson = root.getJSONArray("list");

                if (listJson != null) {
                    // Entries parse into a fresh list that replaces the current one only after
                    // every entry succeeds; a bad entry throws and leaves the previous list in
                    // place.
                    ArrayList<T> newList = new ArrayList<T>();
                    for (int i = 0; i < listJson.length(); i++) {
                        JSONArray obj = listJson.getJSONArray(i);
                        T t = fromJson(obj);
                        // A null from fromJson drops that entry silently.
                        if (t != null) {
                            newList.add(t);
                        }
                    }
                    list = new ItemList<T>(newList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list != null;
    }

    public synchronized boolean remove(T item) {
        ensureLoaded();
        if(list != null) {
            boolean result = list.removeItem(item);
            if(result) {
                dirty = true;
            }
            return result;
        }
        else {
            return false;
        }
    }

    /**
     * Like contains, this does not load first, so it fails until a list exists; only indexes
     * inside the current list are accepted.
     */
    public synchronized boolean set(T item, int index) {
        if(list != null) {
            boolean result = list.setItem(item, index);
            if(result) {
                dirty = true;
            }
            return result;
        }
        else {
            return false;
        }
    }

    public synchronized boolean save() {
        // Returns false without writing when nothing changed, there is no file, or no list was
        // loaded.
        if (isDirty() == false) {
            return false;
        }
        if (file == null) {
            return false;
        }
        if (list == null) {
            return false;
        }
        JSONObject root = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (T item : list.items) {
                JSONArray obj = toJson(item);
                array.put(obj);
            }
            root.put("list", array);
            // The JSON is indented by two spaces; a failed write leaves dirty set so the next save
            // tries again.
            boolean passed = FileUtils.writeFileQuietly(file, root.toString(2));
            if(passed) {
                dirty = false;
            }
            return passed;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
