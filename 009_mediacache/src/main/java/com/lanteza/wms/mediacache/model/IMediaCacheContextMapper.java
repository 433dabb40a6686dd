/*
 * Turns a play request's context into the media name that the cache looks items up by; init gives
 * the mapper its cache first.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Maps a play request (application, stream, base path, name, extension) to the media name the cache looks up.
 */
public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String vhost, String streamName, String extension);
}
