package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

/**
 * Idle worker of an RTP session that has no RTSP connection of its own (a stream pushed over
 * RTP to a destination): every RTP idle period it does what an RTSP connection's idle event
 * does, driving the session's stream (sending the next packets of a played stream).
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			long idleFrequency = rtpSession.getIdleFrequency();
			if (idleFrequency <= 0)
			{
				IVHost vhost = rtpSession.getAppInstance() != null ? rtpSession.getAppInstance().getVHost() : rtpSession.getVHost();
				if (vhost != null)
					idleFrequency = vhost.getRTPIdleFrequency();
			}

			if (lastIdleTime >= 0 && idleFrequency > 0 && currentTime - lastIdleTime < idleFrequency)
				return;
			lastIdleTime = currentTime;

			if (rtpSession.getIoSession() != null)
			{
				rtpSession.doIdle();
				return;
			}

			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.idle(null, null);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPIdleHandler.class).error("RTPIdleHandler.onIdle[" + rtpSession.getSessionId() + "]: ", e);
		}
	}
}
