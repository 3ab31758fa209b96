/*
 * Produces names by appending a counter, starting at 1, to a fixed prefix.
 */
package com.pelretix.vectordraw.icon;

public class SequentialNamer {
    private String prefix;
    private int counter = 1;

    public SequentialNamer(String prefix) {
        this.prefix = prefix;
    }

    public String next() {
        return prefix + (counter++);
    }
}
