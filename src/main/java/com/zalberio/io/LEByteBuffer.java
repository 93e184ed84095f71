package com.zalberio.io;

import java.io.EOFException;

/**
 * A buffer for reading primitive values as arrays of byte values
 * in little ending byte-order.
 * <p>
 * A <code>LEByteBuffer</code> offers a generic view onto a byte buffer.
 * Type conversion is handled as the primitve type is read.
 * </p>
 */
public final class LEByteBuffer
{
	// this class hasn't been designed to be subclassed.
	//

	private static final String BOOL_EOF = "Not enough bytes left in the buffer to read a boolean.";
	private static final String BYTE_EOF = "Not enough bytes left in the buffer to read a byte.";
	private static final String SHORT_EOF = "Not enough bytes left in the buffer to read a short.";
	private static final String CHAR_EOF = "Not enough bytes left in the buffer to read a char.";
	private static final String INT_EOF = "Not enough bytes left in the buffer to read an int/float.";
	private static final String LONG_EOF = "Not enough bytes left in the buffer to read a long/double.";
	private static final String SKIP_EOF = "Not enough bytes left to skip the specified number of bytes.";


	/**
	 * Backing array, never copied; bytes written into it by the caller after setBuffer are seen by
	 * later reads.
	 */
	private byte[] m_buf;
	/**
	 * Readable length; reads past m_size throw EOFException instead of running off the array.
	 */
	private int m_size;
	/**
	 * Index of the next byte to read; every read advances it by the width of the value read.
	 */
	private int m_pos;


	/**
	 * Default Constructor.
	 * 
	 */
	public LEByteBuffer()
	{
	}


	/**
	 * Constructor.
	 * Wraps the buffer and sets the size of the buffer as well as the
	 * position.
	 * @param buf the buffer to wrap
	 * 
	 */
	public LEByteBuffer(byte[] buf)
	{
		setBuffer(buf);
	}


	/**
     * Reads a <code>boolean</code> value from the buffer.
     *
     * @return     the next boolean value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading one byte
     *
     */
	public final boolean readBoolean() throws EOFException
	{
		// A failed check throws before m_pos moves, so a short read leaves the position unchanged.
		if (m_pos + 1 > m_size)
		{
			throw new EOFException(BOOL_EOF);
		}

		return m_buf[m_pos++] != 0;
	}


	/**
     * Reads a signed <code>byte</code> value from the buffer.
     *
     * @return     the next byte value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading one byte
     *
     */
	public final byte readByte() throws EOFException
	{
		if (m_pos + 1 > m_size)
		{
			throw new EOFException(BYTE_EOF);
		}

		return m_buf[m_pos++];
	}


	/**
     * Reads an unsigned <code>byte</code> value from the buffer.
     *
     * @return     the next byte value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading one byte
     *
     */
	public final int readUnsignedByte() throws EOFException
	{
		if (m_pos + 1 > m_size)
		{
			throw new EOFException(BYTE_EOF);
		}

		// Masking with 0xff undoes sign extension, giving 0..255 instead of -128..127.
		return m_buf[m_pos++] & 0xff;
	}


	/**
     * Read a <code>char</code> value from the buffer.
     *
     * @return     the next char value read
     * @exception  EOFException  if this input stream reaches the end before
     *             reading two bytes
     *
     */
	public final char readChar() throws EOFException
	{
		if (m_pos + 2 > m_size)
		{
			throw new EOFException(CHAR_EOF);
		}

		int b = m_pos;
		// The position is advanced before the bytes are combined; b keeps the start index.
		m_pos += 2;

		// Little-endian order: the low byte comes first, so bytes 0x34, 0x12 give 0x1234.
		return (char)((m_buf[b] & 0xff) | ((m_buf[++b] & 0xff) << 8));
	}


	/**
     * Read a <code>short</code> value from the buffer.
     *
     * @return     the next short value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading two bytes
     *
     */
	public final short readShort() throws EOFException
	{
		if (m_pos + 2 > m_size)
		{
			throw new EOFException(SHORT_EOF);
		}

		int b = m_pos;
		m_pos += 2;

		// The cast to short keeps the sign carried by the high byte, so 0xFF, 0xFF gives -1.
		return (short)((m_buf[b] & 0xff) | ((m_buf[++b] & 0xff) << 8));
	}


	/**
     * Read an unsigned <code>short</code> value from the buffer.
     *
     * @return     the next short value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading two bytes
     *
     */
	public final int readUnsignedShort() throws EOFException
	{
		if (m_pos + 2 > m_size)
		{
			throw new EOFException(SHORT_EOF);
		}

		int b = m_pos;
		m_pos += 2;

		// Without a cast the result stays an int in 0..65535, so 0xFF, 0xFF gives 65535.
		return (m_buf[b] & 0xff) | ((m_buf[++b] & 0xff) << 8);
	}


	/**
     * Read an <code>int</code> value from the buffer.
     *
     * @return     the next int value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading four bytes
     *
     */
	public final int readInt() throws EOFException
	{
		if (m_pos + 4 > m_size)
		{
			throw new EOFException(INT_EOF);
		}

		int b = m_pos;
		m_pos += 4;

		// The high byte shifted by 24 lands in the int sign bit, so a negative value needs no
		// extra sign handling.
		return (m_buf[b] & 0xff) |
			((m_buf[++b] & 0xff) << 8) |
			((m_buf[++b] & 0xff) << 16) |
			((m_buf[++b] & 0xff) << 24);
	}


	/**
     * Read a <code>long</code> value from the buffer.
     *
     * @return     the next long value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading eight bytes
     *
     */
	public final long readLong() throws EOFException
	{
		if (m_pos + 8 > m_size)
		{
			throw new EOFException(LONG_EOF);
		}

		int b = m_pos;
		m_pos += 8;

		// Each byte below the top is widened to long before shifting; an int shift by 32 or more
		// would wrap the shift count and corrupt the value.
		return (m_buf[b] & 0xff) |
			(((long)(m_buf[++b] & 0xff)) << 8) |
			(((long)(m_buf[++b] & 0xff)) << 16) |
			(((long)(m_buf[++b] & 0xff)) << 24) |
			(((long)(m_buf[++b] & 0xff)) << 32) |
			(((long)(m_buf[++b] & 0xff)) << 40) |
			(((long)(m_buf[++b] & 0xff)) << 48) |
			(((long)m_buf[++b]) << 56);
	}


	/**
     * Read a <code>float</code> value from the buffer.
     *
     * @return     the next float value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading four bytes
     *
     */
	public final float readFloat() throws EOFException
	{
		// Reinterprets the four little-endian bytes as IEEE 754 bits; no numeric conversion takes
		// place.
		return Float.intBitsToFloat(readInt());
	}


	/**
     * Read a <code>double</code> value from the buffer.
     *
     * @return     the next double value read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading eight bytes
     *
     */
	public final double readDouble() throws EOFException
	{
		return Double.longBitsToDouble(readLong());
	}


	/**
     * Make the next bytes read be starting after the number of specified bytes.
     *
     * @exception  EOFException  if this input stream reaches the end before
     *             the number of bytes specified
     *
     */
	public final void skipBytes(int num) throws EOFException
	{
		// A negative num passes this check and moves the position backwards.
		if (m_pos + num > m_size)
		{
			throw new EOFException(SKIP_EOF);
		}

		m_pos += num;
	}


	/**
	 * Reset position
	 */
	public final void reset()
	{
		m_pos = 0;
	}


	/**
	 * Set the buffer to wrap and some information about it.
	 * @param buf the buffer to wrap
	 * 
	 */
	public final void setBuffer(byte[] buf)
	{
		m_buf = buf;
		// A null buf throws NullPointerException here, after m_buf has already been set to null.
		m_size = m_buf.length;

		// Every new buffer is read from its start.
		reset();
	}


}
