/*
 * Declares lookup, removal and two forms of put, one taking a plain string, by member name.
 */
package com.lanteza.wms.amf;

/**
 * An AMF object or mixed array: named members in order.
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public AMFData remove(String key);
}
