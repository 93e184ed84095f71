package com.zalberio.util.io;

import com.zalberio.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.InvalidMarkException;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/**
 * A windowed view of a file: only one bufferSize-sized region is held in memory at a time, and
 * positions are relative to offset within the file. Changes are written back only when the window
 * moves, on force() or on dispose().
 */
public class NIOByteBuffer extends MIByteBuffer {
    private static final String ALLOCATE_DIRECT_PROPERTY="com.zalberio.niobytebuffer.allocatedirect";
    /**
     * Read once at class load, so changing the system property later has no effect on this class.
     * The default is direct allocation.
     */
    private static final boolean allocateDirect=SystemUtil.getSystemProperty(ALLOCATE_DIRECT_PROPERTY,true);
    private static final String BUFFER_SIZE_PROPERTY="com.zalberio.niobytebuffer.buffer.size";
    /**
     * the default size of the array buffer
     * used when created with a file
     */
    private static final int DEFAULT_BUFFER_SIZE=SystemUtil.getSystemProperty(BUFFER_SIZE_PROPERTY,8192);
    
    /**
     * the buffer to be used to reading from and writing to
     */
    private ByteBuffer buffer=null;
    /**
     * this is the random access file
     */
    private RandomAccessFile randomAccessFile=null;
    /**
     * this is the fileChannel for performing I/O operations
     */
    private FileChannel fileChannel=null;
    /**
     * the size of the buffer to create
     */
    private int bufferSize=DEFAULT_BUFFER_SIZE;
    /**
     * the limit for the buffer
     */
    private int limitValue=Integer.MAX_VALUE;
    /**
     * the current position
     */
    private int positionValue=0;
    /**
     * the file offset where the buffer starts
     * negative means not loaded
     */
    private int bufferStart=-1;
    /**
     * this is the value set by the mark
     */
    private int markValue=-1;
    /**
     * this is the offset of everything to be shifted
     */
    private int offset=0;
    /**
     * this is whether the buffer holds unwritten changes
     */
    private boolean dirty=false;
    /**
     * this is the byte order for all data
     */
    private ByteOrder order=ByteOrder.nativeOrder();
    /**
     * this is the static size of the file
     */
    private int fileSize=0;
    
    /**
     * this is the constructor for creating 
     * a non-memory mapped file
     */
    public NIOByteBuffer(File file, String mode)
    throws FileNotFoundException, IOException {
        // The file and mode come from the superclass, so getFile() and getMode() are usable from
        // here on.
        super(file, mode);
        randomAccessFile=new RandomAccessFile(getFile(), getMode());
        fileChannel=randomAccessFile.getChannel();
        // The size is cast to int, so every position and offset in this class is limited to files
        // under 2 GB.
        fileSize=(int)fileChannel.size();
        // make sure the buffer is set to current file pointer
        positionValue=0;
        // make sure we have not inialized the buffer array
        bufferStart=-1;
        // The window starts out allocated but not loaded, because bufferStart is -1. The first
        // access triggers a read in fillWindow.
        buffer=allocateBuffer(bufferSize);
        buffer.order(order);
    }

    /**
     * creates the byte buffer given
     * the size and whether it should be direct 
     * allocation
     */
    private ByteBuffer allocateBuffer(int size) {
        ByteBuffer buffer=null;
        // Direct buffers let FileChannel read and write without an extra heap copy. Heap buffers
        // avoid native memory that the garbage collector does not track.
        if (allocateDirect) {
            buffer=ByteBuffer.allocateDirect(size);
        } else {
            buffer=ByteBuffer.allocate(size);
        }
        return buffer;
    }
    
    /**
     * sets the size of the buffer that is created when 
     * the file buffer is created
     */
    public void setBufferSize(int bufferSize) {
        // This takes effect on the next window load, which uses it for alignment and sizing. The
        // buffer already allocated in the constructor keeps its size unless a request larger than
        // that buffer arrives.
        this.bufferSize=bufferSize;
    }
    
    /**
     * return the size of the buffer
     */
    public int getBufferSize() {
        return bufferSize;
    }
    
    /**
     * disposes of this buffer
     */
    public void dispose()
    throws IOException {
        // push changes to disk
        try {
            force();
        } finally {
            // force() runs first so that dirty window contents reach the channel before it is
            // closed. Closing the channel and then the file releases the descriptor once, even
            // when the write fails.
            if (randomAccessFile!=null) {
                fileChannel.close();
                randomAccessFile.close();
            }
        }
    }
    
    /**
     * whether this buffer is memory mapped
     */
    public boolean isMapped() {
        return false;
    }
    
    /**
     * expands the file with extra data
     */
    public synchronized void expandFile(int amount, byte value)
    throws IOException {
        // do call to file expansion
        super.expandFile(randomAccessFile, amount, value);
        // reset the buffer information
        bufferStart=-1;
        // The window is invalidated because the cached bytes and their limit may no longer match
        // the grown file. The next access reloads from disk.
        limitValue=Integer.MAX_VALUE;
        // reset the file size
        fileSize=(int)fileChannel.size();
    }
    
    /**
     * forces any changes to disk on current buffered section
     */
    public void force() {
        // if we are dirty
        if (dirty && bufferStart>=0) {
            // The write starts at the first window byte at or after offset and stops at the
            // logical limit. Bytes outside the region visible through this buffer are therefore
            // not rewritten.
            try {
                // if offset is beyond initial then shift
                if (offset>0 && bufferStart<offset && offset<bufferStart+buffer.limit()) {
                    buffer.position(offset-bufferStart);
                } else {
                    buffer.position(0);
                }
                // Integer.MAX_VALUE means no limit was set, so the whole loaded window is written.
                if (limitValue<Integer.MAX_VALUE &&
                    offset+limitValue<bufferStart+buffer.limit()) {
                    buffer.limit(limitValue+offset-bufferStart);
                }
                // The file position is bufferStart plus the in-window start, which keeps window
                // bytes aligned with their file bytes.
                fileChannel.write(buffer,bufferStart+buffer.position());
                dirty=false;
            } catch (Exception e) {
                // An I/O failure is wrapped as an unchecked exception so that force() keeps its
                // no-throws signature. The dirty flag stays set, so a later call will try again.
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * returns the capacity of this buffer
     */
    public int capacity() {
        // Capacity is the part of the file from offset to end of file, as measured when the file
        // was opened or last expanded.
        return fileSize - offset;
    }
    
    /**
     * clears  the buffer
     */
    public MIByteBuffer clear() {
        limitValue=Integer.MAX_VALUE;
        positionValue=0;
        return this;
    }
    
    /**
     * flips the buffer
     */
    public MIByteBuffer flip() {
        // A flip sets the limit to the current position and rewinds, so bytes just written can be
        // read back.
        limitValue=positionValue;
        positionValue=0;
        return this;
    }
    
    /**
     * whether there is anything remaining in the buffer
     */
    public boolean hasRemaining() {
        return limit()-position()>0;
    }
    
    /**
     * returns the current limit
     */
    public int limit() {
        // The limit is capped at the file size, so an unset limit (Integer.MAX_VALUE) behaves as
        // end of file.
        return Math.min(fileSize, limitValue);
    }
    
    /**
     * sets the current limit
     */
    public MIByteBuffer limit(int limit) {
        this.limitValue=limit;
        return this;
    }
    
    /**
     * mark this array
     */
    public MIByteBuffer mark() {
        markValue=positionValue;
        return this;
    }
    
    /**
     * returns the position of this buffer
     */
    public int position() {
        return positionValue;
    }
    
    /**
     * sets the position of this buffer
     */
    public MIByteBuffer position(int position) {
        // A position is rejected when it is negative or beyond capacity. As in java.nio.Buffer, a
        // mark beyond the new position is discarded.
        if (position<0 || position>=capacity()) {
            if (position<0) {
                throw new IllegalArgumentException("Position cannot be negative (position: "+position+").");
            }
            try {
                // The live channel size is checked as well, so a file grown by other means is not
                // reported as too small.
                if (position>capacity() && position>(fileChannel.size()-offset)) {
            
                    throw new IllegalArgumentException("Position cannot be larger then the capacity (position: "+position+", capacity: "+capacity()+").");
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (markValue>position) {
            markValue=-1;
        }
        this.positionValue=position;
        return this;
    }
    
    /**
     * returns the remaining capacity of this buffer
     */
    public int remaining() {
        return limit()-position();
    }
    
    /**
     * resets this buffer to the last marked location
     */
    public MIByteBuffer reset() {
        // The mark starts at -1, so calling reset before mark throws, matching java.nio.Buffer.
        if (markValue<0) {
            throw new InvalidMarkException();
        }
        positionValue=markValue;
        return this;
    }
    
    /**
     * rewinds this buffer to the start
     */
    public MIByteBuffer rewind() {
        positionValue=0;
        return this;
    }
    
    /**
     * gets the order of the byte buffer
     */
    public ByteOrder order() {
        return order;
    }
    
    /**
     * sets the order of data in this buffer
     */
    public void order(ByteOrder order) {
        this.order=order;
        if (buffer!=null) {
            buffer.order(this.order);
        }
    }

    /**
     * compacts the data (unsupported)
     */
    public MIByteBuffer compact() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * compares two byte arrays (unsupported)
     */
    public int compareTo(Object obj) {
        throw new UnsupportedOperationException();
    }

    /**
     * returns a duplicate of this buffer
     */
    public MIByteBuffer duplicate()
    throws IOException {
        // A duplicate is a view starting at offset 0 of this buffer. It has its own position,
        // limit and mark but shares the file window.
        return new SlicedByteBuffer(this, 0);
    }
    
    /**
     * returns a slice of this buffer
     */
    public MIByteBuffer slice() {
        // A slice begins at the current position. Index 0 of the slice corresponds to position()
        // here.
        return new SlicedByteBuffer(this);
    }
    
    /**
     * gets a single byte from the array buffer
     */
    public byte get() {
        // make sure we have the proper data loaded
        fillWindow(1);
        positionValue++;
        // The in-window index converts the logical position to a file position (position+offset)
        // and then to a window index (minus bufferStart).
        return buffer.get(positionValue+offset-1-bufferStart);
    }
    
    /**
     * gets a series of bytes
     */
    public MIByteBuffer get(byte[] array) {
        get(array,0,array.length);
        return this;
    }
    
    /**
     * gets a series of bytes
     */
    public MIByteBuffer get(byte[] dst, int off, int len) {
        fillWindow(len);
        buffer.position(positionValue+offset-bufferStart);
        buffer.get(dst,off,len);
        positionValue+=len;
        return this;
    }
    
    /**
     * gets a byte at a specific index
     */
    public byte get(int index) {
        // Absolute reads reuse the relative path by swapping the position. The finally block
        // restores the position even if fillWindow throws.
        int origPosValue=positionValue;
        try {
            positionValue=index;
            return get();
        } finally {
            positionValue=origPosValue;
        }
    }
    
    /**
     * gets a character
     */
    public char getChar() {
        // Multi-byte reads advance the position before reading, so the index subtracts the width
        // back out. For example, position 10 reads window bytes 10 and 11.
        fillWindow(2);
        positionValue+=2;
        return buffer.getChar(positionValue+offset-2-bufferStart);
    }

    /**
     * returns the character at the given index
     */
    public char getChar(int index) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            return getChar();
        } finally {
            positionValue=origPosValue;
        }
    }
    
    /**
     * gets a double
     */
    public double getDouble() {
        fillWindow(8);
        positionValue+=8;
        return buffer.getDouble(positionValue+offset-8-bufferStart);
    }

    /**
     * returns the double at the given index
     */
    public double getDouble(int index) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            return getDouble();
        } finally {
            positionValue=origPosValue;
        }
    }    

    /**
     * gets a float
     */
    public float getFloat() {
        fillWindow(4);
        positionValue+=4;
        return buffer.getFloat(positionValue+offset-4-bufferStart);
    }

    /**
     * returns the float at the given index
     */
    public float getFloat(int index) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            return getFloat();
        } finally {
            positionValue=origPosValue;
        }
    }

    /**
     * gets a integer
     */
    public int getInt() {
        fillWindow(4);
        positionValue+=4;
        return buffer.getInt(positionValue+offset-4-bufferStart);
    }
    
    /**
     * returns the integer a the given index
     */
    public int getInt(int index) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            return getInt();
        } finally {
            positionValue=origPosValue;
        }
    }

    /**
     * gets a long
     */
    public long getLong() {
        fillWindow(8);
        positionValue+=8;
        return buffer.getLong(positionValue+offset-8-bufferStart);
    }
    
    /**
     * gets a long at a given index
     */
    public long getLong(int index) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            return getLong();
        } finally {
            positionValue=origPosValue;
        }
    }
    
    /**
     * gets a short
     */
    public short getShort() {
        fillWindow(2);
        positionValue+=2;
        return buffer.getShort(positionValue+offset-2-bufferStart);
    }

    /**
     * gets a short at a given index
     */
    public short getShort(int index) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            return getShort();
        } finally {
            positionValue=origPosValue;
        }
    }
    
    /**
     * puts a byte into the buffer
     */
    public MIByteBuffer put(byte value) {
        fillWindow(1);
        // Writes modify only the in-memory window. Setting dirty makes the next window move or
        // force() persist them.
        buffer.put(positionValue+offset-bufferStart,value);
        positionValue++;
        dirty=true;
        return this;
    }
    
    /**
     * puts a whole array of bytes
     */
    public MIByteBuffer put(byte[] array) {
        fillWindow(array.length);
        dirty=true;
        buffer.position(positionValue+offset-bufferStart);
        buffer.put(array);
        positionValue+=array.length;
        dirty=true;
        return this;
    }
    
    /**
     * puts a whole array of bytes from an offset
     */
    public MIByteBuffer put(byte[] array, int off, int len) {
        fillWindow(len);
        buffer.position(positionValue+offset-bufferStart);
        buffer.put(array,off,len);
        positionValue+=len;
        dirty=true;
        return this;
    }
    
    /**
     * puts the remaining bytes of a buffer
     */
    public MIByteBuffer put(ByteBuffer buf) {
        // The remaining byte count is taken before buffer.put consumes buf, because afterwards
        // buf.position equals buf.limit.
        fillWindow(buf.limit()-buf.position());
        buffer.position(positionValue+offset-bufferStart);
        positionValue+=(buf.limit()-buf.position());
        buffer.put(buf);
        dirty=true;
        return this;
    }
    
    /**
     * puts a byte into this buffer
     */
    public MIByteBuffer put(int index, byte val) {
        int origPositionValue=positionValue;
        try {
            positionValue=index;
            put(val);
        } finally {
            positionValue=origPositionValue;
        }
        return this;
    }
    
    /**
     * puts a char into this buffer
     */
    public MIByteBuffer putChar(char val) {
        fillWindow(2);
        buffer.putChar(positionValue+offset-bufferStart,val);
        positionValue+=2;
        dirty=true;
        return this;
    }
    
    /**
     * puts a char into the given index
     */
    public MIByteBuffer putChar(int index, char val) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            putChar(val);
        } finally {
            positionValue=origPosValue;
        }
        return this;
    }
    
    /**
     * puts a double into this buffer
     */
    public MIByteBuffer putDouble(double val) {
        fillWindow(8);
        buffer.putDouble(positionValue+offset-bufferStart,val);
        positionValue+=8;
        dirty=true;
        return this;
    }
    
    /**
     * puts a double into the given index
     */
    public MIByteBuffer putDouble(int index, double val) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            putDouble(val);
        } finally {
            positionValue=origPosValue;
        }
        return this;
    }
    
    /**
     * puts a float into this buffer
     */
    public MIByteBuffer putFloat(float val) {
        fillWindow(4);
        buffer.putFloat(positionValue+offset-bufferStart,val);
        positionValue+=4;
        dirty=true;
        return this;
    }

    /**
     * puts a float into the given index
     */
    public MIByteBuffer putFloat(int index, float val) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            putFloat(val);
        } finally {
            positionValue=origPosValue;
        }
        return this;
    }

    /**
     * puts a int into this buffer
     */
    public MIByteBuffer putInt(int val) {
        fillWindow(4);
        buffer.putInt(positionValue+offset-bufferStart,val);
        positionValue+=4;
        dirty=true;
        return this;
    }
    
    /**
     * puts a int into the given index
     */
    public MIByteBuffer putInt(int index, int val) {
        int origPositionValue=positionValue;
        try {
            positionValue=index;
            putInt(val);
        } finally {
            positionValue=origPositionValue;
        }
        return this;
    }
    
    /**
     * puts a long into the given index
     */
    public MIByteBuffer putLong(int index, long val) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            putLong(val);
        } finally {
            positionValue=origPosValue;
        }
        return this;
    }
    
    /**
     * puts a long into this buffer
     */
    public MIByteBuffer putLong(long val) {
        fillWindow(8);
        buffer.putLong(positionValue+offset-bufferStart,val);
        positionValue+=8;
        dirty=true;
        return this;
    }
    
    /**
     * puts a short into the given index
     */
    public MIByteBuffer putShort(int index, short val) {
        int origPosValue=positionValue;
        try {
            positionValue=index;
            putShort(val);
        } finally {
            positionValue=origPosValue;
        }
        return this;
    }
    
    /**
     * puts a short into this buffer
     */
    public MIByteBuffer putShort(short val) {
        fillWindow(2);
        buffer.putShort(positionValue+offset-bufferStart,val);
        positionValue+=2;
        dirty=true;
        return this;
    }

    /**
     * Typed views are not offered, because the data is only partly resident in memory.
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
    
    /**
     * returns the file size
     */
    public long getFileSize() {
        // This returns the size cached at open or at the last expandFile, not the live channel
        // size.
        return fileSize;
    }
    
    /**
     * loads the data around the current position
     * into the buffer if it is not already loaded
     */
    private final void fillWindow(int amount) {
        // The current window length, which is shorter than the buffer near end of file, decides
        // whether the request fits.
        int currentBufferSize=buffer.limit();
        // A reload happens when nothing is loaded, when the position lies outside the window, or
        // when the requested span would run past the window end.
        if (bufferStart<0 ||
            positionValue+offset<bufferStart ||
            bufferStart+currentBufferSize<=positionValue+offset ||
            bufferStart+currentBufferSize<=(positionValue+offset+amount)) {
            try {
                // make sure to write out any changes to buffer
                force();
                // align the buffer start to a multiple of the buffer size
                bufferStart=positionValue+offset-(positionValue+offset)%bufferSize;
                // If the span would cross the aligned window's end, the window starts exactly at
                // the position instead, so the whole value fits in one load.
                if ((bufferStart+currentBufferSize)<=(positionValue+offset+amount)) {
                    bufferStart=positionValue+offset;
                }
                if (buffer==null) {
                    buffer=allocateBuffer(Math.max(bufferSize,amount));
                } else if (buffer.limit()<amount) {
                    buffer=allocateBuffer(amount);
                }
                buffer.clear();
                // A newly allocated buffer uses big-endian order, so the configured order is
                // applied again after every load.
                buffer.order(order);
                // Near end of file the limit is cut to the bytes that exist, so the read does not
                // run past the file.
                if ((getFileSize()-bufferStart)<buffer.limit()) {
                    buffer.limit((int)(getFileSize()-bufferStart));
                }
                fileChannel.read(buffer, bufferStart);
            } catch (IOException e) {
                try {
                    // The message includes window and file details to help diagnose failed reads.
                    // If gathering them itself fails, the original exception is rethrown.
                    throw new RuntimeException(e.getClass().getName()+" encountered: "+e.getMessage()+"\n"+
                                               "   Array start:      "+bufferStart+"\n"+
                                               "   Channel position: "+fileChannel.position()+"\n"+
                                               "   File size:        "+getFile().length()+"\n"+
                                               "   Buffer size:      "+bufferSize,e);
                } catch (IOException ioE) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
