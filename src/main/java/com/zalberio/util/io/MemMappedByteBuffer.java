/*
 * Gives file contents byte-buffer access by memory-mapping the whole file once and passing every
 * buffer call to the resulting MappedByteBuffer. The file is mapped at its current length in
 * little-endian order, read-only for mode "r" and read-write for any other mode. The file and
 * channel are closed straight after mapping, which does not end a mapping. expandFile grows the
 * file and maps it again, while duplicate and slice wrap views of the same mapping in new
 * instances that share file and mode.
 */
package com.zalberio.util.io;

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
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public final class MemMappedByteBuffer extends MIByteBuffer {
	/**
	 * The one mapping all operations use. expandFile replaces it, and dispose sets it to null,
	 * after which any buffer call throws NullPointerException.
	 */
	private MappedByteBuffer mappedBuffer = null;

	public MemMappedByteBuffer(File file, String mode) throws FileNotFoundException, IOException {
		super(file, mode);

		// getMode returns the mode after the superclass has turned "rw" into "rws", so the file is
		// opened in that mode.
		mappedBuffer = mapFile(getFile(), getMode());
	}

	/** Maps the whole file in little-endian order; read-only when mode is "r". */
	private static MappedByteBuffer mapFile(File file, String mode) throws IOException {
		RandomAccessFile raf = null;
		FileChannel fc = null;
		MappedByteBuffer mbb = null;

		try {
			raf = new RandomAccessFile(file, mode);
			fc = raf.getChannel();

			// The size is whatever File.length reports at this moment, so an empty file gives a
			// buffer of capacity 0; FileChannel.map rejects sizes above Integer.MAX_VALUE.
			mbb = fc.map(mode.equals("r") ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE, 0, file.length());
			// New buffers start big-endian, so without this line multi-byte gets and puts would
			// read the file in the other byte order.
			mbb.order(ByteOrder.LITTLE_ENDIAN);

		} finally {
			// Close failures are ignored, so a mapping that succeeded is still returned; if map
			// itself throws, both are still closed and the exception propagates.
			try {
				if (fc != null) {
					fc.close();
				}

				if (raf != null) {
					raf.close();
				}

			} catch (final IOException ioe) {
			}
		}

		return mbb;
	}

	/**
	 * Used by duplicate and slice to wrap a ready view without mapping the file again.
	 */
	private MemMappedByteBuffer(File file, String mode, MappedByteBuffer mappedBuffer) {
		super(file, mode);

		this.mappedBuffer = mappedBuffer;
	}

	/**
	 * Only drops the reference; the mapped memory goes when the buffer is garbage collected.
	 */
	public final void dispose() throws IOException {
		mappedBuffer = null;
	}

	public final boolean isMapped() {
		return true;
	}

	/**
	 * Unlike the superclass, this grows the file with setLength instead of writing fill bytes,
	 * then maps the whole file again. It is synchronized so the mapping is not swapped while
	 * another expandFile runs.
	 */
	public final synchronized void expandFile(int extraBytes, byte b) throws IOException {
		final MappedByteBuffer oldBuffer = mappedBuffer;

		// From here on the instance stays disposed if opening or resizing the file fails, since
		// mappedBuffer is restored only by the remap below.
		dispose();

		IOException xcp = null;

		final RandomAccessFile file;

		try {
			file = new RandomAccessFile(getFile(), getMode());

		} catch (final Exception ex) {
			xcp = new IOException("Error opening " + getFile());
			xcp.initCause(ex);
			throw xcp;
		}

		try {
			// For example, a 100-byte file with extraBytes 50 becomes 150 bytes, and the new
			// mapping has capacity and limit 150.
			file.setLength(file.length() + extraBytes);

		} catch (final Exception ex) {
			try {
				file.close();
			} catch (final Exception ex2) {
			}

			xcp = new IOException("Error setting length of " + getFile() + " to " + extraBytes);
			xcp.initCause(ex);
			throw xcp;
		}

		try {
			file.close();
		} catch (final Exception ex) {
		}

		// The new mapping keeps the position and byte order of the old one, if any, with limit
		// equal to the new length. Any limit and mark set earlier are lost.
		mappedBuffer = mapFile(getFile(), getMode());
		if (oldBuffer != null) {
			mappedBuffer.order(oldBuffer.order());
			// Order is copied first, then position. A position beyond the new limit, as after
			// shrinking the file with a negative extraBytes, throws IllegalArgumentException.
			mappedBuffer.position(oldBuffer.position());
		}
	}

	/**
	 * Does nothing; MappedByteBuffer.force is never called from this class.
	 */
	public final void force() {
	}

	public final int capacity() {
		return mappedBuffer.capacity();
	}

	public final MIByteBuffer clear() {
		mappedBuffer.clear();
		return this;
	}

	public final MIByteBuffer flip() {
		mappedBuffer.flip();
		return this;
	}

	public final boolean hasRemaining() {
		return mappedBuffer.hasRemaining();
	}

	public final int limit() {
		return mappedBuffer.limit();
	}

	public final MIByteBuffer limit(int newLimit) {
		mappedBuffer.limit(newLimit);
		return this;
	}

	public final MIByteBuffer mark() {
		mappedBuffer.mark();
		return this;
	}

	public final int position() {
		return mappedBuffer.position();
	}

	public final MIByteBuffer position(int newPosition) {
		mappedBuffer.position(newPosition);
		return this;
	}

	public final int remaining() {
		return mappedBuffer.remaining();
	}

	public final MIByteBuffer reset() {
		mappedBuffer.reset();
		return this;
	}

	public final MIByteBuffer rewind() {
		mappedBuffer.rewind();
		return this;
	}

	public final void order(ByteOrder bo) {
		mappedBuffer.order(bo);
	}

	public final ByteOrder order() {
		return mappedBuffer.order();
	}

	public final CharBuffer asCharBuffer() {
		return mappedBuffer.asCharBuffer();
	}

	public final DoubleBuffer asDoubleBuffer() {
		return mappedBuffer.asDoubleBuffer();
	}

	public final FloatBuffer asFloatBuffer() {
		return mappedBuffer.asFloatBuffer();
	}

	public final IntBuffer asIntBuffer() {
		return mappedBuffer.asIntBuffer();
	}

	public final LongBuffer asLongBuffer() {
		return mappedBuffer.asLongBuffer();
	}

	public final ByteBuffer asReadOnlyBuffer() {
		return mappedBuffer.asReadOnlyBuffer();
	}

	public final ShortBuffer asShortBuffer() {
		return mappedBuffer.asShortBuffer();
	}

	public final MIByteBuffer compact() {
		mappedBuffer.compact();
		return this;
	}

	/**
	 * ByteBuffer.compareTo compares remaining elements, so obj must be a ByteBuffer; any other
	 * type fails with ClassCastException.
	 */
	public final int compareTo(Object obj) {
		return ((Comparable) mappedBuffer).compareTo(obj);
	}

	public final MIByteBuffer duplicate() throws IOException {
		// The copy shares content but has its own position, limit and mark. Order is set again
		// because ByteBuffer.duplicate returns a big-endian buffer.
		return new MemMappedByteBuffer(getFile(), getMode(), (MappedByteBuffer) mappedBuffer.duplicate().order(mappedBuffer.order()));
	}

	/**
	 * True for this very object, or for a ByteBuffer whose remaining bytes equal this mapping's
	 * remaining bytes.
	 */
	public final boolean equals(Object obj) {
		return obj == this || mappedBuffer.equals(obj);
	}

	public final byte get() {
		return mappedBuffer.get();
	}

	public final MIByteBuffer get(byte[] bArr) {
		mappedBuffer.get(bArr);
		return this;
	}

	public final MIByteBuffer get(byte[] dst, int offset, int length) {
		mappedBuffer.get(dst, offset, length);
		return this;
	}

	public final byte get(int index) {
		return mappedBuffer.get(index);
	}

	public final char getChar() {
		return mappedBuffer.getChar();
	}

	public final char getChar(int index) {
		return mappedBuffer.getChar(index);
	}

	public final double getDouble() {
		return mappedBuffer.getDouble();
	}

	public final double getDouble(int index) {
		return mappedBuffer.getDouble(index);
	}

	public final float getFloat() {
		return mappedBuffer.getFloat();
	}

	public final float getFloat(int index) {
		return mappedBuffer.getFloat(index);
	}

	public final int getInt() {
		return mappedBuffer.getInt();
	}

	public final int getInt(int index) {
		return mappedBuffer.getInt(index);
	}

	public final long getLong() {
		return mappedBuffer.getLong();
	}

	public final long getLong(int index) {
		return mappedBuffer.getLong(index);
	}

	public final short getShort() {
		return mappedBuffer.getShort();
	}

	public final short getShort(int index) {
		return mappedBuffer.getShort(index);
	}

	/**
	 * Computed from the remaining bytes, so the value changes whenever position, limit or content
	 * change.
	 */
	public final int hashCode() {
		return mappedBuffer.hashCode();
	}

	public final boolean isDirect() {
		return mappedBuffer.isDirect();
	}

	public final MIByteBuffer put(byte b) {
		mappedBuffer.put(b);
		return this;
	}

	public final MIByteBuffer put(byte[] bArr) {
		mappedBuffer.put(bArr);
		return this;
	}

	public final MIByteBuffer put(byte[] src, int offset, int length) {
		mappedBuffer.put(src, offset, length);
		return this;
	}

	public final MIByteBuffer put(ByteBuffer bb) {
		mappedBuffer.put(bb);
		return this;
	}

	public final MIByteBuffer put(int index, byte b) {
		mappedBuffer.put(index, b);
		return this;
	}

	public final MIByteBuffer putChar(char value) {
		mappedBuffer.putChar(value);
		return this;
	}

	public final MIByteBuffer putChar(int index, char value) {
		mappedBuffer.putChar(index, value);
		return this;
	}

	public final MIByteBuffer putDouble(double value) {
		mappedBuffer.putDouble(value);
		return this;
	}

	public final MIByteBuffer putDouble(int index, double value) {
		mappedBuffer.putDouble(index, value);
		return this;
	}

	public final MIByteBuffer putFloat(float value) {
		mappedBuffer.putFloat(value);

		return this;
	}

	public final MIByteBuffer putFloat(int index, float value) {
		mappedBuffer.putFloat(index, value);
		return this;
	}

	public final MIByteBuffer putInt(int value) {
		mappedBuffer.putInt(value);
		return this;
	}

	public final MIByteBuffer putInt(int index, int value) {
		mappedBuffer.putInt(index, value);
		return this;
	}

	public final MIByteBuffer putLong(int index, long value) {
		mappedBuffer.putLong(index, value);
		return this;
	}

	public final MIByteBuffer putLong(long value) {
		mappedBuffer.putLong(value);
		return this;
	}

	public final MIByteBuffer putShort(int index, short value) {
		mappedBuffer.putShort(index, value);
		return this;
	}

	public final MIByteBuffer putShort(short value) {
		mappedBuffer.putShort(value);
		return this;
	}

	public final MIByteBuffer slice() {
		// The slice runs from the current position to the limit, with its index 0 at the old
		// position; order is set again as in duplicate.
		return new MemMappedByteBuffer(getFile(), getMode(), (MappedByteBuffer) mappedBuffer.slice().order(mappedBuffer.order()));
	}

}
