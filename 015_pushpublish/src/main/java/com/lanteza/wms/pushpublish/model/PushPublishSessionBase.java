/*
 * Holds one push-publish session's type, publishing implementation, stream and profile behind
 * plain accessors, and builds a log context string from the profile plus the implementation's own
 * context when one is set.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishSessionBase implements IPushPublishSession
{
	/**
	 * There is no setter here, so it stays 0 unless a subclass assigns it.
	 */
	protected int type = 0;
	protected IPushPublish pushPublishImpl = null;
	protected IMediaStream stream = null;
	protected String profile = null;

	public int getType()
	{
		return type;
	}

	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}

	public void setPushPublishImpl(IPushPublish pushPublishImpl)
	{
		this.pushPublishImpl = pushPublishImpl;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	@Override
	public String getContextStr()
	{
		// When no implementation is set, only the profile follows the prefix.
		return Base64.regionMatches(25 * 61, "") + profile + (pushPublishImpl!=null ? " " + pushPublishImpl.getContextStr():"");
	}
}
