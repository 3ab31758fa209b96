/*
 * Accumulates XML text in a growable char array and hands it to the optional Writer when flushed.
 * Without a Writer, the text stays in the buffer and is read back with toString. The public write
 * methods return this, so calls chain. Typed values are converted through Float, Integer,
 * HexColours or the unit helpers, and free text goes through a raw-string form whose delimiter is
 * chosen to be absent from the text.
 */
package com.pelretix.vectordraw.document;

import com.pelretix.vectordraw.colourpicker.HexColours;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;
import java.io.Writer;

/**
 * Fast buffered writer for the XML document text; the buffered chars are
 * passed on to an optional Writer when flushed.
 */
public class XmlWriter {

    /**
     * This field is private and set only here, so writeBoolean writes true or false.
     * StringScanner.readBoolean accepts these as well as T/F.
     */
    private boolean verboseBooleans=true;


    Writer out=null;

    char buffer[];
    int count=0;

    public XmlWriter(int init) {
        buffer=new char[init];
    }
    public XmlWriter(int init,Writer out) {

        this(init);
        this.out=out;
    }

    /**
     * Writes R"delim(s)delim", the layout of a C++ raw string literal. With a null delim the form
     * is R"(s)".
     */
    private XmlWriter writeRawString(String s,String delim) {

        if (delim!=null) {
            assert(!s.contains(delim));
        }

        writeChar('R');
        writeChar('"');
        if (delim!=null) writeString(delim); //some string delim
        writeChar('(');
        writeString(s); // the string
        writeChar(')');
        if (delim!=null) writeString(delim); //some string delim
        writeChar('"');
        return this;

    }

    public XmlWriter writeBoolean(boolean b) {

        writeString(verboseBooleans?(b?"true":"false"):(b?"T":"F"));
        return this;
    }
    public XmlWriter writeChar(char c) {

        ensureCapacity(size()+50);
        buffer[count++]=c;
        return this;
    }
    public XmlWriter writeChars(char[] chars) {
        int n = chars.length;
        ensureCapacity(size()+n+50);
        for (int i=0;i<n;i++)
            buffer[count++]=chars[i];
        return this;
    }

    public XmlWriter writeFloat(float f) {

        writeString(Float.toString(f));
        return this;
    }

    /**
     * Example: start '[', delim ',', end ']' and {1f, 2.5f} give [1.0,2.5]. An empty array gives
     * just [].
     */
    public XmlWriter writeFloats(char start,char delim,char end,float[] floats) {


        writeChar(start);
        for (int i=0;i<floats.length;i++) {
            writeFloat(floats[i]);

            if (i<floats.length-1) writeChar(delim);
        }
        writeChar(end);

        return this;


    }
    public XmlWriter writeInts(char start,char delim,char end,int[] ints) {


        writeChar(start);
        for (int i=0;i<ints.length;i++) {
            writeIntValue(ints[i]);

            if (i<ints.length-1) writeChar(delim);
        }
        writeChar(end);

        return this;


    }
    /**
     * Writes the value as a CSS hex colour through HexColours, not as a decimal number; writeInts
     * relies on this.
     */
    public XmlWriter writeIntValue(int i) {

        writeString(HexColours.toCssHex(i));

        return this;
    }
    public XmlWriter writeInt(int i) {

        writeString(Integer.toString(i));
        return this;
    }

    public XmlWriter writeIntPacked(int i) {

        AngleUtil.applyAngle(this,i);
        return this;
    }
    public XmlWriter writeIntCompact(int i) {

        LengthUtil.applyLength(this,i);
        return this;
    }
    public XmlWriter writeIntWide(int i) {

        NumberUtil.applyNumber(this,i);
        return this;
    }

    public XmlWriter writeString(String s) {

        int n = s.length();
        ensureCapacity(size()+n+50);
        for (int i=0;i<n;i++)
            buffer[count++]=s.charAt(i);

        return this;
    }
    /**
     * The delimiter is § if s lacks it, else §¦, else §¦¬ with s.hashCode() appended until it is
     * absent. Example: text containing § but not §¦ is written as R"§¦(text)§¦".
     */
    public XmlWriter writeEscapedString(String s) {


        String delim = "§";
        if (s.contains(delim)) {
            delim+="¦";
            if (s.contains(delim)) {
                delim+="¬";
                // in this horrible situation we now need a new delim that is not in the string
                while (s.contains(delim)) {
                    delim+=s.hashCode(); // a new delim with a hashcode toString appended
                }


            }

        }

        writeRawString(s,delim);
        return this;

    }

    /**
     * Without a Writer, nothing is written and count is kept, so text accumulates for toString.
     * After a write, count resets to 0 and the buffer is reused at its current size.
     */
    public void flush() throws IOException {
        if (out!=null) {
            out.write(buffer,0,count);
            setSize(0);
        }
    }

    public void flushIfHalfFull() throws IOException {
        if (count>buffer.length/2) flush();
    }

    /**
     * Grows to exactly n chars and copies the old contents. The writers ask for the size they need
     * plus 50 spare. Example: with length 100 and count 80, writing 30 chars requests 160, so a
     * 160-char buffer replaces the old one.
     */
    public void ensureCapacity(int n) {
        if (buffer.length<n) { //grow the buffer to n chars
            char[] nb = new char[n];
            for(int i=0;i<buffer.length;i++) nb[i]=buffer[i];
            buffer=nb;
        }
    }
    public int size() {
        return count;
    }

    public void setSize(int count) {

        this.count = count;
    }

    @Override
    public String toString() {

        return new String(buffer,0,count);
    }


}
