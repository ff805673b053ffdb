package com.cydelor.lib;

import java.util.Arrays;

/**
 * <p>Encodes and decodes to and from Base64 notation using the standard alphabet.</p>
 */
public final class Base64Codec {

    /** The first ALPHABET value ('A') */
    private static final int    FROM_ALPHA = 'A';
    /** The first alternate ALPHABET value ('a') */
    private final static int    FROM_ALPHA_ALT = 'a';

    /**
     * Built once in the static block and shared by every call.
     */
    private final static char[] ALPHABET;
    /**
     * Maps each char code below 256 to its 6-bit value, or -1 when the char is outside the
     * alphabet. '=' maps to 0, so padding decodes as zero bits.
     */
    private final static int[]  DECODE_TABLE = new int[256];

    static {
        char altSigns[] = new char[] {'+', '/'};
        ALPHABET = new char[64];

        // Alphabet order: A-Z are 0-25, a-z are 26-51, digits are 52-61, then '+' and '/'.
        for( int i = 0; i < 26; i++ ) {
            ALPHABET[i] = (char)(FROM_ALPHA + i);
            ALPHABET[26 + i] = (char)(FROM_ALPHA_ALT + i);
        }
        for( int i = 52; i < 62; i++ ) {
            ALPHABET[i] = (char)('0' + i - 52);
        }
        ALPHABET[62] = altSigns[0];
        ALPHABET[63] = altSigns[1];

        Arrays.fill( DECODE_TABLE, -1 );
        for( int i = 0; i < ALPHABET.length; i++ ) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
        DECODE_TABLE['='] = 0;
    }   // end of static initializer


    /**
     * Encodes a byte array into Base64 notation.
     *
     * @param source The data to convert
     */
    private final static char[] encodeToChars( byte[] source, boolean lineSep ) {
        // Get the number of line breaks and the final size of the encoded array

        int len = (source != null ? source.length : 0);
        // Null or empty input gives an empty array.
        if( len == 0 )
            return new char[0];

        // Four chars for every started group of three bytes. For 10 bytes: ((9 / 3) + 1) << 2 =
        // 16.
        int len43 = (len - 1) / 3 + 1 << 2;
        // With line breaks, a CRLF follows every 76 chars except at the end. 80 chars add (79 /
        // 76) * 2 = 2.
        char[] outBuff = new char[len43 + (lineSep ? ((len43 - 1) / 76) << 1 : 0)]; // Main 4:3

        int d = 0;
        int e = 0;
        // Bytes covered by whole three-byte groups; 10 gives 9.
        int len2 = len / 3 * 3;
        int lineLength = 0;

        while( d < len2 ) {

            int inBuff =
                    (source[d++] & 0xFF) << 16 | (source[d++] & 0xFF) << 8 | source[d++] & 0xFF;

            outBuff[e++] = ALPHABET[inBuff >>> 18 & 0x3f];
            outBuff[e++] = ALPHABET[inBuff >>> 12 & 0x3f];
            outBuff[e++] = ALPHABET[inBuff >>> 6 & 0x3f];
            outBuff[e++] = ALPHABET[inBuff & 0x3f];

            if( lineSep ) {
                lineLength++; // Keep track of how many we've written

                // for this line. If full, break line and
                // reset
                // counter.

                if( lineLength == 19 && // Line full?
                        e < outBuff.length - 2 ) { // More data?
                    // 19 groups of 4 make 76 chars. No CRLF is written after the last group.
                    outBuff[e++] = '\r';
                    outBuff[e++] = '\n';
                    lineLength = 0; // Start counting again
                } // end if: at line end
            } // end if: line breaking
        } // end while: each piece of array

        // Pad and encode last bits of source, if there were any
        if( d < len ) {
            // Left-aligns the one or two leftover bytes in 18 bits, so the top 6-bit groups can be
            // read off. One byte yields two chars and "==". Two bytes yield three chars and "=".
            int lastLen = len - d;
            int inBuff =
                    ((lastLen > 1 ? source[len - 1] & 0xFF : 0) << 2) | ((source[d] & 0xFF) << 10);

            // Written at the very end of outBuff, after any line breaks.
            outBuff[outBuff.length - 4] = ALPHABET[inBuff >> 12];
            outBuff[outBuff.length - 3] = ALPHABET[inBuff >>> 6 & 0x3f];
            outBuff[outBuff.length - 2] = lastLen > 1 ? ALPHABET[inBuff & 0x3f] : '=';
            outBuff[outBuff.length - 1] = '=';

        } // end if: some padding needed

        return outBuff;
    } // end encodeToChars


    /**
     * Encodes a byte array into Base64 notation. Does not GZip-compress data.
     *
     * @param source The data to convert
     */
    public final static String encode( byte[] source, boolean gzipCompress ) {
        // gzipCompress is ignored, and the output never has line breaks.
        return new String(encodeToChars(source, false));
    }  // end encode


    /*
     * ******** D E C O D I N G M E T H O D S ********
     */


    /**
     * Decodes Base64 content in string format and returns the decoded byte
     * array.
     *
     * @param s The Base64 encoded data
     * @return decoded data
     */
    public final static byte[] decode( String s ) {
        final int len = s != null ? s.length() : 0;

        if( len == 0 )
            return new byte[0];

        int nonAlphabetCnt = 0;
        int i;

        final byte[] bArray;
        
        for( i = 0; i < len; i++ ) {
            // Chars outside the table are counted here and skipped while decoding.
            if( valueOf(s.charAt(i)) < 0 ) {
                nonAlphabetCnt++;
            }
        }

        // Returns null unless the alphabet chars, padding included, form whole groups of four.
        if ( (len - nonAlphabetCnt) % 4 != 0) {
            return null;
        }

        int padCount = 0;
        // Walks back from the end, counting '=' until it meets a char whose value is above zero.
        for( i = len; i > 1; i-- ) {
            if( valueOf(s.charAt(i - 1)) > 0 ) {
                break;
            }
            if( s.charAt(i - 1) == '=' ) {
                padCount++;
            }
        }
        // Each four chars give three bytes, minus one per '='. "QUI=" gives (4 * 6 >> 3) - 1 = 2.
        bArray = new byte[((len - nonAlphabetCnt) * 6 >> 3) - padCount];

        int sIx = 0;
        for( i = 0; i < bArray.length; ) { // Start decoding
            int o = 0;
            // Packs four alphabet chars into 24 bits, the first char highest. Skipped chars do not
            // count toward the four.
            for(int b = 0; b < 4; b++) {
                int j = valueOf(s.charAt(sIx++));
                if(j >= 0) {
                    o |= j << 18 - b * 6;
                } else {
                    b--;
                }
            }
            // Writing stops at bArray.length, so bytes from padding are never stored.
            bArray[i++] = (byte) (o >> 16);
            if (i >= bArray.length) {
                break;
            }
            bArray[i++] = (byte) (o >> 8);
            if (i >= bArray.length) {
                break;
            }
            bArray[i++] = (byte) o;
        }

        return bArray;
    } // end decode

    /** The 6-bit value of c, or -1 when c is outside the alphabet, chars above 255 included. */
    private final static int valueOf( char c ) {
        return c < DECODE_TABLE.length ? DECODE_TABLE[c] : -1;
    }

}   // end class Base64Codec
