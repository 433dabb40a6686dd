/*
 * Two lookups, each from an application instance and a name to a String: one for playing, one for
 * stream sources.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Resolves the stream names that players and stream sources ask for into the names used.
 */
public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);

	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
