/*
 * Runs the same file-backed buffer checks against each of three MIByteBuffer implementations,
 * switching the process-wide choice with setMIByteBuffer before every open. Each test makes a
 * sized temporary file and opens it read-write through the chosen implementation. It then runs
 * relative and absolute gets and puts, and compares the values read back and, after force, the
 * bytes on disk. The default implementation is captured once, before any test changes that shared
 * choice. The last two tests drive IOByteBuffer alone, checking when its changed block is written
 * back to the file.
 */
package com.zalberio.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class MIByteBufferTest {

    /**
     * Each loop runs its checks once per entry, using the class name as the assertion message so a
     * failure names the implementation.
     */
    private static final Class[] IMPLEMENTATIONS = {
        MemMappedByteBuffer.class, NIOByteBuffer.class, IOByteBuffer.class };

    private static Class defaultImplementation;

    @BeforeClass
    public static void keepDefault() {
        // Runs before any test calls setMIByteBuffer, so the value checked later is the untouched
        // default rather than whatever a previous test left selected.
        defaultImplementation = MIByteBuffer.getMIByteBuffer();
    }

    private static File file(int length) throws IOException {
        File file = File.createTempFile("mibytebuffer", ".bin");
        file.deleteOnExit();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // The length set here is the capacity the tests then work within.
        raf.setLength(length);
        raf.close();
        return file;
    }

    private static MIByteBuffer open(Class implementation, File file) throws IOException {
        // The choice is a static setting read by the factory, so it must be set before
        // getMIByteBuffer is called, and it stays selected for later opens.
        MIByteBuffer.setMIByteBuffer(implementation);
        return MIByteBuffer.getMIByteBuffer(file, "rw");
    }

    /** The sequence of puts whose bulk put, at offset 1, ends at position 17. */
    private static void writeValues(MIByteBuffer buffer) {
        buffer.putInt(0x01020304);
        buffer.putShort((short) -2);
        buffer.putDouble(3.5);
        // Copies 8, 7, 6 from index 1 of the array into positions 14 to 16, after the 4 + 2 + 8
        // bytes of int, short and double.
        buffer.put(new byte[] {9, 8, 7, 6, 5}, 1, 3);
    }

    @Test
    public void readsAndWritesAFileOnEveryImplementation() throws IOException {
        assertEquals(MemMappedByteBuffer.class, defaultImplementation);
        for (int i = 0; i < IMPLEMENTATIONS.length; i++) {
            String name = IMPLEMENTATIONS[i].getName();
            File file = file(64);
            MIByteBuffer buffer = open(IMPLEMENTATIONS[i], file);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            writeValues(buffer);
            assertEquals(name, 17, buffer.position());
            buffer.position(0);
            assertEquals(name, 0x01020304, buffer.getInt());
            assertEquals(name, -2, buffer.getShort());
            assertEquals(name, 3.5, buffer.getDouble(), 0);
            byte[] dst = new byte[5];
            buffer.get(dst, 1, 3);
            // Only dst[1] to dst[3] are filled, so both ends stay zero.
            assertArrayEquals(name, new byte[] {0, 8, 7, 6, 0}, dst);
            assertEquals(name, 17, buffer.position());
            // force comes before reading the file so that changes held by the buffer reach the
            // disk.
            buffer.force();
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Little-endian: 0x01020304 lands as 4, 3, 2, 1, and -2 (0xFFFE) as 0xFE, 0xFF, which
            // are -2 and -1 as signed bytes.
            assertArrayEquals(name, new byte[] {4, 3, 2, 1, -2, -1}, java.util.Arrays.copyOf(bytes, 6));
            // Byte 14 is the first bulk-put byte, right after the double at 6 to 13.
            assertEquals(name, 8, bytes[14]);
            buffer.dispose();
        }
    }

    @Test
    public void writesInEitherByteOrder() throws IOException {
        for (int i = 0; i < IMPLEMENTATIONS.length; i++) {
            String name = IMPLEMENTATIONS[i].getName();
            File file = file(16);
            MIByteBuffer buffer = open(IMPLEMENTATIONS[i], file);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.putInt(0, 0x01020304);
            buffer.putLong(8, 0x0102030405060708L);
            // The big-endian bytes 1, 2 at offset 0 read back as the short 0x0102.
            assertEquals(name, 0x0102, buffer.getShort(0));
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Switching the order affects only later accesses: the char 0x0a0b goes to bytes 4 and
            // 5 as 0x0b, 0x0a, while bytes already written stay as they are.
            buffer.putChar(4, (char) 0x0a0b);
            // The long written big-endian as bytes 1 to 8 comes back byte-reversed when read
            // little-endian.
            assertEquals(name, 0x0807060504030201L, buffer.getLong(8));
            // Absolute gets and puts leave the position at 0.
            assertEquals(name, 0, buffer.position());
            buffer.force();
            assertArrayEquals(name, new byte[] {1, 2, 3, 4, 0x0b, 0x0a, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8},
                    Files.readAllBytes(file.toPath()));
            buffer.dispose();
        }
    }

    @Test
    public void movesAnywhereWithinTheCapacity() throws IOException {
        for (int i = 0; i < IMPLEMENTATIONS.length; i++) {
            String name = IMPLEMENTATIONS[i].getName();
            MIByteBuffer buffer = open(IMPLEMENTATIONS[i], file(8));
            try {
                buffer.position(-1);
                fail(name);
            } catch (IllegalArgumentException expected) {
            }
            // position returns the buffer, so mark can be chained; moving to 2, below the mark, is
            // still accepted.
            buffer.position(4).mark();
            buffer.position(2);
            assertEquals(name, 2, buffer.position());
            // A position equal to the capacity of 8 is valid, one past the last byte.
            buffer.position(8);
            assertEquals(name, 8, buffer.position());
            buffer.dispose();
        }
    }

    @Test
    public void slicesAndDuplicatesShareTheFile() throws IOException {
        for (int i = 0; i < IMPLEMENTATIONS.length; i++) {
            String name = IMPLEMENTATIONS[i].getName();
            MIByteBuffer buffer = open(IMPLEMENTATIONS[i], file(64));
            writeValues(buffer);
            buffer.position(14);
            // The slice starts at the parent's position 14, so its index 0 is the first bulk-put
            // byte.
            MIByteBuffer slice = buffer.slice();
            byte[] dst = new byte[5];
            slice.get(dst, 1, 3);
            assertArrayEquals(name, new byte[] {0, 8, 7, 6, 0}, dst);
            assertEquals(name, 3, slice.position());
            // Writes 2 and 3 at slice indexes 3 and 4, which are file offsets 17 and 18.
            slice.put(new byte[] {1, 2, 3}, 1, 2);
            assertEquals(name, 5, slice.position());
            assertEquals(name, 3, buffer.get(18));
            // Reading and writing through the slice leaves the parent's position where it was.
            assertEquals(name, 14, buffer.position());

            MIByteBuffer duplicate = buffer.duplicate();
            duplicate.position(4);
            // The duplicate moves its own position but writes into the same file bytes.
            duplicate.put((byte) 42);
            assertEquals(name, 42, buffer.get(4));
            assertEquals(name, 14, buffer.position());
            // The 42 at offset 4 lies just past the int at 0 to 3, so the int is intact.
            assertEquals(name, 0x01020304, duplicate.getInt(0));
            // The double was written at 6, after the int and the short, so a slice taken from 6
            // reads it at index 0.
            assertEquals(name, 3.5, buffer.position(6).slice().getDouble(0), 0);
            buffer.dispose();
        }
    }

    @Test
    public void expandsTheFileAndKeepsItsContent() throws IOException {
        for (int i = 0; i < IMPLEMENTATIONS.length; i++) {
            String name = IMPLEMENTATIONS[i].getName();
            File file = file(8);
            MIByteBuffer buffer = open(IMPLEMENTATIONS[i], file);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.putInt(0, 77);
            buffer.position(4);
            // Adds 16 bytes to the 8-byte file, giving 24 for both the file length and the
            // capacity, without moving the position.
            buffer.expandFile(16, (byte) 0);
            assertEquals(name, 24, file.length());
            assertEquals(name, 24, buffer.capacity());
            assertEquals(name, 4, buffer.position());
            // Offset 20 fits only after the expansion: the int covers bytes 20 to 23 of the new
            // 24.
            buffer.putInt(20, 99);
            assertEquals(name, 77, buffer.getInt(0));
            assertEquals(name, 99, buffer.getInt(20));
            buffer.dispose();
        }
    }

    @Test
    public void writesBackPendingChangesWhenTheBlockSizeChanges() throws IOException {
        File file = file(16);
        IOByteBuffer buffer = (IOByteBuffer) open(IOByteBuffer.class, file);
        buffer.put(0, (byte) 5);
        // No force is called, so the 5 on disk shows that changing the block size wrote the
        // modified block back.
        buffer.setBlockSize(4);
        assertEquals(5, buffer.get(0));
        assertEquals(5, Files.readAllBytes(file.toPath())[0]);
        buffer.dispose();
    }

    @Test
    public void writesThroughItsOwnModeWhenAReaderSharesTheFile() throws IOException {
        File file = file(20000);
        MIByteBuffer.setMIByteBuffer(IOByteBuffer.class);
        // The implementation is set directly because open always uses rw, while this reader needs
        // r.
        MIByteBuffer reader = MIByteBuffer.getMIByteBuffer(file, "r");
        reader.get(0);
        MIByteBuffer writer = open(IOByteBuffer.class, file);
        writer.put(0, (byte) 7);
        // Moving to another block writes the changed one back.
        writer.get(10000);
        // The file holds 7 although force was never called.
        assertEquals(7, Files.readAllBytes(file.toPath())[0]);
        reader.dispose();
        writer.dispose();
    }
}
