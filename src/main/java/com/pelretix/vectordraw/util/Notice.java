/*
 * Holds one message string, fixed when the notice is made.
 */
package com.pelretix.vectordraw.util;

/**
 * A message handed to the editor as a result; App.showNotice shows its text.
 */
public class Notice {
    private final String text;

    public Notice(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
