/*
 * Names the three places an arrowhead can sit on a line, each with an offset and a display label.
 */
package com.pelretix.vectordraw.arrowhead;

public enum LinePosition {
    A(0), M(1), B(2);

    final int offset;

    public static int count() {
        return 3;
    }

    LinePosition(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public final static LinePosition all[] = {A, M, B};
    public final static String labels[] = {"Start", "Middle", "End"};
}
