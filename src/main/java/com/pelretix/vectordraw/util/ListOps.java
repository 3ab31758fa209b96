/*
 * Reorders one element within a list: one step up or down, to the front, to the end or to a given
 * index. Lookup goes through indexOf and remove, so equals decides which element moves, and an
 * element not in the list leaves the list unchanged.
 */
package com.pelretix.vectordraw.util;

import java.util.ArrayList;
import java.util.List;

public class ListOps {

    public static <E> void moveUp(List<E> list, E ob) {
        int i = list.indexOf(ob);
        // Index 0 is already at the top and -1 means absent; in both cases nothing changes.
        if(i >= 1 && i < list.size()) {
            E swap = list.get(i - 1);
            list.set(i - 1, ob);
            list.set(i, swap);
        }

    }

    public static <E> void moveDown(List<E> list, E ob) {
        int i = list.indexOf(ob);
        // The last element and absent elements are left where they are.
        if(i >= 0 && i < list.size() - 1) {
            E swap = list.get(i + 1);
            list.set(i, swap);
            list.set(i + 1, ob);
        }
    }

    public static <E> void moveToFront(List<E> list, E ob) {
        // The list must not be empty, since get(0) throws otherwise; the identity check skips the
        // remove and insert when the element is already first.
        if(list.get(0) == ob)
            return;
        boolean res = list.remove(ob);
        if(res) {
            list.add(0, ob);
        }

    }

    public static <E> void moveTo(ArrayList<E> list, E ob, int index) {
        boolean res = list.remove(ob);
        if(res) {
            // The index applies to the list after removal, so it must be at most the reduced size.
            list.add(index, ob);
        }
    }

    public static <E> void moveToEnd(List<E> list, E ob) {
        // As with moveToFront, the list must be non-empty.
        if(list.get(list.size() - 1) == ob)
            return;
        boolean res = list.remove(ob);
        if(res) {
            list.add(list.size(), ob);
        }
    }

}
