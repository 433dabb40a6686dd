/*
 * Describes one push as a mutable record. Its type can only be read, while the publisher, source
 * stream and profile each have a setter, so they can be rebound after the session is created.
 * getContextStr returns a string for the session.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * One push of a stream to a destination: the publisher doing it (its type, IPushPublish.PUSHPUBLISH_TYPE_*),
 * the source stream and the profile it was made from.
 */
public interface IPushPublishSession
{
	public int getType();
	public IPushPublish getPushPublishImpl();
	public void setPushPublishImpl(IPushPublish pushPublishImpl);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public String getProfile();
	public void setProfile(String profile);
	public String getContextStr();
}
