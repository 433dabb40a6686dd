package com.lanteza.wms.stream;

/**
 * Provider of media lists that an application instance can be given
 * ({@code IApplicationInstance.setMediaListProvider}). The code calls no member on it.
 */
public interface IMediaListProvider
{
}
