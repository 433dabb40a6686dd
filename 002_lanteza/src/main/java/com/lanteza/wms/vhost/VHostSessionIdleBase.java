/*
 * Subclasses read the holder through the protected field; the base only stores it and adds no
 * behaviour.
 */
package com.lanteza.wms.vhost;

/**
 * Base of the per-protocol idle watchers of a vhost session; each keeps the holder of the session
 * it watches.
 */
public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
