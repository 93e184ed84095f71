/*
 * Reads and writes a file through a ByteBuffer-like API by keeping one block of the file in a byte
 * array and moving that window as the position changes. Each access first calls loadBlock, which
 * writes the block back if it is dirty and then reads the block holding position plus offset. The
 * RandomAccessFile comes from a static AutomaticCache shared by all instances. Writes only change
 * the array and set dirty; the file gets them when force runs or when the next block is loaded.
 * Multi-byte values are assembled by hand in the chosen byte order, and each indexed form saves
 * position, moves it, and restores it in a finally block.
 */
package com.zalberio.util.io;

import com.zalberio.util.SystemUtil;
import com.zalberio.util.cache.AutomaticCache;
import com.zalberio.util.cache.ObjectDestroyer;
import com.zalberio.util.cache.UsageCachedObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.InvalidMarkException;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;

public final class IOByteBuffer extends MIByteBuffer {

    //The default block size is based on the system property and defaults
    //to 8192 unless specified.
    private static final String blockSizeProperty = "com.zalberio.iobytebuffer.block.size";
    /**
     * Read once when the class loads; changing the property later does not affect new instances.
     */
    private static final int defaultBlockSize =
            SystemUtil.getSystemProperty(IOByteBuffer.blockSizeProperty, 8192);
    private int blockSize = IOByteBuffer.defaultBlockSize;
    /**
     * Length this buffer presents, taken from the file length rather than from the array; capacity
     * returns it.
     */
    private int size = 0;
    /**
     * Limit, position and mark are relative to offset; the file index of a byte is position plus
     * offset.
     */
    private int limit = 0;
    private int position = 0;
    /**
     * Window onto the file; bufferStart is the file index of its first byte, or -1 when no block
     * is loaded.
     */
    private byte[] buffer = null;
    private int bufferStart = -1;
    /**
     * -1 means no mark, and reset throws in that case.
     */
    private int mark = -1;
    /**
     * Stays 0 in this class, so file index and position coincide, but every array index still adds
     * it.
     */
    private int offset = 0;
    /**
     * Set by every put and cleared only by writeBlock once the block has reached the file.
     */
    private boolean dirty = false;
    /**
     * Starts as the platform's native order, not big-endian as in java.nio; read by every
     * multi-byte get and put.
     */
    private ByteOrder order = ByteOrder.nativeOrder();
    /**
     * Open RandomAccessFile handles shared by all instances, keyed by file and mode; an entry
     * becomes stale when its use count returns to 0.
     */
    private static final AutomaticCache cache = new AutomaticCache();
    /**
     * Closes a cached RandomAccessFile when a sweep removes its entry.
     */
    private static final ObjectDestroyer fileDestroyer = new RAFDestroyer();

    public IOByteBuffer(File file, String mode) throws FileNotFoundException, IOException {
        super(file, mode);

        // The file length is narrowed to int, so all positions here are int.
        this.size = (int) this.getFileSize();
        this.limit = this.size;
        this.position = 0;
        // The array starts at blockSize bytes; loadBlock may later replace it with a longer or
        // shorter one.
        this.buffer = new byte[this.blockSize];
        // -1 makes the first access load a block.
        this.bufferStart = -1;
    }

    /**
     * Writes out any dirty block; the shared file handle stays in the cache until a sweep finds it
     * unused.
     */
    public final void dispose() throws IOException {
        this.force();
    }

    public final int getBlockSize() {
        return this.blockSize;
    }

    /**
     * Forces a reload on the next access; a dirty block is first written at the old bufferStart.
     */
    public final void setBlockSize(int size) {
        // Must run before bufferStart is reset, because writeBlock seeks to bufferStart to write
        // the old block back.
        this.force();
        this.bufferStart = -1;
        // The array keeps its current length; loadBlock uses blockSize to align bufferStart and to
        // size a fresh array.
        this.blockSize = size;
    }

    public final void order(ByteOrder bo) {
        // Affects only later multi-byte reads and writes; bytes already in the file are not
        // rewritten.
        this.order = bo;
    }

    public final ByteOrder order() {
        return this.order;
    }

    public final boolean isMapped() {
        return false;
    }

    /**
     * After the superclass grows the file, the loaded block is dropped so the next access rereads
     * it. Limit and size are then taken from the new file length.
     */
    public final synchronized void expandFile(int amount, byte value) throws IOException {
        super.expandFile(amount, value);
        this.bufferStart = -1;

        this.limit = (int) this.getFileSize();
        this.size = (int) this.getFileSize() - this.offset;
    }

    /**
     * Writes the whole array at bufferStart, so unchanged bytes in the block are rewritten too;
     * dirty is cleared only after the write succeeds.
     */
    protected final void writeBlock(RandomAccessFile file) throws IOException {
        if (this.dirty) {
            file.seek(this.bufferStart);
            file.write(this.buffer);
            this.dirty = false;
        }
    }

    /**
     * Opens its own RandomAccessFile instead of the cached one, writes the dirty block through it
     * and closes it again.
     */
    public final void force() {
        if (this.dirty) {
            RandomAccessFile file = null;

            try {
                file = new RandomAccessFile(this.getFile(), this.getMode());
                this.writeBlock(file);
            } catch (IOException exception) {
                // Wrapped as unchecked because force is called from methods such as setBlockSize
                // that declare no IOException.
                throw new RuntimeException(exception);
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException exception) {
                    } // do nothing
                }
            } //End try-catch-finally.
        }
    }

    /**
     * Comes from the file length, not from the length of the loaded array.
     */
    public final int capacity() {
        return this.size;
    }

    /**
     * As in java.nio, the data is left alone; only limit and position are reset.
     */
    public final MIByteBuffer clear() {
        this.limit = this.size;
        this.position = 0;
        return this;
    }

    public final MIByteBuffer flip() {
        this.limit = this.position;
        this.position = 0;
        return this;
    }

    public final boolean hasRemaining() {
        return (this.limit - this.position) > 0;
    }

    public final int limit() {
        return this.limit;
    }

    public final MIByteBuffer limit(int newLimit) {
        this.limit = newLimit;
        return this;
    }

    public final MIByteBuffer mark() {
        this.mark = this.position;
        return this;
    }

    public final int position() {
        return this.position;
    }

    public final MIByteBuffer position(int newPosition) {
        // Any position from 0 to size may be set; as in java.nio.Buffer, a mark beyond it is
        // discarded.
        if (newPosition < 0 || newPosition >= this.size) {
            if (newPosition < 0) {
                throw new IllegalArgumentException("Position cannot be negative.");
            }
            if (newPosition > this.size) {
                throw new IllegalArgumentException("Position cannot be larger then the capacity.");
            }
        }
        // Example: with mark 40, moving to position 30 clears the mark, while moving to 40 keeps
        // it.
        if (this.mark > newPosition) {
            this.mark = -1;
        }
        this.position = newPosition;

        return this;
    }

    public final int remaining() {
        return this.limit - this.position;
    }

    public final MIByteBuffer reset() {
        if (this.mark < 0) {
            throw new InvalidMarkException();
        }
        this.position = this.mark;
        return this;
    }

    /**
     * Leaves the mark as it is.
     */
    public final MIByteBuffer rewind() {
        this.position = 0;
        return this;
    }

    /**
     * Views, compact and compareTo are not provided by this buffer and each throws
     * UnsupportedOperationException.
     */
    public CharBuffer asCharBuffer() {
        throw new UnsupportedOperationException();
    }

    public DoubleBuffer asDoubleBuffer() {
        throw new UnsupportedOperationException();
    }

    public FloatBuffer asFloatBuffer() {
        throw new UnsupportedOperationException();
    }

    public IntBuffer asIntBuffer() {
        throw new UnsupportedOperationException();
    }

    public LongBuffer asLongBuffer() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer asReadOnlyBuffer() {
        throw new UnsupportedOperationException();
    }

    public ShortBuffer asShortBuffer() {
        throw new UnsupportedOperationException();
    }

    public MIByteBuffer compact() {
        throw new UnsupportedOperationException();
    }

    public int compareTo(Object obj) {
        throw new UnsupportedOperationException();
    }

    public final MIByteBuffer duplicate() throws IOException {
        return new SlicedByteBuffer(this, 0);
    }

    public final MIByteBuffer slice() {
        return new SlicedByteBuffer(this);
    }

    /**
     * Throws for any object but this one, because compareTo is unsupported.
     */
    public final boolean equals(Object obj) {
        return obj == this || this.compareTo(obj) == 0;
    }

    /**
     * loadBlock makes sure the byte at position plus offset is in the array; the array index is
     * that file index minus bufferStart.
     */
    public final byte get() {
        this.loadBlock(1);
        // Example: blockSize 8192 and position 9000 give bufferStart 8192 and array index 808.
        return this.buffer[(this.position++ + this.offset) - this.bufferStart];
    }

    public final MIByteBuffer get(byte[] array) {
        this.get(array, 0, array.length);
        return this;
    }

    /**
     * Example: position 100 and len 16 copy buffer entries 100 to 115 when bufferStart is 0.
     */
    public final MIByteBuffer get(byte[] dst, int off, int len) {
        // Asks for all len bytes in one load, so the copy below reads from a single loaded array.
        this.loadBlock(len);
        System.arraycopy(this.buffer, (this.position + this.offset) - this.bufferStart, dst, off, len);
        this.position += len;
        return this;
    }

    /**
     * Indexed reads reuse the relative read by moving position and then restoring it in finally,
     * so the caller's position comes back even if the read throws.
     */
    public final byte get(int index) {
        int position = this.position;

        try {
            this.position = index;
            return this.get();
        } finally {
            this.position = position;
        }
    }

    /**
     * Both bytes are requested in one loadBlock call, so they come from the same loaded array.
     */
    public final char getChar() {
        this.loadBlock(2);
        byte byte1 = this.buffer[(this.position++ + this.offset) - this.bufferStart];
        byte byte2 = this.buffer[(this.position++ + this.offset) - this.bufferStart];

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            // Example: bytes 0x41 then 0x00 give 'A' (0x0041) when little-endian, and 0x4100 when
            // big-endian.
            return (char) (((byte2 & 255) << 8) + ((byte1 & 255) << 0));
        }

        return (char) (((byte1 & 255) << 8) + ((byte2 & 255) << 0));
    }

    public final char getChar(int index) {
        int position = this.position;

        try {
            this.position = index;
            return this.getChar();
        } finally {
            this.position = position;
        }
    }

    /**
     * Reads the eight bytes as a long in the current order and reinterprets its bits as a double.
     */
    public final double getDouble() {
        return Double.longBitsToDouble(this.getLong());
    }

    public final double getDouble(int index) {
        int position = this.position;

        try {
            this.position = index;
            return this.getDouble();
        } finally {
            this.position = position;
        }
    }

    public final float getFloat() {
        return Float.intBitsToFloat(this.getInt());
    }

    public final float getFloat(int index) {
        int position = this.position;

        try {
            this.position = index;
            return this.getFloat();
        } finally {
            this.position = position;
        }
    }

    public final int getInt() {
        this.loadBlock(4);
        byte byte1 = this.buffer[(this.position++ + this.offset) - this.bufferStart];
        byte byte2 = this.buffer[(this.position++ + this.offset) - this.bufferStart];
        byte byte3 = this.buffer[(this.position++ + this.offset) - this.bufferStart];
        byte byte4 = this.buffer[(this.position++ + this.offset) - this.bufferStart];

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            // The & 255 stops sign extension. Example: bytes 01 02 03 04 give 0x04030201 when
            // little-endian and 0x01020304 when big-endian.
            return ((byte4 & 255) << 24) +
                    ((byte3 & 255) << 16) +
                    ((byte2 & 255) << 8) +
                    ((byte1 & 255) << 0);
        }

        return ((byte1 & 255) << 24) +
                ((byte2 & 255) << 16) +
                ((byte3 & 255) << 8) +
                ((byte4 & 255) << 0);
    }

    public final int getInt(int index) {
        int position = this.position;

        try {
            this.position = index;
            return this.getInt();
        } finally {
            this.position = position;
        }
    }

    /**
     * Built from two getInt calls, each already in the chosen order; the first int is the low half
     * when little-endian and the high half otherwise.
     */
    public final long getLong() {
        int first = this.getInt();
        int second = this.getInt();

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            // The mask keeps the low int from sign-extending into the high 32 bits; for example,
            // -1 becomes 0x00000000FFFFFFFF before the addition.
            return (first & 0xffffffffL) + ((long) second << 32);
        }

        return (second & 0xffffffffL) + ((long) first << 32);
    }

    public final long getLong(int index) {
        int position = this.position;

        try {
            this.position = index;
            return this.getLong();
        } finally {
            this.position = position;
        }
    }

    public final short getShort() {
        this.loadBlock(2);
        byte byte1 = this.buffer[(this.position++ + this.offset) - this.bufferStart];
        byte byte2 = this.buffer[(this.position++ + this.offset) - this.bufferStart];

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            return (short) (((byte2 & 255) << 8) + ((byte1 & 255) << 0));
        }

        return (short) (((byte1 & 255) << 8) + ((byte2 & 255) << 0));
    }

    public final short getShort(int index) {
        int position = this.position;

        try {
            this.position = index;
            return this.getShort();
        } finally {
            this.position = position;
        }
    }

    public final boolean isDirect() {
        return false;
    }

    public final MIByteBuffer put(byte value) {
        this.loadBlock(1);
        this.buffer[(this.position++ + this.offset) - this.bufferStart] = value;
        // Set after the write so that the next loadBlock or force saves this block before the
        // array is reused.
        this.dirty = true;
        return this;
    }

    public final MIByteBuffer put(byte[] array) {
        this.put(array, 0, array.length);
        return this;
    }

    public final MIByteBuffer put(byte[] array, int off, int len) {
        this.loadBlock(len);
        System.arraycopy(array, off, this.buffer, (this.position + this.offset) - this.bufferStart, len);
        this.position += len;
        this.dirty = true;
        return this;
    }

    public final MIByteBuffer put(ByteBuffer buf) {
        // Checked against limit minus position before any byte moves, so an overflow leaves both
        // buffers unchanged.
        if (buf.remaining() > this.remaining()) {
            throw new BufferOverflowException();
        }

        int length = buf.remaining();
        this.loadBlock(length);
        // Copies straight from buf into the array and advances buf's own position by length.
        buf.get(this.buffer, (this.position + this.offset) - this.bufferStart, length);
        this.position += length;
        this.dirty = true;
        return this;
    }

    /**
     * A put at index marks the block dirty like any other write.
     */
    public final MIByteBuffer put(int index, byte value) {
        int position = this.position;

        try {
            this.position = index;
            this.put(value);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putChar(char value) {
        this.loadBlock(2);

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            // Example: 'A' (0x0041) is stored as 41 00 when little-endian and as 00 41 when
            // big-endian.
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 0);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 8);
        } else {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & (value >>> 8));
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & (value >>> 0));
        }

        this.dirty = true;
        return this;
    }

    public final MIByteBuffer putChar(int index, char value) {
        int position = this.position;

        try {
            this.position = index;
            this.putChar(value);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putDouble(double value) {
        this.putLong(Double.doubleToLongBits(value));
        return this;
    }

    public final MIByteBuffer putDouble(int index, double value) {
        int position = this.position;

        try {
            this.position = index;
            this.putDouble(value);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putFloat(float value) {
        this.putInt(Float.floatToIntBits(value));
        return this;
    }

    public final MIByteBuffer putFloat(int index, float value) {
        int position = this.position;

        try {
            this.position = index;
            this.putFloat(value);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putInt(int value) {
        this.loadBlock(4);

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            // Each shift and mask picks one byte. Example: 0x01020304 is stored as 04 03 02 01
            // when little-endian and 01 02 03 04 when big-endian.
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 0);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 16);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 24);
        } else {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 24);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 16);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 0);
        }

        this.dirty = true;
        return this;
    }

    public final MIByteBuffer putInt(int index, int value) {
        int position = this.position;

        try {
            this.position = index;
            this.putInt(value);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putLong(int index, long value) {
        int position = this.position;

        try {
            this.position = index;
            this.putLong(value);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putLong(long value) {
        // Loads all eight bytes at once, whereas getLong reads them through two separate getInt
        // loads.
        this.loadBlock(8);

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 0);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 16);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 24);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 32);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 40);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 48);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 56);
        } else {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 56);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 48);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 40);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 32);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 24);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 16);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255L & value >>> 0);
        }

        this.dirty = true;
        return this;
    }

    public final MIByteBuffer putShort(int index, short value) {
        int position = this.position;

        try {
            this.position = index;
            this.putShort(value);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putShort(short value) {
        this.loadBlock(2);

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 0);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 8);
        } else {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & value >>> 0);
        }

        this.dirty = true;
        return this;
    }

    /*
     * Makes sure the block holding the current position is in the buffer,
     * writing back pending changes before reading a new block from the file.
     */
    private final void loadBlock(int amount) {
        // Reloads when no block is loaded, when position plus offset falls before bufferStart or
        // at or past the array's end, or when the array length is at most position plus amount,
        // because bufferStart cancels out of the last test.
        if (this.bufferStart < 0 ||
                (this.position + this.offset) < this.bufferStart ||
                (this.bufferStart + this.buffer.length) <= (this.position + this.offset) ||
                (this.bufferStart + this.buffer.length) <= (this.position + this.bufferStart + amount)) {
            RandomAccessFile file = null;
            UsageCachedObject object = null;

            try {
                // The file handle is shared through the cache; the use count stays positive only
                // during the load, so a handle may be closed by a sweep between loads and reopened
                // later. Handles are kept per file and mode, so a read-only handle never serves a
                // writer.
                List key = Arrays.asList(new Object[] {this.getFile(), this.getMode()});
                object = (UsageCachedObject) IOByteBuffer.cache.getObject(key);

                if (object != null) {
                    file = (RandomAccessFile) object.getObject();
                } else {
                    // On a miss a new handle is opened and cached with the destroyer, which closes
                    // it when a sweep finds it unused.
                    file = new RandomAccessFile(this.getFile(), this.getMode());
                    object = new UsageCachedObject(file, IOByteBuffer.fileDestroyer);
                    IOByteBuffer.cache.addObject(key, object);
                }

                // Raised before any I/O, so a sweep running during the load sees the handle as in
                // use and leaves it open.
                object.addUse();
                // Pending changes are written back before the buffer is overwritten by the new
                // block, under the same lock as the read below.
                synchronized (file) {
                    this.writeBlock(file);
                }
                // Aligns down to a multiple of blockSize. Example: blockSize 8192 and file index
                // 9000 give bufferStart 8192.
                this.bufferStart = (this.position + this.offset) - (this.position + this.offset) % this.blockSize;

                // If amount bytes do not fit in the aligned block, the block starts at the position
                // instead.
                if ((this.bufferStart + this.buffer.length) <= this.position + this.bufferStart + amount) {
                    // Example: with array length 8192, position 9000 and bufferStart 8192, the
                    // test 16384 <= 17196 holds, so bufferStart becomes 9000.
                    this.bufferStart = this.position + this.offset;
                }

                // The array grows here only when amount exceeds its current length.
                if (this.buffer == null) {
                    this.buffer = new byte[Math.max(this.blockSize, amount)];
                } else if (this.buffer.length < amount) {
                    this.buffer = new byte[amount];
                }

                // Near the end of the file the array is cut to the bytes that are left, so
                // readFully does not hit end of file. Example: file size 10000 and bufferStart
                // 8192 give an array of 1808 bytes.
                if ((this.getFileSize() - this.bufferStart) < this.buffer.length) {
                    this.buffer = new byte[(int) (this.getFileSize() - this.bufferStart)];
                }

                // Seek and read run under the handle's lock because other instances share the same
                // RandomAccessFile and its file pointer.
                synchronized (file) {
                    file.seek(this.bufferStart);
                    file.readFully(this.buffer);
                }
            } catch (IOException exception) {
                try {
                    // Adds block start, file pointer (-1 when the file did not open), file size and
                    // block size to the message; if those cannot be read, only the cause is wrapped.
                    throw new RuntimeException(new StringBuffer().append(exception.getClass().getName()).append(" encountered: ").append(exception.getMessage()).append("\n   Array start: ").append(this.bufferStart).append("\n   File pointer: ").append(file == null ? -1L : file.getFilePointer()).append("\n   File size:   ").append(this.getFile().length()).append("\n   Block size:  ").append(this.blockSize).toString(), exception);
                } catch (IOException e) {
                    throw new RuntimeException(exception);
                }
            } finally {
                // Dropping the use in finally lets a later sweep close the handle even after a
                // failed load.
                if (object != null) {
                    object.removeUse();
                }
            } //End try-catch-finally.
        }
    }

    /**
     * Closes a RandomAccessFile handed over by the cache; any other object is ignored, and a
     * failure to close is swallowed.
     */
    private static final class RAFDestroyer implements ObjectDestroyer {

        public void destroy(Object obj) {
            if (obj instanceof RandomAccessFile) {
                try {
                    ((RandomAccessFile) obj).close();
                } catch (IOException e) {
                }
            }
        }
    }
}
