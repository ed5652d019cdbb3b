/*
 * Checks the IFF stream pair byte for byte: values written by IFFOutputStream must produce an
 * exact big-endian, length-prefixed layout that IFFInputStream reads back, and bad input must fail
 * with the right exception type.
 */
package com.tormemex.fileconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class IFFStreamTest {

    private static IFFInputStream reader(byte[] data) {
        return new IFFInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void writesBigEndianWordsAndLengthPrefixedValuesThatReadBack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IFFOutputStream os = new IFFOutputStream(bytes);
        os.writeNetworkLong(0x01020304);
        os.writeString("\u00e9");
        os.writeString(null);
        os.writeBlob(new byte[] { 9, 8, 7, 6 }, 1, 2);
        // Each write maps to these bytes: the word as 1 2 3 4, é as length 2 plus UTF-8 c3 a9,
        // null as a bare zero length, and the slice at offset 1, count 2 as length 2 then 8 7.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 0, 0, 0, 2, (byte) 0xc3, (byte) 0xa9, 0, 0, 0, 0,
                0, 0, 0, 2, 8, 7 }, bytes.toByteArray());

        IFFInputStream is = reader(bytes.toByteArray());
        assertEquals(0x01020304, is.readNetworkLong());
        assertEquals("\u00e9", is.readString());
        // A null written as length zero reads back as the empty string.
        assertEquals("", is.readString());
        assertArrayEquals(new byte[] { 8, 7 }, is.readBlob());
    }

    @Test
    public void rejectsNegativeLengthsAndStreamsThatEndEarly() throws IOException {
        try {
            // The word 0xfffffffe is length -2; it must raise a plain IOException, and an
            // EOFException fails the test.
            reader(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe }).readBlob();
            fail("negative length accepted");
        } catch (EOFException e) {
            fail("negative length read as end of stream");
        } catch (IOException e) {
            // expected
        }
        // The first array ends inside the length word; the second declares 3 bytes but supplies 2.
        byte[][] truncated = { { 0, 0 }, { 0, 0, 0, 3, 1, 2 } };
        for (byte[] data : truncated) {
            try {
                reader(data).readBlob();
                fail("truncated stream accepted");
            } catch (EOFException e) {
                // expected
            }
        }
    }
}
