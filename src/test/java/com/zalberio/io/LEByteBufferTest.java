/*
 * Checks that LEByteBuffer reads primitive values from a byte array with the least significant
 * byte first. It also checks that reset and skipBytes move the read position, and that a read or
 * skip past the end raises EOFException.
 */
package com.zalberio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.junit.Test;

public class LEByteBufferTest {

    @Test
    public void readsLittleEndianValues() throws EOFException {
        // Traced by value: 0x34 0x12 reads as char 0x1234, 0xff 0xff as short -1, and 04 03 02 81
        // as int 0x81020304. The last eight bytes form 0x3ff0000000000000, the double 1.0.
        LEByteBuffer buffer = new LEByteBuffer(new byte[] {
            1, (byte) 0xff, 0x34, 0x12, (byte) 0xff, (byte) 0xff,
            0x04, 0x03, 0x02, (byte) 0x81,
            0, 0, 0, 0, 0, 0, (byte) 0xf0, 0x3f });
        assertTrue(buffer.readBoolean());
        assertEquals(255, buffer.readUnsignedByte());
        assertEquals(0x1234, buffer.readChar());
        assertEquals(-1, buffer.readShort());
        assertEquals(0x81020304, buffer.readInt());
        assertEquals(1.0, buffer.readDouble(), 0);
        buffer.reset();
        // After reset, skipping four bytes (boolean, unsigned byte, char) lands on 0xff 0xff,
        // which reads unsigned as 65535.
        buffer.skipBytes(4);
        assertEquals(65535, buffer.readUnsignedShort());
        assertEquals(0x3ff0000000000000L, new LEByteBuffer(new byte[] {
            0, 0, 0, 0, 0, 0, (byte) 0xf0, 0x3f }).readLong());
    }

    @Test
    public void refusesToReadPastItsEnd() throws EOFException {
        LEByteBuffer buffer = new LEByteBuffer(new byte[] {1, 2, 3});
        buffer.readByte();
        try {
            // Only two bytes remain, so the int read fails. The next assertion shows the failed
            // read left the position where it was: readShort still gets 0x0302.
            buffer.readInt();
            fail("read past the end");
        } catch (EOFException expected) {
        }
        assertEquals(0x0302, buffer.readShort());
        try {
            buffer.skipBytes(1);
            fail("skipped past the end");
        } catch (EOFException expected) {
        }
        // setBuffer swaps in new content, and reading starts again at its first byte.
        buffer.setBuffer(new byte[] {7});
        assertEquals(7, buffer.readByte());
    }
}
