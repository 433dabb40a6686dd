// Stub: replacement of MINA 1.1.7's SSLFilter with the additions the project calls (isHandshakeComplete(IoSession); a buffer whose extra is a FastMinaMessage is encrypted as the buffers that message gathers).
package org.apache.mina.filter;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ByteBufferProxy;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.DefaultWriteFuture;
import org.apache.mina.filter.support.SSLHandler;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.SessionLog;

/**
 * Secures a session with SSL/TLS through an SSLEngine of the given context. Each session of the
 * chain gets an SSLHandler (mina's, which runs the engine): received bytes are decrypted before
 * the filters above see them, written buffers are encrypted on their way down, and writes made
 * before the handshake ends wait for it. A written buffer carrying a FastMinaMessage as its extra
 * stands for that message's buffers: their content is what is encrypted.
 *
 * The handshake of a session is complete once its handler has finished one (until a renegotiation
 * starts another); isHandshakeComplete(session) tells it, and the SSL_SESSION attribute holds the
 * SSLSession a finished handshake agreed on.
 */
public class SSLFilter extends IoFilterAdapter
{
	/** Session attribute: the SSLSession of the last finished handshake. */
	public static final String SSL_SESSION = SSLFilter.class.getName() + ".SSLSession";

	/** Session attribute: while set, the filters above receive SESSION_SECURED and SESSION_UNSECURED. */
	public static final String USE_NOTIFICATION = SSLFilter.class.getName() + ".UseNotification";

	public static final SSLFilterMessage SESSION_SECURED = new SSLFilterMessage("SESSION_SECURED");

	public static final SSLFilterMessage SESSION_UNSECURED = new SSLFilterMessage("SESSION_UNSECURED");

	private static final String NEXT_FILTER = SSLFilter.class.getName() + ".NextFilter";
	private static final String SSL_HANDLER = SSLFilter.class.getName() + ".SSLHandler";

	private final SSLContext sslContext;
	private boolean client;
	private boolean needClientAuth;
	private boolean wantClientAuth;
	private String[] enabledCipherSuites;
	private String[] enabledProtocols;

	public SSLFilter(SSLContext sslContext)
	{
		if (sslContext == null)
			throw new NullPointerException("sslContext");
		this.sslContext = sslContext;
	}

	public boolean isSSLStarted(IoSession session)
	{
		SSLHandler handler = getSSLSessionHandler0(session);
		if (handler == null)
			return false;
		synchronized (handler)
		{
			return !handler.isOutboundDone();
		}
	}

	/**
	 * True once the session's SSL handshake has finished (false while one runs). A session this filter
	 * does not serve throws IllegalStateException, one another SSLFilter serves IllegalArgumentException.
	 */
	public boolean isHandshakeComplete(IoSession session)
	{
		SSLHandler handler = getSSLSessionHandler(session);
		synchronized (handler)
		{
			return handler.isHandshakeComplete();
		}
	}

	/**
	 * Sends the close_notify and stops SSL on the session; the future is told when it is written.
	 */
	public WriteFuture stopSSL(IoSession session) throws SSLException
	{
		SSLHandler handler = getSSLSessionHandler(session);
		NextFilter nextFilter = (NextFilter)session.getAttribute(NEXT_FILTER);
		WriteFuture future;
		synchronized (handler)
		{
			future = initiateClosure(nextFilter, session);
		}
		handler.flushScheduledEvents();
		return future;
	}

	public boolean isUseClientMode()
	{
		return client;
	}

	public void setUseClientMode(boolean clientMode)
	{
		this.client = clientMode;
	}

	public boolean isNeedClientAuth()
	{
		return needClientAuth;
	}

	public void setNeedClientAuth(boolean needClientAuth)
	{
		this.needClientAuth = needClientAuth;
	}

	public boolean isWantClientAuth()
	{
		return wantClientAuth;
	}

	public void setWantClientAuth(boolean wantClientAuth)
	{
		this.wantClientAuth = wantClientAuth;
	}

	public String[] getEnabledCipherSuites()
	{
		return enabledCipherSuites;
	}

	public void setEnabledCipherSuites(String[] cipherSuites)
	{
		this.enabledCipherSuites = cipherSuites;
	}

	public String[] getEnabledProtocols()
	{
		return enabledProtocols;
	}

	public void setEnabledProtocols(String[] protocols)
	{
		this.enabledProtocols = protocols;
	}

	public void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws SSLException
	{
		if (parent.contains(SSLFilter.class))
			throw new IllegalStateException("A filter chain cannot contain more than one SSLFilter.");

		IoSession session = parent.getSession();
		session.setAttribute(NEXT_FILTER, nextFilter);
		// the handler makes its engine here, so a bad setting fails the add
		SSLHandler handler = new SSLHandler(this, sslContext, session);
		session.setAttribute(SSL_HANDLER, handler);
	}

	public void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws SSLException
	{
		SSLHandler handler = getSSLSessionHandler(parent.getSession());
		synchronized (handler)
		{
			handler.handshake(nextFilter);
		}
		handler.flushScheduledEvents();
	}

	public void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws SSLException
	{
		IoSession session = parent.getSession();
		stopSSL(session);
		session.removeAttribute(NEXT_FILTER);
		session.removeAttribute(SSL_HANDLER);
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws SSLException
	{
		SSLHandler handler = getSSLSessionHandler(session);
		try
		{
			synchronized (handler)
			{
				if (isSSLStarted(session) && SessionLog.isDebugEnabled(session))
					SessionLog.debug(session, " Closed: " + handler);
				handler.destroy();
			}
			handler.flushScheduledEvents();
		}
		finally
		{
			nextFilter.sessionClosed(session);
		}
	}

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws SSLException
	{
		SSLHandler handler = getSSLSessionHandler(session);
		synchronized (handler)
		{
			if (!isSSLStarted(session) && handler.isInboundDone())
			{
				// SSL was stopped: the bytes pass as they came
				handler.scheduleMessageReceived(nextFilter, message);
			}
			else
			{
				ByteBuffer buf = (ByteBuffer)message;
				if (SessionLog.isDebugEnabled(session))
					SessionLog.debug(session, " Data Read: " + handler + " (" + buf + ')');
				try
				{
					handler.messageReceived(nextFilter, buf.buf());
					handleSSLData(nextFilter, handler);

					if (handler.isInboundDone())
					{
						if (handler.isOutboundDone())
						{
							if (SessionLog.isDebugEnabled(session))
								SessionLog.debug(session, " SSL Session closed.");
							handler.destroy();
						}
						else
							initiateClosure(nextFilter, session);

						// what came after the close_notify is plain data
						if (buf.hasRemaining())
							handler.scheduleMessageReceived(nextFilter, buf);
					}
				}
				catch (SSLException ssle)
				{
					if (!handler.isHandshakeComplete())
					{
						SSLException newSsle = new SSLHandshakeException("SSL handshake failed.");
						newSsle.initCause(ssle);
						ssle = newSsle;
					}
					throw ssle;
				}
			}
		}
		handler.flushScheduledEvents();
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message)
	{
		if (message instanceof EncryptedBuffer)
		{
			EncryptedBuffer encryptedBuffer = (EncryptedBuffer)message;
			encryptedBuffer.release();
			nextFilter.messageSent(session, encryptedBuffer.originalBuffer);
		}
		// other buffers (the handler's own records, unencrypted writes) are not passed on, as in mina
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws SSLException
	{
		boolean needsFlush = true;
		SSLHandler handler = getSSLSessionHandler(session);
		synchronized (handler)
		{
			if (!isSSLStarted(session))
			{
				handler.scheduleFilterWrite(nextFilter, writeRequest);
			}
			else
			{
				ByteBuffer buf = (ByteBuffer)writeRequest.getMessage();
				if (SessionLog.isDebugEnabled(session))
					SessionLog.debug(session, " Filtered Write: " + handler);

				// MINA's SSLFilter lets one write through unencrypted while its
				// DISABLE_ENCRYPTION_ONCE attribute is set. This stub has no such attribute, so
				// once the handshake is complete every write the handler did not produce is
				// encrypted.
				if (handler.isWritingEncryptedData())
				{
					// the handler's own record, encrypted already
					if (SessionLog.isDebugEnabled(session))
						SessionLog.debug(session, "   already encrypted: " + buf);
					handler.scheduleFilterWrite(nextFilter, writeRequest);
				}
				else if (handler.isHandshakeComplete())
				{
					if (SessionLog.isDebugEnabled(session))
						SessionLog.debug(session, " encrypt: " + buf);
					encrypt(handler, buf);
					ByteBuffer encryptedBuffer = new EncryptedBuffer(SSLHandler.copy(handler.getOutNetBuffer()), buf);
					if (SessionLog.isDebugEnabled(session))
						SessionLog.debug(session, " encrypted buf: " + encryptedBuffer);
					// The new WriteRequest keeps the future but takes a fresh write id from the
					// counter and client id -1, so the original request's ids are not carried
					// over.
					handler.scheduleFilterWrite(nextFilter, new WriteRequest(encryptedBuffer, writeRequest.getFuture()));
				}
				else
				{
					if (!session.isConnected())
					{
						if (SessionLog.isDebugEnabled(session))
							SessionLog.debug(session, " Write request on closed session.");
					}
					else
					{
						if (SessionLog.isDebugEnabled(session))
							SessionLog.debug(session, " Handshaking is not complete yet. Buffering write request.");
						handler.schedulePreHandshakeWriteRequest(nextFilter, writeRequest);
					}
					needsFlush = false;
				}
			}
		}

		if (needsFlush)
			handler.flushScheduledEvents();
	}

	// encrypts the buffer's content (from its position to its limit, or the buffers its FastMinaMessage gathers) into the handler's out buffer; the buffer is left as it was
	private static void encrypt(SSLHandler handler, ByteBuffer buf) throws SSLException
	{
		Object extra = buf.getExtra();
		if (extra instanceof FastMinaMessage)
		{
			FastMinaMessage message = (FastMinaMessage)extra;
			// The buffer grows when the parts hold more than getSize says. Example: with getSize 8
			// and parts of 5 and 6 bytes, the first part fits and the second finds 3 left, so a
			// buffer of 5 + 6 = 11 takes the 5 copied bytes and then the 6. The parts are read
			// through duplicates, so their positions stay, and the carrier buffer's own bytes are
			// not encrypted.
			java.nio.ByteBuffer plain = java.nio.ByteBuffer.allocate(Math.max(0, message.getSize()));
			if (message.getBuffers() != null)
			{
				for (ByteBuffer part : message.getBuffers())
				{
					if (part == null)
						continue;
					java.nio.ByteBuffer partContent = part.buf().duplicate();
					if (plain.remaining() < partContent.remaining())
					{
						java.nio.ByteBuffer larger = java.nio.ByteBuffer.allocate(plain.position() + partContent.remaining());
						plain.flip();
						larger.put(plain);
						plain = larger;
					}
					plain.put(partContent);
				}
			}
			plain.flip();
			handler.encrypt(plain);
		}
		else
		{
			int pos = buf.position();
			handler.encrypt(buf.buf());
			buf.position(pos);
		}
	}

	public void filterClose(final NextFilter nextFilter, final IoSession session) throws SSLException
	{
		SSLHandler handler = getSSLSessionHandler0(session);
		if (handler == null)
		{
			// the filter is being removed or SSL never started here
			nextFilter.filterClose(session);
			return;
		}

		WriteFuture future = null;
		try
		{
			synchronized (handler)
			{
				if (isSSLStarted(session))
				{
					// the session closes once the close_notify is out
					future = initiateClosure(nextFilter, session);
					future.addListener(new IoFutureListener()
					{
						public void operationComplete(IoFuture ioFuture)
						{
							nextFilter.filterClose(session);
						}
					});
				}
			}
			handler.flushScheduledEvents();
		}
		finally
		{
			if (future == null)
				nextFilter.filterClose(session);
		}
	}

	// closes the engine's outbound side and writes its close_notify (a future never written if it was closed)
	private WriteFuture initiateClosure(NextFilter nextFilter, IoSession session) throws SSLException
	{
		SSLHandler handler = getSSLSessionHandler(session);
		if (!handler.closeOutbound())
			return DefaultWriteFuture.newNotWrittenFuture(session);

		WriteFuture future = handler.writeNetBuffer(nextFilter);

		if (handler.isInboundDone())
			handler.destroy();

		if (session.containsAttribute(USE_NOTIFICATION))
			handler.scheduleMessageReceived(nextFilter, SESSION_UNSECURED);

		return future;
	}

	// writes what the handshake produced and passes on the application data decrypted so far
	private void handleSSLData(NextFilter nextFilter, SSLHandler handler) throws SSLException
	{
		if (handler.isHandshakeComplete())
			handler.flushPreHandshakeEvents();

		handler.writeNetBuffer(nextFilter);

		handleAppDataRead(nextFilter, handler);
	}

	private void handleAppDataRead(NextFilter nextFilter, SSLHandler handler)
	{
		IoSession session = handler.getSession();
		java.nio.ByteBuffer appBuffer = handler.getAppBuffer();
		appBuffer.flip();
		if (!appBuffer.hasRemaining())
		{
			appBuffer.clear();
			return;
		}

		if (SessionLog.isDebugEnabled(session))
			SessionLog.debug(session, " appBuffer: " + appBuffer);

		ByteBuffer readBuffer = SSLHandler.copy(appBuffer);
		appBuffer.clear();
		if (SessionLog.isDebugEnabled(session))
			SessionLog.debug(session, " app data read: " + readBuffer + " (" + readBuffer.getHexDump() + ')');

		handler.scheduleMessageReceived(nextFilter, readBuffer);
	}

	private SSLHandler getSSLSessionHandler(IoSession session)
	{
		SSLHandler handler = getSSLSessionHandler0(session);
		if (handler == null)
			throw new IllegalStateException();
		if (handler.getParent() != this)
			throw new IllegalArgumentException("Not managed by this filter.");
		return handler;
	}

	private SSLHandler getSSLSessionHandler0(IoSession session)
	{
		return (SSLHandler)session.getAttribute(SSL_HANDLER);
	}

	/**
	 * The notice the filters above receive when a session becomes secured or unsecured.
	 */
	public static class SSLFilterMessage
	{
		private final String name;

		private SSLFilterMessage(String name)
		{
			this.name = name;
		}

		public String toString()
		{
			return name;
		}
	}

	// an encrypted copy of a written buffer, which the filters above hear of as the buffer they wrote
	private static class EncryptedBuffer extends ByteBufferProxy
	{
		private final ByteBuffer originalBuffer;

		private EncryptedBuffer(ByteBuffer buf, ByteBuffer originalBuffer)
		{
			super(buf);
			this.originalBuffer = originalBuffer;
		}
	}
}
