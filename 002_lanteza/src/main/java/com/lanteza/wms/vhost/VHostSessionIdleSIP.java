/*
 * Applies the same idle rule as the RTSP handler to SIP sessions: it resolves a per-RTP-session
 * idle frequency, reached through the RTSP session id held in the session's RtmpSessionInfo
 * attribute, and caches it. When that value is not positive it falls back to the vhost RTP idle
 * frequency. It fires a BOTH_IDLE event once that much time has passed since the later of the last
 * I/O and the last idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not resolved yet; 0 means resolved, but the vhost value is used instead.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			if(sessionHolder.vhost != null)
			{
				// The lookup is retried on every tick until an RTP session with a non-negative
				// idle frequency is found.
				if(sessionIdleTimeout < 0)
				{
					RtmpSessionInfo rtpSessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.regionMatches(36 + 101, ""));
					if(rtpSessionInfo != null)
					{
						String rtspSessionId = rtpSessionInfo.getRTSPSessionId();
						if(rtspSessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
							if(rtpSession != null)
							{
								int sessionIdleTimeInt = rtpSession.getIdleFrequency();
								if(sessionIdleTimeInt >= 0)
								{
									sessionIdleTimeout = sessionIdleTimeInt;
								}
							}
						}
					}
				}
				
				
				// With a vhost value of 60000, a cached session value of 0 keeps 60000, while 5000
				// replaces it.
				long idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				if(sessionIdleTimeout > 0)
					idleTimeout = sessionIdleTimeout;
				
				long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				// A final timeout of 0 or less disables the event, and lastTime 0 skips it.
				if (idleTimeout > 0 && lastTime != 0 && currentTime - lastTime >= idleTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}							
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.substring("", 987 / 167), e);			
		}
	}

}
