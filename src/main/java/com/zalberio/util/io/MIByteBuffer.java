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
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * MIByteBuffer is an abstract class whose subclasses give byte buffer access to the contents of a file. The implementation
 * class defaults to MemMappedByteBuffer and can be replaced through the <tt>com.zalberio.mibytebuffer</tt> system property or
 * <tt>setMIByteBuffer</tt>.
 */
public abstract class MIByteBuffer {
	/**
	 * Names the system property read once by the static block below to pick the implementation
	 * class.
	 */
	private static final String SYSTEM_PROPERTY_KEY = "com.zalberio.mibytebuffer";

	/**
	 * Parameter types of the (File, String) constructor every implementation must expose;
	 * getMIByteBuffer looks it up reflectively with exactly these types.
	 */
	private static final Class[] CONSTRUCTOR_PARAM_TYPES = { File.class, String.class };

	/**
	 * Default implementation, in place before the static block runs, so it holds whenever the
	 * property is absent or names a class that cannot be loaded.
	 */
	private static Class implClass = MemMappedByteBuffer.class;

	private File file = null;
	private String mode = "r";

	/**
	 * Reused fill buffer for expandFile. It is replaced only when the requested size differs, so
	 * repeated expansions by the same amount allocate nothing.
	 */
	private byte[] fillBuffer = new byte[512];

	static {
		// An unknown class name is ignored and the default implementation stays in use.
		try {
			String key = SystemUtil.getSystemProperty(SYSTEM_PROPERTY_KEY, null);
			if (key != null) {
				implClass = Class.forName(key);
			}
		} catch (ClassNotFoundException cnfe) {
		}
	}

	/** Overrides the implementation class used by getMIByteBuffer. mibf <b>must</b> have a public (File, String) constructor. */
	public static final void setMIByteBuffer(Class mibf) {
		// Not checked here. A class without a public (File, String) constructor fails only later,
		// inside getMIByteBuffer.
		implClass = mibf;
	}

	public static final Class getMIByteBuffer() {
		return implClass;
	}

	protected MIByteBuffer(final File file, final String mode) {
		this.file = file;

		// Mode 'rw' is promoted to 'rws'.
		this.mode = "rw".equals(mode) ? "rws" : mode;
	}

	/**
	 * Returns a new instance of the current implementation class for the given file and mode.
	 * 
	 * @see setMIByteBuffer
	 */
	public static final MIByteBuffer getMIByteBuffer(final File file, final String mode) throws FileNotFoundException, IOException {
		// The order must match CONSTRUCTOR_PARAM_TYPES: file first, then mode.
		final Object[] PARAMS = { file, mode };

		try {
			return (MIByteBuffer) implClass.getConstructor(CONSTRUCTOR_PARAM_TYPES).newInstance(PARAMS);

		} catch (final Exception ex) {
			// Checked and reflective failures, including the implementation's own IOException,
			// arrive wrapped in an unchecked RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	/** Convenience method that unsigns the given byte. */
	public static final int unsignByte(final byte b) {
		// Masks away sign extension, so byte -1 becomes 255 and byte 127 stays 127; the range is 0
		// to 255.
		return b & 0xFF;
	}

	public final String getMode() {
		return mode;
	}

	/**
	 * Returns true if mode is "r".
	 */
	public final boolean isReadOnly() {
		// Only the exact string "r" counts. "rw" is stored as "rws", so both report false.
		return mode.equals("r");
	}

	/**
	 * Expands the length of the file by the given amount by appending data at the end of the file. If the file is non-empty,
	 * the <code>force</code> method is called first. The file is opened in this buffer's mode and closed before returning.
	 * 
	 * @param extraBytes number of bytes to append to the end of the file.
	 * @param b fill value.
	 * @exception IOException if an error occurs writing to disk.
	 */
	public void expandFile(final int extraBytes, final byte b) throws IOException {
		// Opens the file in this buffer's own mode, so a read-only buffer cannot expand its file.
		final RandomAccessFile raf = new RandomAccessFile(file, mode);
		try {
			expandFile(raf, extraBytes, b);
		} finally {
			raf.close();
		}
	}

	/**
	 * Synchronized because the shared fillBuffer is resized and refilled here.
	 */
	public synchronized void expandFile(final RandomAccessFile raf, final int extraBytes, final byte b) throws IOException {
		if (fillBuffer.length != extraBytes) {
			fillBuffer = new byte[extraBytes];
		}

		// Only the first byte is checked. The buffer is always filled uniformly, so one byte shows
		// whether the whole buffer already holds b; an empty buffer needs no fill.
		if (extraBytes > 0 && fillBuffer[0] != b) {
			Arrays.fill(fillBuffer, b);
		}

		// Pending writes are flushed before appending, so they land ahead of the new tail.
		if (raf.length() > 0) {
			force();
		}

		// Writing at the current length appends. For example, a 1000-byte file with extraBytes 512
		// ends up 1512 bytes long.
		raf.seek(raf.length());
		raf.write(fillBuffer);
	}

	/** Releases the underlying buffer. */
	public abstract void dispose() throws IOException;

	/** Returns the size of the MIByteBuffer based on the actual length of the file. */
	public long getFileSize() {
		// Reads the length from disk each time, so it can differ from capacity() of a mapping made
		// before the file grew.
		return file.length();
	}

	protected final File getFile() {
		return file;
	}

	/** Returns the name of the file. */
	public final String getName() {
		return file.getName();
	}

	/** Returns true if a mapped buffer is used. */
	public abstract boolean isMapped();

	/** Flushes pending writes where the implementation supports it. */
	public abstract void force();

	public abstract int capacity();

	public abstract MIByteBuffer clear();

	public abstract MIByteBuffer flip();

	public abstract boolean hasRemaining();

	public abstract int limit();

	public abstract MIByteBuffer limit(int newLimit);

	public abstract MIByteBuffer mark();

	public abstract int position();

	public abstract MIByteBuffer position(int newPosition);

	public abstract int remaining();

	public abstract MIByteBuffer reset();

	public abstract MIByteBuffer rewind();

	public abstract ByteOrder order();

	public abstract void order(ByteOrder bo);

	public abstract MIByteBuffer compact();

	public abstract int compareTo(Object obj);

	public abstract MIByteBuffer duplicate() throws IOException;

	public abstract MIByteBuffer slice();

	public abstract byte get();

	public abstract MIByteBuffer get(byte[] bArr);

	public abstract MIByteBuffer get(byte[] dst, int offset, int length);

	public abstract byte get(int index);

	public abstract char getChar();

	public abstract char getChar(int index);

	public abstract double getDouble();

	public abstract double getDouble(int index);

	public abstract float getFloat();

	public abstract float getFloat(int index);

	public abstract int getInt();

	public abstract int getInt(int index);

	public abstract long getLong();

	public abstract long getLong(int index);

	public abstract short getShort();

	public abstract short getShort(int index);

	public abstract MIByteBuffer put(byte b);

	public abstract MIByteBuffer put(byte[] bArr);

	public abstract MIByteBuffer put(byte[] src, int offset, int length);

	public abstract MIByteBuffer put(ByteBuffer bb);

	public abstract MIByteBuffer put(int index, byte b);

	public abstract MIByteBuffer putChar(char value);

	public abstract MIByteBuffer putChar(int index, char value);

	public abstract MIByteBuffer putDouble(double value);

	public abstract MIByteBuffer putDouble(int index, double value);

	public abstract MIByteBuffer putFloat(float value);

	public abstract MIByteBuffer putFloat(int index, float value);

	public abstract MIByteBuffer putInt(int value);

	public abstract MIByteBuffer putInt(int index, int value);

	public abstract MIByteBuffer putLong(int index, long value);

	public abstract MIByteBuffer putLong(long value);

	public abstract MIByteBuffer putShort(int index, short value);

	public abstract MIByteBuffer putShort(short value);

	public abstract CharBuffer asCharBuffer();

	public abstract DoubleBuffer asDoubleBuffer();

	public abstract FloatBuffer asFloatBuffer();

	public abstract IntBuffer asIntBuffer();

	public abstract LongBuffer asLongBuffer();

	public abstract ByteBuffer asReadOnlyBuffer();

	public abstract ShortBuffer asShortBuffer();
}
