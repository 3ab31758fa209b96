/*
 * Supplies the string key ItemList uses to find, remove and sort items.
 */
package com.pelretix.vectordraw.store;

public interface Keyed {
    public String getKey();
}
