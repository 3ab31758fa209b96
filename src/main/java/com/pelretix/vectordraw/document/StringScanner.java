/*
 * Scans a String with a single cursor and returns characters as ints, so that -1 can mark the end
 * of the source. reset must be called first to install the source and rewind to the start.
 * readUntil then cuts out the text before a cutoff character, and readBoolean and readInt convert
 * that text.
 */
package com.pelretix.vectordraw.document;

import java.io.IOException;

/**
 * A simple, zero-object utility class  that reads until a single specified character is read, and extracts the substring
 */

public class StringScanner {

    private String source=null;
    private int pos = 0;
    private int length = 0;
    public int advance() {
        if (pos<length) {
            pos++;
            return 1;
        }
        return 0;
    }
    /**
     * Consumes c only when it is the next character. At the end of the source nothing is consumed
     * and false is returned.
     */
    public boolean accept(char c) {
        int p = peek();
        if (p==-1) return false;
        return (p==c && advance()==1);
    }

    public int peek() {
        if (pos<length) {
            return source.charAt(pos);
        }

        return -1;
    }
    public int next() {
        if (pos<length) {
            return source.charAt(pos++);
        }

        return -1;
    }

    /**
     * Accepts both the short T/F and the long true/false spellings. Anything else, including an
     * empty field, throws.
     */
    public boolean readBoolean(char cutoff) throws IOException {
        String val = readUntil(cutoff);
        if ("T".equals(val) || "true".equals(val)) {
            return true;
        } else if ("F".equals(val) || "false".equals(val)) {
            return false;
        } else {
            throw new IOException("readBooleanUntil, Invalid Boolean Statement");
        }
    }
    public int readInt(char cutoff) throws IOException {
        try {
            String val = readUntil(cutoff);
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {

            throw new IOException("readIntUntil: NumberFormatException");
        }
    }
    /**
     * Consumes through the cutoff and returns the text before it, without the cutoff. Example:
     * with source "12,34" at position 0 and cutoff ',', pos ends at 3 and substring(0, 2) gives
     * "12". If the end is reached first it throws, with the position left at the end.
     */
    public String readUntil(char cutoff) throws IOException {
        int n = pos;

        int c = next();
        if (c==-1) {
            throw(new IOException("readUntil: end of source"));
        }
        if (c==cutoff) return ""; // EMPTY STRING check

        boolean done = false;
        while(!done) {
            c = next();
            if (c==-1) throw(new IOException("readUntil: end of source"));
            if (c==cutoff) done = true;
       }



        int l = pos-1-n;
        return source.substring(n,n+l);
    }

    public StringScanner reset(String source) {
        this.source = source;
        pos=0;
        length=source.length();
        return this;
    }
}
