/*
 * Holds keyed items in an ArrayList with helpers to look them up, replace and remove them.
 * Membership checks compare instances, while index lookup, key-based removal and sorting compare
 * the strings returned by getKey.
 */
package com.pelretix.vectordraw.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ItemList<T extends Keyed> {
    protected ArrayList<T> items;

    public ItemList() {
        this.items = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so later changes through either reference are shared.
     */
    public ItemList(ArrayList<T> items) {
        this.items = items;
    }

    protected boolean addItem(T item) {
        return items.add(item);
    }

    public boolean containsItem(T item) {
        for(T i : items) {
            // Compares references, so an equal-keyed but distinct instance is not found.
            if(i == item) {
                return true;
            }
        }
        return false;
    }

    public T getItem(int i) {
        return items.get(i);
    }

    public int indexOf(T item) {
        int index = -1;
        // The loop does not stop at the first match, so with keys [a, b, a] a lookup of a returns
        // 2; -1 means no key matched.
        for(int i = 0; i < size(); i++) {
            if(getItem(i).getKey().equals(item.getKey())) {
                index = i;
            }
        }
        return index;
    }

    protected T removeItemAt(int index) {
        // Indexes outside the list, including -1 from a failed lookup, return null instead of
        // throwing.
        if(index >= 0 && index <= size() - 1) {
            T item = items.remove(index);
            return item;
        }
        return null;
    }

    /**
     * Removes the entry with the same key, which may be a distinct instance, and reports true
     * whenever an entry was removed.
     */
    protected boolean removeItem(T item) {
        int index = indexOf(item);
        // A missing key gives index -1, so nothing is removed and false results.
        T removed = removeItemAt(index);
        return removed != null;
    }

    protected boolean setItem(T item, int index) {
        if(index >= 0 && index < items.size()) {
            items.set(index, item);
            return true;
        }
        else {
            return false;
        }
    }

    public int size() {
        return items.size();
    }

    public void sortByKey() {
        Collections.sort(items, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                // Uses the case-sensitive natural order of String, so "B" sorts before "a"; a null
                // key throws.
                return lhs.getKey().compareTo(rhs.getKey());
            }
        });
    }


}
