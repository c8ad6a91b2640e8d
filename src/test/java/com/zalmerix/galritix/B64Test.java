/*
 * Checks a Base64 codec: round trips, = padding, encoding a slice of an array, line breaks inside
 * encoded text, rejection of characters outside the alphabet, and a spaced hexadecimal dump of
 * bytes.
 */
package com.zalmerix.galritix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class B64Test {
    @Test
    public void encodesAndDecodesWithPaddingForOneAndTwoSpareBytes() {
        assertEquals("TWFu", B64.encode("Man"));
        assertEquals("TWE=", B64.encode("Ma"));
        // Three input bytes make four characters with no padding, two bytes leave one =, and one
        // byte leaves two.
        assertEquals("TQ==", B64.encode("M"));
        assertEquals("Ma", B64.decodeToString("TWE="));
        assertEquals("M", B64.decodeToString("TQ=="));
        byte[] data = { 0, (byte) 0xff, 0x10, (byte) 0x80, 7 };
        assertArrayEquals(data, B64.decode(B64.encode(data)));
        // Five bytes are one full group of three, AP8Q, then two spare bytes giving gAc=.
        assertEquals("AP8QgAc=", B64.encode(data));
        // Encodes the three bytes from index 1, ff 10 80, a full group, so no padding.
        assertEquals("/xCA", B64.encode(data, 1, 3));
        // A lone newline inside the text is skipped when decoding.
        assertEquals("Man", B64.decodeToString("TW\nFu"));
    }

    @Test
    public void aCharacterOutsideTheAlphabetGivesNull() {
        assertNull(B64.decode("TW!u"));
        // A carriage return before the newline makes the whole decode give null, though a lone
        // newline is accepted.
        assertNull(B64.decodeToString("TWFu\r\nTWFu"));
    }

    @Test
    public void byteArrayToStringWritesSpacedHex() {
        // Each byte becomes two upper-case hex digits followed by a space, including after the
        // last.
        assertEquals("1F A0 ", B64.byteArrayToString(new byte[] { 0x1f, (byte) 0xa0 }));
    }
}
