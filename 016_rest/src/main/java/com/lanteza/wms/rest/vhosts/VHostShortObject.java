/*
 * Pairs a vhost's name with the URI of its resource by handing both to ShortObject.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ShortObject;

/**
 * An entry of the vhost list of the REST API: the vhost's name and the URI of its resource.
 */
public class VHostShortObject extends ShortObject
{
	public VHostShortObject()
	{
	}

	public VHostShortObject(String name, String restUri)
	{
		super(name, restUri);
	}
}
