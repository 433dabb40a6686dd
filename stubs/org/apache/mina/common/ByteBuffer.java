// Stub: replacement of MINA 1.1.7's ByteBuffer with the additions the project calls (getExtra, setExtra: an object carried with the buffer, e.g. a FastMinaMessage).
package org.apache.mina.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.common.support.ByteBufferHexDumper;

/**
 * MINA's byte buffer: a java.nio.ByteBuffer that can grow (auto-expand), be pooled, and read and
 * write strings and objects. Buffers come from a pooled allocator. A buffer
 * may carry an extra object; a proxy shows the extra of the buffer it wraps.
 */
public abstract class ByteBuffer implements Comparable<ByteBuffer>
{
	/**
	 * Every allocate and wrap in this stub goes through this one pooled allocator, since the field
	 * is final and has no setter, unlike MINA's ByteBuffer, whose setAllocator can replace the
	 * default allocator.
	 */
	private static final ByteBufferAllocator allocator = new PooledByteBufferAllocator();
	/**
	 * This stub can only set the flag and has no getter for it, unlike MINA, which reads it back
	 * with isUseDirectBuffers.
	 */
	private static boolean useDirectBuffers = true;

	private Object extra;

	public static ByteBufferAllocator getAllocator()
	{
		return allocator;
	}

	public static void setUseDirectBuffers(boolean useDirectBuffers)
	{
		ByteBuffer.useDirectBuffers = useDirectBuffers;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return allocate(capacity, useDirectBuffers);
	}

	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		ByteBuffer buffer = allocator.allocate(capacity, direct);
		// a pooled container may come back with the extra of its last use
		buffer.extra = null;
		return buffer;
	}

	public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer)
	{
		ByteBuffer buffer = allocator.wrap(nioBuffer);
		buffer.extra = null;
		return buffer;
	}

	public static ByteBuffer wrap(byte[] byteArray)
	{
		return wrap(java.nio.ByteBuffer.wrap(byteArray));
	}

	public static ByteBuffer wrap(byte[] byteArray, int offset, int length)
	{
		return wrap(java.nio.ByteBuffer.wrap(byteArray, offset, length));
	}

	protected ByteBuffer()
	{
	}

	/**
	 * The object carried with this buffer (null if none); a proxy answers with its wrapped buffer's.
	 */
	public Object getExtra()
	{
		if (extra == null && this instanceof ByteBufferProxy)
		{
			ByteBuffer wrapped = ((ByteBufferProxy)this).buf;
			if (wrapped != null && wrapped != this)
				return wrapped.getExtra();
		}
		return extra;
	}

	public void setExtra(Object extra)
	{
		if (this instanceof ByteBufferProxy)
		{
			ByteBuffer wrapped = ((ByteBufferProxy)this).buf;
			if (wrapped != null && wrapped != this)
			{
				wrapped.setExtra(extra);
				return;
			}
		}
		this.extra = extra;
	}

	public abstract void acquire();

	public abstract void release();

	public abstract java.nio.ByteBuffer buf();

	public abstract boolean isDirect();

	public abstract boolean isReadOnly();

	public abstract int capacity();

	public abstract ByteBuffer capacity(int newCapacity);

	public abstract boolean isAutoExpand();

	public abstract ByteBuffer setAutoExpand(boolean autoExpand);

	public ByteBuffer expand(int expectedRemaining)
	{
		return expand(position(), expectedRemaining);
	}

	public abstract ByteBuffer expand(int pos, int expectedRemaining);

	public abstract boolean isPooled();

	public abstract void setPooled(boolean pooled);

	public abstract int position();

	public abstract ByteBuffer position(int newPosition);

	public abstract int limit();

	public abstract ByteBuffer limit(int newLimit);

	public abstract ByteBuffer mark();

	public abstract int markValue();

	public abstract ByteBuffer reset();

	public abstract ByteBuffer clear();

	public ByteBuffer sweep()
	{
		clear();
		return fillAndReset(remaining());
	}

	public ByteBuffer sweep(byte value)
	{
		clear();
		return fillAndReset(value, remaining());
	}

	public abstract ByteBuffer flip();

	public abstract ByteBuffer rewind();

	public int remaining()
	{
		return limit() - position();
	}

	public boolean hasRemaining()
	{
		return remaining() > 0;
	}

	public abstract ByteBuffer duplicate();

	public abstract ByteBuffer slice();

	public abstract ByteBuffer asReadOnlyBuffer();

	public abstract byte[] array();

	public abstract int arrayOffset();

	public abstract byte get();

	public short getUnsigned()
	{
		return (short)(get() & 0xff);
	}

	public abstract ByteBuffer put(byte b);

	public abstract byte get(int index);

	public short getUnsigned(int index)
	{
		return (short)(get(index) & 0xff);
	}

	public abstract ByteBuffer put(int index, byte b);

	public abstract ByteBuffer get(byte[] dst, int offset, int length);

	public ByteBuffer get(byte[] dst)
	{
		return get(dst, 0, dst.length);
	}

	public abstract ByteBuffer put(java.nio.ByteBuffer src);

	public ByteBuffer put(ByteBuffer src)
	{
		return put(src.buf());
	}

	public abstract ByteBuffer put(byte[] src, int offset, int length);

	public ByteBuffer put(byte[] src)
	{
		return put(src, 0, src.length);
	}

	public abstract ByteBuffer compact();

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(isDirect() ? "DirectBuffer" : "HeapBuffer");
		sb.append("[pos=").append(position());
		sb.append(" lim=").append(limit());
		sb.append(" cap=").append(capacity());
		sb.append(": ").append(getHexDump()).append(']');
		return sb.toString();
	}

	public int hashCode()
	{
		int h = 1;
		int p = position();
		for (int i = limit() - 1; i >= p; i--)
			h = 31 * h + get(i);
		return h;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ByteBuffer))
			return false;
		ByteBuffer that = (ByteBuffer)o;
		if (remaining() != that.remaining())
			return false;
		int p = position();
		for (int i = limit() - 1, j = that.limit() - 1; i >= p; i--, j--)
		{
			if (get(i) != that.get(j))
				return false;
		}
		return true;
	}

	public int compareTo(ByteBuffer that)
	{
		int n = position() + Math.min(remaining(), that.remaining());
		for (int i = position(), j = that.position(); i < n; i++, j++)
		{
			byte v1 = get(i);
			byte v2 = that.get(j);
			if (v1 != v2)
				return v1 < v2 ? -1 : 1;
		}
		return remaining() - that.remaining();
	}

	public abstract ByteOrder order();

	public abstract ByteBuffer order(ByteOrder bo);

	public abstract char getChar();

	public abstract ByteBuffer putChar(char value);

	public abstract char getChar(int index);

	public abstract ByteBuffer putChar(int index, char value);

	public abstract CharBuffer asCharBuffer();

	public abstract short getShort();

	public int getUnsignedShort()
	{
		return getShort() & 0xffff;
	}

	public abstract ByteBuffer putShort(short value);

	public abstract short getShort(int index);

	public int getUnsignedShort(int index)
	{
		return getShort(index) & 0xffff;
	}

	public abstract ByteBuffer putShort(int index, short value);

	public abstract ShortBuffer asShortBuffer();

	public abstract int getInt();

	public long getUnsignedInt()
	{
		return getInt() & 0xffffffffL;
	}

	public abstract ByteBuffer putInt(int value);

	public abstract int getInt(int index);

	public long getUnsignedInt(int index)
	{
		return getInt(index) & 0xffffffffL;
	}

	public abstract ByteBuffer putInt(int index, int value);

	public abstract IntBuffer asIntBuffer();

	public abstract long getLong();

	public abstract ByteBuffer putLong(long value);

	public abstract long getLong(int index);

	public abstract ByteBuffer putLong(int index, long value);

	public abstract LongBuffer asLongBuffer();

	public abstract float getFloat();

	public abstract ByteBuffer putFloat(float value);

	public abstract float getFloat(int index);

	public abstract ByteBuffer putFloat(int index, float value);

	public abstract FloatBuffer asFloatBuffer();

	public abstract double getDouble();

	public abstract ByteBuffer putDouble(double value);

	public abstract double getDouble(int index);

	public abstract ByteBuffer putDouble(int index, double value);

	public abstract DoubleBuffer asDoubleBuffer();

	/**
	 * An input stream reading this buffer's remaining bytes (it moves the position).
	 */
	public InputStream asInputStream()
	{
		return new InputStream()
		{
			public int available()
			{
				return ByteBuffer.this.remaining();
			}

			public synchronized void mark(int readlimit)
			{
				ByteBuffer.this.mark();
			}

			public boolean markSupported()
			{
				return true;
			}

			public int read()
			{
				return ByteBuffer.this.hasRemaining() ? ByteBuffer.this.get() & 0xff : -1;
			}

			public int read(byte[] b, int off, int len)
			{
				int remaining = ByteBuffer.this.remaining();
				if (len == 0)
					return 0;
				if (remaining <= 0)
					return -1;
				int n = Math.min(remaining, len);
				ByteBuffer.this.get(b, off, n);
				return n;
			}

			public synchronized void reset()
			{
				ByteBuffer.this.reset();
			}

			public long skip(long n)
			{
				int bytes = (int)Math.max(0, Math.min(n, ByteBuffer.this.remaining()));
				ByteBuffer.this.skip(bytes);
				return bytes;
			}
		};
	}

	/**
	 * An output stream writing into this buffer at its position (it grows if auto-expand is on).
	 */
	public OutputStream asOutputStream()
	{
		return new OutputStream()
		{
			public void write(byte[] b, int off, int len)
			{
				ByteBuffer.this.put(b, off, len);
			}

			public void write(int b)
			{
				ByteBuffer.this.put((byte)b);
			}
		};
	}

	public String getHexDump()
	{
		return ByteBufferHexDumper.getHexdump(this);
	}

	/**
	 * Reads a string up to a NUL terminator (two zero bytes for UTF-16) or to the limit; the
	 * position ends after the terminator.
	 */
	public String getString(CharsetDecoder decoder) throws CharacterCodingException
	{
		if (!hasRemaining())
			return "";
		int start = position();
		int limit = limit();
		int terminatorSize = terminatorSize(decoder.charset().name());
		int end = findTerminator(start, limit, terminatorSize);
		String value = decode(start, end, decoder);
		position(end < limit ? Math.min(limit, end + terminatorSize) : limit);
		return value;
	}

	/**
	 * Reads a string from a field of fieldSize bytes, up to a NUL terminator within it; the position
	 * ends after the field.
	 */
	public String getString(int fieldSize, CharsetDecoder decoder) throws CharacterCodingException
	{
		int terminatorSize = terminatorSize(decoder.charset().name());
		checkFieldSize(fieldSize);
		if (terminatorSize == 2 && (fieldSize & 1) != 0)
			throw new IllegalArgumentException("fieldSize is not even.");
		if (fieldSize == 0)
			return "";
		int start = position();
		int fieldEnd = start + fieldSize;
		if (fieldEnd > limit())
			throw new BufferUnderflowException();
		int end = findTerminator(start, fieldEnd, terminatorSize);
		String value = decode(start, end, decoder);
		position(fieldEnd);
		return value;
	}

	/**
	 * Writes the encoded string, with no terminator.
	 */
	public ByteBuffer putString(CharSequence val, CharsetEncoder encoder) throws CharacterCodingException
	{
		if (val.length() == 0)
			return this;
		java.nio.ByteBuffer encoded = encoder.reset().encode(CharBuffer.wrap(val));
		return put(encoded);
	}

	/**
	 * Writes the encoded string into a field of fieldSize bytes: cut to the field, NUL-padded to its end.
	 */
	public ByteBuffer putString(CharSequence val, int fieldSize, CharsetEncoder encoder) throws CharacterCodingException
	{
		checkFieldSize(fieldSize);
		if (fieldSize == 0)
			return this;
		boolean utf16 = terminatorSize(encoder.charset().name()) == 2;
		if (utf16 && (fieldSize & 1) != 0)
			throw new IllegalArgumentException("fieldSize is not even.");

		autoExpand(fieldSize);
		int fieldEnd = position() + fieldSize;
		java.nio.ByteBuffer encoded = encoder.reset().encode(CharBuffer.wrap(val));
		int n = Math.min(encoded.remaining(), fieldSize);
		if (utf16)
			n &= ~1;
		encoded.limit(encoded.position() + n);
		put(encoded);
		while (position() < fieldEnd)
			put((byte)0);
		return this;
	}

	public String getPrefixedString(CharsetDecoder decoder) throws CharacterCodingException
	{
		return getPrefixedString(2, decoder);
	}

	/**
	 * Reads a string whose byte length comes first in prefixLength (1, 2 or 4) bytes; the string
	 * ends at the first NUL terminator within that length.
	 */
	public String getPrefixedString(int prefixLength, CharsetDecoder decoder) throws CharacterCodingException
	{
		if (!prefixedDataAvailable(prefixLength))
			throw new BufferUnderflowException();
		int length = readPrefix(prefixLength);
		if (length == 0)
			return "";
		int start = position();
		int fieldEnd = start + length;
		int end = findTerminator(start, fieldEnd, terminatorSize(decoder.charset().name()));
		String value = decode(start, end, decoder);
		position(fieldEnd);
		return value;
	}

	public ByteBuffer putPrefixedString(CharSequence in, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, 2, 0, encoder);
	}

	public ByteBuffer putPrefixedString(CharSequence in, int prefixLength, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, prefixLength, 0, encoder);
	}

	public ByteBuffer putPrefixedString(CharSequence in, int prefixLength, int padding, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, prefixLength, padding, (byte)0, encoder);
	}

	/**
	 * Writes the string's byte length in prefixLength (1, 2 or 4) bytes and then the encoded string,
	 * padded with padValue to a multiple of padding (0, 1, 2 or 4) bytes; the length counts the padding.
	 */
	public ByteBuffer putPrefixedString(CharSequence val, int prefixLength, int padding, byte padValue, CharsetEncoder encoder) throws CharacterCodingException
	{
		int maxLength;
		switch (prefixLength)
		{
			case 1:
				maxLength = 255;
				break;
			case 2:
				maxLength = 65535;
				break;
			case 4:
				maxLength = Integer.MAX_VALUE;
				break;
			default:
				throw new IllegalArgumentException("prefixLength: " + prefixLength);
		}
		if (padding != 0 && padding != 1 && padding != 2 && padding != 4)
			throw new IllegalArgumentException("padding: " + padding);

		java.nio.ByteBuffer encoded = val.length() == 0 ? java.nio.ByteBuffer.allocate(0) : encoder.reset().encode(CharBuffer.wrap(val));
		int length = encoded.remaining();
		int paddedLength = padding > 1 ? (length + padding - 1) / padding * padding : length;
		if (paddedLength > maxLength || paddedLength < 0)
			throw new IllegalArgumentException("The specified string is too long.");

		autoExpand(prefixLength + paddedLength);
		switch (prefixLength)
		{
			case 1:
				put((byte)paddedLength);
				break;
			case 2:
				putShort((short)paddedLength);
				break;
			default:
				putInt(paddedLength);
				break;
		}
		put(encoded);
		for (int i = length; i < paddedLength; i++)
			put(padValue);
		return this;
	}

	public Object getObject() throws ClassNotFoundException
	{
		return getObject(Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Reads an object written by {@link #putObject(Object)}: a 4-byte length, then the object in
	 * Java serialization; classes are looked up through the given class loader first.
	 */
	public Object getObject(final ClassLoader classLoader) throws ClassNotFoundException
	{
		if (!prefixedDataAvailable(4))
			throw new BufferUnderflowException();
		int length = getInt();
		if (length <= 0)
			throw new BufferDataException("Object length should be greater than 0: " + length);

		int oldLimit = limit();
		int end = position() + length;
		limit(end);
		try
		{
			ObjectInputStream in = new ObjectInputStream(asInputStream())
			{
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (classLoader != null)
					{
						try
						{
							return Class.forName(desc.getName(), false, classLoader);
						}
						catch (ClassNotFoundException e)
						{
							// fall back on the stream's own lookup (primitive types, the caller's loader)
						}
					}
					return super.resolveClass(desc);
				}
			};
			return in.readObject();
		}
		catch (IOException e)
		{
			throw new BufferDataException(e);
		}
		finally
		{
			limit(oldLimit);
			position(end);
		}
	}

	/**
	 * Writes the object (which must be serializable) as a 4-byte length and its Java serialization.
	 */
	public ByteBuffer putObject(Object o)
	{
		int start = position();
		putInt(0);
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(asOutputStream());
			out.writeObject(o);
			out.flush();
		}
		catch (IOException e)
		{
			throw new BufferDataException(e);
		}
		int end = position();
		putInt(start, end - start - 4);
		return this;
	}

	public boolean prefixedDataAvailable(int prefixLength)
	{
		return prefixedDataAvailable(prefixLength, Integer.MAX_VALUE);
	}

	/**
	 * Tells whether the data announced by the length prefix (1, 2 or 4 bytes, not moved over) is all
	 * there; a length below 0 or above maxDataLength is bad data.
	 */
	public boolean prefixedDataAvailable(int prefixLength, int maxDataLength)
	{
		if (remaining() < prefixLength)
			return false;
		int dataLength;
		switch (prefixLength)
		{
			case 1:
				dataLength = getUnsigned(position());
				break;
			case 2:
				dataLength = getUnsignedShort(position());
				break;
			case 4:
				dataLength = getInt(position());
				break;
			default:
				throw new IllegalArgumentException("prefixLength: " + prefixLength);
		}
		if (dataLength < 0 || dataLength > maxDataLength)
			throw new BufferDataException("dataLength: " + dataLength);
		return remaining() - prefixLength >= dataLength;
	}

	public ByteBuffer skip(int size)
	{
		autoExpand(size);
		return position(position() + size);
	}

	public ByteBuffer fill(byte value, int size)
	{
		autoExpand(size);
		for (int i = 0; i < size; i++)
			put(value);
		return this;
	}

	public ByteBuffer fillAndReset(byte value, int size)
	{
		autoExpand(size);
		int pos = position();
		try
		{
			fill(value, size);
		}
		finally
		{
			position(pos);
		}
		return this;
	}

	public ByteBuffer fill(int size)
	{
		return fill((byte)0, size);
	}

	public ByteBuffer fillAndReset(int size)
	{
		return fillAndReset((byte)0, size);
	}

	protected ByteBuffer autoExpand(int expectedRemaining)
	{
		if (isAutoExpand())
			expand(expectedRemaining);
		return this;
	}

	protected ByteBuffer autoExpand(int pos, int expectedRemaining)
	{
		if (isAutoExpand())
			expand(pos, expectedRemaining);
		return this;
	}

	private static void checkFieldSize(int fieldSize)
	{
		if (fieldSize < 0)
			throw new IllegalArgumentException("fieldSize cannot be negative: " + fieldSize);
	}

	// UTF-16 strings end with two zero bytes, the others with one
	private static int terminatorSize(String charsetName)
	{
		return charsetName.toUpperCase().startsWith("UTF-16") ? 2 : 1;
	}

	// the index of the terminator in [start, end) (aligned to its size from start), or end if none
	private int findTerminator(int start, int end, int terminatorSize)
	{
		if (terminatorSize == 1)
		{
			for (int i = start; i < end; i++)
			{
				if (get(i) == 0)
					return i;
			}
			return end;
		}
		for (int i = start; i + 1 < end; i += 2)
		{
			if (get(i) == 0 && get(i + 1) == 0)
				return i;
		}
		return end;
	}

	private String decode(int start, int end, CharsetDecoder decoder) throws CharacterCodingException
	{
		if (end <= start)
			return "";
		java.nio.ByteBuffer in = buf().duplicate();
		in.limit(end);
		in.position(start);
		return decoder.reset().decode(in).toString();
	}

	private int readPrefix(int prefixLength)
	{
		switch (prefixLength)
		{
			case 1:
				return getUnsigned();
			case 2:
				return getUnsignedShort();
			default:
				return getInt();
		}
	}
}
