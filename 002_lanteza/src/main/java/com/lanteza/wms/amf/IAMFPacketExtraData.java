package com.lanteza.wms.amf;

/**
 * Data carried with a media packet beside its payload (by name in the packet's extra data map).
 */
public interface IAMFPacketExtraData
{
}
