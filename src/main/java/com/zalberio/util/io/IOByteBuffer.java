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

/**
 * File-backed buffer that keeps one block of the file in memory and reads and writes through it
 * with ByteBuffer-like position and limit.
 */
public final class IOByteBuffer extends MIByteBuffer {

    //The default block size is based on the system property and defaults
    //to 8192 unless specified.
    private static final String blockSizeProperty = "com.zalberio.iobytebuffer.block.size";
    /**
     * Block size in bytes, read from the system property once at class load, default 8192.
     */
    private static final int defaultBlockSize =
            SystemUtil.getSystemProperty(IOByteBuffer.blockSizeProperty, 8192);
    private int blockSize = IOByteBuffer.defaultBlockSize;
    private int size = 0;
    private int limit = 0;
    private int position = 0;
    private byte[] buffer = null;
    /**
     * File offset of the first byte held in buffer; -1 means no block is loaded and the next
     * access must read one.
     */
    private int bufferStart = -1;
    private int mark = -1;
    /**
     * Added to position to get the file offset; always 0 in this class.
     */
    private int offset = 0;
    /**
     * True when buffer holds changes not yet written back to the file.
     */
    private boolean dirty = false;
    private ByteOrder order = ByteOrder.nativeOrder();
    /**
     * Open RandomAccessFile handles shared by all instances, keyed by file and mode; an entry
     * becomes stale when its use count returns to 0.
     */
    private static final AutomaticCache cache = new AutomaticCache();
    private static final ObjectDestroyer fileDestroyer = new RAFDestroyer();

    public IOByteBuffer(File file, String mode) throws FileNotFoundException, IOException {
        super(file, mode);

        this.size = (int) this.getFileSize();
        this.limit = this.size;
        this.position = 0;
        // Allocated at blockSize, though loadBlock may replace it with a larger or a shorter
        // array.
        this.buffer = new byte[this.blockSize];
        this.bufferStart = -1;
    }

    /**
     * Only writes back pending changes; the shared file handle stays in the cache.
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
        this.force();
        this.bufferStart = -1;
        this.blockSize = size;
    }

    public final void order(ByteOrder bo) {
        this.order = bo;
    }

    public final ByteOrder order() {
        return this.order;
    }

    public final boolean isMapped() {
        return false;
    }

    /**
     * Block and sizes are reset because the file length changed.
     */
    public final synchronized void expandFile(int amount, byte byte1) throws IOException {
        super.expandFile(amount, byte1);
        this.bufferStart = -1;

        this.limit = (int) this.getFileSize();
        this.size = (int) this.getFileSize() - this.offset;
    }

    /**
     * Writes the whole buffer array at bufferStart, so the array length decides how many bytes are
     * written.
     */
    protected final void writeBlock(RandomAccessFile file) throws IOException {
        if (this.dirty) {
            file.seek(this.bufferStart);
            file.write(this.buffer);
            this.dirty = false;
        }
    }

    /**
     * Opens its own file handle for the write and wraps an IOException in a RuntimeException.
     */
    public final void force() {
        if (this.dirty) {
            RandomAccessFile file = null;

            try {
                file = new RandomAccessFile(this.getFile(), this.getMode());
                this.writeBlock(file);
            } catch (IOException exception) {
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

    public final int capacity() {
        return this.size;
    }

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

    public final MIByteBuffer limit(int i) {
        this.limit = i;
        return this;
    }

    public final MIByteBuffer mark() {
        this.mark = this.position;
        return this;
    }

    public final int position() {
        return this.position;
    }

    public final MIByteBuffer position(int i) {
        // Any position from 0 to size may be set; as in java.nio.Buffer, a mark beyond it is
        // discarded.
        if (i < 0 || i >= this.size) {
            if (i < 0) {
                throw new IllegalArgumentException("Position cannot be negative.");
            }
            if (i > this.size) {
                throw new IllegalArgumentException("Position cannot be larger then the capacity.");
            }
        }
        if (this.mark > i) {
            this.mark = -1;
        }
        this.position = i;

        return this;
    }

    public final int remaining() {
        return this.limit - this.position;
    }

    /**
     * Throws unless mark has been set before.
     */
    public final MIByteBuffer reset() {
        if (this.mark < 0) {
            throw new InvalidMarkException();
        }
        this.position = this.mark;
        return this;
    }

    public final MIByteBuffer rewind() {
        this.position = 0;
        return this;
    }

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
     * Reads do not check the limit; only the block and file bounds stop them.
     */
    public final byte get() {
        this.loadBlock(1);
        return this.buffer[(this.position++ + this.offset) - this.bufferStart];
    }

    public final MIByteBuffer get(byte abyte0[]) {
        this.get(abyte0, 0, abyte0.length);
        return this;
    }

    /**
     * Example: position 100 and j 16 copy buffer entries 100 to 115 when bufferStart is 0.
     */
    public final MIByteBuffer get(byte abyte0[], int i, int j) {
        this.loadBlock(j);
        System.arraycopy(this.buffer, (this.position + this.offset) - this.bufferStart, abyte0, i, j);
        this.position += j;
        return this;
    }

    /**
     * Absolute reads save and restore position, even when the read throws.
     */
    public final byte get(int i) {
        int position = this.position;

        try {
            this.position = i;
            return this.get();
        } finally {
            this.position = position;
        }
    }

    /**
     * Little-endian puts the first byte in the low 8 bits; otherwise the first byte is the high
     * one.
     */
    public final char getChar() {
        this.loadBlock(2);
        byte byte1 = this.buffer[(this.position++ + this.offset) - this.bufferStart];
        byte byte2 = this.buffer[(this.position++ + this.offset) - this.bufferStart];

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            return (char) (((byte2 & 255) << 8) + ((byte1 & 255) << 0));
        }

        return (char) (((byte1 & 255) << 8) + ((byte2 & 255) << 0));
    }

    public final char getChar(int i) {
        int position = this.position;

        try {
            this.position = i;
            return this.getChar();
        } finally {
            this.position = position;
        }
    }

    public final double getDouble() {
        return Double.longBitsToDouble(this.getLong());
    }

    public final double getDouble(int i) {
        int position = this.position;

        try {
            this.position = i;
            return this.getDouble();
        } finally {
            this.position = position;
        }
    }

    public final float getFloat() {
        return Float.intBitsToFloat(this.getInt());
    }

    public final float getFloat(int i) {
        int position = this.position;

        try {
            this.position = i;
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

        // Example: bytes 01 02 03 04 read as 0x04030201 in little-endian and as 0x01020304
        // otherwise.
        if (this.order == ByteOrder.LITTLE_ENDIAN) {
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

    public final int getInt(int i) {
        int position = this.position;

        try {
            this.position = i;
            return this.getInt();
        } finally {
            this.position = position;
        }
    }

    /**
     * Built from two ints, each read in the current order; in little-endian the first int is the
     * low half.
     */
    public final long getLong() {
        int i = this.getInt();
        int j = this.getInt();

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            return (i & 0xffffffffL) + ((long) j << 32);
        }

        return (j & 0xffffffffL) + ((long) i << 32);
    }

    public final long getLong(int i) {
        int position = this.position;

        try {
            this.position = i;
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

    public final short getShort(int i) {
        int position = this.position;

        try {
            this.position = i;
            return this.getShort();
        } finally {
            this.position = position;
        }
    }

    public final boolean isDirect() {
        return false;
    }

    public final MIByteBuffer put(byte byte0) {
        this.loadBlock(1);
        this.buffer[(this.position++ + this.offset) - this.bufferStart] = byte0;
        this.dirty = true;
        return this;
    }

    public final MIByteBuffer put(byte abyte0[]) {
        this.put(abyte0, 0, abyte0.length);
        return this;
    }

    public final MIByteBuffer put(byte abyte0[], int i, int j) {
        this.loadBlock(j);
        System.arraycopy(abyte0, i, this.buffer, (this.position + this.offset) - this.bufferStart, j);
        this.position += j;
        this.dirty = true;
        return this;
    }

    /**
     * Unlike the other puts, this one checks space against the limit.
     */
    public final MIByteBuffer put(ByteBuffer bytebuffer) {
        if (bytebuffer.remaining() > this.remaining()) {
            throw new BufferOverflowException();
        }

        int i = bytebuffer.remaining();
        this.loadBlock(i);
        bytebuffer.get(this.buffer, (this.position + this.offset) - this.bufferStart, i);
        this.position += i;
        this.dirty = true;
        return this;
    }

    /**
     * A relative put at i marks the block dirty like any other write.
     */
    public final MIByteBuffer put(int i, byte byte0) {
        int position = this.position;

        try {
            this.position = i;
            this.put(byte0);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putChar(char c) {
        this.loadBlock(2);

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & c >>> 0);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & c >>> 8);
        } else {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & (c >>> 8));
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & (c >>> 0));
        }

        this.dirty = true;
        return this;
    }

    public final MIByteBuffer putChar(int i, char c) {
        int position = this.position;

        try {
            this.position = i;
            this.putChar(c);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putDouble(double d) {
        this.putLong(Double.doubleToLongBits(d));
        return this;
    }

    public final MIByteBuffer putDouble(int i, double d) {
        int position = this.position;

        try {
            this.position = i;
            this.putDouble(d);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putFloat(float f) {
        this.putInt(Float.floatToIntBits(f));
        return this;
    }

    public final MIByteBuffer putFloat(int i, float f) {
        int j = this.position;

        try {
            this.position = i;
            this.putFloat(f);
        } finally {
            this.position = j;
        }

        return this;
    }

    public final MIByteBuffer putInt(int i) {
        this.loadBlock(4);

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & i >>> 0);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & i >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & i >>> 16);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & i >>> 24);
        } else {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & i >>> 24);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & i >>> 16);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & i >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & i >>> 0);
        }

        this.dirty = true;
        return this;
    }

    public final MIByteBuffer putInt(int i, int j) {
        int position = this.position;

        try {
            this.position = i;
            this.putInt(j);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putLong(int i, long l) {
        int position = this.position;

        try {
            this.position = i;
            this.putLong(l);
        } finally {
            this.position = position;
        }

        return this;
    }

    /**
     * Writes all 8 bytes into the block loaded for 8 bytes, so the value is never split across two
     * blocks.
     */
    public final MIByteBuffer putLong(long l) {
        this.loadBlock(8);

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 0);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 16);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 24);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 32);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 40);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 48);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 56);
        } else {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 56);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 48);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 40);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 32);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 24);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 16);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (int) (255L & l >>> 0);
        }

        this.dirty = true;
        return this;
    }

    public final MIByteBuffer putShort(int i, short word0) {
        int position = this.position;

        try {
            this.position = i;
            this.putShort(word0);
        } finally {
            this.position = position;
        }

        return this;
    }

    public final MIByteBuffer putShort(short word0) {
        this.loadBlock(2);

        if (this.order == ByteOrder.LITTLE_ENDIAN) {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & word0 >>> 0);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & word0 >>> 8);
        } else {
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & word0 >>> 8);
            this.buffer[(this.position++ + this.offset) - this.bufferStart] =
                    (byte) (255 & word0 >>> 0);
        }

        this.dirty = true;
        return this;
    }

    /*
     * Makes sure the block holding the current position is in the buffer,
     * writing back pending changes before reading a new block from the file.
     */
    private final void loadBlock(int i) {
        if (this.bufferStart < 0 ||
                (this.position + this.offset) < this.bufferStart ||
                (this.bufferStart + this.buffer.length) <= (this.position + this.offset) ||
                (this.bufferStart + this.buffer.length) <= (this.position + this.bufferStart + i)) {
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
                    file = new RandomAccessFile(this.getFile(), this.getMode());
                    object = new UsageCachedObject(file, IOByteBuffer.fileDestroyer);
                    IOByteBuffer.cache.addObject(key, object);
                }

                // Raised before the I/O so a sweep cannot close the handle mid-read; the finally
                // block lowers it again.
                object.addUse();
                // Pending changes are written back before the buffer is overwritten by the new
                // block, under the same lock as the read below.
                synchronized (file) {
                    this.writeBlock(file);
                }
                // Aligns the start down to a block boundary. Example: offset 10000 with block size
                // 8192 gives 8192.
                this.bufferStart = (this.position + this.offset) - (this.position + this.offset) % this.blockSize;

                // If i bytes do not fit in the aligned block, the block starts at the position
                // instead.
                if ((this.bufferStart + this.buffer.length) <= this.position + this.bufferStart + i) {
                    this.bufferStart = this.position + this.offset;
                }

                if (this.buffer == null) {
                    this.buffer = new byte[Math.max(this.blockSize, i)];
                } else if (this.buffer.length < i) {
                    this.buffer = new byte[i];
                }

                // Near the end of the file the array is shortened to the bytes left, so readFully
                // does not hit EOF.
                if ((this.getFileSize() - this.bufferStart) < this.buffer.length) {
                    this.buffer = new byte[(int) (this.getFileSize() - this.bufferStart)];
                }

                // Locks on the shared handle so seek and read from other instances on the same
                // file are not interleaved.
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
                if (object != null) {
                    object.removeUse();
                }
            } //End try-catch-finally.
        }
    }

    /**
     * Closes the cached RandomAccessFile when the cache drops it, ignoring close errors.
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
