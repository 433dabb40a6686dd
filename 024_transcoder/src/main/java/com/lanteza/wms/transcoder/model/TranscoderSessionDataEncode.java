/*
 * Carries only a name and a lock, which setLock can replace with one shared across the session's
 * data side.
 */
package com.lanteza.wms.transcoder.model;

/**
 * One destination's data (metadata and data packets) pass-through in a transcoder session.
 */
public class TranscoderSessionDataEncode
{
	private Object lock = new Object();
	private String name = null;

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
