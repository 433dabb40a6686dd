/*
 * Instead of firing a filter-chain event, it calls the client's own doIdle once the client's idle
 * frequency has passed since the later of the last I/O and the last idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A frequency of 0 or less disables it, and lastTime 0 skips it.
			if (idleFrequency > 0 && lastTime != 0 && currentTime - lastTime >= idleFrequency)
			{
				sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.regionMatches(10 + 124, ""), e);			
		}
	}

}
