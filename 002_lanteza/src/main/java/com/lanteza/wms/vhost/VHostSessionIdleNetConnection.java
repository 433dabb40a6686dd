/*
 * Drives a net connection's idle work on each tick: it runs the connection's idle handler at its
 * idle frequency when one is set, then always runs both ping checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection nc = (INetConnection)sessionHolder.session.getAttribute(Base64.regionMatches(-59 - 62, ""));
			if (nc.getIdleHandler() != null)
			{
				// Measured from the last BOTH_IDLE time only; a frequency of 0 or less makes
				// doIdle run on every tick.
				if(currentTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= nc.getIdleFrequency())
					nc.doIdle();
			}
			// These run on every tick, whether or not an idle handler is set.
			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.regionMatches(13 + 53, ""), e);			
		}
	}

}
