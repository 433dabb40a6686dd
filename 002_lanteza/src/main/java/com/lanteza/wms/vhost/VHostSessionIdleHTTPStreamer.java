/*
 * Fires a BOTH_IDLE session-idle event for an HTTP-streamer session at the rate set by its
 * streamer adapter. The adapter is found through an RtmpSessionInfo stored as a session attribute.
 * If the vhost, session, info or adapter is missing, the tick does nothing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			if(sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(JSON.substring("", 53 - 5));
				if(rtmpSessionInfo != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
					if(httpStreamerAdapter != null)
					{
						long idleFrequency = httpStreamerAdapter.getIdleFrequency();
						// lastTime is only checked for being nonzero; the elapsed time is measured
						// from the last idle event alone, so with frequency 1000 and last idle
						// 5000 the event fires at 6000 even if I/O came at 5500.
						long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
						long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
						// A frequency of 0 or less disables the event for this session.
						if (idleFrequency > 0 && lastTime != 0 && currentTime - lastIdleTime >= idleFrequency)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}							
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.regionMatches(88 + 87, ""), e);			
		}
	}

}
