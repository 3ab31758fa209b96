/*
 * Tokenizes character input from a Reader for a text format of delimited fields and raw string
 * literals. Unread characters sit in buffer between pos and end; peek and next refill it when it
 * runs dry, while acceptSequence, acceptPrefix and findBefore inspect buffer directly. readUntil
 * and readUntilSequence copy one token into tokenBuffer and consume its terminator, so a token
 * plus its terminator must fit there. The int, float, boolean, colour and array readers parse the
 * strings these two return and turn each match or parse failure into an IOException.
 */
package com.pelretix.vectordraw.document;

import com.pelretix.vectordraw.colourpicker.HexColours;

import java.io.IOException;
import java.io.Reader;

public class TokenReader {
    /**
     * tokenBuffer's size caps a single token: with the default 2048 and a one-char terminator, the
     * longest token is 2047 characters.
     */
    private char[] buffer,tokenBuffer;

    /**
     * pos is the next unread index and end is one past the last valid char, so the unread text is
     * buffer[pos..end).
     */
    private int pos=0,end=0,mark=-1;
    private Reader reader;

    public TokenReader( Reader reader ) {
        this( reader, 8192, 2048 );

    }
    public TokenReader( Reader reader, int bufferSize, int tokenBufferSize ) {
        this.reader = reader;
        buffer = new char[bufferSize];
        tokenBuffer = new char[tokenBufferSize];
    }

    /**
     * Throws if amount exceeds the buffer size. Otherwise it moves the unread tail to index 0 and
     * makes one read into the rest, so it reports false when that single call delivers too few
     * characters. Example: size 8192, pos 8190, end 8192 and amount 4 moves 2 chars to the front,
     * sets pos 0 and end 2, then reads up to 8190 more.
     */
    private boolean ensureAvailable( int amount ) throws IOException {
        if( buffer.length < amount )
            throw new IOException( "Buffer size too small" );

        int numLeft = end - pos;
        if( numLeft < amount ) {
            System.arraycopy( buffer, pos, buffer, 0, numLeft );
            pos=0;
            end=numLeft;

            int bytes = reader.read( buffer, numLeft, buffer.length - numLeft );
            if( bytes > 0 ) {
                end += bytes;
            }
        }
        if( end - pos >= amount )
            return true;

        return false;
    }

    /**
     * Called only with the buffer empty; at end of input it returns -1 and leaves pos equal to
     * end, so peek and next keep reporting -1.
     */
    private int fillBuffer() throws IOException {
        com.pelretix.vectordraw.App.check( pos == end );

        int bytes = reader.read( buffer, 0, buffer.length );
        if( bytes > 0 ) {
            pos=0;
            end = bytes;
            return bytes;
        }
        return -1;
    }

    /**
     * Returns the text before the next ch and consumes ch as well; an immediate ch gives "".
     * Example: input "12,x" with ',' stores '1', '2' and ',' so idx ends at 3, and the first idx-1
     * chars give "12", with 'x' left unread.
     */
    public String readUntil( char ch ) throws IOException {
            int chNew = next();
            if( chNew == -1 )
                throw new IOException( "readUntil: end of file" );

            if( chNew == ch ) {
                return "";
            }

            int idx=0;
            com.pelretix.vectordraw.App.check( tokenBuffer != null && tokenBuffer.length > 0 );
            tokenBuffer[idx++] = (char)chNew;
            while( chNew != ch && idx < tokenBuffer.length ) {
                chNew = next();
                if( chNew == -1 )
                    throw new IOException( "readUntil: end of file" );
                tokenBuffer[idx++] = (char)chNew;
            }
            if( chNew != ch )
                throw new IOException( "Buffer Length Exceeded without matching terminator" );

            return new String( tokenBuffer, 0, idx-1 );
    }


    /**
     * Works like readUntil but ends on a multi-character sequence, which is consumed and cut off
     * through idx - cSeq.length. After a mismatch, matching restarts at 1 if the char equals
     * cSeq[0] and at 0 otherwise. Example: cSeq )" on input ab)" completes at the fourth char, so
     * idx is 4 and the result is "ab".
     */
    public String readUntilSequence( char[] cSeq ) throws IOException {
        com.pelretix.vectordraw.App.check( cSeq != null );
        int chNew = next();
        if( chNew == -1 )
            throw new IOException( "readUntil: end of file" );

        if( cSeq.length == 1 && chNew == cSeq[0] ) {
            return "";
        }

        int idx = 0;
        int idxSearchSequence = 0;

        com.pelretix.vectordraw.App.check( tokenBuffer != null && tokenBuffer.length > 0 );
        tokenBuffer[ idx++ ] = (char) chNew;
        if( chNew == cSeq[ idxSearchSequence ] )
            idxSearchSequence++;

        boolean foundTerminator = false;
        
        while( !foundTerminator && idx < tokenBuffer.length ) {
            chNew = next();
            if( chNew == -1 )
                throw new IOException( "readUntil: end of file" );
            tokenBuffer[ idx++ ] = (char) chNew;

            if( chNew == cSeq[ idxSearchSequence ] ) {
                idxSearchSequence++;
                if( idxSearchSequence == cSeq.length ) {
                    foundTerminator = true;
                }
            } else {

                //
                // look on next character from beginning of search sequence
                //
                if( chNew == cSeq[ 0 ] )
                    idxSearchSequence = 1;
                else
                    idxSearchSequence = 0;
            }
        }

        if( !foundTerminator )
            throw new IOException( "Buffer length exceeded without matching terminator" );

        return new String(tokenBuffer, 0, idx - cSeq.length );
    }

    /**
     * Reads a raw literal of the form R"delim(text)delim" and returns text. Example: R"x(a)b)x"
     * yields delimiter x, terminator )x" and result a)b, because the first ')' is followed by 'b',
     * which resets the match. Errors from the inner reads come back wrapped with this method's
     * prefix.
     */
    public String readWrappedString() throws IOException {
        if( !acceptChar( 'R' ) )
            throw new IOException( "readWrappedString: Invalid Raw Literal" );
        if( !acceptChar( '"' ) )
            throw new IOException( "readWrappedString: Invalid Raw Literal" );

        try {
            char[] cSequence;
            String sUntil = readUntil( '(' );

            StringBuilder sb = new StringBuilder();
            sb.append( ")" )
              .append( sUntil )
              .append( "\"" );

            // terminator of the raw literal: )delimiter"
            cSequence = sb.toString().toCharArray();
            return readUntilSequence( cSequence );

        } catch( IOException e ) {
            throw new IOException( "readWrappedString: Invalid Raw Literal, " + e.toString() );
        } 

    }

    public String readWrappedStringUntilChar( char ch ) throws IOException {
       String result = readWrappedString();
       if( acceptChar( ch ) == false )
            throw new IOException( "readWrappedStringUntil: couldn't match character" );

       return result;
    }

    public String readWrappedStringUntilSequence( char[] c ) throws IOException {
       String result = readWrappedString();
       if( acceptSequence( c ) == false )
            throw new IOException( "readWrappedStringUntil: couldn't match character" );

       return result;
    }

    public void setMark( int idx ) {
        mark = idx;
    }

    /**
     * Only looks ahead, returning true when the next char is T, F, t or f; readBooleanUntil
     * accepts only the exact words T, true, F and false.
     */
    public boolean peekBoolean() throws IOException {
        int ch = peek();

        if( 'T' == ch || 'F' == ch || 'f' == ch || 't' == ch )
            return true;
        return false;
    }

    public int advance() {
        if( pos < end ) {
            pos++;
            return 1;
        }
        return 0;
    }

    /**
     * Consumes the char only when it matches; at end of input or on a mismatch nothing is
     * consumed.
     */
    public boolean acceptChar( char ch ) throws IOException {
        int c = peek();
        if( c == -1 )
            return false;

        if( c == ch ) {
            if( advance() == 1 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares straight against the buffer and refills it when it runs out partway. Characters
     * matched before a mismatch stay consumed, so a false result can leave pos moved, whereas
     * acceptPrefix consumes nothing unless the whole prefix matches.
     */
    public boolean acceptSequence( char[] s ) throws IOException {
        int numLeftToMatch = s.length;
        int start=0;

        while( numLeftToMatch > 0 ) {

            //
            // match what remains against the buffered characters
            //
            int numMatchInBuffer = end - pos;

            if( numMatchInBuffer >= numLeftToMatch )
                numMatchInBuffer = numLeftToMatch;

            int i = 0;
            while( i < numMatchInBuffer ) {
                if( s[i + start] != buffer[pos] ) return false;
                pos++;
                i++;
            }
            start += i;
            numLeftToMatch -= i;

            if( numLeftToMatch > 0 ) {
                if( pos == end ) {
                    if(  fillBuffer() == -1 )
                      return false;
                }
            }
        }
        return true;
    }

    public int getMark() {
        return mark;
    }

    /**
     * Skips any run of chars from the set and returns the count; i resets to 0 after each skip so
     * the whole set is tried again. Example: the set {' ', '\n'} on "\n  x" skips 3 and stops at
     * 'x'. At end of input peek gives -1, which matches no char.
     */
    public int skipChars( char[] chars ) throws IOException {
        int numSkippedTotal = 0;
        if( chars != null ) {
            int numSkipped;
            int i=0;
            while( i < chars.length ) {
                if( peek() == chars[i] ) {
                    numSkipped = advance();
                    numSkippedTotal += numSkipped;
                    i=0;
                } else
                    i++;
            }
        }
        return numSkippedTotal;
    }


    public boolean acceptPrefix( char[] prefix ) throws IOException {
        if( ensureAvailable( prefix.length ) ==false )
          return false;
        for( int i=0;i<prefix.length;i++ ) {
            if( buffer[i + pos] != prefix[i] )
                return false;
        }
        pos += prefix.length;
        return true;
    }

    /**
     * Scans up to lengthMax chars ahead without consuming any and returns true if chFind occurs
     * before chStop. When fewer than lengthMax chars can be buffered it returns false without
     * scanning.
     */
    public boolean findBefore( char chFind, char chStop, int lengthMax ) throws IOException {
        if( ensureAvailable( lengthMax ) ==false )
          return false;

        int idx=0;
        while( idx < lengthMax ) {
            char ch = buffer[pos+idx];
            if( ch == chFind ) {
                return true;
            }

            if( ch == chStop )
                return false;

            idx++;
        }
        return false;
    }



    public int peek() throws IOException {
        if( pos >= end ) {
            if( fillBuffer() == -1 )
                return -1;
        }

        return buffer[pos];
    }

    public int next() throws IOException {
        if( pos >= end ) {
            if( fillBuffer() == -1 )
                return -1;
        }

        return buffer[pos++];
    }

    // returns null when the prefix is not matched
    public String readBetween( char[] cPrefix, char[] cSuffix ) throws IOException {
        if( acceptSequence( cPrefix ) == false )
            return null;
        return readUntilSequence( cSuffix );
    }

    public boolean readBooleanUntil( char ch ) throws IOException {
        String str = readUntil( ch );
        if( "T".equals( str ) || "true".equals( str ) )
            return true;

        if( "F".equals( str ) || "false".equals( str ) )
            return false;

        throw new IOException( "readBooleanUntil, Invalid Boolean Statement" );
    }

    public boolean readBooleanUntilSequence( char[] cA ) throws IOException {
        String str = readUntilSequence( cA );
        if( "T".equals( str ) || "true".equals( str ) )
            return true;

        if( "F".equals( str ) || "false".equals( str ) )
            return false;

        throw new IOException( "readBooleanUntil, Invalid Boolean Statement" );
    }


    /**
     * Consumes chPrefix, then splits the text before chTerminator on ch and parses each field.
     * Example: "(1.5,2)" with '(', ',' and ')' gives {1.5, 2.0}. String.split treats ch as a
     * regular expression and drops trailing empty fields, and empty content "()" yields one empty
     * field, which fails to parse.
     */
    public float[] readFloatArray( char chPrefix, char ch, char chTerminator ) throws IOException {
        if( acceptChar( chPrefix ) == false ) {
            throw new IOException( "readFloatArray: Expected Character '" + chPrefix + "' not found" );
        }

        String str = readUntil( chTerminator );
        String[] strArray = str.split( String.valueOf( ch ) );

        float[] pt = new float[strArray.length];

        int i=0;
        while( i < strArray.length ) {
            try {
                pt[i] = Float.parseFloat( strArray[i] );
            } catch( NumberFormatException e )
            {
                throw new IOException( "readFloatArray: NumberFormatException" );
            }
            i++;
        }
        return pt;
    }

    public float readFloatBetween( char[] cp, char[] ca ) throws IOException {
        try {
            // readBetween returns null when the prefix does not match; Float.parseFloat(null) then
            // throws NullPointerException, which is reported as an IOException.
            return Float.parseFloat( readBetween( cp, ca ) );
        } catch( NumberFormatException | NullPointerException e )
        {
            throw new IOException( "readFloatArray: NumberFormatException" );
        }
    }

    public float readFloatUntil( char ch ) throws IOException {
        float result=0f;
        try {
            result = Float.parseFloat( readUntil( ch ) );
        } catch( NumberFormatException e )
        {
            throw new IOException( "readFloatUntil: NumberFormatException " + e.toString() );
        }
        return result;
    }


    /**
     * Splits fields like readFloatArray, but a field starting with '#' goes to HexColours.parseHex
     * and any other field to Integer.parseInt.
     */
    public int[] readIntArray( char cPrefixParenthesis, char ch, char chTerminator ) throws IOException {
        if( acceptChar( cPrefixParenthesis ) == false )
            throw new IOException( "readIntArray: Expected Character '" + cPrefixParenthesis + "' not found" );

        String str = readUntil( chTerminator );

        String[] strArray = str.split( String.valueOf( ch ) );

        int[] pt = new int[strArray.length];
        for( int i=0;i<strArray.length;i++ ) {
            try {
                // just look for #
                if( strArray[i].charAt(0) == '#' ) {
                    // The exact field "#0" is mapped to the fixed value 0xFF000000 without calling
                    // parseHex.
                    if( (strArray[i].length() == 2) && (strArray[i].charAt(1) == '0') ) {
                            // invalid hex colour
                            pt[i] = 0xFF000000;
                    } else {
                        pt[i] = HexColours.parseHex( strArray[i] );
                    }

                } else {
                    pt[i] = Integer.parseInt( strArray[i] );
                }
            } catch( NumberFormatException e ) {
                throw new IOException( "readHexColourArray: NumberFormatException, " + e.getMessage() );
            } catch( IllegalArgumentException e )
            {
                throw new IOException( "readHexColourArray: IllegalArgumentException, " + e.getMessage() );
            }
        }
        return pt;
    }


    public int readColourUntil( char cTerminator ) throws IOException {
        String str;
        try {
            str = readUntil( cTerminator );
            if( str.charAt(0) == '#' ) {
                return HexColours.parseHex( str );
            } else {
                return Integer.parseInt( str );
            }
        } catch( NumberFormatException e )
        {
            throw new IOException( "readHexColourArray: NumberFormatException, " + e.getMessage() );
        } catch( IllegalArgumentException e )
        {
            throw new IOException( "readHexColourArray: IllegalArgumentException, " + e.getMessage() );
        }

    }




    public int readIntUntil( char ch ) throws IOException {
        int result = 0;
        try {
            result = Integer.parseInt( readUntil( ch ) );
        } catch( NumberFormatException e )
        {
            throw new IOException( "readIntUntil: NumberFormatException " + e.toString() );
        }
        return result;
    }

    /**
     * Parses the text before cSuffix as an int; the suffix is consumed and no prefix is read.
     */
    public int readIntBetween( char[] cSuffix ) throws IOException {
        int result=0;

        try {
            result = Integer.parseInt( readUntilSequence( cSuffix ));
        } catch( NumberFormatException e )
        {
            throw new IOException( "readIntUntil[]: NumberFormatException" );
        }
        return result;
    }



    /**
     * Like readParsedUntil and readDecimalUntil, it consumes the text before ch together with ch
     * and returns the helper parser's result unchanged.
     */
    public int readCodeUntil( char ch ) throws IOException {
        String s = readUntil( ch );
        return com.pelretix.vectordraw.units.AngleUtil.parseAngleSymbol( s );
    }

    public int readParsedUntil( char ch ) throws IOException {
        String s = readUntil( ch );
        return com.pelretix.vectordraw.units.LengthUtil.parseLength( s );
    }

    public int readParsedBetween( char[] cBack ) throws IOException {
        String s = readUntilSequence( cBack );
        return com.pelretix.vectordraw.units.LengthUtil.parseLength( s );
    }


    public int readDecimalUntil( char ch ) throws IOException {
        String s = readUntil( ch );
        return com.pelretix.vectordraw.units.NumberUtil.parseTrimmedNumber( s );
    }

}
