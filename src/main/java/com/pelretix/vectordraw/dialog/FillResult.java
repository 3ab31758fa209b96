/*
 * A shared, mutable slot for one Fill; the field stays null until someone assigns it.
 */
package com.pelretix.vectordraw.dialog;

import com.pelretix.vectordraw.fill.Fill;

/**
 * Mutable holder for a Fill, so that code with access only to this object can read or replace the
 * selection.
 */
public class FillResult {

    public Fill selection;
}
