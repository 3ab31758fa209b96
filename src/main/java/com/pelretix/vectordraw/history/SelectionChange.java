/*
 * A history state that only stores a layer as its selection and keeps every base-class default.
 */
package com.pelretix.vectordraw.history;

import com.pelretix.vectordraw.layer.Layer;

public class SelectionChange extends HistoryState {
    private final Layer selection;

    public SelectionChange(ChangeHistory history, Layer selection) {
        super(history);
        this.selection = selection;
    }

    public Layer getSelection() {
        return selection;
    }
}
