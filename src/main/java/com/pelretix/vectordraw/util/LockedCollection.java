/*
 * Declares a keyed collection whose values are produced on demand through load, with adding,
 * lookup, removal, key listing and iteration.
 */
package com.pelretix.vectordraw.util;

import java.util.ArrayList;
import java.util.Iterator;

public interface LockedCollection<K,V> {
    public boolean add(K content);
    public V get(K key);
    /**
     * Lazy load value
     * @param key
     * @return
     */
    public V load(K key);
    public boolean remove(K Key);
    public ArrayList<K> keys();
    public Iterator<K> iterator();
    public Object backingMap();
}
