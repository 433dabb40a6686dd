/*
 * Abstract base for in-memory response streams that also carry a protocol code and a session, so
 * code holding only a plain OutputStream can read or tag them through the static helpers.
 * Subclasses supply the storage: size, reset, copies as one array or buffer, the ordered buffer
 * list, offset-aware writes and in-place encryption.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Output stream of a response to a client that collects the bytes in blocks in memory. It carries the
 * protocol of the client it is written for (4: the server's own protocol over RTMP) and the session of
 * that protocol, which the static helpers read from any output stream (0 and null for other streams).
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * Stays 0 until setProtocol is called; getProtocol also reports 0 for a stream of any other
	 * class.
	 */
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	/**
	 * The instanceof checks let callers pass any OutputStream: for other classes the getters
	 * return 0 or null and the setters do nothing.
	 */
	public static int getProtocol(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).protocol;
		return 0;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).protocol = protocol;
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).wowzSession;
		return null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).wowzSession = wowzSession;
	}

	/**
	 * Number of bytes written.
	 */
	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	/**
	 * The bytes written, as a list of buffers in order.
	 */
	public abstract List<ByteBuffer> getBuffers();

	/**
	 * Writes len bytes of buf from offset that belong at fileOffset of the item being written;
	 * returns the number of bytes written.
	 */
	public abstract int write(byte[] buf, int offset, int len, int fileOffset, int lengthOffset, int cts);

	/**
	 * Encrypts the bytes written, all but the first one if skipFirstByte.
	 */
	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);
}
