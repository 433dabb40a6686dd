/*
 * Fires a BOTH_IDLE session-idle event when the media caster stored on the session has gone quiet
 * for its own idle timeout, counted from the later of the last I/O and the last idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			// There is no null check on the attribute; if it is missing or of another type, the
			// resulting exception is caught and logged below.
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(Base64.regionMatches(41 * 39, ""));
			long idleTimeout = mediaCaster.getIdleTimeout();
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of 0 or less disables the check, and lastTime 0 skips it.
			if (idleTimeout > 0 && lastTime != 0 && currentTime - lastTime >= idleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.regionMatches(15 + 71, ""), e);			
		}
	}

}
