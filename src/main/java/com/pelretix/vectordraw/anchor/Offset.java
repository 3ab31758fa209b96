/*
 * A mutable pair of floats kept in public fields; the no-argument constructor gives (0, 0), and
 * toString prints the pair as "(first, second)".
 */
package com.pelretix.vectordraw.anchor;

/**
 * A pair of floats, such as an x and y offset or a width and height, held in first and second.
 */
public class Offset {
    public float first;
    public float second;

    public Offset() {
        this(0, 0);
    }

    public Offset(float first, float second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
