package com.zalberio.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.InvalidMarkException;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * a SlicedByteBuffer is a view of a parent
 * MIByteBuffer.
 */
public class SlicedByteBuffer extends MIByteBuffer {
    /**
     * this is the buffer that contains the data
     */
    private final MIByteBuffer source;
    /**
     * this is the current limit of this buffer
     */
    private int limitValue=Integer.MAX_VALUE;
    /**
     * this is the current position of this buffer
     */
    private int positionValue=0;
    /**
     * this is the offset of the current buffer
     * relative to the parent
     */
    private int offset=0;
    /**
     * this is the value of the mark
     */
    private int markValue=-1;
    /**
     * the current byte order
     */
    private ByteOrder order=ByteOrder.nativeOrder();
    
    /**
     * creates a sliced buffer from the current position
     * to the file's limit
     */
    public SlicedByteBuffer(MIByteBuffer source) {
        // A slice created with this constructor starts at the source's current position.
        this(source,source.position());
    }
    
    /**
     * creates a sliced buffer from the given position
     */
    public SlicedByteBuffer(MIByteBuffer source, int offset) {
        // The file and mode are shared with the source. This view never opens the file itself.
        super(source.getFile(), source.getMode());
        // this is the source buffer
        this.source=source;
        // offset into this buffer
        this.offset=offset;
        // the byte order to keep
        order=source.order();
    }
    
    /**
     * disposes of this buffer
     */
    public void dispose()
    throws IOException {
    
    }

    /**
     * whether this buffer is memory mapped
     */
    public boolean isMapped() {
        return source.isMapped();
    }

    /**
     * forces the buffer to write itself
     */
    public void force() {
        source.force();
    }
    
    /**
     * returns the capacity of this buffer
     */
    public int capacity() {
        // Capacity shrinks by this view's offset. Nested views add up their offsets through the
        // source chain.
        return source.capacity()-offset;
    }
    
    /**
     * clears  the buffer
     */
    public MIByteBuffer clear() {
        // clear the current position
        positionValue=0;
        // clear by removing the limit
        limitValue=Integer.MAX_VALUE;
        // return this
        return this;
    }
    
    /**
     * flips the buffer
     */
    public MIByteBuffer flip() {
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
        // The source limit is converted into this view's coordinates, and any limit set on this
        // view caps it further.
        return Math.min(source.limit()-offset, limitValue);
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
        markValue=position();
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
        // No bounds are checked here. Out-of-range positions surface only when the source is
        // accessed.
        positionValue=position;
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
    }

    /**
     * compacts the data in this buffer
     */
    public MIByteBuffer compact() {
        source.compact();
        return this;
    }
    
    /**
     * compares two byte arrays
     */
    public int compareTo(Object obj) {
        return source.compareTo(obj);
    }

    /**
     * returns a duplicate of this buffer
     */
    public MIByteBuffer duplicate()
    throws IOException {
        return new SlicedByteBuffer(this, 0);
    }
    
    /**
     * returns a slice of this buffer
     */
    public MIByteBuffer slice() {
        return new SlicedByteBuffer(this);
    }
    
    /**
     * gets a single byte from the array buffer
     */
    public byte get() {
        // The relative get is built on the absolute get and then advances, so both share the same
        // order handling.
        byte value=get(positionValue);
        positionValue++;
        return value;
    }
    
    /**
     * gets a series of bytes
     */
    public MIByteBuffer get(byte[] array) {
        return get(array,0,array.length);
    }
    
    /**
     * gets a series of bytes
     */
    public MIByteBuffer get(byte[] dst, int off, int len) {
        // Locking the source serializes views that temporarily move its position or order. Without
        // the lock, concurrent views could read each other's bytes.
        synchronized(source) {
            int origSourcePosition=source.position();
            try {
                source.position(positionValue+offset);
                // The source order is switched only for this call and restored in finally. This
                // lets views with different byte orders share one source.
                if (!order.equals(source.order())) {
                    ByteOrder previousOrder=source.order();
                    try {
                        source.order(order);
                        source.get(dst,off,len);
                    } finally {
                        source.order(previousOrder);
                    }
                } else {
                    source.get(dst,off,len);
                }
                positionValue+=len;
            } finally {
                source.position(origSourcePosition);
            }
        }
        return this;
    }
    
    /**
     * gets a byte at a specific index
     */
    public byte get(int index) {
        // When the orders already match, no lock is taken. The absolute source call does not
        // disturb the source's position.
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    // The return inside try still runs the finally block, so the order is restored
                    // before the value reaches the caller.
                    return source.get(index+offset);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            return source.get(index+offset);
        }
    }
    
    /**
     * gets a character
     */
    public char getChar() {
        char value=getChar(positionValue);
        positionValue+=2;
        return value;
    }

    /**
     * returns the character at the given index
     */
    public char getChar(int index) {
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    return source.getChar(index+offset);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            return source.getChar(index+offset);
        }
    }
    
    /**
     * gets a double
     */
    public double getDouble() {
        double value=getDouble(positionValue);
        positionValue+=8;
        return value;
    }

    /**
     * returns the double at the given index
     */
    public double getDouble(int index) {
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    return source.getDouble(index+offset);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            return source.getDouble(index+offset);
        }
    }    

    /**
     * gets a float
     */
    public float getFloat() {
        float value=getFloat(positionValue);
        positionValue+=4;
        return value;
    }

    /**
     * returns the float at the given index
     */
    public float getFloat(int index) {
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    return source.getFloat(index+offset);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            return source.getFloat(index+offset);
        }
    }

    /**
     * gets a integer
     */
    public int getInt() {
        int value=getInt(positionValue);
        positionValue+=4;
        return value;
    }
    
    /**
     * returns the integer a the given index
     */
    public int getInt(int index) {
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    return source.getInt(index+offset);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            return source.getInt(index+offset);
        }
    }

    /**
     * gets a long
     */
    public long getLong() {
        long value=getLong(positionValue);
        positionValue+=8;
        return value;
    }
    
    /**
     * gets a long at a given index
     */
    public long getLong(int index) {
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    return source.getLong(index+offset);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            return source.getLong(index+offset);
        }
    }
    
    /**
     * gets a short
     */
    public short getShort() {
        short value=getShort(positionValue);
        positionValue+=2;
        return value;
    }

    /**
     * gets a short at a given index
     */
    public short getShort(int index) {
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    return source.getShort(index+offset);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            return source.getShort(index+offset);
        }
    }
    
    /**
     * puts a byte into the buffer
     */
    public MIByteBuffer put(byte value) {
        put(positionValue,value);
        positionValue++;
        return this;
    }
    
    /**
     * puts a whole array of bytes
     */
    public MIByteBuffer put(byte[] array) {
        put(array,0,array.length);
        return this;
    }
    
    /**
     * puts a whole array of bytes from an offset
     */
    public MIByteBuffer put(byte[] array, int off, int len) {
        synchronized(source) {
            int origSourcePosition=source.position();
            try {
                source.position(positionValue+offset);
                if (!order.equals(source.order())) {
                    ByteOrder previousOrder=source.order();
                    try {
                        source.order(order);
                        source.put(array,off,len);
                    } finally {
                        source.order(previousOrder);
                    }
                } else {
                    source.put(array,off,len);
                }
                positionValue+=len;
            } finally {
                source.position(origSourcePosition);
            }
        }
        return this;
    }
    
    /**
     * puts the remaining bytes of a buffer
     */
    public MIByteBuffer put(ByteBuffer buf) {
        // The remaining count is captured before source.put consumes buf.
        synchronized (source) {
            int origSourcePosition=source.position();
            try {
                source.position(positionValue+offset);
                // The position advances before the write. If the write throws, this view's
                // position has already moved.
                positionValue+=buf.limit()-buf.position();
                if (!order.equals(source.order())) {
                    ByteOrder previousOrder=source.order();
                    try {
                        source.order(order);
                        source.put(buf);
                    } finally {
                        source.order(previousOrder);
                    }
                } else {
                    source.put(buf);
                }
            } finally {
                source.position(origSourcePosition);
            }
        }
        return this;
    }
    
    /**
     * puts a byte into this buffer
     */
    public MIByteBuffer put(int index, byte value) {
        // Writes reach the source window and mark it dirty. Persisting them depends on the
        // source's force or dispose.
        if (!order.equals(source.order())) {
            synchronized(source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    source.put(index+offset,value);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            source.put(index+offset, value);
        }
        return this;
    }
    
    /**
     * puts a char into this buffer
     */
    public MIByteBuffer putChar(char value) {
        putChar(positionValue,value);
        positionValue+=2;
        return this;
    }
    
    /**
     * puts a char into the given index
     */
    public MIByteBuffer putChar(int index, char value) {
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    source.putChar(index+offset,value);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            source.putChar(index+offset,value);
        }
        return this;
    }
    
    /**
     * puts a double into this buffer
     */
    public MIByteBuffer putDouble(double value) {
        putDouble(positionValue,value);
        positionValue+=8;
        return this;
    }
    
    /**
     * puts a double into the given index
     */
    public MIByteBuffer putDouble(int index, double value) {
        if (!order.equals(source.order())) {
            synchronized (source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    source.putDouble(index+offset,value);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            source.putDouble(index+offset,value);
        }
        return this;
    }
    
    /**
     * puts a float into this buffer
     */
    public MIByteBuffer putFloat(float value) {
        putFloat(positionValue,value);
        positionValue+=4;
        return this;
    }

    /**
     * puts a float into the given index
     */
    public MIByteBuffer putFloat(int index, float value) {
        if (!order.equals(source.order())) {
            synchronized(source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    source.putFloat(index+offset,value);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            source.putFloat(index+offset,value);
        }
        return this;
    }

    /**
     * puts a int into this buffer
     */
    public MIByteBuffer putInt(int value) {
        putInt(positionValue, value);
        positionValue+=4;
        return this;
    }
    
    /**
     * puts a int into the given index
     */
    public MIByteBuffer putInt(int index, int value) {
        if (!order.equals(source.order())) {
            synchronized(source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    source.putInt(index+offset,value);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            source.putInt(index+offset,value);
        }
        return this;
    }
    
    /**
     * puts a long into the given index
     */
    public MIByteBuffer putLong(int index, long value) {
        if (!order.equals(source.order())) {
            synchronized(source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    source.putLong(index+offset,value);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            source.putLong(index+offset, value);
        }
        return this;
    }
    
    /**
     * puts a long into this buffer
     */
    public MIByteBuffer putLong(long value) {
        putLong(positionValue,value);
        positionValue+=8;
        return this;
    }
    
    /**
     * puts a short into the given index
     */
    public MIByteBuffer putShort(int index, short value) {
        if (!order.equals(source.order())) {
            synchronized(source) {
                ByteOrder previousOrder=source.order();
                try {
                    source.order(order);
                    source.putShort(index+offset, value);
                } finally {
                    source.order(previousOrder);
                }
            }
        } else {
            source.putShort(index+offset,value);
        }
        return this;
    }
    
    /**
     * puts a short into this buffer
     */
    public MIByteBuffer putShort(short value) {
        putShort(positionValue,value);
        positionValue+=2;
        return this;
    }
    
    /**
     * Typed views come from the source and are not offset to this view's start.
     */
    public CharBuffer asCharBuffer() {
        return source.asCharBuffer();
    }
    
    public DoubleBuffer asDoubleBuffer() {
        return source.asDoubleBuffer();
    }
    public FloatBuffer asFloatBuffer() {
        return source.asFloatBuffer();
    }
    
    public IntBuffer asIntBuffer() {
        return source.asIntBuffer();
    }
    
    public LongBuffer asLongBuffer() {
        return source.asLongBuffer();
    }
    
    public ByteBuffer asReadOnlyBuffer() {
        return source.asReadOnlyBuffer();
    }
    
    public ShortBuffer asShortBuffer() {
        return source.asShortBuffer();
    }
}
