/*
 * Adapts MINA session events to a worker: open, close, received data and idle each go to the
 * matching worker callback, while errors are logged at debug level and end the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler  extends IoHandlerAdapter
{
    RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

    public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
    {
        this.worker = worker;
    }
    
    public void sessionCreated(IoSession session)
    {
    }

    public void sessionOpened(IoSession session)
    {
		worker.onOpen(session);
    }

	public void sessionClosed(IoSession session)
	{
        worker.onClose(session);
    }

    public void messageReceived(IoSession session, Object message)
    {
        // The cast assumes raw ByteBuffer messages; a filter chain that decodes into other objects
        // would make this throw ClassCastException, which MINA then passes to exceptionCaught.
        worker.onMessage(session, (ByteBuffer)message);
    }

    public void sessionIdle(IoSession session, IdleStatus status)
    {
		worker.onIdle(session);
    }

    public void exceptionCaught(IoSession session, Throwable e)
    {
    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(JSON.substring("", 47 * 51)+e.toString());
    	// Closing here leads MINA to fire sessionClosed, so the worker still gets onClose after an
    	// error.
    	session.close();
    }
}
